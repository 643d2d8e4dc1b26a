package com.LantaVex.Ripple.customwidget;

/**
 * Supplies one icon resource id per page, for indexes from 0 up to getCount() minus one.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at <code>index</code> in the adapter.
     */
	int getIconResId(int index);

    int getCount();	
}
