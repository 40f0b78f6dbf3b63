/*
 * Checks the start screen MainActivity ends on when it refuses to run. In the default test
 * environment setup shows the tampered title in the bad colour with only a Close button, and no
 * version check is pending. Clicking Close finishes the activity. Marking the application
 * debuggable before the build shows the debug title instead, again with Close.
 */
package com.valtenex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartGateTest {

    @Test
    public void wrongCertificateShowsTamperedWithCloseButtonThatClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.statusScreen.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(activity.getString(R.string.s_tampered), activity.titleView.getText().toString());
        assertEquals(activity.getColor(R.color.astro_bad), activity.titleView.getCurrentTextColor());
        assertEquals(activity.getString(R.string.btn_close), activity.retryButton.getText().toString());
        assertEquals(View.GONE, activity.installButton.getVisibility());
        assertEquals(View.GONE, activity.continueButton.getVisibility());
        // El bloqueo no arranca la comprobacion de version
        assertEquals(null, activity.retryRunnable);

        activity.retryButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void debuggableBuildShowsDebug() {
        // The flag is set on the shared application before the activity is built, because the
        // start screen is chosen during setup.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.s_debug), activity.titleView.getText().toString());
        assertEquals(activity.getString(R.string.btn_close), activity.retryButton.getText().toString());
    }
}
