/*
 * Tests another user's profile screen against the live server, and shares the server-data helpers
 * that the profile and detail tests use. ripple posts a Ripple record over REST with its creator's
 * session token and then calls the spread cloud function. spread and marked write and read a
 * user's MiniRipple state. row finds a shown row by its text, and swipe sends a synthetic drag.
 * The tests cover the header and follow toggle, a record without reach, an offline pull, paging
 * near the list's end, a profile stacked over another, and swipe actions that apply once.
 */
package com.LantaVex.Ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.LantaVex.Ripple.models.Ripple;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** Another user's profile (OtherUserProfile): header, follow toggle, their ripples, swipes, links. */
public class OtherUserProfileTest extends RippleTestCase {

    // data made on the server, for the tests of the profile screens and the detail

    /** The device's own user in the same form. */
    static JSONObject me() throws Exception {
        // Lets the ripple and spread helpers act as the device user, with the same session token
        // the app itself uses.
        ParseUser me = ParseUser.getCurrentUser();
        return new JSONObject().put("objectId", me.getObjectId()).put("username", me.getUsername())
                .put("sessionToken", me.getSessionToken());
    }

    /**
     * A ripple saved the way RippleService.startRipple saves it, then spread by its creator
     * (spreadNearbyAndFollowers); fields holds the text and anything else it carries.
     */
    static String ripple(JSONObject creator, double lat, double lon, JSONObject fields) throws Exception {
        // Writes into the caller's fields object, which is also the request body. It adds a
        // creator pointer, creatorName, receiverIds holding only the creator, numPropagated -1 and
        // a GeoPoint startLocation. The POST must return an objectId before the spread call can
        // name the ripple.
        fields.put("creator", pointer("_User", creator.getString("objectId")))
                .put("creatorName", creator.getString("username"))
                .put("receiverIds", new JSONArray().put(creator.getString("objectId")))
                .put("numPropagated", -1)
                .put("startLocation", new JSONObject().put("__type", "GeoPoint")
                        .put("latitude", lat).put("longitude", lon));
        String id = rest("POST", "classes/Ripple", fields, creator.getString("sessionToken")).getString("objectId");
        cloud("spreadNearbyAndFollowers", new JSONObject().put("rippleId", id), creator.getString("sessionToken"));
        return id;
    }

    /**
     * Places the ripple at the shared LAT and LON with text as its only own field.
     */
    static String ripple(JSONObject creator, String text) throws Exception {
        return ripple(creator, LAT, LON, new JSONObject().put("text", text));
    }

    /** The user spreads the ripple, as a spread in his feed does. */
    static void spread(String rippleId, JSONObject by) throws Exception {
        // Sends the creator-independent spreadRippleTEST call with the spreader's token, so the
        // server records the spread under that user.
        cloud("spreadRippleTEST", new JSONObject().put("rippleId", rippleId), by.getString("sessionToken"));
    }

