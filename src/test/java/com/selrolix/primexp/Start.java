/*
 * Control goes from main through JUnitCore to the Robolectric runner, which then calls start() as
 * a test.
 */
package com.selrolix.primexp;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: Robolectric builds MainActivity through its lifecycle and the URL that
 * the WebView loaded is printed. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // JUnitCore.main exits the JVM with a nonzero status if start() fails.
        JUnitCore.main(Start.class.getName());
    }

    @Test public void start() {
        // setup() runs create, start and resume before get() returns the activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast throws ClassCastException if the first view is not a WebView.
        System.out.println("PRIME XP loaded " + shadowOf((WebView) MainActivityTest.firstView(activity)).getLastLoadedUrl());
    }
}
