/*
 * Fetches a ripple's data by id in the background for a push and hands the resulting map to a
 * PushListener on the UI thread.
 */
package com.LantaVex.Ripple.task;

import android.content.Context;
import android.os.AsyncTask;

import com.LantaVex.Ripple.service.RippleService;

import java.util.HashMap;

public class PushTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
	private HashMap<String, Object> rippleJsonObjects;
	private String rippleId;
	private PushListener listener;

	public PushTask(Context mcontext, PushListener mlistener, String rippleId) {
		this.rippleId = rippleId;
		this.listener = mlistener;
	}

	@Override
	protected HashMap<String, Object> doInBackground(Void... params) {
		// The fetched map is kept in a field rather than returned, so the result passed to
		// onPostExecute is null and the listener reads the field instead.
		rippleJsonObjects = RippleService.rippleForPushWithId(rippleId);
		return null;
	}

	@Override
	protected void onPostExecute(HashMap<String, Object> result) {
		listener.onSuccess(rippleJsonObjects);
		super.onPostExecute(result);
	}

	public interface PushListener {
		public void onSuccess(HashMap<String, Object> rippleJsonObjects);
	}

}
