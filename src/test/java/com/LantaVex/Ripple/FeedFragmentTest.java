/*
 * Drives the home screen's first tab against the server, with ripples made by other users through
 * rest and cloud calls. It checks that the nearby list shows them newest first and opens their
 * detail, that ripples are spread and dismissed by button and by swipe, and that the list pages in
 * steps of 25 and starts over on refresh. It also checks the following list for ripples of
 * followed users. Each test first moves the device and its user to a fresh random place. The
 * static helpers at the end build, save and spread ripples, poll the server for the record of an
 * action, and fake touches.
 */
package com.LantaVex.Ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.LantaVex.Ripple.customwidget.TabPageIndicator;
import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.util.RipplePref;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The home feed tab: the nearby (pending) list and the following list.
 */
public class FeedFragmentTest extends RippleTestCase {

    /** This test's own place, far from the ripples and users of other tests. */
    double lat, lon;
    ParseUser me;
    /** The device user's session, taken once: the app saves this user in the background. */
    String token;

    @Before
    public void placeDevice() throws Exception {
        double[] place = anywhere();
        lat = place[0];
        lon = place[1];
        moveDevice(lat, lon);
        me = ParseUser.getCurrentUser();
        me.put("location", new ParseGeoPoint(lat, lon));
        // The save blocks, so the server holds the new place before any screen starts and asks for
        // ripples.
        me.save();
        token = me.getSessionToken();
    }

