/*
 * Runs ReferralTask three times against one referrer on the server: an unknown code, the
 * referrer's name, then the same name again. Each run's toast is checked along with the server
 * score. After the valid code, the local RippleUtil.USER_SCORE and the profile tab opened at the
 * start must also reflect the 200 points.
 */
package com.LantaVex.Ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.LantaVex.Ripple.task.ReferralTask;
import com.LantaVex.Ripple.util.RippleUtil;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A referral code is refused, taken once, or refused as a second referral. */
public class ReferralTaskTest extends RippleTestCase {

    @Test
    public void invalidCodeThenPointsThenAlreadyReferred() throws Exception {
        String referrer = uniqueName("ref");
        otherUser(referrer, LAT, LON);
        RippleFragmentTest.freshStatics();
        View profile = RippleFragmentTest.profileTab();
        // The local score is taken before any redemption, so the later check can require exactly
        // 200 more.
        int localScore = RippleUtil.USER_SCORE;

        redeem("nobody" + referrer);
        assertEquals("Invalid Code. Try again", ShadowToast.getTextOfLatestToast());
        // A refused code must leave the server score at 0.
        assertEquals(0, serverScore());

        redeem(referrer);
        assertEquals("You just got 200 points for the referral", ShadowToast.getTextOfLatestToast());
        assertEquals(200, serverScore());
        // The local score rises by exactly the 200 the server granted.
        assertEquals(localScore + 200, RippleUtil.USER_SCORE);
        // 200 points: level Swell (reach 35); Tide from 400 gives reach 50
        assertTrue(waitFor(() -> text(profile, R.id.txt_points_to_go).equals("200 points to have 50 reach")));
        assertEquals("35", text(profile, R.id.txt_reach));

        // A valid code used a second time is refused, and the server score stays at 200.
        redeem(referrer);
        assertEquals("You've already been referred", ShadowToast.getTextOfLatestToast());
        assertEquals(200, serverScore());
    }

    /** Runs the task as the sign-up screen does and waits for its toast. */
    private void redeem(String code) {
        // The toast count taken before execute lets the wait detect this run's toast; the outcome
        // is read from that toast.
        int toasts = ShadowToast.shownToastCount();
        new ReferralTask(app, code).execute();
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
    }

    private static int serverScore() throws Exception {
        return rest("GET", "users/" + ParseUser.getCurrentUser().getObjectId(), null, null).getInt("score");
    }
}
