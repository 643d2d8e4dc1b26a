/*
 * Robolectric tests for the signed-in user's own profile, opened as the fourth tab of the home
 * screen, and for ProfileFragment added to the home screen on its own. A @Before step resets the
 * static fields that choose the list and its order. Each test then builds server data through the
 * RippleTestCase helpers and the helpers imported from OtherUserProfileTest. It opens the tab with
 * profileTab and drives it by clicks, dialog answers and activity results. Lists and saves finish
 * asynchronously, so assertions poll with waitFor and read the user back from the server with get.
 */
package com.LantaVex.Ripple;

import static com.LantaVex.Ripple.OtherUserProfileTest.me;
import static com.LantaVex.Ripple.OtherUserProfileTest.ripple;
import static com.LantaVex.Ripple.OtherUserProfileTest.spread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.LantaVex.Ripple.fragments.ProfileFragment;
import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.util.RippleUtil;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Own profile (RippleFragment, the profile tab of HomeActivity). */
public class RippleFragmentTest extends RippleTestCase {

    /** A new process starts with the profile on "mine", most recent first. */
    @Before
    public void freshProcess() throws Exception {
        freshStatics();
    }

    /**
     * Static fields live as long as the JVM, so a list type, sort choice or created ripple left by
     * an earlier test would otherwise carry into the next one; sort method 0 is the
     * most-recent-first order named above.
     */
    static void freshStatics() {
        RippleUtil.TYPE = "MINE";
        RippleUtil.SORT_METHOD = 0;
        HomeActivity.createdRipple = null;
    }

    /** Starts the home screen and taps the profile tab; returns the tab's view. */
    static View profileTab() {
        HomeActivity home = start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // The indicator's first child holds one view per tab; child 3 is the profile tab, and
        // home.data[3] is the fragment that tab shows.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(0);
        tabs.getChildAt(3).performClick();
        View profile = home.data[3].getView();
        // The points line is filled once the profile has loaded, so waiting for it keeps later
        // assertions from reading empty views.
        assertTrue(waitFor(() -> text(profile, R.id.txt_points_to_go).contains("points to have")));
        return profile;
    }

