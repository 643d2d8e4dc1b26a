/*
 * Stand-in for the swipe action list library (com.wdullaer.swipeactionadapter): the adapter the
 * app builds around its row adapters. All of the swipe handling is in SwipeActionAdapter.
 */
package com.wdullaer.swipeactionadapter;

import android.widget.BaseAdapter;

public class SwipeActionSwipeableCellAdapter extends SwipeActionAdapter {

	public SwipeActionSwipeableCellAdapter(BaseAdapter adapter) {
		super(adapter);
	}
}
