/*
 * Data record for one ripple post, with its image, creator, text, location, counters, comments and
 * the viewer's follow and action state. The fields are public and set directly.
 */
package com.LantaVex.Ripple.models;

import com.parse.ParseFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Ripple implements Serializable{
	public String rippleId;
	public ParseFile imageFile;
	public String creatorId;
	public String creatorName;
	public String text;
	public String miniRippleId;
	public double latitude;
	public double longitude;
	public float imageWidth;
	public float imageHeight;
	public int rippleExposure;
	public int numberPropagated;
	public int numberComments;
	public Date createdAt;
	/**
	 * commentArray holds loaded Comment objects, while commentIds holds ids; both stay null until
	 * assigned.
	 */
	public ArrayList<Comment> commentArray;
	public ArrayList<String> commentIds;
	
	public String country;
	public String state;
	public String city;
	
	/**
	 * A boxed Boolean, so it can be null when unset, unlike the primitive actedUponState.
	 */
	public Boolean isFollowing;
	public int actedUponState; 
}
