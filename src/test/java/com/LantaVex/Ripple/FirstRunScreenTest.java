/*
 * Drives the first-run screen through the base class's start helper and checks where each control
 * leads: the start image opens the home screen, finishes this screen and sets the first-run
 * preference, while links in the web view open login with goToHome set or show the terms and
 * privacy dialogs without leaving.
 */
package com.LantaVex.Ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.LantaVex.Ripple.util.RipplePref;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first-run screen that the splash opens. */
public class FirstRunScreenTest extends RippleTestCase {

    private FirstRunScreen open() {
        return start(FirstRunScreen.class, new Intent(app, FirstRunScreen.class));
    }

    @Test
    public void startButtonOpensHomeAndRemembersTheFirstRun() {
        FirstRunScreen screen = open();
        // The preference reads false before the tap, so the true value checked afterwards can only
        // come from the click.
        assertFalse(new RipplePref().getFirstExp(app));

        screen.findViewById(R.id.image_start_ripple).performClick();

        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertTrue(new RipplePref().getFirstExp(app));
    }

    @Test
    public void linksOpenLoginTermsAndPrivacy() {
        FirstRunScreen screen = open();
        WebView links = (WebView) screen.findViewById(R.id.tv_login);
        WebViewClient client = shadowOf(links).getWebViewClient();

        // A true return tells the WebView that the screen handled the link itself instead of
        // loading the page.
        assertTrue(client.shouldOverrideUrlLoading(links, "https://www.login.com/"));
        Intent login = nextStarted();
        assertEquals(LoginSignupActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("goToHome", false));

        client.shouldOverrideUrlLoading(links, "https://www.Terms.com/");
        assertEquals(app.getString(R.string.terms_dialog_title), title(ShadowAlertDialog.getLatestAlertDialog()));

        client.shouldOverrideUrlLoading(links, "https://www.privacy.com/");
        assertEquals(app.getString(R.string.privacy_dialog_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Both dialogs open over the screen, so it must still be running after all three links
        // have been followed.
        assertFalse(screen.isFinishing());
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }
}
