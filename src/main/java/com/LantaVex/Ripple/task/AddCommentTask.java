/*
 * Posts a comment on a ripple off the UI thread by passing the context, text and ripple to
 * RippleService, then drops its references once the call is done.
 */
package com.LantaVex.Ripple.task;

import android.content.Context;
import android.os.AsyncTask;

import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.service.RippleService;

public class AddCommentTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private String commentText;
	private Ripple ripple;

	public AddCommentTask(Context mcontext, String text, Ripple mripple) {
		this.context = mcontext;
		this.commentText = text;
		this.ripple = mripple;
	}

	@Override
	protected Void doInBackground(Void... params) {
		RippleService.addComment(context, commentText, ripple);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Cleared on the UI thread after the background call returns, so the finished task no
		// longer holds the context or the ripple.
		context = null;
		commentText = null;
		ripple = null;

		super.onPostExecute(result);
	}

}
