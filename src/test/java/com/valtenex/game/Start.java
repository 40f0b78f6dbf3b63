package com.valtenex.game;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: Robolectric, its host, launches MainActivity from the real manifest and
 * resources, and what the screen then shows is printed. Run with {@code mvn test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launchMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== MainActivity ==");
        for (TextView v : new TextView[] {activity.titleView, activity.messageView,
                activity.retryButton, activity.installButton, activity.continueButton}) {
            if (v.isShown()) System.out.println(v == activity.titleView || v == activity.messageView
                    ? v.getText() : "[" + v.getText() + "]");
        }
        if (activity.webView.getVisibility() == View.VISIBLE) {
            System.out.println("WebView: " + activity.webView.getUrl());
        }
    }
}
