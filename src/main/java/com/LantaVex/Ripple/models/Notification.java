/*
 * Plain record of one notification: id, type, text, related ripple id, read flag and creation
 * time.
 */
package com.LantaVex.Ripple.models;

import java.util.Date;

public class Notification {
	public String notificationId;
	public String type;
	public String text;
	public String rippleId;
	public boolean isRead;
	public Date createdAt;
}
