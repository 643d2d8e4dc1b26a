/*
 * Collects stateless helpers for screen size, keyboard hiding, relative time text, connectivity,
 * link styling and location jitter, next to public static fields that serve as app-wide mutable
 * state shared between screens. Other classes read and write those fields directly, with no
 * synchronization; the Typeface fields stay null until something assigns them, as nothing here
 * does. Each helper takes everything it needs as arguments (a Context, View, Date, TextView or
 * Location) and returns or applies its result at once, so the helpers can be called in any order.
 */
package com.LantaVex.Ripple.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.parse.ParseGeoPoint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;

public class RippleUtil {
	public static int RippleExposureCountOfSide = 3;
	public static String TYPE = "MINE";
	public static int SORT_METHOD = 0;
	public static String PUSH_RIPPLE_ID;	
	public static boolean PropagateRippleTableViewController; 
	public static int USER_SCORE=0;
	public static boolean goToProfileFromPush;
	/**
	 * Starts null, so any reader must check for null before using it.
	 */
	public static HashMap<String,Object> rippleJsonObjectsForPush=null;
	public static Typeface ROBOTO_BOLD;
	public static Typeface ROBOTO_REGULAR_400;
	
	public static Typeface ROBOTO_THIN;
	public static Typeface ROBOTO_LIGHT_300;
	public static Typeface ROBOTO_REGULAR;
	
