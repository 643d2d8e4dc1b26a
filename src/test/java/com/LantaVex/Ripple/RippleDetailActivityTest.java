/*
 * Tests ripple detail as reached from a profile row, with server data made by the
 * OtherUserProfileTest helpers. openFromProfile opens the creator's profile, taps the ripple's row
 * and starts the intent that tap produced. image uploads a small PNG as the composer's image
 * field, and comments reads the server's comment list. The tests cover text, counts and comments,
 * the spread map and its path toggle, a ripple at 0,0, a load finishing while the screen is
 * stopped, spread and dismiss, report versus delete, share, the full-size image, and the creator
 * link.
 */
package com.LantaVex.Ripple;

import static com.LantaVex.Ripple.OtherUserProfileTest.marked;
import static com.LantaVex.Ripple.OtherUserProfileTest.me;
import static com.LantaVex.Ripple.OtherUserProfileTest.ripple;
import static com.LantaVex.Ripple.OtherUserProfileTest.spread;
import static com.LantaVex.Ripple.OtherUserProfileTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.LantaVex.Ripple.customwidget.SlidingUpPanelLayout;
import com.LantaVex.Ripple.models.Comment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Polyline;
import com.parse.ParseFile;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/** Ripple detail (RippleDetailActivity), opened as a tap on a row of a profile opens it. */
public class RippleDetailActivityTest extends RippleTestCase {

    /** Opens the creator's profile and taps the row of this ripple. */
    private RippleDetailActivity openFromProfile(JSONObject creator, String text) {
        // The wait on rl_add_comment marks detail as loaded; tests read its fields only after
        // that.
        OtherUserProfile profile = start(OtherUserProfile.class, new Intent(RuntimeEnvironment.getApplication(),
                OtherUserProfile.class).putExtra("userId", creator.optString("objectId")));
        ListView list = (ListView) profile.findViewById(R.id.rippled_list);
        assertTrue(waitFor(() -> row(list, text) != null));
        row(list, text).findViewById(R.id.front).performClick();
        RippleDetailActivity detail = start(RippleDetailActivity.class, nextStarted());
        assertTrue(waitFor(() -> detail.findViewById(R.id.rl_add_comment).getVisibility() == View.VISIBLE));
        return detail;
    }

