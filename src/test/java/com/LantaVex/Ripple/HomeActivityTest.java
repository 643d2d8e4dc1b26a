/*
 * Runs HomeActivity against the backend that the base class reaches through rest, covering tab
 * switching, the ripple composer and tweeting. Tests sign in a fresh user with signIn, start the
 * activity, tap views by id and then poll the server with waitForOne for the Ripple and MiniRipple
 * rows each tap should create. Twitter is replaced, through reflection on the SDK's static
 * controller field, by a client that records every request it signs. Photos are fed in as activity
 * results that carry files written to the cache.
 */
package com.LantaVex.Ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.provider.MediaStore;
import android.widget.ListView;

import com.LantaVex.Ripple.fragments.FeedFragment;
import com.LantaVex.Ripple.fragments.NotificationFragment;
import com.LantaVex.Ripple.fragments.RippleFragment;
import com.LantaVex.Ripple.fragments.TopRipplesFragment;
import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.task.TweetTask;
import com.LantaVex.Ripple.util.RipplePref;
import com.parse.ParseGeoPoint;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.twitter.Twitter;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HomeActivity's tabs, its composer, and tweeting a ripple from it.
 */
public class HomeActivityTest extends RippleTestCase {

    /**
     * Set by each test when it starts the activity; attachPhoto reads it, so a test must assign it
     * before attaching a photo.
     */
    private HomeActivity home;

    @After
    public void dropTwitterController() throws Exception {
        // A static field takes null as its instance; the null value removes whatever linkedTwitter
        // installed, and it is harmless when nothing was installed.
        twitterController().set(null, null);
    }

    @Test
    public void tabsSelectFeedTopNotificationsAndProfile() {
        home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(0);
        // Page classes in tab order; tab i must show a fragment of class pages[i], held at
        // home.data[i].
        Class<?>[] pages = {FeedFragment.class, TopRipplesFragment.class, NotificationFragment.class,
                RippleFragment.class};
        assertEquals(pages.length, tabs.getChildCount());

        // Walking from the last tab to the first means each click after the first moves to a
        // different page, and the loop ends on the feed.
        for (int i = pages.length - 1; i >= 0; i--) {
            tabs.getChildAt(i).performClick();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(tabs.getChildAt(i).isSelected());
            assertTrue(pages[i].isInstance(home.data[i]) && home.data[i].getUserVisibleHint());
            // Only the feed tab clears the point-progress flag.
            assertEquals(i != 0, RipplePref.getShowPointProg(home));
        }
    }