    /** isPropagated of the user's copy (MiniRipple) of a ripple: true spread, false dismissed, else null. */
    static Object marked(String rippleId, String receiverId) {
        try {
            // The where clause matches both the ripple pointer and the receiver pointer and is
            // URL-encoded into the query string. Only the first result is read, and opt also
            // yields null when the field is unset. Checked exceptions are wrapped for use inside
            // lambdas.
            String where = new JSONObject().put("ripple", pointer("Ripple", rippleId))
                    .put("receiver", pointer("_User", receiverId)).toString();
            JSONObject copy = get("classes/MiniRipple?where=" + URLEncoder.encode(where, "UTF-8"))
                    .getJSONArray("results").optJSONObject(0);
            return copy == null ? null : copy.opt("isPropagated");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The row of a list that shows this ripple text, or null while it is not shown. */
    static View row(ListView list, String text) {
        // Only attached children are scanned, so a row scrolled out of view also gives null. Rows
        // without a ripple_message view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = (TextView) list.getChildAt(i).findViewById(R.id.ripple_message);
            if (message != null && text.equals(message.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private OtherUserProfile open(String userId) {
        // The visible follow toggle is taken as the sign that the header has loaded; every test
        // that uses open relies on that wait.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherUserProfile.class)
                .putExtra("userId", userId);
        OtherUserProfile activity = start(OtherUserProfile.class, intent);
        assertTrue(waitFor(() -> activity.findViewById(R.id.follow_friends).getVisibility() == View.VISIBLE));
        return activity;
    }

    /** A finger drag across a row of the list, by dx pixels. */
    private static void swipe(ListView list, View row, float dx) {
        // One gesture: DOWN at x 100 in the row's vertical middle, then five MOVEs 20 ms apart,
        // each adding a fifth of dx, then UP at x + dx, 120 ms after the start. For dx 300 the
        // moves reach 160, 220, 280, 340 and 400. Events go to the list, so the list's own touch
        // handling picks the swiped row.
        long time = SystemClock.uptimeMillis();
        float x = 100, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE,
                    x + dx * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void showsProfileAndFollowsWithCounter() throws Exception {
        // The device user signs up and the profile tab is opened first, so HomeActivity's composer
        // can be used after the visit.
        ParseUser device = signUpDevice("visitor");
        RippleFragmentTest.freshStatics();
        HomeActivity home = (HomeActivity) RippleFragmentTest.profileTab().getContext();
        JSONObject creator = user("creator", LAT, LON);
        // The PUT uses the creator's own token to set his about text, interests and score 200. The
        // header is then expected to show reach 35.
        rest("PUT", "users/" + creator.getString("objectId"), new JSONObject().put("aboutMe", "I skate")
                .put("interests", "boards").put("score", 200), creator.getString("sessionToken"));
        // The second ripple is created after the first and must be drawn above it.
        ripple(creator, "first of mine");
        ripple(creator, "second of mine");
        String id = creator.getString("objectId"), me = device.getObjectId();

        OtherUserProfile screen = open(id);
        assertEquals(creator.getString("username"), text(screen, R.id.txt_user_name));
        // with the settings gear hidden, the name stays one line beside the photo and the toggle top right
        TextView name = (TextView) screen.findViewById(R.id.txt_user_name);
        View follow = screen.findViewById(R.id.follow_friends), header = (View) follow.getParent();
        // The name must fit on one line between the photo and the toggle, and the toggle's right
        // edge must sit exactly at the header's inner right edge.
        assertEquals(1, name.getLineCount());
        assertTrue(name.getLeft() >= screen.findViewById(R.id.profile_img).getRight() && name.getRight() <= follow.getLeft());
        assertEquals(header.getWidth() - header.getPaddingRight(), follow.getRight());
        assertEquals("35", text(screen, R.id.txt_reach));
        assertEquals("0", text(screen, R.id.txt_followers));
        assertEquals("I skate", text(screen, R.id.about_me));
        assertEquals("boards", text(screen, R.id.interests));
        ListView list = (ListView) screen.findViewById(R.id.rippled_list);
        assertTrue(waitFor(() -> row(list, "second of mine") != null && row(list, "first of mine") != null));
        assertTrue(row(list, "second of mine").getTop() < row(list, "first of mine").getTop());

        screen.findViewById(R.id.follow_friends).performClick();
        // The count changes on screen right after the click. The waitFor then checks the server:
        // the creator's followingNumber and the device user's following array.
        assertEquals("1", text(screen, R.id.txt_followers));
        assertTrue(waitFor(() -> get("users/" + id).optInt("followingNumber") == 1
                && get("users/" + me).optJSONArray("following").toString().contains(id)));

        screen.findViewById(R.id.follow_friends).performClick();
        // A second click unfollows: the count goes back to 0 and the following array empties.
        assertEquals("0", text(screen, R.id.txt_followers));
        assertTrue(waitFor(() -> get("users/" + id).optInt("followingNumber") == 0
                && get("users/" + me).optJSONArray("following").length() == 0));

        // the visited profile's 200 points are not the device user's: his first ripple gives him 1
        View composer = home.findViewById(R.id.ripple_creator_view);
        // Posts a ripple from the home composer. The looper is then idled for three seconds of
        // virtual time so delayed work runs. The score must be exactly 1, which shows the visited
        // score was not copied into the device user's.
        home.findViewById(R.id.ripple_creator).performClick();
        ((EditText) composer.findViewById(R.id.ripple_txt)).setText("after a visit");
        composer.findViewById(R.id.pebble).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(waitFor(() -> get("users/" + me).optInt("score") == 1));
    }

    @Test
    public void recordWithoutReachStillFillsTheHeader() throws Exception {
        JSONObject creator = user("unranked", LAT, LON);
        // The Delete op removes the reach field entirely. The header must still fill in and show
        // reach as 0.
        rest("PUT", "users/" + creator.getString("objectId"), new JSONObject().put("aboutMe", "new here")
                .put("reach", new JSONObject().put("__op", "Delete")), creator.getString("sessionToken"));

        OtherUserProfile screen = open(creator.getString("objectId"));
        assertEquals(creator.getString("username"), text(screen, R.id.txt_user_name));
        assertEquals("0", text(screen, R.id.txt_reach));
        assertEquals("new here", text(screen, R.id.about_me));
    }

    @Test
    public void pullOfflineBeforeAnyLoadKeepsTheScreen() {
        // Clears wifi, mobile and active network info, so the app sees no connection at all.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(network).setActiveNetworkInfo(null);
        // Started directly, without open's wait, so the pull comes before any load has finished.
        OtherUserProfile screen = start(OtherUserProfile.class, new Intent(app, OtherUserProfile.class)
                .putExtra("userId", ParseUser.getCurrentUser().getObjectId()));

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) screen.findViewById(R.id.activity_rippled_swipe_refresh_layout);
        FeedFragmentTest.pull(refresh);
        // Offline, the pull must not leave the spinner running.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void nearTheEndTheNextPageIsAskedForOnce() throws Exception {
        JSONObject creator = user("prolific", LAT, LON);
        List<Callable<String>> posts = new ArrayList<>();
        // Each lambda captures its own text; the 26 creations are handed to
        // FeedFragmentTest.atOnce.
        for (int i = 0; i < 26; i++) {
            String text = "post " + i;
            posts.add(() -> ripple(creator, text));
        }
        FeedFragmentTest.atOnce(posts);
        OtherUserProfile screen = open(creator.getString("objectId"));
        ListView list = (ListView) screen.findViewById(R.id.rippled_list);
        // The first page holds 25 ripples plus one leading entry, 26 items in all, so the 26th
        // ripple needs a second page.
        assertTrue(waitFor(() -> list.getCount() == 1 + 25));

        // the row four from the end drawn twice before its page comes
        list.getAdapter().getView(22, null, list);
        list.getAdapter().getView(22, null, list);
        assertTrue(waitFor(() -> list.getCount() > 1 + 25));
        settle(500);
        // Set.add returns false for a repeated id, so any duplicate fails the loop. Exactly 26
        // distinct ids must remain.
        Set<String> ids = new HashSet<>();
        for (int i = 1; i < list.getCount(); i++) {
            assertTrue(ids.add(((Ripple) list.getItemAtPosition(i)).rippleId));
        }
        assertEquals(26, ids.size());
    }

    @Test
    public void profileOpenedOverAnotherLeavesItItsOwnRipples() throws Exception {
        JSONObject first = user("first", LAT, LON), second = user("second", LAT, LON);
        ripple(first, "by the first");
        ripple(second, "by the second");
        // The lower profile gets its own controller, so it can be paused, stopped and restarted
        // around the second profile.
        ActivityController<OtherUserProfile> below = Robolectric.buildActivity(OtherUserProfile.class,
                new Intent(app, OtherUserProfile.class).putExtra("userId", first.getString("objectId"))).setup();
        ListView list = (ListView) below.get().findViewById(R.id.rippled_list);
        assertTrue(waitFor(() -> row(list, "by the first") != null));

        below.pause().stop();
        OtherUserProfile over = open(second.getString("objectId"));
        ListView overList = (ListView) over.findViewById(R.id.rippled_list);
        assertTrue(waitFor(() -> row(overList, "by the second") != null));
        over.finish();
        // Back on the lower profile, its rows must still be the first user's, and a tap must open
        // detail for that user's ripple.
        below.restart().start().resume();

        assertTrue(waitFor(() -> row(list, "by the first") != null));
        row(list, "by the first").findViewById(R.id.front).performClick();
        RippleDetailActivity detail = start(RippleDetailActivity.class, nextStarted());
        assertEquals("by the first", text(detail, R.id.ripple_message));
    }

    @Test
    public void swipeSpreadsOrDismissesARippleOnce() throws Exception {
        JSONObject creator = user("swiped", LAT, LON);
        String spread = ripple(creator, "swipe me right");
        String dismissed = ripple(creator, "swipe me left");
        String me = ParseUser.getCurrentUser().getObjectId();
        ListView list = (ListView) open(creator.getString("objectId")).findViewById(R.id.rippled_list);
        assertTrue(waitFor(() -> row(list, "swipe me right") != null && row(list, "swipe me left") != null));

        // Right by 300 spreads and left by 600 dismisses. The device user's copies must be marked
        // true and false, and the spread ripple's numPropagated must be 1.
        swipe(list, row(list, "swipe me right"), 300);
        swipe(list, row(list, "swipe me left"), -600);
        assertTrue(waitFor(() -> Boolean.TRUE.equals(marked(spread, me)) && Boolean.FALSE.equals(marked(dismissed, me))
                && get("classes/Ripple/" + spread).optInt("numPropagated") == 1));
        // The spread row shows the acted-upon marker once the action is recorded.
        assertEquals(View.VISIBLE, row(list, "swipe me right").findViewById(R.id.actedUponBtn).getVisibility());

        // a ripple already acted on takes no more swipes
        swipe(list, row(list, "swipe me right"), 300);
        // After a settle, the repeat swipe right must have left numPropagated at 1.
        settle(1000);
        assertEquals(1, get("classes/Ripple/" + spread).getInt("numPropagated"));
    }
}