    /** The ripple texts the list shows, in order. */
    static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        // Starting at the header count skips header rows, so every position read here holds a
        // Ripple.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            texts.add(((Ripple) list.getItemAtPosition(i)).text);
        }
        return texts;
    }

    @Test
    public void showsProfileWithListsInBothOrders() throws Exception {
        ParseUser me = signUpDevice("owner");
        JSONObject owner = me();
        JSONObject friend = user("friend", LAT, LON), other = user("other", LAT, LON);
        // Score 23 and two followed users give the numbers checked below; the friend's
        // addToFollowingNumber call, made with the friend's session, gives the owner one follower.
        me.put("score", 23);
        me.put("following", new ArrayList<>(Arrays.asList(friend.getString("objectId"), other.getString("objectId"))));
        me.save();
        cloud("addToFollowingNumber", new JSONObject().put("userId", me.getObjectId()), friend.getString("sessionToken"));

        // Spread counts set the two orders: the owner's older ripple is spread once and the newer
        // not at all, while the friend's first ripple reaches the owner and the other user and the
        // second reaches only the owner.
        String older = ripple(owner, "mine older, more spread");
        ripple(owner, "mine newer");
        spread(older, friend);
        String first = ripple(friend, "spread older, more spread");
        String second = ripple(friend, "spread newer");
        spread(first, owner);
        spread(second, owner);
        spread(first, other);

        View profile = profileTab();
        // 23 points: level Splash (from 10, reach 10); Wave from 50 gives reach 20
        assertEquals("27 points to have 20 reach", text(profile, R.id.txt_points_to_go));
        SeekBar bar = (SeekBar) profile.findViewById(R.id.seekBar);
        // The bar spans the current level only: its max of 40 is 50 minus 10, and its progress of
        // 13 is 23 minus 10.
        assertEquals(40, bar.getMax());
        assertEquals(13, bar.getProgress());
        assertEquals("10", text(profile, R.id.txt_reach));
        // One follower from the friend's cloud call, two followed users from the saved following
        // list.
        assertEquals("1", text(profile, R.id.txt_followers));
        assertEquals("2", text(profile, R.id.txt_following));
        // The user name is only checked after a second of main-looper time has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(me.getUsername(), text(profile, R.id.txt_user_name));

        ListView list = (ListView) profile.findViewById(R.id.rippled_list);
        // The fresh statics give the owner's own ripples, newest first.
        assertTrue(waitFor(() -> texts(list).equals(Arrays.asList("mine newer", "mine older, more spread"))));
        // The header opens the sort choices; picking most spread updates the label and reorders
        // the same list.
        profile.findViewById(R.id.top_header_view).performClick();
        profile.findViewById(R.id.mostspread_event).performClick();
        assertEquals("most spread", text(profile, R.id.sort_by_txt_value));
        assertTrue(waitFor(() -> texts(list).equals(Arrays.asList("mine older, more spread", "mine newer"))));

        // Switching to spread ripples keeps the most-spread order, and the sort is then put back
        // to most recent to check the reverse.
        profile.findViewById(R.id.spread_view).performClick();
        assertTrue(waitFor(() -> texts(list).equals(Arrays.asList("spread older, more spread", "spread newer"))));
        profile.findViewById(R.id.top_header_view).performClick();
        profile.findViewById(R.id.mostrecent_event).performClick();
        assertTrue(waitFor(() -> texts(list).equals(Arrays.asList("spread newer", "spread older, more spread"))));

        // Tapping the following count starts the user list with its search hidden.
        profile.findViewById(R.id.txt_following).performClick();
        Intent following = nextStarted();
        assertEquals(UserListActivity.class.getName(), following.getComponent().getClassName());
        assertEquals(UserListActivity.Flag_hideSearch, following.getStringExtra(UserListActivity.key_show_search));
    }

    /** Fills the field of the dialog on screen and presses its positive button. */
    private static void answer(String text) {
        // The dialog's custom view is the text field, so it can be cast and filled directly.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the main-looper work that the button click posts before the caller checks
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editsAboutMeInterestsAndSocialAccounts() throws Exception {
        String me = ParseUser.getCurrentUser().getObjectId();
        View profile = profileTab();
        // The device user here has not signed up, so the name field invites a login, and tapping
        // it starts a screen with goToHome set to false.
        assertEquals("login or sign up", text(profile, R.id.txt_user_name).trim());
        profile.findViewById(R.id.txt_user_name).performClick();
        assertEquals(false, nextStarted().getBooleanExtra("goToHome", true));

        profile.findViewById(R.id.about_me).performClick();
        answer("I collect stamps");
        profile.findViewById(R.id.interests).performClick();
        answer("stamps");
        ListView social = (ListView) profile.findViewById(R.id.social_media_list);
        // Position 1 of the social list is Twitter; tapping it opens the same kind of text dialog.
        assertEquals("Twitter", social.getItemAtPosition(1));
        social.performItemClick(social.getChildAt(1), 1, 1);
        answer("@stamper");
        assertEquals("I collect stamps", text(profile, R.id.about_me));
        assertEquals("@stamper", text(social.getChildAt(1), R.id.text));
        // All three edits must reach the server; social handles are saved in the
        // accessibleProfiles object, keyed by network name.
        assertTrue(waitFor(() -> get("users/" + me).optString("aboutMe").equals("I collect stamps")
                && get("users/" + me).optString("interests").equals("stamps")
                && get("users/" + me).optJSONObject("accessibleProfiles") != null
                && get("users/" + me).optJSONObject("accessibleProfiles").optString("Twitter").equals("@stamper")));

        // left blank, about me keeps what it had and interests are cleared
        profile.findViewById(R.id.about_me).performClick();
        answer("");
        profile.findViewById(R.id.interests).performClick();
        answer("");
        // Both fields fall back to their placeholder text on screen, though only interests is
        // cleared on the server.
        assertEquals("Add a description about yourself", text(profile, R.id.about_me));
        assertEquals("Add your interests", text(profile, R.id.interests));
        assertTrue(waitFor(() -> get("users/" + me).optString("interests", null).equals("")));
        assertEquals("I collect stamps", get("users/" + me).getString("aboutMe"));
    }

    @Test
    public void profileFragmentShowsLevelPointsToGoAndBar() throws Exception {
        ParseUser me = signUpDevice("twin");
        me.put("score", 60);
        me.save();
        // The fragment is added by tag with no container; executing pending transactions runs the
        // commit at once so its view exists on the next line.
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ProfileFragment fragment = new ProfileFragment();
        home.getSupportFragmentManager().beginTransaction().add(fragment, "profile").commit();
        home.getSupportFragmentManager().executePendingTransactions();
        View profile = fragment.getView();

        // 60 points: level Wave (from 50); Swell from 150 gives reach 35
        assertTrue(waitFor(() -> "Wave".equals(text(profile, R.id.txt_level_name))));
        // 150 minus 60 leaves 90 points to the next level; the bar's max of 100 is 150 minus 50,
        // and its progress of 10 is 60 minus 50.
        assertEquals("90 points to have 35 reach", text(profile, R.id.txt_points_to_go));
        SeekBar bar = (SeekBar) profile.findViewById(R.id.seekBar);
        assertEquals(100, bar.getMax());
        assertEquals(10, bar.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(me.getUsername(), text(profile, R.id.txt_user_name));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes pictures for real
    public void profilePhotoFromLibraryIsSavedAndACancelledCameraKeepsIt() throws Exception {
        String me = ParseUser.getCurrentUser().getObjectId();
        View profile = profileTab();
        HomeActivity home = (HomeActivity) profile.getContext();
        // The drawable is kept so a cancelled camera result can be checked by identity, not just
        // by look.
        Drawable before = ((ImageView) profile.findViewById(R.id.profile_img)).getDrawable();
        profile.findViewById(R.id.profile_img).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Take photo
        // Returning RESULT_CANCELED for the camera request must leave the image view untouched.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertSame(before, ((ImageView) profile.findViewById(R.id.profile_img)).getDrawable());

        profile.findViewById(R.id.profile_img).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Choose from library
        // Peeking leaves the pick request queued, so the test can answer that same intent.
        Intent pick = shadowOf(home).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        byte[] png = RippleDetailActivityTest.png(40, 30);
        // The content URI serves a 40 by 30 PNG, so decoding it needs real graphics, as the method
        // annotation asks.
        shadowOf(home.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png));
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // The save is done once the user row has a profileImg file, whose name ends in
        // profile.jpg.
        assertTrue(waitFor(() -> get("users/" + me).optJSONObject("profileImg") != null));
        assertTrue(get("users/" + me).getJSONObject("profileImg").getString("name").endsWith("profile.jpg"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.profile_img)).getDrawable()).getBitmap();
        // The picture is 40 pixels wide but the shown bitmap is 100 wide, so the image view holds
        // a resized bitmap and not the decoded original.
        assertEquals(100, shown.getWidth());
    }
}
