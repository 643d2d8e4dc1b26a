/*
 * Exercises sign-up and login against the backend, starting from an anonymous current user.
 * Sign-up must turn that anonymous user into a named one with the same objectId, credit the
 * referral and refresh the profile tab of a running HomeActivity. Failures must keep the screen
 * open and the user anonymous. Login with goToHome set must finish the screen, start HomeActivity
 * and mark the first run as done.
 */
package com.LantaVex.Ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.LantaVex.Ripple.util.RipplePref;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Signing up the anonymous user and logging in. */
public class LoginSignupActivityTest extends RippleTestCase {

    @Test
    public void signUpNamesTheAnonymousUserAndReloadsTheProfileTab() throws Exception {
        String referrer = uniqueName("ref");
        otherUser(referrer, LAT, LON);
        String anonymousId = ParseUser.getCurrentUser().getObjectId();
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        TextView profileName = (TextView) home.findViewById(R.id.txt_user_name);
        // The profile name shows the login prompt while the user is anonymous; tapping it yields
        // the login intent, which the test then starts itself.
        assertTrue(waitFor(() -> profileName.getText().toString().contains("login or sign up")));

        profileName.performClick();
        LoginSignupActivity screen = start(LoginSignupActivity.class, nextStarted());
        String name = uniqueName("new");
        fill(screen, name, "pass1", referrer);
        screen.findViewById(R.id.btn_signup).performClick();

        assertTrue(waitFor(screen::isFinishing));
        // The objectId is unchanged, so sign-up upgrades the anonymous user instead of creating a
        // new one.
        assertEquals(anonymousId, ParseUser.getCurrentUser().getObjectId());
        assertFalse(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        // Naming an existing user as referrer leads to a score of 200 on the server, read through
        // serverUser.
        assertTrue(waitFor(() -> serverUser(anonymousId).optInt("score") == 200));
        assertEquals(name, serverUser(anonymousId).getString("username"));
        // The profile shows the name a second after reloading it.
        assertTrue(waitFor(() -> {
            // Each poll runs 100 ms of main looper time, so the delayed reload can fire while
            // waitFor keeps checking.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return profileName.getText().toString().equals(name);
        }));
    }

    @Test
    public void signUpRefusesEmptyFieldsAndTakenNames() throws Exception {
        String taken = uniqueName("Taken");
        otherUser(taken, LAT, LON);
        LoginSignupActivity screen = start(LoginSignupActivity.class, new Intent(app, LoginSignupActivity.class));

        // A username made only of spaces is refused with the same toast as an empty one.
        fill(screen, "  ", "pass1", "");
        screen.findViewById(R.id.btn_signup).performClick();
        assertEquals("Please enter a username and password", ShadowToast.getTextOfLatestToast());

        // The lowercase form of a taken name still fails, so names clash regardless of case.
        fill(screen, taken.toLowerCase(), "pass1", "");
        screen.findViewById(R.id.btn_signup).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("Sign up failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A failed sign-up leaves the current user anonymous and the screen open for another try.
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void logInAnswersAWrongPasswordAndGoesHomeWithTheRightOne() throws Exception {
        String name = uniqueName("log");
        String userId = otherUser(name, LAT, LON).getString("objectId");
        // With goToHome set, a successful login must start HomeActivity and set the first-run
        // preference.
        Intent intent = new Intent(app, LoginSignupActivity.class).putExtra("goToHome", true);
        LoginSignupActivity screen = start(LoginSignupActivity.class, intent);

        fill(screen, name, "wrong", "");
        screen.findViewById(R.id.btn_login).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("Login failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(screen.isFinishing());

        fill(screen, name, "secret", "");
        screen.findViewById(R.id.btn_login).performClick();
        assertTrue(waitFor(screen::isFinishing));
        assertEquals(userId, ParseUser.getCurrentUser().getObjectId());
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(new RipplePref().getFirstExp(app));
    }

    /**
     * Writes all three fields each time, so an earlier value never carries over into the next tap.
     */
    private static void fill(LoginSignupActivity screen, String username, String password, String referral) {
        ((EditText) screen.findViewById(R.id.edit_username)).setText(username);
        ((EditText) screen.findViewById(R.id.edit_password)).setText(password);
        ((EditText) screen.findViewById(R.id.edit_referral)).setText(referral);
    }

    /**
     * Wraps checked exceptions, so it can be called inside waitFor lambdas.
     */
    private static JSONObject serverUser(String objectId) {
        try {
            return rest("GET", "users/" + objectId, null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
