/*
 * Sends Parse push broadcasts to the app and checks what the PushNotifications receiver and
 * HomeActivity do. Push state lives in static fields, so clearPushState runs before and after each
 * test: it first lets queued loads finish and then resets every field. With HomeActivity in front,
 * a RECEIVE push shows the in-app banner and no system notification, and a banner tap opens the
 * pushed ripple or moves the pager by goTo. With no screen in front, RECEIVE posts a system
 * notification, and OPEN makes a later HomeActivity open the ripple or tab. push delivers a
 * payload and idles the main looper.
 */
package com.LantaVex.Ripple;

import static com.LantaVex.Ripple.FeedFragmentTest.anywhere;
import static com.LantaVex.Ripple.FeedFragmentTest.startRipple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.util.RippleUtil;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Parse pushes reaching the app's PushNotifications receiver, with the app in front or not.
 */
public class PushNotificationsTest extends RippleTestCase {

    /**
     * What a new process starts with: the push state is kept in statics. Loads that screens of an
     * earlier test still run are let finish first, so none of them takes the next push's state.
     */
    @Before
    @After
    public void clearPushState() throws Exception {
        // An empty task is queued on AsyncTask.SERIAL_EXECUTOR, with up to 15 seconds to finish.
        // That executor runs tasks one at a time in order, so any load queued earlier is done once
        // this returns.
        FutureTask<Void> earlierLoads = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(earlierLoads);
        earlierLoads.get(15, TimeUnit.SECONDS);
        // Runs main-thread callbacks posted by those loads before the statics are reset, so none
        // of them writes into the new state.
        shadowOf(Looper.getMainLooper()).idle();
        // The paused state is the baseline; tests that need the app in front start HomeActivity
        // themselves.
        ParseApplication.activityPaused();
        PushNotifications.ALERT = null;
        PushNotifications.isPushOpenFromBackground = false;
        RippleUtil.PUSH_RIPPLE_ID = null;
        RippleUtil.rippleJsonObjectsForPush = null;
        RippleUtil.goToProfileFromPush = false;
        RippleUtil.PropagateRippleTableViewController = false;
    }

    @Test
    public void inFrontABannerOpensThePushedRipple() throws Exception {
        double[] at = anywhere();
        // The pusher's ripple sits at a random place from anywhere(), and its id travels in the
        // push payload.
        String rippleId = startRipple(user("pusher", at[0], at[1]), "Pushed to you", at[0], at[1]);
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        push("com.parse.push.intent.RECEIVE", new JSONObject().put("alert", "Your ripple spread!")
                .put("rippleId", rippleId));
        View banner = home.findViewById(R.id.suggestion_header);
        assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE));
        assertEquals("Your ripple spread!", text(home.getWindow().getDecorView(), R.id.suggestion_title));
        // In front, the push must post no system notification.
        assertEquals(0, notifications().getActiveNotifications().length);

        // The banner tap starts RippleDetailActivity for the pushed rippleId.
        banner.performClick();
        Intent detail = nextStarted();
        assertEquals(RippleDetailActivity.class.getName(), detail.getComponent().getClassName());
        RippleDetailActivity opened = start(RippleDetailActivity.class, detail);
        assertEquals("Pushed to you", text(opened.getWindow().getDecorView(), R.id.ripple_message));
    }

    @Test
    public void aPushedRippleSpreadInDetailLeavesTheFeedAsItWas() throws Exception {
        String inFeed = uniqueName("in my feed ");
        String feedRipple = OtherUserProfileTest.ripple(user("neighbour", LAT, LON), inFeed);
        // A MiniRipple with the device user as receiver puts the neighbour's ripple in the feed.
        // It must be the feed's only row.
        rest("POST", "classes/MiniRipple", new JSONObject().put("ripple", pointer("Ripple", feedRipple))
                .put("receiver", pointer("_User", ParseUser.getCurrentUser().getObjectId())), null);
        double[] at = anywhere();
        String pushed = startRipple(user("pusher", at[0], at[1]), "Pushed to you", at[0], at[1]);
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ListView feed = FeedFragmentTest.tab(home, 0).findViewById(R.id.feed_list);
        assertTrue(waitFor(() -> feed.getCount() == 1));

        push("com.parse.push.intent.RECEIVE", new JSONObject().put("alert", "Your ripple spread!")
                .put("rippleId", pushed));
        View banner = home.findViewById(R.id.suggestion_header);
        assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE));
        banner.performClick();
        RippleDetailActivity detail = start(RippleDetailActivity.class, nextStarted());
        // Spreading the pushed ripple from detail must leave the feed untouched: after the settle
        // it still holds its one original row.
        detail.findViewById(R.id.propagatebutton).performClick();
        settle(500);
        assertEquals(1, feed.getCount());
        assertEquals(inFeed, ((Ripple) feed.getItemAtPosition(0)).text);
    }

    @Test
    public void inFrontBannersJumpToProfileAndTop() throws Exception {
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        View banner = home.findViewById(R.id.suggestion_header);
        ViewPager pager = home.findViewById(R.id.pager);

        // goTo MyRipplesViewController sends the banner tap to pager item 3, and
        // PropagateRippleTableViewController sends it to item 1. The second push reuses the same
        // banner with a new title.
        push("com.parse.push.intent.RECEIVE", new JSONObject().put("alert", "You reached a new level")
                .put("goTo", "MyRipplesViewController"));
        assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE));
        banner.performClick();
        assertEquals(3, pager.getCurrentItem());

        push("com.parse.push.intent.RECEIVE", new JSONObject().put("alert", "See what is spreading")
                .put("goTo", "PropagateRippleTableViewController"));
        assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE));
        assertEquals("See what is spreading", text(home.getWindow().getDecorView(), R.id.suggestion_title));
        banner.performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void inBackgroundANotificationOpensTheAppAndThePushedRipple() throws Exception {
        double[] at = anywhere();
        String rippleId = startRipple(user("pusher", at[0], at[1]), "Pushed to you", at[0], at[1]);
        JSONObject data = new JSONObject().put("alert", "Your ripple spread!").put("rippleId", rippleId);
        // No screen is in front, so RECEIVE posts exactly one system notification instead of a
        // banner.
        push("com.parse.push.intent.RECEIVE", data);
        assertTrue(waitFor(() -> notifications().getActiveNotifications().length == 1));

        // The SDK starts the launcher activity; the app then comes up on its home screen.
        push("com.parse.push.intent.OPEN", data);
        start(HomeActivity.class, new Intent(app, HomeActivity.class));
        Intent[] detail = new Intent[1];
        assertTrue(waitFor(() -> (detail[0] = nextStarted()) != null));
        assertEquals(RippleDetailActivity.class.getName(), detail[0].getComponent().getClassName());
        RippleDetailActivity opened = start(RippleDetailActivity.class, detail[0]);
        assertEquals("Pushed to you", text(opened.getWindow().getDecorView(), R.id.ripple_message));
    }

    @Test
    public void inBackgroundAProfilePushOpensTheProfileTab() throws Exception {
        // OPEN arrives before any screen exists, and the HomeActivity started afterwards must land
        // on pager item 3.
        push("com.parse.push.intent.OPEN", new JSONObject().put("alert", "You reached a new level")
                .put("goTo", "MyRipplesViewController"));
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ViewPager pager = home.findViewById(R.id.pager);
        assertTrue(waitFor(() -> pager.getCurrentItem() == 3));
    }

    void push(String action, JSONObject data) {
        // The broadcast is limited to the app's package and carries the payload as a JSON string
        // under com.parse.Data. Idling the main looper lets the receiver run before the test
        // continues.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