    @Test
    public void composerStartsRippleForFollowersAndNearestUsers() throws Exception {
        // Math.random() is in [0, 1), so lat falls in [-40, 40) and lon in [100, 140), a spot that
        // changes on every run.
        double lat = -40 + Math.random() * 80, lon = 100 + Math.random() * 40;
        moveDevice(lat, lon);
        String me = signIn(lat, lon);
        // 0.001 degrees of latitude is about 111 m north of the device, and the later check
        // expects this user to get a first wave.
        String neighbour = otherUser(uniqueName("neighbour"), lat + 0.001, lon).getString("objectId");
        // A follower without a location is no one's nearest user.
        String follower = rest("POST", "users", new JSONObject().put("username", uniqueName("follower"))
                .put("password", "secret").put("following", new JSONArray().put(me)), null).getString("objectId");
        home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        View composer = home.findViewById(R.id.ripple_creator_view);
        EditText text = (EditText) composer.findViewById(R.id.ripple_txt);

        // The first pebble tap comes while the composer is empty, which only raises a toast and
        // posts nothing.
        home.findViewById(R.id.ripple_creator).performClick();
        assertEquals(View.VISIBLE, composer.getVisibility());
        composer.findViewById(R.id.pebble).performClick();
        assertEquals("Please add something to share", ShadowToast.getTextOfLatestToast());

        attachPhoto(400, 300);
        String message = uniqueName("My first ripple ");
        text.setText(message);
        composer.findViewById(R.id.pebble).performClick();
        // the pebble sinks (600 ms), then the ripple plays for 2 s before the post is sent
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        JSONObject ripple = waitForOne("Ripple", new JSONObject().put("text", message));
        assertEquals(me, ripple.getJSONObject("creator").getString("objectId"));
        // Compared within 0.01 degrees, so the stored start point only has to lie near the
        // device's position.
        assertEquals(lat, ripple.getJSONObject("startLocation").getDouble("latitude"), 0.01);
        assertEquals(lon, ripple.getJSONObject("startLocation").getDouble("longitude"), 0.01);
        // Only the scheme prefix of the stored image url is checked, but the recorded size must
        // match the 400 by 300 picture that was attached.
        assertTrue(ripple.getJSONObject("image").getString("url").startsWith("http"));
        assertEquals(400, ripple.getInt("imageWidth"));
        assertEquals(300, ripple.getInt("imageHeight"));
        JSONObject firstWave = new JSONObject().put("ripple", pointer("Ripple", ripple.getString("objectId")))
                .put("isFirstWave", true);
        for (String receiver : new String[] {neighbour, follower}) {
            // put replaces the receiver key on each pass, so the same where object matches one
            // first-wave MiniRipple for each receiver in turn.
            waitForOne("MiniRipple", firstWave.put("receiver", pointer("_User", receiver)));
        }

        // The profile tab opens with the new ripple on top of "mine".
        ListView mine = (ListView) home.findViewById(R.id.rippled_list);
        // The check reads position 1, so the list must hold at least two entries before the new
        // ripple can appear there.
        assertTrue(waitFor(() -> mine.getAdapter().getCount() > 1));
        assertEquals(3, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(message, ((Ripple) mine.getAdapter().getItem(1)).text);

        // Posting also leaves a dialog with the learn message; its positive button starts the
        // levels screen once the looper has run.
        AlertDialog points = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.learn_message), shadowOf(points).getMessage());
        points.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LevelsViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes pictures for real
    public void composerPostsNoPhotoItCouldNotReadOrThatWasDismissed() throws Exception {
        signIn(LAT, LON);
        home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        View composer = home.findViewById(R.id.ripple_creator_view);
        home.findViewById(R.id.ripple_creator).performClick();

        // a cancelled camera and a file that is no picture attach nothing
        home.findViewById(R.id.choose_photo_event).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Take Photo
        // The camera intent is answered with RESULT_CANCELED and no data.
        shadowOf(home).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        home.findViewById(R.id.choose_photo_event).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Photo Library
        // A text file handed back as the library pick cannot be decoded as a picture, so the
        // thumbnail has to stay hidden.
        File notes = new File(app.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("no picture".getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(home).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals(View.GONE, home.findViewById(R.id.thumb_view).getVisibility());

        // a photo dropped with the composer stays out of the next post, and a location not yet
        // known leaves the post without one
        attachPhoto(400, 300);
        composer.findViewById(R.id.dismiss).performClick();
        // One second of looper time lets the dismiss finish before the composer is checked as
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, composer.getVisibility());
        home.findViewById(R.id.ripple_creator).performClick();
        String message = uniqueName("Words only ");
        ((EditText) composer.findViewById(R.id.ripple_txt)).setText(message);
        // The static location is saved here and restored in finally, so later tests still see the
        // known point even when an assertion fails.
        ParseGeoPoint known = FeedFragment.geopoint;
        FeedFragment.geopoint = null;
        try {
            composer.findViewById(R.id.pebble).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            JSONObject ripple = waitForOne("Ripple", new JSONObject().put("text", message));
            // The photo attached before the dismiss must not reach this post, and with no location
            // the startLocation field is left out entirely.
            assertFalse(ripple.has("image"));
            assertFalse(ripple.has("startLocation"));
        } finally {
            FeedFragment.geopoint = known;
        }
    }

    @Test
    public void twitterToggleSendsUnlinkedUserToLinkAndStaysOffWhenLinkFails() throws Exception {
        signIn(LAT, LON);
        home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        View overlay = home.findViewById(R.id.twitter_login_bg);
        home.findViewById(R.id.ripple_creator).performClick();

        // An unlinked user tapping the Twitter toggle gets the linking overlay and a progress
        // dialog while linking runs.
        home.findViewById(R.id.share_to_twitter).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        // Twitter cannot be reached here, so linking fails and tweeting stays off:
        // the next tap asks to link again instead of turning tweeting off.
        assertTrue(waitFor(() -> overlay.getVisibility() == View.GONE));
        assertFalse(ParseTwitterUtils.isLinked(ParseUser.getCurrentUser()));
        home.findViewById(R.id.share_to_twitter).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(waitFor(() -> overlay.getVisibility() == View.GONE));
    }

    @Test
    public void tweetTaskSignsStatusUpdate() throws Exception {
        List<HttpUriRequest> signed = new CopyOnWriteArrayList<>();
        // The list is copy-on-write because requests are added to it while waitFor polls it.
        Twitter twitter = linkedTwitter(signed);

        // The status is form-encoded into the query: spaces become + and & becomes %26, which
        // gives status=Hello+world+%26+more.
        new TweetTask("Hello world & more", null).execute();

        assertTrue(waitFor(() -> !signed.isEmpty()));
        HttpUriRequest request = signed.get(0);
        assertEquals("POST", request.getMethod());
        assertEquals("https://api.twitter.com/1.1/statuses/update.json?status=Hello+world+%26+more",
                request.getURI().toString());
        // The OAuth header must carry the consumer key of the installed client, the token from its
        // getAuthToken override and a signature.
        String authorization = request.getFirstHeader("Authorization").getValue();
        assertTrue(authorization.contains("oauth_consumer_key=\"" + twitter.getConsumerKey() + "\""));
        assertTrue(authorization.contains("oauth_token=\"linked-token\""));
        assertTrue(authorization.contains("oauth_signature=\""));
    }

    @Test
    public void tweetGoesOffWithTheComposerAndALongOneKeepsItsPhoto() throws Exception {
        List<HttpUriRequest> signed = new CopyOnWriteArrayList<>();
        linkedTwitter(signed);
        signIn(LAT, LON);
        // putAuthData is not public, so it is called through reflection to store twitter auth data
        // on the signed-in user, which makes the user count as linked without any call to Twitter.
        Method putAuthData = ParseUser.class.getDeclaredMethod("putAuthData", String.class, Map.class);
        putAuthData.setAccessible(true);
        putAuthData.invoke(ParseUser.getCurrentUser(), "twitter", new HashMap<>(Collections.singletonMap("auth_token", "linked-token")));
        home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        View composer = home.findViewById(R.id.ripple_creator_view);
        EditText text = (EditText) composer.findViewById(R.id.ripple_txt);

        // tweeting turned on, then the composer dismissed: the next post is not tweeted
        home.findViewById(R.id.ripple_creator).performClick();
        // Tweeting is turned on and then the composer is dismissed; the post below must go out
        // without any signed request.
        home.findViewById(R.id.share_to_twitter).performClick();
        composer.findViewById(R.id.dismiss).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.ripple_creator).performClick();
        String message = uniqueName("Not tweeted ");
        text.setText(message);
        composer.findViewById(R.id.pebble).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForOne("Ripple", new JSONObject().put("text", message));
        // A further pause gives any tweet that would follow the post time to be signed before the
        // list is checked as empty.
        settle(500);
        assertTrue(signed.isEmpty());

        // a photo from the camera and a text too long to tweet: the shortened tweet takes the photo
        home.findViewById(R.id.ripple_creator).performClick();
        home.findViewById(R.id.share_to_twitter).performClick();
        home.findViewById(R.id.choose_photo_event).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Take Photo
        Intent camera = nextStarted();
        // The camera intent names its output file in EXTRA_OUTPUT. The test writes a 40 by 30 JPEG
        // there and answers with no data, so the activity must read the file it asked for.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        // After posting, 150 characters bring up a dialog with an edit field, and the text typed
        // there replaces the tweet.
        text.setText("x".repeat(150));
        composer.findViewById(R.id.pebble).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog tweet = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(tweet).getView()).setText("Short now");
        tweet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> signed.size() == 2));
        HttpUriRequest upload = signed.get(0);
        assertEquals("https://upload.twitter.com/1.1/media/upload.json", upload.getURI().toString());
        // ISO-8859-1 maps each byte to one char, so body.length() is the byte count of the
        // multipart body. That count must exceed the photo file's size, because the body wraps the
        // file in part headers.
        String body = new String(EntityUtils.toByteArray(((HttpEntityEnclosingRequest) upload).getEntity()),
                StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"media\"; filename=\"" + photo.getName() + "\""));
        assertTrue(body.length() > photo.length());
        // the upload cannot reach Twitter here, so the status goes out with no media id
        assertEquals("https://api.twitter.com/1.1/statuses/update.json?status=Short+now",
                signed.get(1).getURI().toString());
    }

    /**
     * Twitter as the SDK holds it for a linked user; requests it signs are added to signed. Its
     * tokens stay whatever the SDK restores in the background for the device's own user.
     */
    private static Twitter linkedTwitter(List<HttpUriRequest> signed) throws Exception {
        // The superclass signs first, so the request that gets recorded already carries its
        // Authorization header.
        Twitter twitter = new Twitter(RuntimeEnvironment.getApplication().getString(R.string.twitter_consumer_key),
                RuntimeEnvironment.getApplication().getString(R.string.twitter_consumer_secret)) {
            @Override
            public void signRequest(HttpUriRequest request) {
                super.signRequest(request);
                signed.add(request);
            }

            @Override
            public String getAuthToken() {
                // Fixed tokens make the oauth_token in the signed header predictable for the
                // assertions.
                return "linked-token";
            }

            @Override
            public String getAuthTokenSecret() {
                return "linked-secret";
            }
        };
        // The field's type has a constructor that takes a Twitter; it is opened, wrapped around
        // the recording client and stored statically, so ParseTwitterUtils signs with that client.
        Constructor<?> controller = twitterController().getType().getDeclaredConstructor(Twitter.class);
        controller.setAccessible(true);
        twitterController().set(null, controller.newInstance(twitter));
        return twitter;
    }

    /** Picks a photo of the given size in the composer, as from the photo library. */
    private void attachPhoto(int width, int height) throws Exception {
        home.findViewById(R.id.choose_photo_event).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Photo Library
        Intent pick = nextStarted();
        // Each call overwrites the same cache file, so a later attach replaces the earlier
        // picture's bytes.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // A visible thumbnail confirms that the picture was decoded and attached.
        assertEquals(View.VISIBLE, home.findViewById(R.id.thumb_view).getVisibility());
    }

    /** The device user becomes a signed-up user standing there; returns its objectId. */
    private static String signIn(double lat, double lon) throws Exception {
        // otherUser returns the created user's JSON; its sessionToken lets ParseUser.become make
        // that user the current one.
        JSONObject user = otherUser(uniqueName("me"), lat, lon);
        ParseUser.become(user.getString("sessionToken"));
        return user.getString("objectId");
    }

    /** Waits for the server to hold one object of the class matching where, and returns it. */
    private static JSONObject waitForOne(String className, JSONObject where) throws Exception {
        // The where clause is JSON and must be URL-encoded to travel as a query parameter.
        String path = "classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8");
        // A lambda cannot assign a local variable, so a one-slot array keeps the last result;
        // checked exceptions are wrapped for the same reason.
        JSONArray[] found = new JSONArray[1];
        assertTrue(className + " " + where, waitFor(() -> {
            try {
                found[0] = rest("GET", path, null, null).getJSONArray("results");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Only exactly one match ends the wait. None or several keep it polling until waitFor
            // gives up, and the assertion then fails with the class and the filter.
            return found[0].length() == 1;
        }));
        return found[0].getJSONObject(0);
    }

    private static Field twitterController() throws Exception {
        // The SDK's private static controller field, opened for reading and writing; callers pass
        // null as the instance.
        Field field = ParseTwitterUtils.class.getDeclaredField("controller");
        field.setAccessible(true);
        return field;
    }
}
