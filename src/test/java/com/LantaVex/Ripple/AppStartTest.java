package com.LantaVex.Ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.LantaVex.Ripple.util.RipplePref;

import org.junit.Test;

/**
 * The launcher's splash opens the first-run screen on a first run and home after it.
 */
public class AppStartTest extends RippleTestCase {

    private Intent opened;

    @Test
    public void firstRunOpensFirstRunScreen() {
        ParseStarterProjectActivity splash = launch();

        assertEquals(FirstRunScreen.class.getName(), opened.getComponent().getClassName());
        // The splash must finish, leaving only the screen it opened.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterRunOpensHome() {
        // With this flag set to true the splash opens home instead of the first-run screen.
        new RipplePref().setFirstExp(app, true);

        ParseStarterProjectActivity splash = launch();

        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Starts the launcher activity and waits for the screen its splash opens. */
    private ParseStarterProjectActivity launch() {
        ParseStarterProjectActivity splash = start(ParseStarterProjectActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(app, ParseStarterProjectActivity.class));
        // opened is set inside the wait, so each test asserts on the intent the splash actually
        // started.
        assertTrue(waitFor(() -> (opened = nextStarted()) != null));
        return splash;
    }
}
