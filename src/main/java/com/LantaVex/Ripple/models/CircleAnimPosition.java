/*
 * Plain holder for one pair of integer coordinates, randX and randY, with public mutable fields.
 */
package com.LantaVex.Ripple.models;

public class CircleAnimPosition {
	public int randX;
	public int randY;
}
