/*
 * Exercises UserListActivity in its two modes, chosen by one intent extra: a name search and the
 * list of users the device follows. Other users are made through the REST API, taps are made on
 * the rows, and the results are read back from the server with GETs until the expected counters
 * and following arrays appear. Following lists are opened with the app's loads held until the
 * activity is resumed.
 */
package com.LantaVex.Ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** Users (UserListActivity): the search by name, the follow toggle and the following list. */
public class UserListActivityTest extends RippleTestCase {

    /**
     * The flag decides between the search screen and the following list.
     */
    private static Intent intent(String flag) {
        return new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class)
                .putExtra(UserListActivity.key_show_search, flag);
    }

    /**
     * Opens the following list with its load held until the screen is resumed: a load that ends
     * before onResume leaves rows without an adapter there, a window of milliseconds on a device.
     */
    private static UserListActivity following() {
        CountDownLatch held = holdLoads();
        UserListActivity following = start(UserListActivity.class, intent(UserListActivity.Flag_hideSearch));
        // Let go only after start has run the activity up to resumed, so the load finishes
        // afterwards.
        held.countDown();
        return following;
    }

    /** The list's row of this name once the list shows it, or null. */
    private static View row(UserListActivity activity, String username) {
        // Only drawn children are searched, so a row scrolled off screen counts as absent.
        ListView list = (ListView) activity.findViewById(R.id.user_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (username.equals(text(row, R.id.username))) {
                return row;
            }
        }
        return null;
    }

    /**
     * The server's current copy, read without a session.
     */
    private static JSONObject user(String objectId) {
        return get("users/" + objectId);
    }

    @Test
    public void searchFollowAndListFollowing() throws Exception {
        String name = uniqueName("found");
        String id = otherUser(name, LAT, LON).getString("objectId");
        String me = ParseUser.getCurrentUser().getObjectId();

        // The query below is the first nine characters of the name, upper-cased: for "found" plus
        // eight characters it is "FOUND" and four more, so a case-blind prefix match is expected.
        UserListActivity search = start(UserListActivity.class, intent(UserListActivity.Flag_showSearch));
        assertEquals("User Search", text(search, R.id.text_heading));
        ((SearchView) search.findViewById(R.id.search_view)).setQuery(name.substring(0, 9).toUpperCase(), true);
        assertTrue(waitFor(() -> row(search, name) != null));
        // A newly made user shows the level "Droplet".
        assertEquals("Droplet", text(row(search, name), R.id.level));

        row(search, name).findViewById(R.id.isFollowing).performClick();
        // The follow shows on both sides: the followed user's followingNumber becomes 1 and the
        // device's following array holds its id.
        assertTrue(waitFor(() -> user(id).optInt("followingNumber") == 1
                && user(me).optJSONArray("following").toString().contains(id)));

        // a search with no match leaves no earlier row
        ((SearchView) search.findViewById(R.id.search_view)).setQuery(uniqueName("nobody"), true);
        assertTrue(waitFor(() -> text(search, R.id.no_user_txt).equals("There are no results for this search.")));
        assertEquals(0, ((ListView) search.findViewById(R.id.user_list)).getChildCount());

        UserListActivity following = following();
        assertEquals("Users Following:", text(following, R.id.text_heading));
        assertTrue(waitFor(() -> row(following, name) != null));
        ListView list = (ListView) following.findViewById(R.id.user_list);
        list.performItemClick(row(following, name), 0, 0);
        // The tapped row opens a screen carrying that user's id as "userId".
        assertEquals(id, nextStarted().getStringExtra("userId"));
    }

    @Test
    public void unfollowKeepsCounterAtZeroAndEmptyListsSaySo() throws Exception {
        String counted = otherUser(uniqueName("counted"), LAT, LON).getString("objectId");
        String uncounted = otherUser(uniqueName("uncounted"), LAT, LON).getString("objectId");
        ParseUser me = ParseUser.getCurrentUser();
        me.put("following", new ArrayList<>(Arrays.asList(counted, uncounted)));
        me.save();
        // Only the counted user has its followingNumber raised, so unfollowing the uncounted one
        // would take its counter below zero.
        cloud("addToFollowingNumber", new JSONObject().put("userId", counted), me.getSessionToken());

        UserListActivity following = following();
        ListView list = (ListView) following.findViewById(R.id.user_list);
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        list.getChildAt(0).findViewById(R.id.isFollowing).performClick();
        list.getChildAt(1).findViewById(R.id.isFollowing).performClick();
        // the uncounted user is saved (updatedAt moves) when his counter is taken down
        assertTrue(waitFor(() -> user(me.getObjectId()).optJSONArray("following").length() == 0
                && user(counted).optInt("followingNumber", -1) == 0
                && !user(uncounted).optString("updatedAt").equals(user(uncounted).optString("createdAt"))));
        // The uncounted user's counter stays at 0 instead of going to -1.
        assertEquals(0, user(uncounted).getInt("followingNumber"));

        UserListActivity empty = following();
        // With no one followed, the list shows its empty message.
        assertTrue(waitFor(() -> text(empty, R.id.no_user_txt).startsWith("You are not following anyone")));
    }
}
