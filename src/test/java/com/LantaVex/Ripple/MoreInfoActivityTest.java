/*
 * Drives the more-info screen under Robolectric. Each test starts the screen with an explicit
 * intent, clicks one row, and reads the intent the screen starts next. With a signed-up user,
 * invite opens a share chooser whose text carries the username, and the points row opens
 * PointsViewActivity. Without a sign-up, invite leads to LoginSignupActivity, with goToHome false.
 */
package com.LantaVex.Ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.parse.ParseUser;

import org.junit.Test;

/** The more-info screen opened by the profile's settings gear. */
public class MoreInfoActivityTest extends RippleTestCase {

    /**
     * Builds a fresh activity for each call, so state from one click cannot carry into another
     * test.
     */
    private MoreInfoActivity open() {
        return start(MoreInfoActivity.class, new Intent(app, MoreInfoActivity.class));
    }

    @Test
    public void invitesFriendsWithTheUsersNameAndOpensThePoints() throws Exception {
        String name = uniqueName("inv");
        ParseUser user = ParseUser.getCurrentUser();
        user.setUsername(name);
        user.setPassword("pass1");
        // The blocking signUp finishes before the screen opens, so the invite text can already use
        // the new name.
        user.signUp();
        MoreInfoActivity screen = open();

        screen.findViewById(R.id.txt_invite_friends).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text must quote the exact username, not a display name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("referral code \"" + name + "\""));

        screen.findViewById(R.id.txt_points_info).performClick();
        assertEquals(PointsViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anonymousUserIsSentToSignUpBeforeInviting() {
        // This test skips the sign-up done above, so invite must start the login screen rather
        // than a chooser.
        open().findViewById(R.id.txt_invite_friends).performClick();

        Intent login = nextStarted();
        assertEquals(LoginSignupActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(login.getBooleanExtra("goToHome", true));
    }
}
