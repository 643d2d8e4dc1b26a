/*
 * Loads one page of ripples in the background and passes the list to an AsyncTaskListener on the
 * UI thread. With no user id it chooses between the current user's own ripples and propagated
 * ripples according to RippleUtil.TYPE. With a user id it loads that user's ripples.
 */
package com.LantaVex.Ripple.task;

import android.graphics.Typeface;
import android.os.AsyncTask;

import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.service.RippleService;
import com.LantaVex.Ripple.util.AsyncTaskListener;
import com.LantaVex.Ripple.util.RippleUtil;

import java.util.ArrayList;

public class RippledAsyncTask extends AsyncTask<Void, Void, Void> {

	private AsyncTaskListener asyncTaskListener;
	/**
	 * Passed unchanged to RippleService as the pagination value.
	 */
	int paginationCount;
	int sortMethod;
	private ArrayList<Ripple> rippleList;
	String userId;
	
	/**
	 * Static fields shared across the app; none of them are read by this task's own methods.
	 */
	public static String TYPE = "MINE";
	public static int SORT_METHOD = 0;
	public static Typeface ROBOTO_BOLD;
	public static Typeface ROBOTO_THIN;
	public static Typeface ROBOTO_REGULAR;
	
	public static int RippleExposureCountOfSide = 3;

	public RippledAsyncTask(AsyncTaskListener listener, int pagination,
			int sortMethod, String userId) {
		this.paginationCount = pagination;
		this.sortMethod = sortMethod;
		this.userId = userId;
		this.asyncTaskListener = listener;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {

		if (userId == null) {
			// Case is ignored, so "mine" and "MINE" both select the user's own ripples, and any
			// other TYPE value loads propagated ripples.
			if (RippleUtil.TYPE.equalsIgnoreCase("MINE")) {
				rippleList = RippleService.getMyRipples(paginationCount,
						sortMethod);
			} else {
				rippleList = RippleService.getPropagatedRipples(
						paginationCount, sortMethod);
			}
		} else {

			// The user-id path passes no sort method to the service.
			rippleList = RippleService.getUserRipples(paginationCount, userId);

		}

		return null;

	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread with whatever list the service returned.
		asyncTaskListener.onSucess(rippleList);
		super.onPostExecute(result);

	}

}
