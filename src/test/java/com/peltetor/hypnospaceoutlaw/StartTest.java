/*
 * Checks what the launcher activity sets up when it starts: the WebView's first page, the
 * screen-on flag, landscape orientation, an audio focus request and the initial cloud status. It
 * also checks that game files reach the page unchanged through the WebViewClient.
 */
package com.peltetor.hypnospaceoutlaw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheGameFullScreenAndBeginsCloudSync() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.idle();

        // The game is loaded from the HypnOS folder under the appassets host, not from a file URL.
        assertEquals("https://appassets.androidplatform.net/HypnOS/index.html",
                shadowOf(AppHost.webView(activity)).getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Only checks that some audio focus request was made, not its settings.
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        // The status starts busy; only the start-up sync, signed out here, settles it local-only.
        assertEquals("luddite", AppHost.endpoint(activity, "/getCloudStatus"));
    }

    @Test
    public void gameFilesAreServedFromTheAssets() throws Exception {
        MainActivity activity = AppHost.start();
        byte[] expected;
        try (InputStream in = activity.getAssets().open("HypnOS/index.html")) {
            expected = in.readAllBytes();
        }
        // Bytes fetched through shouldInterceptRequest must match the raw asset byte for byte.
        assertArrayEquals(expected, AppHost.fetch(activity, "https://appassets.androidplatform.net/HypnOS/index.html"));
    }
}
