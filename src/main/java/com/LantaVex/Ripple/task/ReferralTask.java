/*
 * Submits a referral code in the background, then on the UI thread turns the service's integer
 * reply into a toast and credits any points awarded.
 */
package com.LantaVex.Ripple.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.LantaVex.Ripple.service.RippleService;
import com.LantaVex.Ripple.util.RippleUtil;

public class ReferralTask extends AsyncTask<Void, Void, Void> {
	public String referralCode;
	public int response;
	public Context mcontext;

	public ReferralTask(Context context, String code) {

		referralCode = code;
		mcontext = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		response = RippleService.acceptReferral(referralCode);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		// Reply codes: 0 means the code was rejected, -1 means this user was already referred, and
		// any other value is the number of points awarded.
		if (response == 0) {
			Toast.makeText(mcontext, "Invalid Code. Try again",
					Toast.LENGTH_SHORT).show();
		} else if (response == -1) {
			Toast.makeText(mcontext, "You've already been referred",
					Toast.LENGTH_SHORT).show();
		} else {

			// Example: a reply of 50 raises the shared score by 50, shows "You just got 50 points
			// for the referral" and broadcasts the pointsRefreshProfile action.
			RippleUtil.USER_SCORE += response;

			Toast.makeText(mcontext, "You just got " + response + " points for the referral",
					Toast.LENGTH_SHORT).show();
			final Intent intent = new Intent("pointsRefreshProfile");
			mcontext.sendBroadcast(intent);
		}

		super.onPostExecute(result);
	}

}
