/*
 * Drives MainActivity under Robolectric and checks what it sends into its WebView, read back as
 * the last script the shadow WebView evaluated. Key and motion events are dispatched to the
 * activity, and each assertion compares the whole script text, so any change to spacing or number
 * formatting in the injected JavaScript breaks these tests. The gamepad tests set a system feature
 * before the activity starts, then replay onPageFinished so the page-load scripts run. Other tests
 * cover the NativeHost viewport and GL text reaching a zipped support log, and a fatal-error
 * dialog whose copy button puts the stack trace on the clipboard.
 */
package com.peltetor.hypnospaceoutlaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    /**
     * startPlayGamesPc switches this feature on or off in the shadow package manager; the
     * __npState bridge shows up only when it is present.
     */
    private static final String PLAY_GAMES_PC = "com.google.android.play.feature.HPE_EXPERIENCE";
    /**
     * Seventeen released buttons, each written as "0.0"; every leading "0.0," is four characters,
     * so substring(8) drops the first two entries.
     */
    private static final String RELEASED = "0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0";

    /** MainActivity whose start-up work fails after the window is set up. */
    public static class FailingActivity extends MainActivity {
        @Override
        protected void onCreateWork(Bundle savedInstanceState) throws Exception {
            super.onCreateWork(savedInstanceState);
            // The same message is checked at the start of the copied stack trace.
            throw new IllegalStateException("start-up failed");
        }
    }

    /**
     * Only the newest evaluated script is seen, so each assertion checks the effect of the most
     * recent call alone.
     */
    private static String lastScript(MainActivity activity) {
        return shadowOf(AppHost.webView(activity)).getLastEvaluatedJavascript();
    }

    /**
     * Device id 7 and the gamepad source match the InputDevice the joystick test builds; repeat,
     * meta state, scan code and flags are zero.
     */
    private static KeyEvent padKey(int action, int keyCode) {
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, action, keyCode, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /**
     * The feature is set before start-up so anything the activity reads then already sees it;
     * onPageFinished is then replayed for the current URL.
     */
    private static MainActivity startPlayGamesPc(boolean present) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PLAY_GAMES_PC, present);
        MainActivity activity = AppHost.start();
        WebView webView = AppHost.webView(activity);
        AppHost.client(activity).onPageFinished(webView, webView.getUrl());
        return activity;
    }

    @Test
    public void backPressDispatchesBackbuttonIntoThePage() throws Exception {
        MainActivity activity = AppHost.start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("(function(){document.dispatchEvent(new Event('backbutton'));})();", lastScript(activity));
    }

    @Test
    public void gamepadButtonsReachThePageOnPlayGamesPc() throws Exception {
        MainActivity activity = startPlayGamesPc(true);
        // Later scripts call this function behind "window.__npState&&", so they do nothing on a
        // page that lacks it.
        assertTrue(lastScript(activity).contains("window.__npState=function(buttons,axes)"));

        // B is index 1 of the button array: the expected text puts "0.0,1.0," in place of the two
        // entries that substring(8) removed. A true return means the key was consumed.
        assertTrue(activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));
        assertEquals("window.__npState&&window.__npState([0.0,1.0," + RELEASED.substring(8) + "],[0.0,0.0,0.0,0.0])",
                lastScript(activity));
        // Releasing puts every button back to 0.0; the four axes stay 0.0 throughout.
        assertTrue(activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B)));
        assertEquals("window.__npState&&window.__npState([" + RELEASED + "],[0.0,0.0,0.0,0.0])", lastScript(activity));

        // A key with no pad mapping goes on to the Activity.
        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The script is unchanged, so the unmapped key sent no new state into the page.
        assertEquals("window.__npState&&window.__npState([" + RELEASED + "],[0.0,0.0,0.0,0.0])", lastScript(activity));
    }

    @Test
    public void joystickAxesAreNormalisedWithTriggersAndHatAsButtons() throws Exception {
        MainActivity activity = startPlayGamesPc(true);

        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 192f);   // half way right
        coords.setAxisValue(MotionEvent.AXIS_Y, 130f);   // inside the dead zone
        coords.setAxisValue(MotionEvent.AXIS_Z, -3f);    // no range: clamped
        coords.setAxisValue(MotionEvent.AXIS_LTRIGGER, 0.25f);
        coords.setAxisValue(MotionEvent.AXIS_GAS, 1f);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, -1f);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, 1f);
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties,
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        // Only X and Y get a range of 0 to 256; Z has none, which is the clamped case.
        shadowOf(move).setDevice(new InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, 0f, 256f, 0f, 0f, 0f)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, 0f, 256f, 0f, 0f, 0f)
                .build());

        assertTrue(activity.dispatchGenericMotionEvent(move));
        // X at 192 is half way from the centre 128 to 256, giving 0.5; Y at 130 is 2/128, about
        // 0.016, inside the dead zone, so 0.0; Z at -3 with no range becomes -1.0; the fourth axis
        // was never set. LTRIGGER and GAS give buttons 6 and 7 their values, and HAT_Y 1 and HAT_X
        // -1 press buttons 13 and 14.
        assertEquals("window.__npState&&window.__npState([0.0,0.0,0.0,0.0,0.0,0.0,0.25,1.0,0.0,0.0,0.0,0.0,"
                + "0.0,1.0,1.0,0.0,0.0],[0.5,0.0,-1.0,0.0])", lastScript(activity));

        // A D-pad or trigger held as a key stays pressed while the sticks move.
        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2));
        assertTrue(activity.dispatchGenericMotionEvent(move));
        // L2 held as a key lifts button 6 from the trigger's 0.25 to 1.0, and DPAD_UP presses
        // button 12, while the axes are unchanged.
        assertEquals("window.__npState&&window.__npState([0.0,0.0,0.0,0.0,0.0,0.0,1.0,1.0,0.0,0.0,0.0,0.0,"
                + "1.0,1.0,1.0,0.0,0.0],[0.5,0.0,-1.0,0.0])", lastScript(activity));
    }

    @Test
    public void withoutPlayGamesPcThereIsNoBridge() throws Exception {
        MainActivity activity = startPlayGamesPc(false);
        String before = lastScript(activity);
        // With the feature off, no script run so far mentions __np, and a pad button then
        // evaluates no new script.
        assertFalse(before.contains("__np"));
        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(before, lastScript(activity));
    }

    @Test
    public void viewportSizeAndGlTextReachThePageAndTheSupportLog() throws Exception {
        MainActivity activity = AppHost.start();
        WebView webView = AppHost.webView(activity);
        // This is the object registered as the NativeHost JavaScript interface, called here
        // directly as the page would.
        MainActivity.NativeHost host = (MainActivity.NativeHost) shadowOf(webView).getJavascriptInterface("NativeHost");
        int width = host.getViewportWidthPx();
        int height = host.getViewportHeightPx();
        assertTrue(width > 0 && height > 0);
        // The last script hands the same width and height to the page's __setHostViewportPx.
        assertEquals("window.__setHostViewportPx && window.__setHostViewportPx(" + width + "," + height + ")",
                lastScript(activity));

        // The log line expected below shows CR and LF each turned into a space, giving two spaces,
        // and no trailing space; the empty call that follows does not replace the text.
        host.setGlDiagnostics("highp\r\nmediump ");
        host.setGlDiagnostics("");
        SupportLogTest.sendLogs(activity, "gscmd://sendlogs");
        // Takes the first file in support_logs, so only one zip is expected there.
        File zip = new File(activity.getCacheDir(), "support_logs").listFiles()[0];
        assertTrue(SupportLogTest.zipText(Files.newInputStream(zip.toPath())).contains("GL Precision: highp  mediump\n"));
    }

    @Test
    public void startUpFailureShowsTheStackTraceWithCopy() {
        // setup() runs the whole start-up cycle, and the failure thrown inside it does not fail
        // the test.
        FailingActivity activity = Robolectric.buildActivity(FailingActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fatal Error", shadowOf(dialog).getTitle().toString());
        // The negative button is the one that puts the trace on the clipboard read below.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        String copied = SupportLogTest.clipboard(activity);
        // The expected text is the exception line followed by a tab-indented "at" frame, the
        // printStackTrace layout.
        assertTrue(copied.startsWith("java.lang.IllegalStateException: start-up failed\n\tat "));
    }
}