	/**
	 * screenLayout is masked with SCREENLAYOUT_SIZE_MASK so that only the size bits are compared;
	 * the other bits in screenLayout would otherwise make the equality fail.
	 */
	public static  boolean isTablet(Context context) {
		// Both the LARGE and XLARGE screen sizes count as a tablet here.
		boolean xlarge=(((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE)||((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_LARGE));
		return xlarge;
		
}
	/**
	 * Returns a size bucket, not a pixel size: 3 for tablets, 1 for screens at most 320dp wide, 2
	 * otherwise. A 720px screen at density 2.0 is 360dp and gives 2; 480px at density 1.5 is 320dp
	 * and gives 1. The tablet test runs first, so a narrow tablet still gets 3.
	 */
	public static int getTextSize(Context context){
		int txt_size=2;
		DisplayMetrics metrics;
		metrics = context.getResources().getDisplayMetrics();
		 float dpWidth = metrics.widthPixels / metrics.density;
		if( RippleUtil.isTablet(context))	txt_size=3;
		else if(dpWidth<=320)txt_size=1;
		
	return txt_size;
		
	}
	public static int getDeviceWidth(Context context){
		int width=2;
		DisplayMetrics metrics;
		metrics = context.getResources().getDisplayMetrics();
		 // This is raw pixels with no density division.
		 float widthPixels = metrics.widthPixels ;
		 // The initial 2 is always overwritten; the cast turns the float back into the whole pixel
		 // count.
		 width=(int) widthPixels;
		return width;	
	}
	/**
	 * The view's window token picks the window whose keyboard is hidden; HIDE_NOT_ALWAYS keeps a
	 * keyboard that was shown with SHOW_FORCED.
	 */
	public static void hideKeyboard(View v,Context context){
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(v.getWindowToken(),
		        InputMethodManager.HIDE_NOT_ALWAYS);
	}
	 /**
	  * Turns the time since a date into short text by the coarsest band that fits: minutes under
	  * an hour, hours under 24, days under 7, then whole weeks. A null date or any other exception
	  * is caught and printed, and null is returned.
	  */
	 @SuppressLint("SimpleDateFormat")
	    public static String dateTransform(Date _referenceDate){
	    
		 Date dt;
		String returnedDate = null;
		 try{
			        
		        	int minutesSince = 0;
					int hoursSince;
					int daysSince;
					
					SimpleDateFormat targetFormat = 
			    			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			    targetFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			    
			    @SuppressWarnings("unused")
				String formDate = targetFormat.format(_referenceDate);
			    dt = new Date(System.currentTimeMillis());
			    DateFormat converter =
			    		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			    converter.setTimeZone(TimeZone.getTimeZone("GMT"));
			    @SuppressWarnings("unused")
				String mdy = converter.format(dt);
			    // diff is in milliseconds and is negative for a future date; any future date then
			    // has hoursSince below 1 and minutesSince at or below 0, so it yields now.
			    long diff =  dt.getTime() - _referenceDate.getTime();
							
                     // minutes within the current hour
                     minutesSince = (int) (diff/60000) % 60;
                     // Example: 90 minutes is 5,400,000 ms, giving minutesSince 30 and hoursSince
                     // 1, so the text is 1 hour ago and the leftover minutes are dropped.
                     hoursSince = (int) (diff/3600000);
											
						daysSince = (int) (diff/86400000);
						// The hour bands are tested before the day bands, so once hoursSince
						// reaches 24, daysSince is at least 1 and the day branch never says 0
						// days. For example, 20 days gives wkCount 2 and the text 2 wks ago.
						if((hoursSince<1)&&(minutesSince<=0)) returnedDate="now";
						else if((hoursSince<1)&&(minutesSince==1))returnedDate=minutesSince+" min ago";
						else if((hoursSince<1)&&(minutesSince>1))returnedDate=minutesSince+" mins ago";
						else if(hoursSince==1)returnedDate=hoursSince+" hour ago";
						else if((hoursSince>1)&&(hoursSince<24))returnedDate=hoursSince+" hours ago";
						else if(daysSince<7){
							if(daysSince==1)returnedDate=daysSince+" day ago";
							else returnedDate=daysSince+" days ago";
							}
						else if(daysSince>=7){
							int wkCount=daysSince/7;
							if(wkCount==1)returnedDate=wkCount+" wk ago";
							else returnedDate=wkCount+" wks ago";
						}				
	     }catch(Exception e ){
	    	 e.printStackTrace();
	     }
		 
	return 	returnedDate;
	 }
	/**
	 * Checks Wi-Fi first, then mobile data, and only then the active network, returning true as
	 * soon as one reports connected; getNetworkInfo can return null for a network type the device
	 * lacks, hence the null checks.
	 */
	public static boolean isInternetAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected() ) {
	        return true;
	    }
	    NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected() ) {
	    	return true;
	    }else{
	    	NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    	return (activeNetInfo != null) && (activeNetInfo.isConnected());
	    }
	}
	
	
	/**
	 * Keeps URLSpan's link target and click handling; the underline is cleared after
	 * super.updateDrawState because the base class turns it on.
	 */
	private static class URLSpanNoUnderline extends URLSpan {
	    public URLSpanNoUnderline(String url) {
	        super(url);
	    }
	    @Override public void updateDrawState(TextPaint ds) {
	        super.updateDrawState(ds);
	        ds.setUnderlineText(false);
	    }
	}

	/**
	 * Works on a copy of the text, so the new spans only take effect through the final setText;
	 * text with no links is set back unchanged.
	 */
	public static void stripUnderlines(TextView textView) {
	    Spannable s = new SpannableString(textView.getText());
	    URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
	    for (URLSpan span: spans) {
	        // Start and end are read before removeSpan because a span that has been removed no
	        // longer has a position in the text.
	        int start = s.getSpanStart(span);
	        int end = s.getSpanEnd(span);
	        s.removeSpan(span);
	        span = new URLSpanNoUnderline(span.getURL());
	        // The replacement span is set over the same start and end, so the link still covers
	        // the same characters.
	        s.setSpan(span, start, end, 0);
	    }
	    textView.setText(s);
	}
	
	// shifts the location by a small random offset
	public static ParseGeoPoint addRandomToLoc(Location startLoc){
		Random rand = new Random();
		
		// Each offset is uniform in [-0.5, 0.5), so the point moves by up to half a unit either
		// way before scaling.
		double latOffset= rand.nextDouble() - 0.5;
		double lonOffset= rand.nextDouble() - 0.5;
		double MILES_IN_DEG_LAT=69.11;
		// Miles per degree of longitude shrink with the cosine of latitude: 69.11 at the equator,
		// about 34.56 at latitude 60.
		double MILES_IN_DEG_LON=(MILES_IN_DEG_LAT*(Math.cos(Math.toRadians(startLoc.getLatitude()))));
		// Latitude moves by at most 0.5/222, about 0.00225 degrees.
		double startLat= startLoc.getLatitude() + (latOffset/222.0);
		// The divisor shrinks with the cosine of latitude, so the shift in degrees widens away
		// from the equator: the largest shift is 0.5/(69.11*1.6)/2, about 0.00226 degrees at the
		// equator, and about 0.00452 at latitude 60.
		double startLon= startLoc.getLongitude() + ((lonOffset/(MILES_IN_DEG_LON*1.6))/2);
		ParseGeoPoint end=new ParseGeoPoint(startLat, startLon);
		
		return end;
	}
	
}
