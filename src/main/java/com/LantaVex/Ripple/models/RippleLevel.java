/*
 * Plain record of one level: its name, its reach and the minimum score for that level.
 */
package com.LantaVex.Ripple.models;

public class RippleLevel {
	public String name;
	public int reach;
	public int minScore;
}