    @Test
    public void nearbyRippleIsListedAndOpensDetail() throws Exception {
        JSONObject creator = user("near", lat, lon);
        startRipple(creator, "Hello from next door", lat, lon);

        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        View feed = tab(home, 0);
        ListView list = feed.findViewById(R.id.feed_list);
        assertTrue(waitFor(() -> list.getCount() == 1));
        View row = list.getChildAt(0);
        assertEquals("Hello from next door", text(row, R.id.ripple_message));
        assertEquals(creator.getString("username"), text(row, R.id.creatorName));

        // Tapping the row records a detail intent carrying the feed flag and the row position as a
        // string.
        list.performItemClick(row, 0, 0);
        Intent detail = nextStarted();
        assertEquals(RippleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(RippleDetailActivity.Flag_FeedActivity, detail.getStringExtra(RippleDetailActivity.key_flag));
        assertEquals("0", detail.getStringExtra(RippleDetailActivity.key_postion));
    }

    @Test
    public void spreadAndDismissButtonsMarkTheRippleAndTipOnce() throws Exception {
        JSONObject creator = user("near", lat, lon);
        String one = startRipple(creator, "one", lat, lon);
        String two = startRipple(creator, "two", lat, lon);
        String three = startRipple(creator, "three", lat, lon);

        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        View feed = tab(home, 0);
        ListView list = feed.findViewById(R.id.feed_list);
        assertTrue(waitFor(() -> list.getCount() == 3));
        // Three ripples by one creator appear newest first, so the last one started is on top.
        assertEquals("three", text(list.getChildAt(0), R.id.ripple_message));

        // Spreading by button takes the row off the list and shows the spread tip; the ripple is
        // marked acted upon with state 1, as checked at the end.
        list.getChildAt(0).findViewById(R.id.propagatebutton).performClick();
        assertTrue(waitFor(() -> list.getCount() == 2));
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ripple spread", shadowOf(tip).getTitle().toString());
        tip.dismiss();
        assertEquals("two", text(list.getChildAt(0), R.id.ripple_message));
        list.getChildAt(0).findViewById(R.id.propagatebutton).performClick();
        assertTrue(waitFor(() -> list.getCount() == 1));
        // A second spread shows no new dialog, because the latest dialog is still the first tip.
        assertSame(tip, ShadowAlertDialog.getLatestAlertDialog());

        // Dismissing the last row takes it away, shows its own tip and leaves the empty-list text
        // visible.
        list.getChildAt(0).findViewById(R.id.dismiss_ripple_icon).performClick();
        assertTrue(waitFor(() -> list.getCount() == 0));
        assertEquals("Ripple dismissed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.VISIBLE, feed.findViewById(R.id.no_ripple_txt).getVisibility());

        // The two spread ripples report state 1 and the dismissed one reports state 2, read from
        // the device user's view of the creator's ripples.
        assertActed(creator, three, 1);
        assertActed(creator, two, 1);
        assertActed(creator, one, 2);
        // The ripple was made with numPropagated -1 and spread once by the device user, and the
        // server counts 1.
        assertEquals(1, rest("GET", "classes/Ripple/" + three, null, null).getInt("numPropagated"));
    }

    @Test
    public void swipeRightSpreadsAndLeftDismisses() throws Exception {
        JSONObject creator = user("near", lat, lon);
        String first = startRipple(creator, "first", lat, lon);
        String second = startRipple(creator, "second", lat, lon);

        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        View feed = tab(home, 0);
        ListView list = feed.findViewById(R.id.feed_list);
        assertTrue(waitFor(() -> list.getCount() == 2));

        // A move of 80 pixels, from 600 to 520, does not act on the row, so after 300 ms both rows
        // are still there.
        swipe(list, 0, 600, 520);
        settle(300);
        assertEquals(2, list.getCount());

        // A 550 pixel move to the right spreads the top row, the newest ripple second, which
        // leaves first.
        swipe(list, 0, 100, 650);
        assertTrue(waitFor(() -> list.getCount() == 1));
        assertEquals("first", text(list.getChildAt(0), R.id.ripple_message));
        // A 250 pixel move to the left dismisses it, so first ends with state 2 and second with
        // state 1.
        swipe(list, 0, 600, 350);
        assertTrue(waitFor(() -> list.getCount() == 0));

        assertActed(creator, second, 1);
        assertActed(creator, first, 2);
    }

    @Test
    public void pagesWhileFullAndRefreshStartsOver() throws Exception {
        JSONObject creator = user("near", lat, lon);
        Set<String> texts = new HashSet<>();
        List<JSONObject> ripples = new ArrayList<>();
        // Twenty-six ripples are one more than the 25 the first page shows, so exactly one more
        // page is needed.
        for (int i = 0; i < 26; i++) {
            texts.add("r" + i);
            ripples.add(ripple(creator, "r" + i, lat, lon, -1));
        }
        // The ripples are saved and spread four at a time by spreadAll.
        spreadAll(creator, ripples);

        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        View feed = tab(home, 0);
        ListView list = feed.findViewById(R.id.feed_list);
        assertTrue(waitFor(() -> list.getCount() == 25));

        // Selecting row 24, the last one loaded, makes the list ask for the next page, which adds
        // the one remaining ripple.
        list.setSelection(24);
        assertTrue(waitFor(() -> list.getCount() == 26));
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 26; i++) {
            shown.add(((Ripple) list.getItemAtPosition(i)).text);
        }
        // With 26 rows and 26 distinct texts, equal sets mean each ripple is shown exactly once,
        // whatever the order.
        assertEquals(texts, shown);

        // the last page held one: no page is asked for again
        startRipple(creator, "late", lat, lon);
        list.setSelection(25);
        settle(1000);
        assertEquals(26, list.getCount());

        // The list is back at the top, so the refresh layout takes the downward pull.
        list.setSelection(0);
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        pull(feed.findViewById(R.id.activity_feed_swipe_refresh_layout));
        // The refresh reloads from the first page, giving 25 rows again with the newer late ripple
        // on top out of the 27 now spread.
        assertTrue(waitFor(() -> list.getCount() == 25
                && "late".equals(((Ripple) list.getItemAtPosition(0)).text)));
    }

    @Test
    public void followingListShowsFollowedUsersRipples() throws Exception {
        // The followed user is at another random place, so the ripple is expected to show only
        // through following.
        double[] far = anywhere();
        JSONObject followed = user("followed", far[0], far[1]);
        String rippleId = startRipple(followed, "From someone I follow", far[0], far[1]);

        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        View feed = tab(home, 0);
        ListView list = feed.findViewById(R.id.feed_list);
        TextView empty = feed.findViewById(R.id.no_ripple_txt);
        // Before the device user follows anyone, the following tab shows the default empty text
        // and a search button that opens user search.
        feed.findViewById(R.id.feed_following_tab).performClick();
        assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(RipplePref.getDefaultNoFollowingRipples(), empty.getText().toString());
        feed.findViewById(R.id.feed_search_users_btn).performClick();
        Intent search = nextStarted();
        assertEquals(UserListActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(UserListActivity.Flag_showSearch, search.getStringExtra(UserListActivity.key_show_search));

        // Following is set on the user and saved, and then the tab is tapped again so the list is
        // fetched anew.
        me.put("following", Arrays.asList(followed.getString("objectId")));
        me.save();
        feed.findViewById(R.id.feed_following_tab).performClick();
        assertTrue(waitFor(() -> list.getCount() == 1));
        View row = list.getChildAt(0);
        assertEquals("From someone I follow", text(row, R.id.ripple_message));
        // Rows of the following list carry the following marker, and their detail intent has the
        // following-list flag.
        assertEquals(View.VISIBLE, row.findViewById(R.id.followingImage).getVisibility());
        list.performItemClick(row, 0, 0);
        Intent detail = nextStarted();
        assertEquals(RippleDetailActivity.Flag_FollowingRippleList, detail.getStringExtra(RippleDetailActivity.key_flag));
        assertEquals("0", detail.getStringExtra(RippleDetailActivity.key_postion));

        // A right swipe spreads the ripple here too, which is recorded with state 1.
        swipe(list, 0, 100, 650);
        assertTrue(waitFor(() -> list.getCount() == 0));
        assertActed(followed, rippleId, 1);
    }

    // ---- helpers, also used by the other list tests ----

    /** A random place: the ripples started there reach no user of other tests. */
    static double[] anywhere() {
        Random random = new Random();
        // Latitude falls in -50 to 50 and longitude in -170 to 170.
        return new double[] {random.nextDouble() * 100 - 50, random.nextDouble() * 340 - 170};
    }

    /**
     * The user starts a ripple here, saved as RippleService.startRipple saves it, and spreads it
     * to his followers and nearest users; returns its id.
     */
    static String startRipple(JSONObject user, String text, double lat, double lon) throws Exception {
        return spreadNew(user, ripple(user, text, lat, lon, -1));
    }

    static JSONObject ripple(JSONObject user, String text, double lat, double lon, int numPropagated)
            throws Exception {
        // The body uses the server's JSON types, a Pointer to the user's _User record and a
        // GeoPoint for where it started; receiverIds holds only the creator.
        return new JSONObject()
                .put("creator", new JSONObject().put("__type", "Pointer").put("className", "_User")
                        .put("objectId", user.getString("objectId")))
                .put("creatorName", user.getString("username"))
                .put("receiverIds", new JSONArray().put(user.getString("objectId")))
                .put("numPropagated", numPropagated)
                .put("startLocation", new JSONObject().put("__type", "GeoPoint")
                        .put("latitude", lat).put("longitude", lon))
                .put("text", text);
    }

    /** Saves and spreads these ripples of the user, several at once; returns their ids. */
    static List<String> spreadAll(JSONObject user, List<JSONObject> ripples) throws Exception {
        List<Callable<String>> calls = new ArrayList<>();
        for (JSONObject ripple : ripples) {
            calls.add(() -> spreadNew(user, ripple));
        }
        return atOnce(calls);
    }

    /** Runs these server calls four at a time; returns their results. */
    static <T> List<T> atOnce(List<Callable<T>> calls) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<T> results = new ArrayList<>();
        // invokeAll waits for every call and returns the futures in the order of the calls, so the
        // ids line up with the ripples; get rethrows a failed call's error.
        for (Future<T> future : pool.invokeAll(calls)) {
            results.add(future.get());
        }
        pool.shutdown();
        return results;
    }

    static String spreadNew(JSONObject user, JSONObject ripple) throws Exception {
        String token = user.getString("sessionToken");
        // The ripple is created with the user's own token, and then the cloud function spreads it
        // by id as that user.
        String id = rest("POST", "classes/Ripple", ripple, token).getString("objectId");
        cloud("spreadNearbyAndFollowers", new JSONObject().put("rippleId", id), token);
        return id;
    }

    /** Waits until the list of the creator's ripples, as the device user gets it, shows this state
     *  (an error answer is asked again). */
    void assertActed(JSONObject creator, String rippleId, int state) throws Exception {
        // Only the first page (skip 0) of the creator's ripples is searched, as the device user's
        // token sees them.
        JSONObject params = new JSONObject().put("skip", 0).put("profileUser", creator.getString("objectId"));
        assertTrue(waitFor(() -> {
            try {
                JSONArray ripples = (JSONArray) cloud("getMyRipples", params, token);
                for (int i = 0; ripples != null && i < ripples.length(); i++) {
                    if (ripples.getJSONObject(i).getString("rippleId").equals(rippleId)) {
                        // isActedUpon is compared with the expected state; a ripple not yet
                        // listed, or a null answer, returns false, so waitFor asks again.
                        return ripples.getJSONObject(i).getInt("isActedUpon") == state;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
    }

    /** A finger moving sideways across the list row at this position, from x to x. */
    static void swipe(ListView list, int position, float fromX, float toX) {
        // getChildAt counts from the first visible row, so the position is shifted by it.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Five moves at 10 ms steps cover the distance evenly; from 100 to 650 they land at 210,
        // 320, 430, 540 and 650, and the finger lifts at 60 ms.
        for (int step = 1; step <= 5; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** A finger pulling the list down far enough to refresh it. */
    static void pull(View refreshLayout) {
        long down = SystemClock.uptimeMillis();
        // The finger goes down at y 50, moves to 150 and then 900, and lifts there, making an 850
        // pixel drag at x 300.
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 50, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 300, 150, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 300, 900, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, 300, 900, 0));
    }

    /** Taps the tab of this page on the home screen and returns the page. */
    static View tab(HomeActivity home, int index) {
        TabPageIndicator indicator = home.findViewById(R.id.indicator);
        ((ViewGroup) indicator.getChildAt(0)).getChildAt(index).performClick();
        // The main looper is idled so the pager's switch and the page's view are done before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(index, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        // The returned view is read from home.data at the same index as the tab.
        return home.data[index].getView();
    }
}
