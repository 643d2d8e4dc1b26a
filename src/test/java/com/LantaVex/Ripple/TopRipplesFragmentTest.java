/*
 * Checks the top tab against the shared Parse server: a fresh creator is made before each test,
 * its ripples are given spread counts above any earlier ripple's, and the tab's ListView is read
 * back. Because the server holds other tests' ripples, order checks look only at the creator's
 * rows, found by creatorId. Each made ripple id goes into made, and the creator deletes them all
 * after the test so later top lists stay uncrowded.
 */
package com.LantaVex.Ripple;

import static com.LantaVex.Ripple.FeedFragmentTest.anywhere;
import static com.LantaVex.Ripple.FeedFragmentTest.atOnce;
import static com.LantaVex.Ripple.FeedFragmentTest.pull;
import static com.LantaVex.Ripple.FeedFragmentTest.ripple;
import static com.LantaVex.Ripple.FeedFragmentTest.spreadAll;
import static com.LantaVex.Ripple.FeedFragmentTest.spreadNew;
import static com.LantaVex.Ripple.FeedFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.LantaVex.Ripple.models.Ripple;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The top tab: the most spread ripples of everyone.
 */
public class TopRipplesFragmentTest extends RippleTestCase {

    /** Spread counts above those of any ripple made before this test. */
    int most = (int) (System.currentTimeMillis() / 1000);
    /**
     * One location, shared by the creator and all of its ripples.
     */
    double[] at = anywhere();
    JSONObject creator;
    String creatorId;
    /**
     * Ids of the ripples this test made; deleteRipples removes every one of them through the
     * creator's session.
     */
    List<String> made = new ArrayList<>();

    @Before
    public void makeCreator() throws Exception {
        creator = user("popular", at[0], at[1]);
        creatorId = creator.getString("objectId");
    }

    /** Other tests' top lists are not crowded by these. */
    @After
    public void deleteRipples() throws Exception {
        List<Callable<Object>> deletes = new ArrayList<>();
        for (String id : made) {
            deletes.add(() -> cloud("deleteRipple", new JSONObject().put("rippleId", id),
                    creator.getString("sessionToken")));
        }
        // All the delete calls are handed to atOnce together.
        atOnce(deletes);
    }

    /** A ripple of the creator, spread that many times in all. */
    void popular(String text, int spreads) throws Exception {
        // The ripple gets spreads - 1, and its id from spreadNew is kept for deletion.
        made.add(spreadNew(creator, ripple(creator, text, at[0], at[1], spreads - 1)));
    }

    @Test
    public void mostSpreadComeFirstAndOpenDetail() throws Exception {
        // Both counts sit above any earlier ripple's, so "Spread most" should open the list and
        // "Spread a lot" follow it.
        popular("Spread a lot", most + 1);
        popular("Spread most", most + 2);

        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ListView list = tab(home, 1).findViewById(R.id.feed_list);
        assertTrue(waitFor(() -> list.getCount() >= 2));
        assertEquals(Arrays.asList("Spread most", "Spread a lot"), creatorsRipples(list));
        // Every neighbouring pair of rows, not only the creator's, must be in non-increasing
        // spread order.
        for (int i = 1; i < list.getCount(); i++) {
            assertTrue(item(list, i - 1).numberPropagated >= item(list, i).numberPropagated);
        }
        int position = creatorsPositions(list).get(1);
        // getChildAt counts only drawn rows, so the list position is shifted by the first visible
        // position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertEquals("Spread a lot", text(row, R.id.ripple_txt));

        list.performItemClick(row, position, position);
        Intent detail = nextStarted();
        assertEquals(RippleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(RippleDetailActivity.Flag_TopRippleList, detail.getStringExtra(RippleDetailActivity.key_flag));
        // The row's list position travels as a string extra.
        assertEquals(String.valueOf(position), detail.getStringExtra(RippleDetailActivity.key_postion));
    }

    @Test
    public void lastRowLoadsNextPageAndRefreshStartsOver() throws Exception {
        List<JSONObject> ripples = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        // 26 ripples, top26 with most + 25 down to top1 with most, so texts is already in expected
        // order and top1 lands on a second page.
        for (int i = 26; i >= 1; i--) {
            ripples.add(ripple(creator, "top" + i, at[0], at[1], most + i - 1));
            texts.add("top" + i);
        }
        made.addAll(spreadAll(creator, ripples));

        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        View top = tab(home, 1);
        ListView list = top.findViewById(R.id.feed_list);
        assertTrue(waitFor(() -> list.getCount() == 25));

        // the last row drawn twice before its page comes asks for that page once
        list.getAdapter().getView(24, null, list);
        // Asking twice for row 24, the last of the first 25-row page, must still fetch that page
        // only once; a second fetch would bring repeated ids, which the HashSet below rejects.
        list.getAdapter().getView(24, null, list);
        assertTrue(waitFor(() -> list.getCount() > 25));
        settle(500);
        assertEquals(texts, creatorsRipples(list));
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            assertTrue(ids.add(item(list, i).rippleId));
        }

        // a next page that fails (the session has ended) ends paging; a full refresh starts it again
        rest("POST", "logout", null, ParseUser.getCurrentUser().getSessionToken());
        list.getAdapter().getView(list.getCount() - 1, null, list);
        settle(500);
        // A new session lets the refresh succeed; the ripple made next, at most + 100, ranks above
        // everything.
        ParseUser.become(user("again", LAT, LON).getString("sessionToken"));
        popular("newest top", most + 100);
        // The list is scrolled to its top before the pull, since a refresh layout only starts one
        // when its list cannot scroll up.
        list.setSelection(0);
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        pull(top.findViewById(R.id.activity_feed_swipe_refresh_layout));
        // A count of exactly 25 shows the refresh rebuilt page one instead of appending.
        assertTrue(waitFor(() -> list.getCount() == 25 && "newest top".equals(creatorsRipples(list).get(0))));
        list.getAdapter().getView(24, null, list);
        // Paging works again after the refresh.
        assertTrue(waitFor(() -> list.getCount() > 25));
    }

    static Ripple item(ListView list, int position) {
        return (Ripple) list.getItemAtPosition(position);
    }

    /** Where the creator's ripples are in the list (the top list of a shared server holds others too). */
    List<Integer> creatorsPositions(ListView list) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (creatorId.equals(item(list, i).creatorId)) {
                positions.add(i);
            }
        }
        return positions;
    }

    /** The texts of the creator's ripples, in list order. */
    List<String> creatorsRipples(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int position : creatorsPositions(list)) {
            texts.add(item(list, position).text);
        }
        return texts;
    }
}
