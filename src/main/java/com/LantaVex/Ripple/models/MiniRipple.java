/*
 * Plain record linking a mini ripple to its ripple, with its depth, first-wave flag, coordinates,
 * child ids and last update time.
 */
package com.LantaVex.Ripple.models;

import java.util.ArrayList;
import java.util.Date;

public class MiniRipple {
	public String miniRippleId;
	public String rippleId;
	public int depth;
	/**
	 * A boxed Boolean, so it is null until set.
	 */
	public Boolean isFirstWave;
	public double latitude;
	public double longitude;
	public ArrayList<String> children;
	public Date lastUpdated;
}
