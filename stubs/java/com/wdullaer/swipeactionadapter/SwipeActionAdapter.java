/*
 * Stand-in for the swipe action list library (com.wdullaer.swipeactionadapter), which no package
 * registry serves: SwipeActionAdapter wraps a row adapter and becomes the ListView's adapter. Each
 * row is shown inside a frame that also holds the background layouts registered per direction.
 * Horizontal swipes on the list slide the row over the background of the current direction, and
 * on release the listener is told the swipe's list position and direction: 1 or -1 past a quarter
 * of the row's width, 2 or -2 past two thirds; left is negative.
 */
package com.wdullaer.swipeactionadapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class SwipeActionAdapter extends BaseAdapter implements View.OnTouchListener {

	/**
	 * Told about swipes. Positions are ListView positions, so header views count.
	 */
	public interface SwipeActionListener {
		/** Whether the row at this position can be swiped at all. */
		boolean hasActions(int position);

		/**
		 * Whether the row stays slid out after this swipe (the caller removes it) instead of
		 * sliding back.
		 */
		boolean shouldDismiss(int position, int direction);

		void onSwipe(int[] positionList, int[] directionList);
	}

	/** Share of the row's width a swipe must pass for direction 1 or -1. */
	public static final float NEAR_SWIPE_FRACTION = 0.25f;
	/** Share of the row's width a swipe must pass for direction 2 or -2. */
	public static final float FAR_SWIPE_FRACTION = 2f / 3f;

	private final BaseAdapter mAdapter;
	private final SparseIntArray mBackgroundLayouts = new SparseIntArray();
	private SwipeActionListener mSwipeActionListener;
	private ListView mListView;
	private int mTouchSlop;

	// The swipe being followed
	private SwipeCell mSwipeCell;
	private int mSwipePosition;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;

	public SwipeActionAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		// Changes of the wrapped adapter reach the list through this adapter
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	public SwipeActionAdapter setSwipeActionListener(SwipeActionListener listener) {
		mSwipeActionListener = listener;
		return this;
	}

	/** Follows touches on this list; the list still needs this adapter set as its adapter. */
	public SwipeActionAdapter setListView(ListView listView) {
		mListView = listView;
		mTouchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
		listView.setOnTouchListener(this);
		return this;
	}

	/** Shows this layout behind a row while it is swiped in this direction. */
	public SwipeActionAdapter addBackground(int direction, int layoutId) {
		mBackgroundLayouts.put(direction, layoutId);
		return this;
	}

	@Override
	public int getCount() {
		return mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mAdapter.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return mAdapter.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return mAdapter.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mAdapter.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SwipeCell cell = (SwipeCell) convertView;
		if (cell == null) {
			cell = new SwipeCell(parent.getContext());
		}
		// The wrapped adapter gets back its own row to recycle
		View row = mAdapter.getView(position, cell.row, cell);
		cell.setRow(row);
		cell.reset();
		return cell;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mSwiping = false;
			mSwipeCell = null;
			mDownX = event.getX();
			mDownY = event.getY();
			mSwipePosition = mListView.pointToPosition((int) mDownX, (int) mDownY);
			// Only rows of this adapter (not header or footer views) that have actions are followed
			int adapterPosition = mSwipePosition - mListView.getHeaderViewsCount();
			if (mSwipePosition != AdapterView.INVALID_POSITION && adapterPosition >= 0
					&& adapterPosition < getCount() && mSwipeActionListener.hasActions(mSwipePosition)) {
				mSwipeCell = (SwipeCell) mListView.getChildAt(mSwipePosition - mListView.getFirstVisiblePosition());
			}
			return false;

		case MotionEvent.ACTION_MOVE:
			if (mSwipeCell == null) {
				return false;
			}
			float deltaX = event.getX() - mDownX;
			if (!mSwiping) {
				float deltaY = event.getY() - mDownY;
				if (Math.abs(deltaX) > mTouchSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
					// Claim the gesture: the list and its parents stop scrolling, pressing and
					// clicking for the rest of it
					mSwiping = true;
					mListView.requestDisallowInterceptTouchEvent(true);
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					mListView.onTouchEvent(cancel);
					cancel.recycle();
				} else if (Math.abs(deltaY) > mTouchSlop) {
					// A vertical move is the list's scroll
					mSwipeCell = null;
					return false;
				} else {
					return false;
				}
			}
			mSwipeCell.slide(deltaX, shownDirection(deltaX));
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mSwiping) {
				mSwipeCell = null;
				return false;
			}
			SwipeCell cell = mSwipeCell;
			int position = mSwipePosition;
			int direction = swipeDirection(event.getX() - mDownX, cell.getWidth());
			mSwiping = false;
			mSwipeCell = null;
			if (event.getActionMasked() == MotionEvent.ACTION_UP && direction != 0) {
				if (!mSwipeActionListener.shouldDismiss(position, direction)) {
					cell.slideBack();
				}
				mSwipeActionListener.onSwipe(new int[] { position }, new int[] { direction });
			} else {
				cell.slideBack();
			}
			return true;
		}
		return false;
	}

	/** The direction a swipe of deltaX pixels on a row this wide reports: 0 when it is too short. */
	private static int swipeDirection(float deltaX, int width) {
		float distance = Math.abs(deltaX);
		int direction = 0;
		if (distance > width * FAR_SWIPE_FRACTION) {
			direction = 2;
		} else if (distance > width * NEAR_SWIPE_FRACTION) {
			direction = 1;
		}
		return deltaX < 0 ? -direction : direction;
	}

	/** The background shown while sliding: the near one of that side until the far threshold. */
	private int shownDirection(float deltaX) {
		int direction = swipeDirection(deltaX, mSwipeCell.getWidth());
		if (direction == 0) {
			direction = deltaX < 0 ? -1 : 1;
		}
		return direction;
	}

	/**
	 * A list row: the registered backgrounds, hidden, under the wrapped adapter's row, which slides
	 * sideways to show them.
	 */
	private class SwipeCell extends FrameLayout {

		private final SparseArray<View> backgrounds = new SparseArray<View>();
		private View row;

		SwipeCell(Context context) {
			super(context);
			LayoutInflater inflater = LayoutInflater.from(context);
			for (int i = 0; i < mBackgroundLayouts.size(); i++) {
				View background = inflater.inflate(mBackgroundLayouts.valueAt(i), this, false);
				background.setVisibility(View.GONE);
				addView(background);
				backgrounds.put(mBackgroundLayouts.keyAt(i), background);
			}
		}

		/**
		 * A row with clickable views takes the touch before the list sees it, so the cell also
		 * hands the touch, in the list's coordinates, to the swipe tracking, and takes the rest
		 * of the gesture once it is a swipe.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			return follow(event) || super.onInterceptTouchEvent(event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return follow(event) || super.onTouchEvent(event);
		}

		private boolean follow(MotionEvent event) {
			MotionEvent listEvent = MotionEvent.obtain(event);
			listEvent.offsetLocation(getLeft(), getTop());
			boolean swiping = onTouch(mListView, listEvent);
			listEvent.recycle();
			return swiping;
		}

		void setRow(View newRow) {
			if (newRow != row) {
				if (row != null) {
					removeView(row);
				}
				row = newRow;
				addView(row);
			}
		}

		/** Row in place, backgrounds hidden. */
		void reset() {
			row.animate().cancel();
			row.setTranslationX(0);
			showBackground(0);
		}

		void slide(float deltaX, int direction) {
			showBackground(direction);
			row.setTranslationX(deltaX);
		}

		void slideBack() {
			row.animate().translationX(0).withEndAction(new Runnable() {
				@Override
				public void run() {
					showBackground(0);
				}
			});
		}

		/** Shows the background of this direction only; 0 hides them all. */
		private void showBackground(int direction) {
			for (int i = 0; i < backgrounds.size(); i++) {
				int visibility = backgrounds.keyAt(i) == direction ? View.VISIBLE : View.GONE;
				if (backgrounds.valueAt(i).getVisibility() != visibility) {
					backgrounds.valueAt(i).setVisibility(visibility);
				}
			}
		}
	}
}
