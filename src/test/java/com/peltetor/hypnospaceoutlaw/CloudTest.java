/*
 * Tests cloud saves. MainActivity's StorageBridge, reached as the "NativeStorage" JavaScript
 * interface, writes save files under web_storage in the app's files directory and syncs them with
 * Play Games snapshots held by PlayGamesStandIn. Status is read from /getCloudStatus or from the
 * bridge; the values seen here are busy, luddite, connected, conflict and offline. Snapshot
 * contents are gzip-compressed text, so the helpers compress what they store and decompress what
 * they read back. StorageRulesTest reuses the static helpers.
 */
package com.peltetor.hypnospaceoutlaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.google.android.gms.games.PlayGamesStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * The snapshot id that encodeName gives for "enforcer1.sav", as snapshotIdsEncodeAndDecode
     * asserts. CLOUD_TIME is an epoch-millisecond time, used both as snapshot time and as file
     * time.
     */
    static final String ENFORCER1_ID = "hs1_enforcer1_2esav";
    static final long CLOUD_TIME = 1_780_000_000_000L;

    @Before
    public void resetService() {
        PlayGamesStandIn.reset();
    }

    /**
     * Gives the active network INTERNET and VALIDATED. In tests that skip this, a signed-in sync
     * goes offline with NO_VALIDATED_NETWORK.
     */
    static void validatedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static StorageBridge storage(Activity activity) {
        return (StorageBridge) shadowOf(AppHost.webView(activity)).getJavascriptInterface("NativeStorage");
    }

    static File saveFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "web_storage/" + name);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The file's time is set explicitly because the tests compare local file times with snapshot
     * times. The assert makes a failed time change fail the test rather than skew those
     * comparisons.
     */
    static void writeLocal(String name, String text, long mtime) throws IOException {
        File file = saveFile(name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        assertTrue(file.setLastModified(mtime));
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * Returns null when the service holds no snapshot for the id, for example before anything was
     * pushed or after a delete.
     */
    static String cloudText(String id) throws IOException {
        byte[] stored = PlayGamesStandIn.snapshotContents(id);
        if (stored == null) return null;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(stored))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts signed out, then logs in through the page command. */
    static MainActivity startSignedIn() throws Exception {
        MainActivity activity = AppHost.start();
        // AppHost.command idles the main looper, so tests can read the settled login and sync
        // status right after this returns.
        AppHost.command(activity, "gscmd://cloudlogin");
        return activity;
    }

    @Test
    public void cloudLoginIsBusyThenSyncsAndPullsTheNewerCloudSave() throws Exception {
        validatedNetwork();
        PlayGamesStandIn.putSnapshot(ENFORCER1_ID, gzip("from the cloud"), CLOUD_TIME);
        MainActivity activity = AppHost.start();
        assertEquals("luddite", AppHost.endpoint(activity, "/getCloudStatus"));

        // The URL is overridden directly, without idling, so the status is read while the login is
        // still "busy". Only idle() lets it finish.
        AppHost.client(activity).shouldOverrideUrlLoading(AppHost.webView(activity), AppHost.request("gscmd://cloudlogin"));
        assertEquals("busy", storage(activity).getCloudStatusForUrl());
        AppHost.idle();
        assertEquals("connected", AppHost.endpoint(activity, "/getCloudStatus"));
        // There was no local file, so the cloud copy is written locally and the file takes the
        // snapshot's time.
        assertEquals("from the cloud", read(saveFile("enforcer1.sav")));
        assertEquals(CLOUD_TIME, saveFile("enforcer1.sav").lastModified());
    }

    @Test
    public void pullThatOpensWithAConflictTakesTheNewerSnapshot() throws Exception {
        validatedNetwork();
        PlayGamesStandIn.putSnapshot(ENFORCER1_ID, gzip("server copy"), CLOUD_TIME);
        // A conflict is staged whose copy is 1,000 ms newer than the server copy. The sync keeps
        // the newer copy, writes it locally with that time and stores it back as the snapshot.
        PlayGamesStandIn.stageConflict(ENFORCER1_ID, gzip("newer device copy"), CLOUD_TIME + 1_000L);
        MainActivity activity = startSignedIn();
        assertEquals("connected", AppHost.endpoint(activity, "/getCloudStatus"));
        assertEquals("newer device copy", read(saveFile("enforcer1.sav")));
        assertEquals(CLOUD_TIME + 1_000L, saveFile("enforcer1.sav").lastModified());
        assertEquals("newer device copy", cloudText(ENFORCER1_ID));
    }

    @Test
    public void declinedOrFailedLoginSettlesLocalOnly() throws Exception {
        validatedNetwork();
        // Both a declined sign-in and a failed one must settle as luddite. The assert message
        // names the answer that failed.
        for (PlayGamesStandIn.SignInAnswer answer : new PlayGamesStandIn.SignInAnswer[] {
                PlayGamesStandIn.SignInAnswer.DECLINE, PlayGamesStandIn.SignInAnswer.FAIL}) {
            PlayGamesStandIn.setSignInAnswer(answer);
            MainActivity activity = startSignedIn();
            assertEquals(answer.name(), "luddite", AppHost.endpoint(activity, "/getCloudStatus"));
        }
    }

    @Test
    public void achievementIsUnlockedAfterSigningIn() throws Exception {
        MainActivity activity = AppHost.start();
        // The command reports the URL as handled, and the player ends up signed in with the
        // achievement unlocked.
        assertTrue(AppHost.command(activity, "gscmd://popAchievement?id=CgkIhypnos"));
        assertTrue(PlayGamesStandIn.isSignedIn());
        assertTrue(PlayGamesStandIn.unlockedAchievements().contains("CgkIhypnos"));
    }

    @Test
    public void savesStayLocalUntilConnectedThenReachTheCloud() throws Exception {
        validatedNetwork();
        MainActivity activity = AppHost.start();
        StorageBridge storage = storage(activity);
        // Names are matched without regard to case and are sanitised: "Enforcer1.SAV" is stored as
        // enforcer1.sav, and "Slot 1.sav" as Slot_1.sav.
        assertTrue(storage.saveString("Enforcer1.SAV", "first"));
        assertTrue(storage.exists("enforcer1.sav"));
        assertEquals("first", read(saveFile("enforcer1.sav")));
        assertTrue(storage.saveString("Slot 1.sav", "slot"));
        assertEquals("slot", read(saveFile("Slot_1.sav")));
        AppHost.idle();
        // Signed out, the save stays local even after the looper runs.
        assertNull(cloudText(ENFORCER1_ID));

        AppHost.command(activity, "gscmd://cloudlogin");
        assertEquals("connected", storage.getCloudStatusForUrl());
        // Once connected, a save is pushed after idling, and a load with different case still
        // finds it.
        assertTrue(storage.saveString("enforcer1.sav", "second"));
        AppHost.idle();
        assertEquals("second", cloudText(ENFORCER1_ID));
        assertEquals("second", storage.loadString("ENFORCER1.sav"));

        // A delete removes both the local file and, after idling, the snapshot.
        assertTrue(storage.delete("enforcer1.sav"));
        AppHost.idle();
        assertFalse(storage.exists("enforcer1.sav"));
        assertNull(storage.loadString("enforcer1.sav"));
        assertNull(cloudText(ENFORCER1_ID));
    }

    @Test
    public void conflictIsShownAndSettledByPushOrPull() throws Exception {
        validatedNetwork();
        // The local file is five seconds older than the snapshot, and the sign-in reports a
        // conflict.
        long localTime = CLOUD_TIME - 5_000L;
        writeLocal("enforcer1.sav", "local", localTime);
        PlayGamesStandIn.putSnapshot(ENFORCER1_ID, gzip("cloud"), CLOUD_TIME);
        MainActivity activity = startSignedIn();
        assertEquals("conflict", AppHost.endpoint(activity, "/getCloudStatus"));
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        // The endpoint answers the local time, a "|", and then the cloud time, each in the default
        // locale's short date-time format.
        assertEquals(format.format(new Date(localTime)) + "|" + format.format(new Date(CLOUD_TIME)),
                AppHost.endpoint(activity, "/getSaveFileDates"));

        // Pushing settles the conflict by uploading the local text.
        AppHost.endpoint(activity, "/resolveConflictPush");
        assertEquals("connected", AppHost.endpoint(activity, "/getCloudStatus"));
        assertEquals("local", cloudText(ENFORCER1_ID));

        // The snapshot is dated a minute ahead of the clock, so it is later than any time the
        // local file has been given in this test. Logging in again brings back a conflict.
        PlayGamesStandIn.putSnapshot(ENFORCER1_ID, gzip("newer cloud"), System.currentTimeMillis() + 60_000L);
        AppHost.command(activity, "gscmd://cloudlogin");
        assertEquals("conflict", AppHost.endpoint(activity, "/getCloudStatus"));
        // Pulling settles it by writing the cloud text over the local file.
        AppHost.endpoint(activity, "/resolveConflictPull");
        assertEquals("connected", AppHost.endpoint(activity, "/getCloudStatus"));
        assertEquals("newer cloud", read(saveFile("enforcer1.sav")));
    }

    @Test
    public void offlineStatusNamesItsReason() throws Exception {
        // No validated network was set up, so the signed-in status is offline and names that
        // reason.
        MainActivity activity = startSignedIn();
        assertEquals("offline", AppHost.endpoint(activity, "/getCloudStatus"));
        assertEquals("NO_VALIDATED_NETWORK", AppHost.endpoint(activity, "/getOfflineError"));
    }
}
