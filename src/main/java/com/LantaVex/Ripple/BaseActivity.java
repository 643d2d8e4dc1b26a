package com.LantaVex.Ripple;

import android.app.Activity;

/**
 * Base of the splash screen (ParseStarterProjectActivity).
 */
public class BaseActivity extends Activity {
}
