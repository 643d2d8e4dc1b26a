/*
 * Receives Parse push broadcasts, reads the goTo, rippleId and alert fields from the
 * com.parse.Data JSON, and routes the user by setting static RippleUtil fields and broadcasting a
 * "pushreceiver" intent. onReceive calls super first, which hands the push to onPushReceive or
 * onPushOpen, and then routes only when an activity is visible or a notification has been opened.
 * A ripple id starts a PushTask, and its onSuccess passes the fetched data on through RippleUtil
 * before broadcasting.
 */
package com.LantaVex.Ripple;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.LantaVex.Ripple.task.PushTask;
import com.LantaVex.Ripple.util.RippleUtil;
import com.parse.ParsePushBroadcastReceiver;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifications extends ParsePushBroadcastReceiver implements PushTask.PushListener {

	private String rippleId;
	private String goToView;

	private Context activityContext;
	private boolean isInForeground;

	public static String ALERT;

	/**
	 * Static so it holds across receiver instances; onPushOpen sets it, and onReceive,
	 * presentInitialController and onSuccess read it.
	 */
	public static boolean isPushOpenFromBackground = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);
		
		activityContext = context;

		pushData(intent);
		
		try {
			
			isInForeground = ParseApplication.isActivityVisible();
			
			if (isInForeground) 
				pushType(context);
			else if (isPushOpenFromBackground) 
					pushType(context);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPushReceive(Context context, Intent intent) {
		isInForeground = ParseApplication.isActivityVisible();
			
		// Only show the system notification while the app is not visible
		if(!isInForeground)
			super.onPushReceive(context, intent);
	}
	
	@Override
	protected void onPushOpen(Context context, Intent intent) {
		super.onPushOpen(context, intent);
		
		isPushOpenFromBackground = true;
	}
	
	/**
	 * A field missing from the payload keeps its earlier value; ALERT is static, so it holds the
	 * last alert seen across pushes. Malformed JSON is printed and changes nothing.
	 */
	private void pushData(Intent intent) {

		Bundle extras = intent.getExtras();

		try {

			JSONObject json = new JSONObject(extras.getString("com.parse.Data"));

			if (json.has("goTo"))
				goToView = json.getString("goTo");

			if (json.has("rippleId"))
				rippleId = json.getString("rippleId");
			
			if(json.has("alert"))
				ALERT = json.getString("alert");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routing by goTo, ignoring case: PropagateRippleTableViewController sets a RippleUtil flag
	 * and broadcasts; MyRipplesViewController opens the profile with no ripple id; any other
	 * value, or no goTo at all, uses the payload's rippleId, which may itself be null.
	 */
	private void pushType(Context context) {

		if (goToView != null
				&& goToView
						.equalsIgnoreCase("PropagateRippleTableViewController")) {
			RippleUtil.PropagateRippleTableViewController = true;
			presentInitialController(context);

		} else {
			if (goToView != null
					&& goToView.equalsIgnoreCase("MyRipplesViewController")) {
				goToMyRipple(context, null);
			} else {
				goToMyRipple(context, rippleId);
			}
		}

	}

	private void presentInitialController(Context context) {

		if(!isPushOpenFromBackground){
			Intent i =  new Intent("pushreceiver");
			activityContext.sendBroadcast(i);
		}
		
	}

	/**
	 * A non-null id is stored for the receiving screen; null sets the flag that opens the profile
	 * instead.
	 */
	private void goToMyRipple(Context context, String rippleId) {

		if (rippleId != null)
			RippleUtil.PUSH_RIPPLE_ID = rippleId;
		else
			RippleUtil.goToProfileFromPush = true;

		goToMyRippleFromPush(rippleId);
	}

	/**
	 * Called back by PushTask with the fetched ripple data, which goes into a static RippleUtil
	 * field before the broadcast so the receiving screen can read it there.
	 */
	@Override
	public void onSuccess(HashMap<String, Object> rippleJsonObjects) {

		if(!isPushOpenFromBackground){
			System.out.println("onSuccess of pushnotifications.java");
			RippleUtil.rippleJsonObjectsForPush = rippleJsonObjects;
			Intent i = new Intent("pushreceiver");
			activityContext.sendBroadcast(i);
		}
	}

	private void goToMyRippleFromPush(String rippleId) {
		
		System.out.println("goToMyRippleFromPush in pushnotifications.java");
		
		// Example: rippleId "abc" starts a PushTask whose onSuccess broadcasts; a null id
		// broadcasts at once, and this path does so even after a notification open.
		if (rippleId != null) {
			// From Honeycomb on, the thread-pool executor lets this task run alongside other
			// AsyncTasks instead of waiting on the default serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new PushTask(activityContext, this, rippleId).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new PushTask(activityContext, this, rippleId).execute();
			}
		}
		else{
			Intent i = new Intent("pushreceiver");
			activityContext.sendBroadcast(i);
		}
	}
}
