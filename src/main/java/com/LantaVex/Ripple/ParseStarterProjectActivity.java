package com.LantaVex.Ripple;

import android.content.Intent;
import android.os.Bundle;

import com.LantaVex.Ripple.util.RipplePref;
import com.facebook.FacebookSdk;
import com.parse.ParseAnalytics;

/**
 * Splash screen that waits 1.5 seconds on a background thread, then opens HomeActivity when
 * getFirstExp returns true and FirstRunScreen otherwise, finishing itself either way; left with
 * back before that, it opens nothing.
 */
public class ParseStarterProjectActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        ParseAnalytics.trackAppOpenedInBackground(getIntent());
        FacebookSdk.sdkInitialize(getApplicationContext());
        Thread splashTimer = new Thread() {
            public void run() {
                try {
                    // An interrupted sleep is only logged, so navigation still happens, just
                    // earlier.
                    sleep(1500);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Left with back during the wait: no next screen.
                if (isFinishing())
                    return;

                RipplePref pref = new RipplePref();
                if (pref.getFirstExp(ParseStarterProjectActivity.this)) {

                    Intent i = new Intent(ParseStarterProjectActivity.this, HomeActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    Intent i = new Intent(ParseStarterProjectActivity.this, FirstRunScreen.class);
                    startActivity(i);
                    finish();
                }
            }
        };
        splashTimer.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused so isActivityVisible reflects this screen while it is in
        // front.
        ParseApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ParseApplication.activityPaused();
    }
}
