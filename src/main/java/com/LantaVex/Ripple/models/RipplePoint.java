/*
 * Plain record pairing an event name with a points value.
 */
package com.LantaVex.Ripple.models;

public class RipplePoint {
	public String event;
	public int points;
}
