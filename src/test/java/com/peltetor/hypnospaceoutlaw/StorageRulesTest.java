/*
 * Tests StorageBridge's rules below the page level. Private static helpers are called by
 * reflection, and status changes are driven through the bridge's own methods in orders the page
 * would not easily produce. Before each test the Play Games service is reset and the network
 * marked validated, so any offline state seen here comes from a failure, not from a missing
 * network.
 */
package com.peltetor.hypnospaceoutlaw;

import static com.peltetor.hypnospaceoutlaw.CloudTest.CLOUD_TIME;
import static com.peltetor.hypnospaceoutlaw.CloudTest.ENFORCER1_ID;
import static com.peltetor.hypnospaceoutlaw.CloudTest.gzip;
import static com.peltetor.hypnospaceoutlaw.CloudTest.saveFile;
import static com.peltetor.hypnospaceoutlaw.CloudTest.startSignedIn;
import static com.peltetor.hypnospaceoutlaw.CloudTest.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.PlayGamesStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.ExecutionException;

/** The rules that the cloud and save jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {
    @Before
    public void resetService() {
        PlayGamesStandIn.reset();
        CloudTest.validatedNetwork();
    }

    /**
     * Looks the method up by its exact parameter types and invokes it with a null receiver, so it
     * works only for static methods. An exception thrown by the method arrives wrapped in
     * InvocationTargetException.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = StorageBridge.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static String offlineErrorCode(String fallback, Throwable t) throws Exception {
        return (String) call("offlineErrorCode", new Class<?>[] {String.class, Throwable.class}, fallback, t);
    }

    private static String decode(String id) throws Exception {
        return (String) call("decodeName", new Class<?>[] {String.class}, id);
    }

    @Test
    public void olderOperationsCallbacksAndTimeoutsChangeNothing() throws Exception {
        PlayGamesStandIn.putSnapshot(ENFORCER1_ID, gzip("cloud"), CLOUD_TIME);
        MainActivity activity = AppHost.start();
        StorageBridge storage = storage(activity);
        // The start-up sync settled; a login that is still running must outlive that sync's timeout.
        storage.markBusyForLogin();
        // Thirty seconds of looper time pass while the login is pending. Status stays busy with no
        // offline error, so the earlier sync's timeout doesn't settle the newer login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("busy", storage.getCloudStatusForUrl());
        assertEquals("NONE", storage.getOfflineErrorForUrl());

        // A sync whose login was settled before its auth check answered pulls nothing.
        AppHost.command(activity, "gscmd://cloudlogin");
        // The local file is removed so that any pull would show. The sync starts and the login is
        // settled as failed before the looper runs. The sync then stays luddite and writes
        // nothing.
        saveFile("enforcer1.sav").delete();
        storage.beginCloudSync();
        storage.settleAfterFailedLogin();
        AppHost.idle();
        assertEquals("luddite", storage.getCloudStatusForUrl());
        assertFalse(saveFile("enforcer1.sav").exists());
    }

    @Test
    public void offlineReasonComesFromAnApiExceptionInTheCauseChain() throws Exception {
        ApiException network = new ApiException(new Status(7));
        assertEquals("NETWORK_ERROR", offlineErrorCode("FALLBACK", network));
        // The cause chain is walked: an ApiException two causes deep still gives NETWORK_ERROR.
        assertEquals("NETWORK_ERROR", offlineErrorCode("FALLBACK", new ExecutionException(new IOException(network))));
        // A status code without a known name gives "STATUS_" plus the number. A chain with no
        // ApiException gives the fallback, and a null throwable with an empty fallback gives
        // OFFLINE_UNKNOWN.
        assertEquals("STATUS_12", offlineErrorCode("FALLBACK", new ApiException(new Status(12))));
        assertEquals("FALLBACK", offlineErrorCode("FALLBACK", new IOException("no status")));
        assertEquals("OFFLINE_UNKNOWN", offlineErrorCode("", null));
    }

    @Test
    public void storageNamesAreSanitisedAndCanonicalNamesLowerCased() throws Exception {
        Class<?>[] types = {String.class};
        // The first two names come out fully lower-cased. The third keeps its capital but has its
        // slashes and space replaced by underscores, so it has no path separator left.
        assertEquals("enforcer2.sav", call("canonicalizeStorageName", types, "Enforcer2.SAV"));
        assertEquals("globalsettings.gsav", call("canonicalizeStorageName", types, "GlobalSettings.gsav"));
        assertEquals("Slot_1_.._x.sav", call("canonicalizeStorageName", types, "Slot 1/../x.sav"));
    }

    @Test
    public void snapshotIdsEncodeAndDecode() throws Exception {
        assertEquals(ENFORCER1_ID, call("encodeName", new Class<?>[] {String.class}, "enforcer1.sav"));
        assertEquals("enforcer1.sav", decode(ENFORCER1_ID));
        // Non-ASCII names must survive a round trip through encodeName and decodeName.
        String unicode = (String) call("encodeName", new Class<?>[] {String.class}, "sëlf_1.sav");
        assertEquals("sëlf_1.sav", decode(unicode));
        // Any id that is not a whole output of encodeName decodes to null, so it is never taken
        // for a save.
        assertNull(decode("enforcer1.sav"));
        assertNull(decode("hs1_enforcer1_2"));
        assertNull(decode("hs1_enforcer1_zzsav"));
    }

    @Test
    public void cloudTimeThatIsNotEpochMillisIsNotStamped() throws Exception {
        // The snapshot time is CLOUD_TIME in seconds rather than milliseconds. The pulled file
        // exists, but its time is later than CLOUD_TIME, so the seconds value was not applied as
        // its modification time.
        long seconds = CLOUD_TIME / 1000L;
        PlayGamesStandIn.putSnapshot(ENFORCER1_ID, gzip("pulled"), seconds);
        startSignedIn();
        assertTrue(saveFile("enforcer1.sav").exists());
        assertTrue(saveFile("enforcer1.sav").lastModified() > CLOUD_TIME);
    }

    @Test
    public void failedPullCommitsNothing() throws Exception {
        PlayGamesStandIn.putSnapshot(ENFORCER1_ID, gzip("good"), CLOUD_TIME);
        // The second snapshot is not gzip data. Its pull fails, the status goes offline with
        // SYNC_PULL_FAILED, and not even the good enforcer1 save is written.
        PlayGamesStandIn.putSnapshot("hs1_enforcer2_2esav", "not gzip".getBytes(), CLOUD_TIME);
        MainActivity activity = startSignedIn();
        assertEquals("offline", AppHost.endpoint(activity, "/getCloudStatus"));
        assertEquals("SYNC_PULL_FAILED", AppHost.endpoint(activity, "/getOfflineError"));
        assertFalse(saveFile("enforcer1.sav").exists());
        assertFalse(saveFile("enforcer2.sav").exists());
    }
}
