package com.LantaVex.Ripple;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: a device with network, a GPS location and a signed package, the app's
 * own ParseApplication talking to the Parse server of stubs/parse-server (started by the test
 * command), and helpers to wait for the app's background work and to act as other users through
 * the server's REST API.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class RippleTestCase {

    /** Where the device stands, unless a test moves it. */
    static final double LAT = 40.7128, LON = -74.0060;

    protected Application app;

    @Before
    public void setUpDevice() throws Exception {
        // Robolectric makes a new application for each test, so all that is set on it below lasts
        // only for this test.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        moveDevice(LAT, LON);
        // An installed package is signed; without this the package would have no signature to
        // read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        // The SDK made its saveEventually queue at app start, before ACCESS_NETWORK_STATE (a phone
        // grants it on install) was granted here; such a queue never sends. The next one will.
        eventuallyQueue().set(null, null);
    }

    /** Each test has a new application, so the SDK's process-wide state is cleared after it. */
    @After
    public void resetParse() throws Exception {
        // A fetch of the device's user still under way would make it the next test's user again.
        try {
            ParseUser.getCurrentUser().fetch();
        } catch (ParseException e) {
            // the test ended its session; nothing is fetched
        }
        // The queue is read before it is let go of, so that a queue still held is paused and sends
        // nothing into the next test.
        Object queue = eventuallyQueue().get(null);
        if (queue != null) {
            // getMethod finds only public methods, but the queue's class may not be public;
            // invoking without setAccessible would then throw IllegalAccessException.
            Method pause = queue.getClass().getMethod("pause");
            pause.setAccessible(true);
            pause.invoke(queue);
        }
        // destroy() cannot stop a queue itself, so it is let go of after the pause.
        eventuallyQueue().set(null, null);
        // getDeclaredMethod with setAccessible reaches the method whatever its access.
        Method destroy = Class.forName("com.parse.Parse").getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        // The flag is static, so it outlives the application; it is set back to false so the next
        // test's application starts with it unset.
        Field twitter = ParseTwitterUtils.class.getDeclaredField("isInitialized");
        twitter.setAccessible(true);
        twitter.setBoolean(null, false);
    }

    /** The GPS fix the device reports from now on. */
    protected void moveDevice(double lat, double lon) {
        // A Location's time is 0 unless set, so the fix is stamped with the current time.
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(lat);
        gps.setLongitude(lon);
        gps.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
    }

    /**
     * Parse.eventuallyQueue is a static field: get and set take null as the instance.
     */
    private static Field eventuallyQueue() throws Exception {
        Field queue = Class.forName("com.parse.Parse").getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        return queue;
    }

    /** Runs the main looper and lets background work go on until the condition holds (15 s at most). */
    protected static boolean waitFor(BooleanSupplier condition) {
        // The condition is checked once more after the deadline, after a last idle, so work that
        // ends during the last sleep still counts.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling runs what has been posted to the main thread; background threads go on during
            // the sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Holds back the app's loads (AsyncTasks run one after another) until the latch is let go. */
    protected static CountDownLatch holdLoads() {
        CountDownLatch held = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this task blocks every AsyncTask queued on
        // it after this one until the latch is counted down; tasks on other executors are not
        // held.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return held;
    }

    /** Runs the main looper and background work for the given time. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Interruption becomes an unchecked exception, so the helpers that wait need no throws clause.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts an activity the way the app starts it, through the intent it was given. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the app asked to start, or null. */
    protected Intent nextStarted() {
        // Each call takes one intent off the record, so a second call gives the next one or null.
        return shadowOf(app).getNextStartedActivity();
    }

    /** A unique user name for a test. */
    protected static String uniqueName(String prefix) {
        // The prefix plus eight characters of a random UUID, e.g. "found" gives a 13-character
        // name.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** The device's own (anonymous) user signs up under a new name; returns it. */
    protected static ParseUser signUpDevice(String prefix) throws ParseException {
        // Needs a current user; with none, this throws NullPointerException.
        ParseUser device = ParseUser.getCurrentUser();
        device.setUsername(uniqueName(prefix));
        device.setPassword("secret");
        device.signUp();
        return device;
    }

    /** Another user at this place: {objectId, sessionToken, username}. */
    protected static JSONObject user(String prefix, double lat, double lon) throws Exception {
        String name = uniqueName(prefix);
        // The REST reply of a sign-up holds no username, so it is added to the returned object.
        return otherUser(name, lat, lon).put("username", name);
    }

    /** Another user, made through the server's REST API: {objectId, sessionToken}. */
    protected static JSONObject otherUser(String username, double lat, double lon) throws Exception {
        JSONObject body = new JSONObject().put("username", username).put("password", "secret")
                .put("location", new JSONObject().put("__type", "GeoPoint")
                        .put("latitude", lat).put("longitude", lon));
        return rest("POST", "users", body, null);
    }

    /** Calls a Cloud Code function as the user of the session token; returns its "result". */
    protected static Object cloud(String function, JSONObject params, String sessionToken) throws Exception {
        // opt rather than get: a reply with no "result" gives null here instead of throwing.
        return rest("POST", "functions/" + function, params, sessionToken).opt("result");
    }

    /** GET of a REST path (objects, users) as the server holds it now. */
    protected static JSONObject get(String path) {
        try {
            // Checked exceptions are wrapped, so this can be called inside waitFor's lambda.
            return rest("GET", path, null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** One REST call to the local Parse server. */
    protected static JSONObject rest(String method, String path, JSONObject body, String sessionToken)
            throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The path is appended as it is, so the server URL string must end with a slash.
        URL url = new URL(context.getString(R.string.parse_server_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", context.getString(R.string.parse_app_id));
        connection.setRequestProperty("Content-Type", "application/json");
        if (sessionToken != null) {
            connection.setRequestProperty("X-Parse-Session-Token", sessionToken);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Replies of 400 and above come on the error stream, where getInputStream would throw;
        // either way the body is parsed, so a failed call returns the server's error object and
        // does not throw.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream();
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            // With the \A delimiter next() returns the whole stream; an empty body makes it throw
            // NoSuchElementException.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }
}
