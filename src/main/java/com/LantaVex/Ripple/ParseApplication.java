package com.LantaVex.Ripple;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

/**
 * Sets up Parse for the whole app and tracks whether one of the app's screens is in front, which
 * PushNotifications reads to choose between the in-app banner and a system notification.
 */
public class ParseApplication extends Application {

    /**
     * Static so PushNotifications can read it without the application object. It is false until
     * the first activityResumed call.
     */
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();

        // The app id and server URL are settings (string resources), not fixed here.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());

        // Every screen reads ParseUser.getCurrentUser().getObjectId(), so the automatic
        // (anonymous) user is saved here, before the first screen opens, to get its objectId.
        ParseUser.enableAutomaticUser();
        // Only a user never saved yet has no objectId, normally on the first launch.
        if (ParseUser.getCurrentUser().getObjectId() == null) {
            try {
                // save() blocks startup until it finishes. On failure the error is only printed,
                // and screens start with a null objectId.
                ParseUser.getCurrentUser().save();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        ParseTwitterUtils.initialize(getString(R.string.twitter_consumer_key),
                getString(R.string.twitter_consumer_secret));
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
