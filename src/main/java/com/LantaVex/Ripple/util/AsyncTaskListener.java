/*
 * Callback through which RippledAsyncTask delivers a loaded page of ripples.
 */
package com.LantaVex.Ripple.util;

import com.LantaVex.Ripple.models.Ripple;

import java.util.ArrayList;

public interface AsyncTaskListener {

	public void onSucess(ArrayList<Ripple> result);

}
