/*
 * Plain record of a user's id, username, level and whether that user is followed.
 */
package com.LantaVex.Ripple.models;

public class User {
	public String id;
    public String username;
    public String level;
    
    public boolean isFollowing;
}
