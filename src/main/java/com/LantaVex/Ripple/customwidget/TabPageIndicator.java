/*
 * setViewPager makes the indicator the pager's page-change listener, replacing any listener set on
 * the pager directly, and forwards every event to the listener given through
 * setOnPageChangeListener. notifyDataSetChanged rebuilds the tabs from the adapter. Tab taps move
 * the pager, and both page selections and setCurrentItem go through selectTab, so the selected tab
 * follows the pager.
 */
package com.LantaVex.Ripple.customwidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of icon tabs, one per page of the bound ViewPager, sharing the width equally. The
 * pager's adapter must implement IconPagerAdapter; the tab of the current page is selected.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	/**
	 * The only child of the scroll view. Its child index equals the page position, which the click
	 * listener relies on.
	 */
	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * Kept across rebuilds and clamped to the new page count in notifyDataSetChanged.
	 */
	private int mSelectedTabIndex;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// The tab row is stretched to the indicator's width so the weighted tabs fill it.
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/*Tapping a tab shows its page*/
	private final OnClickListener mTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only the pager is moved here; the pager then calls onPageSelected, which marks the
			// tab.
			mViewPager.setCurrentItem(mTabLayout.indexOfChild(view));
		}
	};

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again is a no-op, which avoids a needless rebuild of the tabs.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			// The old pager is detached so its page changes no longer reach this indicator.
			mViewPager.setOnPageChangeListener(null);
		}
		mViewPager = view;
		view.setOnPageChangeListener(this);
		// The pager needs its adapter set first. notifyDataSetChanged casts it to
		// IconPagerAdapter, so a missing adapter or another adapter type fails there.
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		// The position is applied after the tabs exist, so selectTab has views to mark.
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		// Marking the tab directly keeps it in sync even when the pager's item does not change and
		// no onPageSelected follows.
		selectTab(item);
	}

	/*Marks the tab at item selected and the others not*/
	private void selectTab(int item) {
		mSelectedTabIndex = item;
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			mTabLayout.getChildAt(i).setSelected(i == item);
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Only stored here; this listener receives the events that the three callbacks below
		// forward.
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		IconPagerAdapter iconAdapter = (IconPagerAdapter) adapter;
		for (int i = 0; i < iconAdapter.getCount(); i++) {
			ImageView tab = new ImageView(getContext());
			tab.setImageResource(iconAdapter.getIconResId(i));
			tab.setScaleType(ImageView.ScaleType.CENTER);
			tab.setFocusable(true);
			tab.setOnClickListener(mTabClickListener);
			// Zero width with weight 1 splits the row equally, so for example 4 tabs in 400 px get
			// 100 px each.
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Clamped after a shrink: with selected index 3 and an adapter that now has 2 pages, the
		// index becomes 1.
		if (mSelectedTabIndex > iconAdapter.getCount() - 1) {
			mSelectedTabIndex = iconAdapter.getCount() - 1;
		}
		setCurrentItem(mSelectedTabIndex);
		requestLayout();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The tab is updated before forwarding, so the outside listener already sees the new
		// selection.
		selectTab(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
