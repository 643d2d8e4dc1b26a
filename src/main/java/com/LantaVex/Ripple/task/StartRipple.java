/*
 * Creates a new ripple in the background, with or without an image, and logs the start to Flurry
 * and Parse analytics. The created ripple is then passed to a StartRippleListener on the UI
 * thread, after which the task clears its references.
 */
package com.LantaVex.Ripple.task;

import android.content.Context;
import android.os.AsyncTask;

import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.service.RippleService;
import com.flurry.android.FlurryAgent;
import com.parse.ParseAnalytics;

public class StartRipple extends AsyncTask<Void, Void, Void> {

	private String text;
	private Context context;
	private StartRippleListener listener;
	Ripple mRipple;
	private byte[] image;
	private int width;
	private int height;

	public StartRipple(String text, byte[] image, int width, int height,
			Context context, StartRippleListener listener) {
		this.text = text;
		this.image = image;
		this.width = width;
		this.height = height;
		this.context = context;
		this.listener = listener;
		// Replaced in doInBackground by whatever the service returns.
		mRipple = new Ripple();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Flurry log
		FlurryAgent.logEvent("Ripple_Started");
		ParseAnalytics.trackEventInBackground("RippleStarted");

		// Without an image, the width and height are sent as 0 whatever the caller passed in.
		if (image != null) {
			mRipple = RippleService.startRipple(text, image, width, height,
					context);
		} else {

			mRipple = RippleService
					.startRipple(text, null, 0, 0, context);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		// The listener is called before the fields are cleared, so the clearing cannot change what
		// it receives.
		listener.onSuccess(mRipple);
		text = null;
		context = null;
		image = null;
		width = 0;
		height = 0;
		listener = null;
		super.onPostExecute(result);
	}

	public interface StartRippleListener {
		public void onSuccess(Ripple mRipple);
	}

}