    /** A finger's tap on the view. */
    private static void tap(View view) {
        // DOWN and UP 50 ms apart at (2, 2) inside the view, then an idle so posted handling runs.
        // Unlike performClick, this goes through the view's touch handling.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PNG picture of this size. */
    static byte[] png(int width, int height) throws Exception {
        // Encodes a blank RGB image of this size with ImageIO.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** A picture saved on the server, as the ripple composer uploads it. */
    private static JSONObject image() throws Exception {
        // The blocking save uploads a 4 by 3 PNG. Its name and url go into the File JSON that a
        // ripple's image field takes.
        ParseFile file = new ParseFile("image.png", png(4, 3));
        file.save();
        return new JSONObject().put("__type", "File").put("name", file.getName()).put("url", file.getUrl());
    }

    private static JSONArray comments(String rippleId) {
        try {
            // Called without a session token; the result is cast to an array of comment objects.
            // Checked exceptions are wrapped for use inside lambdas.
            return (JSONArray) cloud("getCommentsForRipple", new JSONObject().put("rippleId", rippleId), null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void showsRippleAndAddsComments() throws Exception {
        JSONObject creator = user("author", LAT, LON);
        JSONObject reader = user("reader", LAT, LON);
        // imageWidth and imageHeight, 4 and 3, match the PNG that image() saves.
        String id = ripple(creator, LAT, LON, new JSONObject().put("text", "look at this")
                .put("image", image()).put("imageWidth", 4).put("imageHeight", 3));
        // One spread by the reader gives the 1x count and the header Spread 1 time.
        spread(id, reader);
        cloud("addCommentToRipple", new JSONObject().put("rippleId", id).put("commentText", "first!")
                .put("creatorUsername", reader.getString("username")).put("creatorId", reader.getString("objectId"))
                .put("city", JSONObject.NULL).put("state", JSONObject.NULL).put("country", JSONObject.NULL),
                reader.getString("sessionToken"));

        RippleDetailActivity screen = openFromProfile(creator, "look at this");
        assertEquals("look at this", text(screen, R.id.ripple_message));
        assertEquals(creator.getString("username"), text(screen, R.id.creatorName));
        assertEquals("1x", text(screen, R.id.numberPropagated));
        assertEquals("Spread 1 time", text(screen, R.id.txt_header_spread));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rippled_image).getVisibility());
        assertEquals("1", text(screen, R.id.comment));
        ListView list = (ListView) screen.findViewById(R.id.comment_list);
        // The first comment is at list position 1, after a leading entry.
        assertEquals("first!", ((Comment) list.getItemAtPosition(1)).commentText);

        EditText comment = (EditText) screen.findViewById(R.id.edit_comment);
        comment.setText("nice one");
        screen.findViewById(R.id.btn_post).performClick();
        // The count updates on screen right after the click. The server must then list two
        // comments: the new one second, with the device user's id.
        assertEquals("2", text(screen, R.id.comment));
        assertTrue(waitFor(() -> comments(id).length() == 2));
        assertEquals("nice one", comments(id).getJSONObject(1).getString("comment"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), comments(id).getJSONObject(1).getString("userId"));

        // a blank comment is refused
        comment.setText("   ");
        // A whitespace-only comment leaves the count at 2, on screen and on the server, even after
        // the settle.
        screen.findViewById(R.id.btn_post).performClick();
        settle(500);
        assertEquals("2", text(screen, R.id.comment));
        assertEquals(2, comments(id).length());
    }

    @Test
    public void mapShowsWhereItSpreadAndTogglesPaths() throws Exception {
        // a place of its own, so that the first wave reaches this test's users first
        double lat = -60 + Math.random() * 10, lon = 100 + Math.random() * 50;
        JSONObject creator = user("mapper", lat, lon);
        JSONObject first = user("first", lat + 0.01, lon);
        String id = ripple(creator, lat, lon, new JSONObject().put("text", "where did it go"));
        JSONObject second = user("second", lat + 0.02, lon);
        spread(id, first);
        spread(id, second);

        RippleDetailActivity detail = openFromProfile(creator, "where did it go");
        SupportMapFragment fragment = (SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        // getMapAsync hands the map to a callback; the one-element array carries it out of the
        // lambda.
        fragment.getMapAsync(ready -> map[0] = ready);
        assertTrue(waitFor(() -> map[0] != null));
        // the two spread copies and the origin; origin to the first wave, and first to second
        assertEquals(3, map[0].getCircles().size());
        List<Polyline> paths = map[0].getPolylines();
        assertEquals(2, paths.size());
        // Both paths start hidden, and each click of path_toggle shows or hides both together.
        assertFalse(paths.get(0).isVisible() || paths.get(1).isVisible());

        detail.findViewById(R.id.path_toggle).performClick();
        assertTrue(paths.get(0).isVisible() && paths.get(1).isVisible());
        detail.findViewById(R.id.path_toggle).performClick();
        assertFalse(paths.get(0).isVisible() || paths.get(1).isVisible());
    }

    @Test
    public void rippleAtTheOriginNotSpreadYetStillTakesComments() throws Exception {
        JSONObject creator = user("origin", LAT, LON);
        // At 0,0 and not yet spread, detail must still show the comment list and the drag view.
        ripple(creator, 0, 0, new JSONObject().put("text", "nowhere yet"));

        RippleDetailActivity detail = openFromProfile(creator, "nowhere yet");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_list).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.dragView).getVisibility());
    }

    @Test
    public void detailLeftBeforeItLoadedLoadsWhenBack() throws Exception {
        JSONObject creator = user("later", LAT, LON);
        ripple(creator, "seen later");
        OtherUserProfile profile = start(OtherUserProfile.class, new Intent(app, OtherUserProfile.class)
                .putExtra("userId", creator.getString("objectId")));
        ListView list = (ListView) profile.findViewById(R.id.rippled_list);
        assertTrue(waitFor(() -> row(list, "seen later") != null));
        row(list, "seen later").findViewById(R.id.front).performClick();

        // the load waits behind other work while the user leaves the screen
        CountDownLatch busy = holdLoads();
        ActivityController<RippleDetailActivity> detail = Robolectric.buildActivity(RippleDetailActivity.class,
                nextStarted()).setup();
        detail.pause().stop();
        busy.countDown();
        settle(500);
        detail.restart().start().resume();
        assertTrue(waitFor(() -> detail.get().findViewById(R.id.rl_add_comment).getVisibility() == View.VISIBLE));
        assertEquals("0", text(detail.get(), R.id.comment));
    }

    @Test
    public void spreadAndDismissFromDetail() throws Exception {
        JSONObject creator = user("acted", LAT, LON);
        String spread = ripple(creator, "spread from detail");
        String dismissed = ripple(creator, "dismiss from detail");
        String me = ParseUser.getCurrentUser().getObjectId();

        RippleDetailActivity detail = openFromProfile(creator, "spread from detail");
        // A spread or a dismiss finishes detail at once; the server marks are checked together
        // afterwards.
        detail.findViewById(R.id.propagatebutton).performClick();
        assertTrue(detail.isFinishing());
        detail = openFromProfile(creator, "dismiss from detail");
        detail.findViewById(R.id.dismiss_ripple_icon).performClick();
        assertTrue(detail.isFinishing());
        assertTrue(waitFor(() -> Boolean.TRUE.equals(marked(spread, me)) && Boolean.FALSE.equals(marked(dismissed, me))
                && get("classes/Ripple/" + spread).optInt("numPropagated") == 1));

        // opened again, the ripple shows it was spread and offers no second spread
        detail = openFromProfile(creator, "spread from detail");
        assertEquals(View.GONE, detail.findViewById(R.id.propagatebutton).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.actedUponBtn).getVisibility());
    }

