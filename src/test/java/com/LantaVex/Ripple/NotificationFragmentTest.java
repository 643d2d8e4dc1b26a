/*
 * Tests the notifications tab of HomeActivity against the live server. The first test starts from
 * the empty state, then makes two notifications as other users: a comment on the device user's
 * ripple and a new follower. It checks the row texts and order, shows that rows are bold until
 * tapped and light after, and checks that the read flag is stored on the server and survives a
 * reload. The second test holds background loads to show that a login broadcast empties the list
 * before the reload's fetch returns. Ripple and tab helpers come from FeedFragmentTest; typeface
 * and isRead read a row's font and a notification's stored flag.
 */
package com.LantaVex.Ripple;

import static com.LantaVex.Ripple.FeedFragmentTest.anywhere;
import static com.LantaVex.Ripple.FeedFragmentTest.pull;
import static com.LantaVex.Ripple.FeedFragmentTest.ripple;
import static com.LantaVex.Ripple.FeedFragmentTest.spreadNew;
import static com.LantaVex.Ripple.FeedFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.LantaVex.Ripple.fragments.NotificationFragment;
import com.LantaVex.Ripple.util.RippleUtil;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;

/**
 * The notifications tab.
 */
public class NotificationFragmentTest extends RippleTestCase {

    @Test
    public void unreadAreBoldAndATapReadsAndOpensIt() throws Exception {
        ParseUser me = ParseUser.getCurrentUser();
        // The device user in the JSON form the FeedFragmentTest helpers take: id, session token
        // and name.
        JSONObject mine = new JSONObject().put("objectId", me.getObjectId())
                .put("sessionToken", me.getSessionToken()).put("username", me.getUsername());
        double[] at = anywhere();
        // The ripple belongs to the device user, so the comment added below produces a
        // notification for this user.
        String rippleId = spreadNew(mine, ripple(mine, "My own ripple", at[0], at[1], -1));

        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        View page = tab(home, 2);
        ListView list = page.findViewById(R.id.feed_list);
        // The empty-state view must show first, which proves the tab finished a load with no rows.
        assertTrue(waitFor(() -> page.findViewById(R.id.no_ripple_txt_view).getVisibility() == View.VISIBLE));
        assertEquals("You have no notifications", text(page, R.id.no_ripple_txt));

        JSONObject commenter = user("commenter", LAT, LON);
        // The cloud calls run with the other users' session tokens, so each notification comes
        // from them. City, state and country are sent as JSON null.
        cloud("addCommentToRipple", new JSONObject().put("rippleId", rippleId).put("commentText", "Nice one")
                .put("creatorUsername", commenter.getString("username"))
                .put("creatorId", commenter.getString("objectId")).put("city", JSONObject.NULL)
                .put("state", JSONObject.NULL).put("country", JSONObject.NULL), commenter.getString("sessionToken"));
        JSONObject follower = user("follower", LAT, LON);
        cloud("addToFollowingNumber", new JSONObject().put("userId", me.getObjectId()), follower.getString("sessionToken"));
        // One pull fetches both. The newer follow notification is expected at row 0 and the
        // comment at row 1.
        pull(page.findViewById(R.id.activity_feed_swipe_refresh_layout));
        assertTrue(waitFor(() -> list.getCount() == 2));
        assertEquals(follower.getString("username") + " started following you", text(list.getChildAt(0), R.id.text));
        assertEquals(commenter.getString("username") + " commented on your ripple: Nice one",
                text(list.getChildAt(1), R.id.text));
        // assertSame compares against the exact Typeface instances held in RippleUtil, not just an
        // equal style.
        assertSame(RippleUtil.ROBOTO_BOLD, typeface(list, 0));
        assertSame(RippleUtil.ROBOTO_BOLD, typeface(list, 1));

        // The id is read from the fragment's static list before the tap, so the server's isRead
        // flag can be polled afterwards.
        String commentId = NotificationFragment.notificationList.get(1).notificationId;
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = nextStarted();
        assertEquals(RippleDetailActivity.Flag_NotificationActivity, detail.getStringExtra(RippleDetailActivity.key_flag));
        assertEquals(rippleId, detail.getStringExtra(RippleDetailActivity.key_ripple_id));
        // Only the tapped row switches to the light face; row 0 stays bold until it is tapped too.
        assertTrue(waitFor(() -> RippleUtil.ROBOTO_LIGHT_300 == typeface(list, 1)));
        assertSame(RippleUtil.ROBOTO_BOLD, typeface(list, 0));
        RippleDetailActivity opened = start(RippleDetailActivity.class, detail);
        assertEquals("My own ripple", text(opened.getWindow().getDecorView(), R.id.ripple_message));

        String followId = NotificationFragment.notificationList.get(0).notificationId;
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A follow notification starts no activity; it moves the home pager to item 3.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());

        // Both reads must reach the server. A fresh pull then rebuilds the rows, and both must
        // come back light, so read state survives a reload.
        assertTrue(waitFor(() -> isRead(commentId) && isRead(followId)));
        tab(home, 2);
        pull(page.findViewById(R.id.activity_feed_swipe_refresh_layout));
        assertTrue(waitFor(() -> list.getCount() == 2 && typeface(list, 0) == RippleUtil.ROBOTO_LIGHT_300
                && typeface(list, 1) == RippleUtil.ROBOTO_LIGHT_300));
    }

    @Test
    public void reloadOnLoginTakesTheOldRowsAwayAtOnce() throws Exception {
        ParseUser me = signUpDevice("reader");
        JSONObject follower = user("follower", LAT, LON);
        cloud("addToFollowingNumber", new JSONObject().put("userId", me.getObjectId()), follower.getString("sessionToken"));
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ListView list = tab(home, 2).findViewById(R.id.feed_list);
        assertTrue(waitFor(() -> list.getCount() == 1));

        // the reload's fetch waits behind other work; no row is left to tap meanwhile
        CountDownLatch busy = holdLoads();
        app.sendBroadcast(new Intent("userlogin"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
        busy.countDown();
        assertTrue(waitFor(() -> list.getCount() == 1));
    }

    /**
     * Position counts attached children, so the row must be on screen; the cast assumes R.id.text
     * is a TextView.
     */
    static Object typeface(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.text)).getTypeface();
    }

    /**
     * Reads the notification through REST and returns its isRead field. Checked exceptions are
     * wrapped so the method can run inside a waitFor lambda.
     */
    static boolean isRead(String notificationId) {
        try {
            return rest("GET", "classes/Notification/" + notificationId, null, null).getBoolean("isRead");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
