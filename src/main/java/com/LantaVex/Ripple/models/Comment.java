/*
 * Plain record of one comment: author id and name, location, text and creation time, all in public
 * fields.
 */
package com.LantaVex.Ripple.models;

import java.util.Date;

public class Comment {
	public String commentId;
	public String creatorId;
	public String creatorUsername;
	public String country;
	public String state;
	public String city;
	public String commentText;
	public Date createdAt;
}