    @Test
    public void othersRippleIsReportedNotDeleted() throws Exception {
        JSONObject creator = user("reported", LAT, LON);
        String id = ripple(creator, "report me");

        RippleDetailActivity detail = openFromProfile(creator, "report me");
        detail.findViewById(R.id.reportDelete).performClick();
        // For another user's ripple, the first option is Report Content, confirmed by the positive
        // button.
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Report Content", shadowOf(options).getItems()[0].toString());
        shadowOf(options).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Selects Flag rows that point at this ripple. Exactly one must appear, and the ripple
        // keeps its text.
        String where = URLEncoder.encode(new JSONObject().put("ripple", pointer("Ripple", id)).toString(), "UTF-8");
        assertTrue(waitFor(() -> get("classes/Flag?where=" + where).optJSONArray("results").length() == 1));
        assertEquals("report me", get("classes/Ripple/" + id).getString("text"));
    }

    @Test
    public void sharesShowsFullImageAndOpensCreator() throws Exception {
        JSONObject creator = user("shared", LAT, LON);
        String id = ripple(creator, LAT, LON, new JSONObject().put("text", "share me")
                .put("image", image()).put("imageWidth", 4).put("imageHeight", 3));

        RippleDetailActivity detail = openFromProfile(creator, "share me");
        detail.findViewById(R.id.image_share).performClick();
        // The chooser's inner intent joins the creator name, the ripple text and a link that
        // carries the ripple id.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Shared on Ripple by " + creator.getString("username") + "- share me"
                + " \n\nhttp://www.sharelink.example/ripple.html?id=" + id, share.getStringExtra(Intent.EXTRA_TEXT));

        View photo = detail.findViewById(R.id.rippled_image);
        // A click on the photo shows a dialog holding full_image.
        photo.performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        assertNotNull(full.findViewById(R.id.full_image));

        // after the map was shown, a tap on the photo brings the comments back and the next opens it
        full.dismiss();
        // The dragView click collapses the panel to show the map. The first tap on the photo then
        // expands the comments again, and only the second tap opens a new full-image dialog.
        detail.findViewById(R.id.dragView).performClick();
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) detail.findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        tap(photo);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        tap(photo);
        assertTrue(ShadowDialog.getLatestDialog() != full && ShadowDialog.getLatestDialog().isShowing());

        detail.findViewById(R.id.creatorName).performClick();
        // The creator-name tap starts a screen whose userId extra is the creator's id.
        assertEquals(creator.getString("objectId"), nextStarted().getStringExtra("userId"));
    }

    @Test
    public void ownRippleIsDeletedFromMineList() throws Exception {
        RippleFragmentTest.freshStatics();
        // The ripple is the device user's own, made with the same token the app holds. It must be
        // the only text in the profile tab's list.
        String id = ripple(me(), "delete me");
        ListView mine = (ListView) RippleFragmentTest.profileTab().findViewById(R.id.rippled_list);
        assertTrue(waitFor(() -> RippleFragmentTest.texts(mine).equals(Collections.singletonList("delete me"))));
        // Position 1 is the ripple's row, after a leading entry.
        mine.performItemClick(mine.getChildAt(1), 1, 0);
        RippleDetailActivity detail = start(RippleDetailActivity.class, nextStarted());

        detail.findViewById(R.id.reportDelete).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // For one's own ripple the first option is Delete this ripple, and picking it finishes
        // detail with no confirm step.
        assertEquals("Delete this ripple", shadowOf(options).getItems()[0].toString());
        shadowOf(options).clickOnItem(0);
        assertTrue(detail.isFinishing());
        // The REST read must come back with code 101 in place of the ripple, and the profile list
        // must then empty.
        assertTrue(waitFor(() -> get("classes/Ripple/" + id).optInt("code") == 101));
        assertTrue(waitFor(() -> RippleFragmentTest.texts(mine).isEmpty()));
    }
}
