/*
 * Robolectric tests for RippleService and RippleUtil behaviour that no screen shows directly: the
 * daily settings sync into RipplePref, the notification badge, the foreground check, reading
 * pending ripples, and relative date text. Server state is built and read through the
 * RippleTestCase REST and cloud helpers, and the server's config params serve as the expected
 * values.
 */
package com.LantaVex.Ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.service.RippleService;
import com.LantaVex.Ripple.task.ForegroundCheckTaskRipple;
import com.LantaVex.Ripple.util.RipplePref;
import com.LantaVex.Ripple.util.RippleUtil;
import com.parse.Parse;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * The settings sync and the service calls that no screen shows, and the rules of
 * RippleService and RippleUtil that the lists rest on.
 */
public class RippleServiceTest extends RippleTestCase {

    /**
     * One day in milliseconds, 86,400,000, the age at which cached settings are fetched again.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    @Test
    public void homeSyncsSettingsIntoComposerHintAndNoRipplesText() throws Exception {
        JSONObject config = rest("GET", "config", null, null).getJSONObject("params");

        start(HomeActivity.class, new Intent(app, HomeActivity.class));
        // Starting home triggers the settings sync; a last-cached time above zero marks it as
        // finished.
        assertTrue(waitFor(() -> RipplePref.getLastDataChached(app) > 0));

        assertEquals(config.getString("defaultNoPendingRipplesString"),
                RipplePref.getdefaultNoPendingRippleString(app));
        // A second start reads the now-cached hint into the composer's text field.
        HomeActivity next = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        EditText composer = (EditText) next.findViewById(R.id.ripple_creator_view).findViewById(R.id.ripple_txt);
        assertEquals(config.getString("defaultRippleString"), composer.getHint().toString());
    }

    @Test
    public void settingsAreFetchedAgainOnlyAfterADay() throws Exception {
        String hint = rest("GET", "config", null, null).getJSONObject("params").getString("defaultRippleString");
        RipplePref pref = new RipplePref();
        pref.setdefaultRippleString(app, "cached");

        // One minute short of a day: getSettings returns false and the cached value stays.
        RipplePref.setLastDataChached(app, System.currentTimeMillis() - DAY + 60000);
        assertFalse(RippleService.getSettings(app));
        assertEquals("cached", pref.getdefaultRippleString(app));

        // One minute past a day: getSettings returns true, and the fetch replaces the hint and
        // stamps a fresh time.
        RipplePref.setLastDataChached(app, System.currentTimeMillis() - DAY - 60000);
        assertTrue(RippleService.getSettings(app));
        assertTrue(waitFor(() -> hint.equals(pref.getdefaultRippleString(app))));
        assertTrue(RipplePref.getLastDataChached(app) > System.currentTimeMillis() - 60000);
    }

    @Test
    public void settingsSyncWithNoConfigReachedOrCachedKeepsTheAppUp() throws Exception {
        resetParse();
        // The Parse SDK's retry delay is set to 1 ms by reflection so the failing config request
        // gives up quickly; the finally block puts back 1000 ms for later tests.
        Method retryDelay = Class.forName("com.parse.ParseRequest").getDeclaredMethod("setDefaultInitialRetryDelay", long.class);
        retryDelay.setAccessible(true);
        retryDelay.invoke(null, 1L);
        try {
            Parse.initialize(new Parse.Configuration.Builder(app).applicationId(app.getString(R.string.parse_app_id))
                    .server(app.getString(R.string.parse_server_url))
                    .addNetworkInterceptor(chain -> {
                        // Only config requests fail, as if offline, so every other request still
                        // reaches the server.
                        if (chain.getRequest().getUrl().endsWith("/config")) {
                            throw new IOException("offline");
                        }
                        return chain.proceed(chain.getRequest());
                    }).build());
            // With no config fetched and none cached, the sync still reports a fetch, records the
            // time and leaves the hint empty.
            assertTrue(RippleService.getSettings(app));
            assertTrue(waitFor(() -> RipplePref.getLastDataChached(app) > 0));
            assertEquals("", new RipplePref().getdefaultRippleString(app));
        } finally {
            retryDelay.invoke(null, 1000L);
        }
    }

    @Test
    public void unreadNotificationsAreCountedAndMarkedSeen() throws Exception {
        JSONObject follow = new JSONObject().put("userId", ParseUser.getCurrentUser().getObjectId());
        // Two new users each follow the device user, which gives two unread notifications.
        for (int i = 0; i < 2; i++) {
            cloud("addToFollowingNumber", follow, otherUser(uniqueName("fan"), LAT, LON).getString("sessionToken"));
        }

        assertEquals(2, RippleService.getNotificationBadgeNumber());
        RippleService.sawAllNotifications();
        assertEquals(0, RippleService.getNotificationBadgeNumber());
    }

    @Test
    public void foregroundCheckCountsOnlyThisAppInFront() throws Exception {
        // Under the default Robolectric setup the app counts as in front.
        assertTrue(new ForegroundCheckTaskRipple().execute(app).get());

        // The app's own process is cached while another app's is in the foreground, which must not
        // count.
        RunningAppProcessInfo self = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        self.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        RunningAppProcessInfo other = new RunningAppProcessInfo("com.example.other", 2, null);
        other.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activities).setProcesses(Arrays.asList(self, other));
        assertFalse(new ForegroundCheckTaskRipple().execute(app).get());

        // no processes: getRunningAppProcesses answers null
        shadowOf(activities).setProcesses(Collections.<RunningAppProcessInfo>emptyList());
        assertFalse(new ForegroundCheckTaskRipple().execute(app).get());
    }

    @Test
    public void pendingRippleWithoutLocationIsDropped() throws Exception {
        JSONObject author = otherUser(uniqueName("author"), LAT, LON);
        String located = newRipple(author, true);
        newRipple(author, false);

        ArrayList<Ripple> pending = RippleService.getPendingRipples(0);

        // Both ripples are pending for the device user, but only the one with a start location
        // comes back.
        assertEquals(1, pending.size());
        assertEquals(located, pending.get(0).rippleId);
        assertEquals(LAT, pending.get(0).latitude, 1e-9);
    }

    @Test
    public void rippleDateIsReadWhateverTheDeviceLanguage() throws Exception {
        String rippleId = newRipple(otherUser(uniqueName("author"), LAT, LON), true);
        long created = Instant.parse(get("classes/Ripple/" + rippleId).getString("createdAt")).toEpochMilli();
        Locale language = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // the date comes as Date.toString() text, to the second
            assertEquals(created / 1000 * 1000, RippleService.getPendingRipples(0).get(0).createdAt.getTime());
        } finally {
            Locale.setDefault(language);
        }
    }

    @Test
    public void dateTransformStepsThroughMinutesHoursDaysAndWeeks() {
        long minute = 60000, hour = 60 * minute;
        // Pairs of age and expected text: a future time and anything under a minute show now, and
        // each unit rounds down, so 90 minutes shows 1 hour ago and 13 days shows 1 wk ago.
        long[] ago = {-hour, 0, 59000, minute, 2 * minute, 59 * minute, hour, 90 * minute, 2 * hour,
                23 * hour, DAY, 2 * DAY, 6 * DAY, 7 * DAY, 13 * DAY, 14 * DAY};
        String[] shown = {"now", "now", "now", "1 min ago", "2 mins ago", "59 mins ago", "1 hour ago",
                "1 hour ago", "2 hours ago", "23 hours ago", "1 day ago", "2 days ago", "6 days ago",
                "1 wk ago", "1 wk ago", "2 wks ago"};
        for (int i = 0; i < ago.length; i++) {
            assertEquals(shown[i], RippleUtil.dateTransform(new Date(System.currentTimeMillis() - ago[i])));
        }
    }

    /** A ripple of the author, with or without a start location, pending for the device user. */
    private static String newRipple(JSONObject author, boolean located) throws Exception {
        JSONObject ripple = new JSONObject().put("text", uniqueName("ripple "))
                .put("creator", pointer("_User", author.getString("objectId")))
                .put("creatorName", "author").put("numPropagated", 0);
        // The start location is what decides whether getPendingRipples keeps the ripple.
        if (located) {
            ripple.put("startLocation", new JSONObject().put("__type", "GeoPoint")
                    .put("latitude", LAT).put("longitude", LON));
        }
        // The ripple is posted with the author's session, so the author owns it.
        String rippleId = rest("POST", "classes/Ripple", ripple, author.getString("sessionToken"))
                .getString("objectId");
        // A MiniRipple naming the device user as receiver is what makes the ripple pending for
        // them.
        rest("POST", "classes/MiniRipple", new JSONObject().put("ripple", pointer("Ripple", rippleId))
                .put("receiver", pointer("_User", ParseUser.getCurrentUser().getObjectId())), null);
        return rippleId;
    }
}
