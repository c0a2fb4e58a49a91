package com.peltetor.hypnospaceoutlaw;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as Android would and prints its log and the URL the WebView loaded.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = AppHost.start();
        AppHost.idle();
        System.out.println("Loaded URL: " + shadowOf(AppHost.webView(activity)).getLastLoadedUrl());
    }
}
