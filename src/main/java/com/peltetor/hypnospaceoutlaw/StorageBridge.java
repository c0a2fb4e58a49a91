/*
 * Stores the WebView's saves as files in a private directory and mirrors three canonical save
 * files to Play Games snapshots. JavaScript keys are sanitized into flat file names and written
 * through AtomicFile. A write or delete made while CONNECTED also starts a best-effort cloud push
 * or delete. beginCloudSync and the two conflict resolutions each start a BUSY operation with a
 * generation number. Every later callback and timeout checks that number under operationLock
 * before changing the state, so results from an older operation are dropped. Cloud contents are
 * staged in memory and written only after every fetch succeeds, and local mtimes are set to cloud
 * timestamps so later comparisons line up.
 */
package com.peltetor.hypnospaceoutlaw;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local save storage exposed to the WebView, with Play Games snapshot sync and a small sync state machine.
 *
 * Cloud operations are asynchronous: the state is BUSY while one is in flight and moves to one of the settled states
 * (CONNECTED/CONFLICT/OFFLINE/LUDDITE) when it finishes, fails or times out.
 */
public class StorageBridge {

    private static final String TAG = "HypnOS.storage";

    /**
     * Added by encodeName. decodeName returns null for any id without this prefix, so such
     * snapshots are never canonical and both sync and resolve pull skip them.
     */
    private static final String SNAPSHOT_PREFIX = "hs1_";

    // Snapshot IDs are truncated to this length.
    private static final int MAX_SNAPSHOT_ID_LEN = 100;

    // Local/cloud divergence up to this much is not treated as a conflict.
    private static final long CONFLICT_MARGIN_MS = 1000L;

    // Timestamps below this are more likely Unix seconds than epoch milliseconds; see unitOf() and ts().
    private static final long MILLIS_PLAUSIBILITY_FLOOR = 100_000_000_000L;

    /**
     * Settled states are reached only through setState, compareState or compareOfflineState. Only
     * CONNECTED lets saveString and delete reach the cloud; every other state keeps work local.
     */
    public enum SyncState {
        /** A cloud operation is in flight. */
        BUSY,

        /** Signed in and synced. Saves are pushed to the cloud. */
        CONNECTED,

        /** A cloud operation failed; the reason is available from getOfflineErrorForUrl. */
        OFFLINE,

        /** Signed in, but local and cloud timestamps diverged past {@link #CONFLICT_MARGIN_MS}. */
        CONFLICT,

        /** Not signed in, login declined, or Play Games auth failed. Local storage keeps working. */
        LUDDITE
    }

    /**
     * Starts at BUSY with generation 0, so status reads "busy" and saves are not pushed until a
     * sync or login call settles it. Writes happen under operationLock; the CONNECTED checks in
     * saveString and delete read it without the lock.
     */
    private final AtomicReference<SyncState> state = new AtomicReference<>(SyncState.BUSY);
    /**
     * Source of the files directory, the connectivity service and every Play Games client used
     * here.
     */
    private final Activity activity;
    /**
     * A single flat directory. Every storage key becomes one file directly inside it, because
     * sanitizeLocal turns '/' into '_'.
     */
    private final File dir;
    /**
     * The same delay is used for the sync timeout and the resolve timeout. Both are posted on the
     * main looper and measured from the moment the operation starts.
     */
    private final long cloudOperationTimeoutMs;

    /**
     * Set when a timeout fires. A timed-out cloud operation may still deliver late callbacks; while this is set, pushes
     * are not committed and a late sync does not commit its staged pulls.
     */
    private final AtomicBoolean abandoned = new AtomicBoolean(false);
    /**
     * The id of the current busy operation. Every timeout/listener captures the id that existed when it was
     * registered. When a later operation starts, the id changes and all older callbacks become non-current even if
     * they arrive before the later operation's own API callback.
     */
    private final AtomicInteger operationGeneration = new AtomicInteger(0);
    /**
     * Makes each check-then-transition atomic over state, operationGeneration, abandoned and
     * offlineError, so a callback cannot pass the BUSY check while another thread settles the same
     * operation.
     */
    private final Object operationLock = new Object();

    /**
     * Reason code for the OFFLINE state, "NONE" while not offline. Set from a Play Games status code when one is
     * available (see {@link #statusCodeName}), otherwise from a named fallback reason.
     */
    private final AtomicReference<String> offlineError = new AtomicReference<>("NONE");

    /**
     * The newest canonical cloud timestamp seen during the last sync check, or 0 if none was seen. Shown on the status
     * page next to the local save date.
     */
    private volatile long cloudMaxAtSync = 0;

    /**
     * Both timeouts run here, on the main thread, whatever thread started the operation.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Only prepares the directory and records diagnostics. No cloud work starts here, and the
     * state stays BUSY until beginCloudSync, markBusyForLogin or settleAfterFailedLogin changes
     * it.
     */
    public StorageBridge(Activity activity, long cloudOperationTimeoutMs) {
        this.activity = activity;
        this.dir = new File(activity.getFilesDir(), "web_storage");
        this.cloudOperationTimeoutMs = cloudOperationTimeoutMs;
        // mkdirs runs only when the directory is missing. A false result is only logged, and any
        // later file operation then fails on its own and reports through its own return value.
        boolean ready = dir.exists() || dir.mkdirs();
        // Referring to CANONICAL_SAVE_SET is valid here because static initializers finish before
        // any instance is built.
        bootDiag("init storage bridge dir=" + dir.getAbsolutePath()
                + " exists=" + dir.exists()
                + " ready=" + ready
                + " cloudOperationTimeoutMs=" + cloudOperationTimeoutMs
                + " canonicalSaves=" + CANONICAL_SAVE_SET);
        bootDiag(describeMountFor(dir));
        bootDiag(describeDisplayEnvironment());
        // Writes a real file in the storage directory, so its result describes the same filesystem
        // that holds the saves.
        probeMtimeRoundTrip();
        // bootOnly=true sends every inventory line to the boot buffer as well as to logcat, so
        // getBootDiagnostics includes the starting state of every file.
        logLocalInventory("init", true);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Logging
    // ---------------------------------------------------------------------------------------------------------------

    /** Logs a line and also appends it to {@link #bootDiagnostics}. */
    private void bootDiag(String message) {
        Log.d(TAG, message);
        // The buffer is only ever appended to and never cleared, so it holds every boot line of
        // this instance.
        synchronized (bootDiagnosticsLock) {
            bootDiagnostics.append(message).append('\n');
        }
    }

    /**
     * Field initializers run before the constructor body, so this buffer and its lock already
     * exist when the constructor first calls bootDiag, even though they are declared after it.
     */
    private final StringBuilder bootDiagnostics = new StringBuilder();
    private final Object bootDiagnosticsLock = new Object();

    /** Everything recorded by bootDiag so far this run. */
    public String getBootDiagnostics() {
        synchronized (bootDiagnosticsLock) {
            return bootDiagnostics.toString();
        }
    }

    /**
     * The /proc/mounts entry that backs {@code file}'s path. Longest-prefix match so a "/" mount cannot mask a more
     * specific entry.
     */
    private String describeMountFor(File file) {
        // Reads the mount table line by line. Fields are split on whitespace: device, mount point,
        // filesystem type, then options.
        String target = file.getAbsolutePath();
        BufferedReader reader = null;
        String bestLine = null;
        int bestLength = -1;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\\s+");
                // device mountpoint fstype options...
                if (fields.length < 3) {
                    continue;
                }
                String mountPoint = fields[1];
                // A prefix only counts when it ends at a path boundary. For target /a/bc/d, mount
                // /a covers it but /a/b does not, because "/a/b/" is not a prefix. "/" already
                // ends with '/', so it covers every absolute path.
                boolean covers = target.equals(mountPoint) || target.startsWith(mountPoint.endsWith("/") ? mountPoint : mountPoint + "/");
                // Keeping the longest covering mount point picks the most specific entry. On equal
                // lengths the first line read wins, because the test is strictly greater.
                if (covers && mountPoint.length() > bestLength) {
                    bestLength = mountPoint.length();
                    bestLine = line;
                }
            }
            return "mount for " + target + " -> " + (bestLine == null ? "(no match)" : logValue(bestLine));
        } catch (Throwable t) {
            return "mount for " + target + " -> unavailable (" + t.getClass().getSimpleName() + ")";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Enters BUSY and returns the operation id that owns all later callbacks. Every busy operation starts with a
     * clean offline reason; a failure sets its own.
     */
    private int beginBusyOperation(String reason) {
        // Every step runs under operationLock, so no callback can see the new generation paired
        // with the old state or the old abandoned flag.
        synchronized (operationLock) {
            // A new operation starts out not abandoned. Otherwise a flag left by an earlier
            // timeout would make this operation's pushes and sync commit give up at once.
            abandoned.set(false);
            // Example: an operation with generation 4 is retired to 5 when it settles, so this
            // call returns 6. Every timeout and listener of the new operation captures 6, and
            // anything still holding 4 or 5 is now stale.
            int generation = operationGeneration.incrementAndGet();
            // getAndSet keeps the previous state only for the log line. Entering BUSY from BUSY
            // does not retire anything; the increment just above already made older callbacks
            // stale.
            SyncState previous = state.getAndSet(SyncState.BUSY);
            clearOfflineError(reason);
            Log.d(TAG, "begin busy operation gen=" + generation
                    + " state " + previous + " -> " + SyncState.BUSY
                    + " reason=" + reason
                    + " offlineError=" + offlineError.get()
                    + " abandoned=false");
            return generation;
        }
    }

    /** Enters a new cloud operation. */
    private int beginCloudOperation() {
        return beginBusyOperation("begin cloud operation");
    }

    /** @return true if this callback still belongs to the current BUSY operation. */
    private boolean isCurrentBusy(int userOperationId) {
        // A callback counts only while its generation matches and the state is still BUSY. After a
        // settle the generation moves on, so settled operations fail the first test.
        synchronized (operationLock) {
            return operationGeneration.get() == userOperationId && state.get() == SyncState.BUSY;
        }
    }

    /** Like {@link #isCurrentBusy}, but logs callbacks that are rejected. */
    private boolean requireCurrentBusy(int userOperationId, String context) {
        // The three values are copied in one locked block so the log shows a consistent picture.
        // The comparison runs after the lock is released.
        int currentGeneration;
        SyncState currentState;
        boolean currentAbandoned;
        synchronized (operationLock) {
            currentGeneration = operationGeneration.get();
            currentState = state.get();
            currentAbandoned = abandoned.get();
        }
        // The result only holds at the moment of the snapshot. The resolve paths therefore move
        // state with compareState or compareOfflineState, which check BUSY again under the lock.
        boolean current = currentGeneration == userOperationId && currentState == SyncState.BUSY;
        if (!current) {
            Log.d(TAG, context + ": ignoring stale/non-busy callback gen=" + userOperationId
                    + " currentGen=" + currentGeneration
                    + " state=" + currentState
                    + " abandoned=" + currentAbandoned);
        }
        return current;
    }

    /**
     * Sets the state unconditionally. Non-OFFLINE states clear the offline reason, OFFLINE makes sure one is set,
     * and leaving BUSY retires the current generation so its timeout and callbacks become stale.
     */
    private void setState(SyncState newState, String reason) {
        // Unconditional: the previous state does not matter. The sync path calls this right after
        // requireCurrentBusy, and markBusyForLogin calls it to enter BUSY.
        synchronized (operationLock) {
            if (newState != SyncState.OFFLINE) {
                clearOfflineError("state " + newState + ": " + reason);
            } else {
                // OFFLINE keeps a reason already stored by setOfflineError and only fills in
                // OFFLINE_UNKNOWN when none is set.
                ensureOfflineError(reason);
            }
            SyncState old = state.get();
            // Must see the old state before state.set. Example: BUSY at generation 6 moving to
            // CONNECTED raises the generation to 7, and a late callback holding 6 then fails
            // requireCurrentBusy.
            retireBusyOperationLocked(old, newState, reason);
            state.set(newState);
            Log.d(TAG, "state " + old + " -> " + newState + " reason=" + reason
                    + " offlineError=" + offlineError.get()
                    + " gen=" + operationGeneration.get()
                    + " abandoned=" + abandoned.get());
        }
    }

    /**
     * Performs a state transition only if the current state is the expected predecessor.
     *
     * @return true when this caller owned the predecessor state and changed it to {@code target}.
     */
    private boolean compareState(SyncState expected, SyncState target, String reason) {
        synchronized (operationLock) {
            // Only the caller that finds the expected state changes anything, so a timeout and a
            // completion racing to leave BUSY cannot both win. The loser only logs changed=false.
            boolean changed = state.get() == expected;
            if (changed) {
                if (target != SyncState.OFFLINE) {
                    clearOfflineError("state " + target + ": " + reason);
                } else {
                    ensureOfflineError(reason);
                }
                // Passing expected as the old state means CONFLICT to BUSY does not retire a
                // generation, while BUSY to CONNECTED or OFFLINE does.
                retireBusyOperationLocked(expected, target, reason);
                state.set(target);
            }
            Log.d(TAG, "state CAS " + expected + " -> " + target
                    + " changed=" + changed
                    + " actual=" + state.get()
                    + " reason=" + reason
                    + " offlineError=" + offlineError.get()
                    + " gen=" + operationGeneration.get()
                    + " abandoned=" + abandoned.get());
            return changed;
        }
    }

    private void clearOfflineError(String reason) {
        // Callers hold operationLock, so clearing here is atomic with the state change it goes
        // with. It logs only when a real code was replaced.
        String previous = offlineError.getAndSet("NONE");
        if (!"NONE".equals(previous)) {
            Log.d(TAG, "offline error clear previous=" + previous
                    + " reason=" + reason
                    + " gen=" + operationGeneration.get());
        }
    }

    private void ensureOfflineError(String reason) {
        // Keeps any code already set, for example one written by setOfflineError just before
        // setState(OFFLINE). Only a missing code is defaulted.
        if ("NONE".equals(offlineError.get())) {
            offlineError.set("OFFLINE_UNKNOWN");
            Log.w(TAG, "offline error defaulted to OFFLINE_UNKNOWN reason=" + reason
                    + " gen=" + operationGeneration.get());
        }
    }

    /** Records and logs the offline reason code. */
    private void setOfflineError(String fallback, Throwable t) {
        // Runs outside operationLock. setOfflineState calls this first so that setState's
        // ensureOfflineError finds the code and keeps it.
        String code = offlineErrorCode(fallback, t);
        offlineError.set(code);
        Log.w(TAG, "offline error set code=" + code
                + " fallback=" + fallback
                + " exception=" + describeThrowable(t)
                + " gen=" + operationGeneration.get());
    }

    private boolean compareOfflineState(SyncState expected, String transitionReason, String fallbackCode, Throwable t) {
        // The code is worked out before taking the lock. It is stored only if the transition
        // happens, so a caller that loses the race does not overwrite the reason of the state that
        // won.
        String code = offlineErrorCode(fallbackCode, t);
        synchronized (operationLock) {
            boolean changed = state.get() == expected;
            if (changed) {
                offlineError.set(code);
                retireBusyOperationLocked(expected, SyncState.OFFLINE, transitionReason);
                state.set(SyncState.OFFLINE);
            }
            Log.d(TAG, "state CAS " + expected + " -> " + SyncState.OFFLINE
                    + " changed=" + changed
                    + " actual=" + state.get()
                    + " reason=" + transitionReason
                    + " offlineError=" + offlineError.get()
                    + " fallback=" + fallbackCode
                    + " exception=" + describeThrowable(t)
                    + " gen=" + operationGeneration.get()
                    + " abandoned=" + abandoned.get());
            return changed;
        }
    }

    /**
     * A generation is retired only when one BUSY operation exits BUSY. Entering BUSY already allocated this
     * operation's generation, and non-BUSY-to-non-BUSY transitions cannot make an old callback current.
     */
    private void retireBusyOperationLocked(SyncState old, SyncState target, String reason) {
        // Only leaving BUSY raises the generation. Entering BUSY from BUSY, or moving between
        // settled states, leaves it unchanged.
        if (old == SyncState.BUSY && target != SyncState.BUSY) {
            int retired = operationGeneration.get();
            int next = operationGeneration.incrementAndGet();
            Log.d(TAG, "retire busy operation gen " + retired + " -> " + next
                    + " state " + old + " -> " + target
                    + " reason=" + reason
                    + " abandoned=" + abandoned.get());
        }
    }

    /** Sets the offline reason, then the OFFLINE state. */
    private void setOfflineState(String stateReason, String fallbackCode, Throwable t) {
        // The order matters: if the state were set first, ensureOfflineError would store
        // OFFLINE_UNKNOWN before the real code arrived.
        setOfflineError(fallbackCode, t);
        setState(SyncState.OFFLINE, stateReason);
    }

    /**
     * Prefers a Google API status code found in the cause chain; otherwise falls back to the named reason, and to
     * OFFLINE_UNKNOWN when there is none.
     */
    private static String offlineErrorCode(String fallbackCode, Throwable t) {
        // Example: an ApiException with status 7 anywhere in the cause chain yields NETWORK_ERROR,
        // whatever the fallback. Without one, "RESOLVE_TIMEOUT" is returned as given, and a null
        // or empty fallback gives OFFLINE_UNKNOWN.
        String fromException = statusCodeName(t);
        if (fromException != null) {
            return fromException;
        }
        return fallbackCode != null && fallbackCode.length() > 0 ? fallbackCode : "OFFLINE_UNKNOWN";
    }

    private static String statusCodeName(Throwable t) {
        // Walks getCause from the outer exception inward and stops at the first ApiException, so
        // an outer wrapper's code wins over a nested one's.
        while (t != null) {
            if (t instanceof ApiException) {
                return statusCodeName(((ApiException) t).getStatusCode());
            }
            t = t.getCause();
        }
        return null;
    }

    /** Google API status codes by name; unknown codes become "STATUS_<n>". */
    private static String statusCodeName(int status) {
        // Codes not listed fall to the default. For example, 9 becomes STATUS_9, so the status
        // page always receives a non-empty code.
        switch (status) {
            case 2:
                return "SERVICE_VERSION_UPDATE_REQUIRED";
            case 3:
                return "SERVICE_DISABLED";
            case 4:
                return "SIGN_IN_REQUIRED";
            case 5:
                return "INVALID_ACCOUNT";
            case 6:
                return "RESOLUTION_REQUIRED";
            case 7:
                return "NETWORK_ERROR";
            case 8:
                return "INTERNAL_ERROR";
            case 10:
                return "DEVELOPER_ERROR";
            case 13:
                return "ERROR";
            case 14:
                return "INTERRUPTED";
            case 15:
                return "TIMEOUT";
            case 16:
                return "CANCELED";
            case 17:
                return "API_NOT_CONNECTED";
            case 19:
                return "REMOTE_EXCEPTION";
            case 20:
                return "CONNECTION_SUSPENDED_DURING_CALL";
            case 21:
                return "RECONNECTION_TIMED_OUT_DURING_UPDATE";
            case 22:
                return "RECONNECTION_TIMED_OUT";
            case 26504:
                return "NETWORK_ERROR_NO_DATA";
            case 26506:
                return "NETWORK_ERROR_OPERATION_FAILED";
            case 26507:
                return "LICENSE_CHECK_FAILED";
            case 26508:
                return "APP_MISCONFIGURED";
            case 26509:
                return "GAME_NOT_FOUND";
            case 26570:
                return "SNAPSHOT_NOT_FOUND";
            case 26571:
                return "SNAPSHOT_CREATION_FAILED";
            case 26572:
                return "SNAPSHOT_CONTENTS_UNAVAILABLE";
            case 26573:
                return "SNAPSHOT_COMMIT_FAILED";
            case 26575:
                return "SNAPSHOT_FOLDER_UNAVAILABLE";
            case 26576:
                return "SNAPSHOT_CONFLICT_MISSING";
            case 26607:
                return "OPERATION_IN_FLIGHT";
            case 26703:
                return "CONSENT_REQUIRED";
            default:
                return "STATUS_" + status;
        }
    }

    private static String describeThrowable(Throwable t) {
        if (t == null) {
            return "(none)";
        }
        // The status part appears only when the cause chain holds an ApiException. The message
        // goes through logValue so newlines cannot split the log line.
        String status = statusCodeName(t);
        return t.getClass().getName()
                + (status != null ? " status=" + status : "")
                + " message=" + logValue(t.getMessage());
    }

    /** One line describing the active network and its capabilities. */
    private String networkSummary() {
        // Used only in log lines for status requests and never decides anything. It shows the same
        // capabilities that hasValidatedNetwork tests.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "connectivityManager=null";
        }
        Network active = cm.getActiveNetwork();
        if (active == null) {
            return "activeNetwork=null";
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        if (caps == null) {
            return "activeNetwork=" + active + " caps=null";
        }
        return "activeNetwork=" + active
                + " internet=" + caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                + " validated=" + caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                + " notSuspended=" + caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                + " wifi=" + caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                + " cellular=" + caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                + " ethernet=" + caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                + " vpn=" + caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                + " caps=" + caps;
    }

    /** True only if the active network has both the INTERNET and the VALIDATED capability. */
    private boolean hasValidatedNetwork(String tag) {
        // A check made before the cloud is contacted. A false result sends the caller to OFFLINE
        // with NO_VALIDATED_NETWORK without any Play Games call.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.w(TAG, tag + ": no ConnectivityManager");
            return false;
        }
        Network active = cm.getActiveNetwork();
        if (active == null) {
            Log.w(TAG, tag + ": no active network");
            return false;
        }

        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        // Missing capabilities make both flags false, so an active network with unknown
        // capabilities counts as not validated.
        boolean capsInternet = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        boolean capsValidated = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        Log.d(TAG, tag + ": network check"
                + " hasCaps=" + (caps != null)
                + " internet=" + capsInternet
                + " validated=" + capsValidated
                + " caps=" + caps);

        // Both capabilities are required. A network that claims internet access but has not been
        // validated by the system returns false.
        return capsInternet && capsValidated;
    }

    private static boolean isCanonicalSave(String name) {
        // Lowercases with Locale.US so locale rules such as a dotless i cannot change the result;
        // "Enforcer1.SAV" matches. It does not sanitize, so callers pass names that have already
        // been canonicalized.
        return name != null && CANONICAL_SAVE_SET.contains(normalizeCanonicalSaveName(name));
    }

    private static String normalizeCanonicalSaveName(String name) {
        return name == null ? null : name.toLowerCase(Locale.US);
    }

    /** The save files that are synced with the cloud. Names are matched case-insensitively. */
    private static final String[] CANONICAL_SAVES = {"enforcer1.sav", "enforcer2.sav", "enforcer3.sav"};
    /**
     * Filled by the static block below from CANONICAL_SAVES. The array also fixes the order in
     * which flush, resolve push and conflict checks visit the saves.
     */
    private static final Set<String> CANONICAL_SAVE_SET = new HashSet<>();

    static {
        // Copies the array entries as they are, so they must already be lowercase; isCanonicalSave
        // compares against a lowercased name.
        for (String s : CANONICAL_SAVES) {
            CANONICAL_SAVE_SET.add(s);
        }
    }

    /** Names that are lowercased like canonical saves but stay local only. */
    private static final Set<String> LOCAL_ONLY_NAMES = new HashSet<>();

    static {
        // A local-only name gets the same lowercasing, so differently cased keys reach one file.
        // It is not in CANONICAL_SAVES, so it is never pushed or pulled.
        LOCAL_ONLY_NAMES.add("globalsettings.gsav");
    }

    /**
     * Sanitizes a storage name; names matching a canonical save or a local-only name (case-insensitively) are
     * lowercased.
     */
    private static String canonicalizeStorageName(String rawKey) {
        // Example: "Enforcer1.sav" stays the same after sanitizing, lowercases to "enforcer1.sav",
        // is found in the set and is returned lowercased. "My Save.sav" becomes "My_Save.sav", is
        // in neither set, and keeps its case.
        if (rawKey == null) {
            return null;
        }
        String local = sanitizeLocal(rawKey);
        String canonical = normalizeCanonicalSaveName(local);
        if (CANONICAL_SAVE_SET.contains(canonical) || LOCAL_ONLY_NAMES.contains(canonical)) {
            return canonical;
        }
        return local;
    }

    /**
     * Sorts a timestamp by size. Zero or less is "zero", below 100_000_000_000 is "SECONDS?",
     * below that times 1000 is "millis", and anything larger is "MICROS-OR-NANOS?". Example:
     * 1_700_000_000 gives "SECONDS?", and 1_700_000_000_123 gives "millis".
     */
    private static String unitOf(long t) {
        if (t <= 0L) {
            return "zero";
        }
        if (t < MILLIS_PLAUSIBILITY_FLOOR) {
            return "SECONDS?";
        }
        if (t < MILLIS_PLAUSIBILITY_FLOOR * 1000L) {
            return "millis";
        }
        return "MICROS-OR-NANOS?";
    }

    private static String ts(long t) {
        if (t <= 0L) {
            return "0(none)";
        }
        // The raw number, its guessed unit and Date's default rendering together let one log line
        // show a timestamp that was stored in the wrong unit.
        String s = t + "[" + unitOf(t) + "](" + new Date(t) + ")";
        if (t < MILLIS_PLAUSIBILITY_FLOOR) {
            // Also show the date the value would be if it were seconds.
            return s + "{ifSeconds=" + new Date(t * 1000L) + "}";
        }
        return s;
    }

    /** Name, canonical flag, existence, size, mtime and path of a local file. */
    private String describeLocalFile(String name) {
        // For logging only. A missing file reports 0 bytes and the "0(none)" mtime instead of
        // whatever File returns for a missing path.
        File f = localFile(name);
        return "name=" + name
                + " canonical=" + isCanonicalSave(name)
                + " exists=" + f.exists()
                + " isFile=" + f.isFile()
                + " bytes=" + (f.exists() ? f.length() : 0L)
                + " mtime=" + ts(f.exists() ? f.lastModified() : 0L)
                + " path=" + f.getAbsolutePath();
    }

    private static String describeSnapshotMetadata(SnapshotMetadata m) {
        if (m == null) {
            return "(null snapshot metadata)";
        }
        String id = m.getUniqueName();
        // decodeName returns null for a foreign or malformed id. canonicalizeStorageName then
        // returns null and the canonical flag reads false, so such entries are still described
        // without throwing.
        String raw = decodeName(id);
        String name = canonicalizeStorageName(raw);
        return "id=" + id
                + " decoded=" + raw
                + " canon=" + name
                + " canonical=" + isCanonicalSave(name)
                + " cloudMt=" + ts(m.getLastModifiedTimestamp());
    }

    private static String logValue(String s) {
        if (s == null) {
            return "(null)";
        }
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled. Example: a, newline, b becomes the five characters a\nb.
        return s
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    private static String describeSaveIdentity(byte[] utf8) {
        if (utf8 == null) {
            return "username=(null bytes)";
        }
        // Decodes as UTF-8, the same decoding loadString uses, so the logged identity matches what
        // the page would read.
        return describeSaveIdentity(new String(utf8, StandardCharsets.UTF_8));
    }

    private static String describeSaveIdentity(String json) {
        if (json == null) {
            return "username=(null value)";
        }
        if (json.isEmpty()) {
            return "username=(empty value)";
        }

        try {
            // A save is read as an outer object whose "data" holds a "Settings" string, itself a
            // second JSON envelope with its own "data". The player fields live in that inner
            // object.
            JSONObject envelope = new JSONObject(json);
            JSONObject data = envelope.optJSONObject("data");
            if (data == null) {
                return "username=(no outer data)";
            }

            String settingsJson = data.optString("Settings", null);
            if (settingsJson == null || settingsJson.isEmpty()) {
                return "username=(no Settings)";
            }

            JSONObject settingsEnvelope = new JSONObject(settingsJson);
            JSONObject settingsData = settingsEnvelope.optJSONObject("data");
            if (settingsData == null) {
                return "username=(no Settings.data)";
            }

            // Missing fields become empty strings, so a save without a name logs username="" and
            // not a failure note.
            String name = settingsData.optString("PlayerName", "");
            String pronounce = settingsData.optString("PlayerPronounce", "");
            return "username=\"" + logValue(name) + "\" pronounce=\"" + logValue(pronounce) + "\"";
        } catch (JSONException e) {
            return "username=(parse failed " + e.getClass().getSimpleName() + ")";
        }
    }

    /** Reads a local file and describes the player identity stored in it, see {@link #describeSaveIdentity(byte[])}. */
    private static String describeLocalSaveIdentity(File file) {
        if (file == null) {
            return "username=(null file)";
        }
        if (!file.isFile()) {
            return "username=(not a file)";
        }

        // A zero length gets its own note so an empty save is not reported as a parse failure.
        long length = file.length();
        if (length == 0L) {
            return "username=(empty file)";
        }

        // Too large to read into a single array.
        if (length > Integer.MAX_VALUE) {
            return "username=(file too large " + length + "B)";
        }

        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                // The length was checked just above to fit in an int. readFully throws if the file
                // shrank in between, which becomes a "read failed" note.
                byte[] bytes = new byte[(int) length];
                raf.readFully(bytes);
                return describeSaveIdentity(bytes);
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            return "username=(read failed " + e.getClass().getSimpleName() + ")";
        }
    }

    private void logLocalInventory(String tag) {
        logLocalInventory(tag, false);
    }

    private void logLocalInventory(String tag, boolean bootOnly) {
        // null means the directory could not be listed, for example because it is missing or not a
        // directory, and that is logged instead of looping.
        File[] files = dir.listFiles();
        if (files == null) {
            emit(bootOnly, tag + ": local inventory unavailable dir=" + dir.getAbsolutePath()
                    + " exists=" + dir.exists()
                    + " isDirectory=" + dir.isDirectory());
            return;
        }

        emit(bootOnly, tag + ": local inventory count=" + files.length
                + " dir=" + dir.getAbsolutePath());
        // Every file is listed, canonical or not, and each one is read in full for its identity.
        // Inventory cost grows with the total size of the directory.
        for (File f : files) {
            String name = f.getName();
            emit(bootOnly, tag + ": local file"
                    + " name=" + name
                    + " canonical=" + isCanonicalSave(name)
                    + " isFile=" + f.isFile()
                    + " bytes=" + f.length()
                    + " mtime=" + ts(f.lastModified())
                    + " identity={" + describeLocalSaveIdentity(f) + "}");
        }
    }

    private void emit(boolean alsoBootBuffer, String line) {
        if (alsoBootBuffer) {
            bootDiag(line);
        } else {
            Log.d(TAG, line);
        }
    }

    @JavascriptInterface
    public boolean saveString(String rawKey, String value) {
        // null from the page is refused before any file name is built, and the page gets false.
        if (rawKey == null || value == null) {
            Log.w(TAG, "saveString rejected null name/value"
                    + " nameNull=" + (rawKey == null)
                    + " valueNull=" + (value == null)
                    + " state=" + state.get());
            return false;
        }

        // Canonicalizing first means "Enforcer1.sav" and "enforcer1.sav" write the same file, and
        // that file is the one flushAllToCloud later reads.
        String name = canonicalizeStorageName(rawKey);
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        Log.d(TAG, "saveString request rawName=" + rawKey
                + " canon=" + name
                + " canonical=" + isCanonicalSave(name)
                + " utf8Bytes=" + utf8.length
                + " identity={" + describeSaveIdentity(value) + "}"
                + " state=" + state.get()
                + " before={" + describeLocalFile(name) + "}");

        // AtomicFile: a failed write leaves the previous file intact.
        AtomicFile atomic = new AtomicFile(localFile(name));
        FileOutputStream out = null;
        try {
            // startWrite opens a separate new file. finishWrite replaces the real file with it, so
            // readers see either the old or the new contents in full.
            out = atomic.startWrite();
            out.write(utf8);
            atomic.finishWrite(out);
        } catch (IOException e) {
            try {
                // Anything failWrite throws is swallowed so the page still gets a clean false and
                // the failure is logged once below.
                atomic.failWrite(out);
            } catch (Throwable ignored) {
            }
            Log.e(TAG, "saveString write failed rawName=" + rawKey + " canon=" + name + " bytes=" + utf8.length, e);
            return false;
        }

        Log.d(TAG, "saveString local write ok rawName=" + rawKey
                + " canon=" + name
                + " identity={" + describeSaveIdentity(value) + "}"
                + " after={" + describeLocalFile(name) + "}");

        // Only push while the cloud link is connected.
        if (state.get() == SyncState.CONNECTED) {
            Log.d(TAG, "saveString triggering canonical cloud flush"
                    + " rawName=" + rawKey
                    + " canon=" + name
                    + " canonical=" + isCanonicalSave(name));
            // Pushes every existing canonical save, not just the one written, even when the saved
            // key is not canonical at all. The local write has already succeeded, so true is
            // returned whatever the cloud does.
            flushAllToCloud();
        } else {
            Log.d(TAG, "saveString cloud flush skipped rawName=" + rawKey
                    + " canon=" + name
                    + " state=" + state.get());
        }
        return true;
    }

    @JavascriptInterface
    public String loadString(String rawKey) {
        if (rawKey == null) {
            Log.w(TAG, "loadString rejected null name state=" + state.get());
            return null;
        }

        // Uses the same canonicalization as saveString, so a load with different casing of a
        // canonical or local-only name finds the file.
        String name = canonicalizeStorageName(rawKey);
        File f = localFile(name);
        if (!f.exists()) {
            Log.d(TAG, "loadString missing rawName=" + rawKey
                    + " canon=" + name
                    + " state=" + state.get()
                    + " file={" + describeLocalFile(name) + "}");
            return null;
        }

        long fileBytes = f.length();
        // An existing empty file returns "" while a missing one returns null, so the page can tell
        // an empty save from no save.
        if (fileBytes == 0L) {
            Log.d(TAG, "loadString empty rawName=" + rawKey
                    + " canon=" + name
                    + " state=" + state.get()
                    + " file={" + describeLocalFile(name) + "}");
            return "";
        }

        // A length that cannot be a Java array size is refused with null, like a missing file.
        if (fileBytes > Integer.MAX_VALUE) {
            Log.w(TAG, "loadString too large rawName=" + rawKey + " canon=" + name + " bytes=" + fileBytes);
            return null;
        }

        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            int len = (int) fileBytes;
            byte[] buf = new byte[len];
            raf.readFully(buf);
            Log.d(TAG, "loadString ok rawName=" + rawKey
                    + " canon=" + name
                    + " utf8Bytes=" + len
                    + " identity={" + describeSaveIdentity(buf) + "}"
                    + " state=" + state.get()
                    + " file={" + describeLocalFile(name) + "}");
            // Decoded as UTF-8, the encoding saveString wrote. Invalid byte sequences turn into
            // replacement characters and do not throw.
            return new String(buf, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "loadString read failed rawName=" + rawKey + " canon=" + name
                    + " file={" + describeLocalFile(name) + "}", e);
            return null;
        }
    }

    @JavascriptInterface
    public boolean exists(String rawKey) {
        if (rawKey == null) {
            Log.w(TAG, "exists rejected null name state=" + state.get());
            return false;
        }

        String name = canonicalizeStorageName(rawKey);
        // Only checks the local directory and never asks the cloud, in any state.
        boolean exists = localFile(name).exists();
        Log.d(TAG, "exists rawName=" + rawKey
                + " canon=" + name
                + " result=" + exists
                + " state=" + state.get()
                + " file={" + describeLocalFile(name) + "}");
        return exists;
    }

    @JavascriptInterface
    public boolean delete(String rawKey) {
        if (rawKey == null) {
            Log.w(TAG, "delete rejected null name state=" + state.get());
            return false;
        }

        String name = canonicalizeStorageName(rawKey);
        File f = localFile(name);
        Log.d(TAG, "delete request rawName=" + rawKey
                + " canon=" + name
                + " canonical=" + isCanonicalSave(name)
                + " state=" + state.get()
                + " before={" + describeLocalFile(name) + "}");

        // A missing file counts as deleted. Deleting twice therefore returns true both times and,
        // while CONNECTED, sends a cloud delete each time.
        boolean ok = !f.exists() || f.delete();
        Log.d(TAG, "delete local result rawName=" + rawKey
                + " canon=" + name
                + " ok=" + ok
                + " after={" + describeLocalFile(name) + "}");

        if (ok && state.get() == SyncState.CONNECTED) {
            Log.d(TAG, "delete triggering cloud delete rawName=" + rawKey + " canon=" + name);
            // Runs for any name, canonical or not. The result only goes to the log and never
            // changes the sync state.
            cloudDelete(name);
        } else {
            Log.d(TAG, "delete cloud delete skipped rawName=" + rawKey
                    + " canon=" + name
                    + " ok=" + ok
                    + " state=" + state.get());
        }
        return ok;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Local persistence
    // ---------------------------------------------------------------------------------------------------------------

    private File localFile(String name) {
        // Resolves inside the storage directory. Callers pass names that have already been through
        // canonicalizeStorageName or come from CANONICAL_SAVES.
        return new File(dir, name);
    }

    /** Replaces every character outside [A-Za-z0-9._-] with '_'. Not reversible. */
    private static String sanitizeLocal(String rawKey) {
        // Example: "a/b c.sav" becomes "a_b_c.sav". "a b" and "a_b" therefore share one file.
        return rawKey.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Cloud push
    // ---------------------------------------------------------------------------------------------------------------

    /** Pushes every existing canonical save, best-effort. */
    private void flushAllToCloud() {
        Log.d(TAG, "flushAllToCloud start state=" + state.get()
                + " gen=" + operationGeneration.get()
                + " abandoned=" + abandoned.get());
        logLocalInventory("flushAllToCloud");

        // Pushes use generation 0 and best-effort mode, so pushAbandoned only looks at the
        // abandoned flag. The returned tasks are dropped, failures only reach the log, and the
        // sync state never changes here.
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        int queued = 0;
        for (String name : CANONICAL_SAVES) {
            File f = localFile(name);
            // isFile, not exists, so a directory that happens to have a canonical name is skipped.
            if (f.isFile()) {
                queued++;
                Log.d(TAG, "flushAllToCloud queue push {" + describeLocalFile(name) + "}");
                pushToCloud(client, name);
            } else {
                Log.d(TAG, "flushAllToCloud skip missing/non-file {" + describeLocalFile(name) + "}");
            }
        }
        Log.d(TAG, "flushAllToCloud queued=" + queued + " canonical push(es)");
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Status page support
    // ---------------------------------------------------------------------------------------------------------------

    /** The current sync state as a lowercase word. */
    public String getCloudStatusForUrl() {
        SyncState current = state.get();
        String result;
        // BUSY and any unlisted value both map to "busy", so the page always receives one of five
        // words.
        switch (current) {
            case CONNECTED:
                result = "connected";
                break;
            case CONFLICT:
                result = "conflict";
                break;
            case LUDDITE:
                result = "luddite";
                break;
            case OFFLINE:
                result = "offline";
                break;
            case BUSY:
            default:
                result = "busy";
                break;
        }
        // Each status request also logs the network, so logs show what connectivity looked like
        // whenever the page polled.
        Log.d(TAG, "cloudstatus request -> " + result
                + " state=" + current
                + " gen=" + operationGeneration.get()
                + " abandoned=" + abandoned.get()
                + " offlineError=" + offlineError.get()
                + " cloudMaxAtSync=" + ts(cloudMaxAtSync)
                + " network={" + networkSummary() + "}");
        return result;
    }

    /** The offline reason code; only meaningful while the state is OFFLINE. */
    public String getOfflineErrorForUrl() {
        // Not cleared on read. Outside OFFLINE it is normally "NONE", because every other
        // transition clears it.
        String code = offlineError.get();
        Log.d(TAG, "offlineerror request -> " + code
                + " state=" + state.get()
                + " gen=" + operationGeneration.get()
                + " abandoned=" + abandoned.get()
                + " network={" + networkSummary() + "}");
        return code;
    }

    /**
     * "local|cloud": the newest local canonical save's modification date and the newest cloud date seen at the last
     * sync, each formatted by {@link #formatDate}.
     */
    public String getSaveFileDatesForUrl() {
        Log.d(TAG, describeDisplayEnvironment());

        // Example: enforcer1 modified at 5000 and enforcer3 at 9000 gives newest 9000 from
        // enforcer3. With no canonical file, newest stays 0 and shows as "(none)".
        long newest = 0L;
        String newestFrom = "(none)";
        for (String name : CANONICAL_SAVES) {
            File f = localFile(name);
            Log.d(TAG, "getSaveFileDates local candidate {" + describeLocalFile(name) + "}");
            if (f.exists()) {
                long t = f.lastModified();
                if (t > newest) {
                    newest = t;
                    newestFrom = name;
                }
            }
        }
        // The cloud part is the value stored by the last runSync. It is not reloaded here and
        // keeps its value through later resolves.
        String result = formatDate(newest) + "|" + formatDate(cloudMaxAtSync);
        Log.d(TAG, "getSaveFileDates result=" + result
                + " localMax=" + ts(newest)
                + " localMaxFrom=" + newestFrom
                + " localMaxUnit=" + unitOf(newest)
                + " cloudMaxAtSync=" + ts(cloudMaxAtSync)
                + " cloudMaxUnit=" + unitOf(cloudMaxAtSync)
                + " nowMs=" + ts(System.currentTimeMillis()));
        return result;
    }

    /**
     * Writes a scratch file, stamps it with a known mtime and reads it back, recording whether the filesystem keeps
     * the exact milliseconds, truncates to whole seconds, or stores seconds.
     */
    private void probeMtimeRoundTrip() {
        File probe = new File(dir, ".mtime_probe");
        // 2023-11-14 UTC.
        final long canaryMs = 1_700_000_000_123L;
        // Drops the sub-second part: 1_700_000_000_123 / 1000 * 1000 is 1_700_000_000_000, the
        // value a filesystem that keeps whole seconds would return.
        final long canarySec = canaryMs / 1000L * 1000L;

        try {
            // A real write, so the mtime of a freshly written file is recorded too.
            FileOutputStream out = new FileOutputStream(probe);
            try {
                out.write('x');
            } finally {
                out.close();
            }
            // The mtime a fresh write produces, recorded before any stamping, to compare against
            // the clock and check its unit.
            long fresh = probe.lastModified();

            // The same call commitStaged and push make through stampLocalMtime, so this shows in
            // advance how faithfully those stamps will be kept.
            boolean setOk = probe.setLastModified(canaryMs);
            long back = probe.lastModified();

            bootDiag("mtime probe path=" + probe.getAbsolutePath()
                    + " freshWriteMtime=" + ts(fresh)
                    + " freshWriteUnit=" + unitOf(fresh)
                    + " want=" + ts(canaryMs)
                    + " setOk=" + setOk
                    + " got=" + ts(back)
                    + " exactMatch=" + (back == canaryMs)
                    + " secondTruncated=" + (back == canarySec)
                    + " scaledToSeconds=" + (back == canaryMs / 1000L)
                    + " nowMs=" + ts(System.currentTimeMillis()));
        } catch (Throwable t) {
            Log.e(TAG, "mtime probe failed", t);
            bootDiag("mtime probe failed " + t.getClass().getName() + ": " + logValue(t.getMessage()));
        } finally {
            // Runs even when the write failed, so the scratch file never stays in the directory
            // and shows up as a stray inventory entry.
            boolean deleted = probe.delete();
            bootDiag("mtime probe cleanup deleted=" + deleted
                    + " stillExists=" + probe.exists());
        }
    }

    /**
     * Sets a local file's mtime to a cloud timestamp. Values not plausible as epoch milliseconds are refused.
     *
     * @return the result of setLastModified, or false if refused.
     */
    private boolean stampLocalMtime(File dest, long epochMs, String tag, String name) {
        String unit = unitOf(epochMs);
        // Example: a cloud value of 1_700_000_000 is "SECONDS?". Read as milliseconds it would
        // date the file about twenty days after 1970, making local look far older than cloud, so
        // the file keeps its write time.
        if (!"millis".equals(unit)) {
            Log.w(TAG, tag + " mtime stamp REFUSED" + " name=" + name
                    + " serverMtime=" + ts(epochMs)
                    + " serverMtimeUnit=" + unit
                    + " reason=not plausible as epoch millis" + " keeping=" + ts(dest.lastModified())
                    + " nowMs=" + ts(System.currentTimeMillis()));
            return false;
        }

        // setLastModified is best-effort; read the value back to see what was kept.
        boolean ok = dest.setLastModified(epochMs);
        long back = dest.lastModified();

        Log.d(TAG, tag + " mtime stamp name=" + name
                + " serverMtime=" + ts(epochMs)
                + " serverMtimeUnit=" + unit
                + " setOk=" + ok
                + " readback=" + ts(back)
                + " readbackUnit=" + unitOf(back)
                + " exactMatch=" + (back == epochMs)
                + " deltaMs=" + (back - epochMs)
                + " nowMs=" + ts(System.currentTimeMillis()));
        // Returns what setLastModified reported, not whether the read-back value matches. The
        // match and the delta are only logged.
        return ok;
    }

    /** Short date and time in the default locale, or "(none)" for non-positive values. */
    private static String formatDate(long millis) {
        if (millis <= 0L) {
            return "(none)";
        }
        // Uses the default locale on every call, so the status page follows locale changes without
        // a restart.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Describes the locale, calendar and time zone, and how sample timestamps render:
     *
     *   A) a fixed epoch-millis value,
     *   B) a second epoch-millis value,
     *   C) the same number as B in seconds, read as millis, which renders as a 1970 date.
     */
    private static String describeDisplayEnvironment() {
        Locale locale = Locale.getDefault();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
        TimeZone tz = TimeZone.getDefault();

        String canaryA = df.format(new Date(1_700_000_000_123L));
        String canaryB = df.format(new Date(1_784_820_000_000L));
        // This value is canaryB divided by 1000, showing how a seconds value renders when read as
        // milliseconds.
        String canaryC = df.format(new Date(1_784_820_000L));

        return "display env"
                + " locale=" + locale.toLanguageTag()
                + " localeToString=" + locale
                + " calendar=" + df.getCalendar().getClass().getName()
                + " tz=" + tz.getID()
                + " tzRawOffsetMs=" + tz.getRawOffset()
                + " canaryA=1700000000123 -> \"" + canaryA + "\" (expect 2023-11-14 local)"
                + " canaryB=1784820000000 -> \"" + canaryB + "\" (expect 2026-07-23 local)"
                + " canaryAsSeconds=1784820000 -> \"" + canaryC + "\" (this is what the 1970 bug looks like)"
                + " renderedACharCodes=" + charCodes(canaryA);
    }

    /** Comma-separated char codes of a string, so unusual characters in a rendered date are visible in the log. */
    private static String charCodes(String s) {
        // Example: "ab" gives "97,98". Invisible characters such as directional marks then show up
        // as their numbers.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append((int) s.charAt(i));
        }
        return out.toString();
    }

    /** CONFLICT -> BUSY -> push local saves to the cloud -> CONNECTED. */
    public String resolveConflictPush() {
        Log.d(TAG, "resolveConflictPush request state=" + state.get()
                + " gen=" + operationGeneration.get()
                + " abandoned=" + abandoned.get());
        // Only a caller that finds CONFLICT goes on. A second request while already BUSY just
        // returns the current status.
        if (!compareState(SyncState.CONFLICT, SyncState.BUSY, "resolveConflictPush accepted")) {
            Log.d(TAG, "resolveConflictPush ignored because state=" + state.get());
            return getCloudStatusForUrl();
        }
        // The state is already BUSY here, because compareState did not retire a generation when
        // leaving CONFLICT. This call raises the generation for this operation and clears
        // abandoned and the offline code.
        int userOperationId = beginCloudOperation();

        if (!hasValidatedNetwork("resolve push")) {
            // Leaves BUSY before any timeout is scheduled or any snapshot is opened. Local files
            // and the cloud stay untouched.
            compareOfflineState(SyncState.BUSY, "resolve push no validated network", "NO_VALIDATED_NETWORK", null);
            return getCloudStatusForUrl();
        }

        Log.d(TAG, "resolve push: overwriting cloud with local gen=" + userOperationId);
        logLocalInventory("resolve push");

        // Scheduled before the pushes start, so a push that never completes still ends in OFFLINE
        // with RESOLVE_TIMEOUT.
        startResolveTimeout(userOperationId);

        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        List<Task<Void>> ops = new ArrayList<>();
        for (String name : CANONICAL_SAVES) {
            if (localFile(name).exists()) {
                Log.d(TAG, "resolve push queue {" + describeLocalFile(name) + "}");
                // Strict pushes carrying this generation. Any failure fails its task, and a push
                // that opens after a timeout sees pushAbandoned and does not commit.
                ops.add(pushToCloud(client, name, userOperationId));
            } else {
                Log.d(TAG, "resolve push skip missing {" + describeLocalFile(name) + "}");
            }
        }
        Log.d(TAG, "resolve push queuedOps=" + ops.size() + " gen=" + userOperationId);
        // An empty list still settles, because finishResolve waits on an already completed task.
        finishResolve(ops, userOperationId);
        // Callbacks are asynchronous, so this usually reports "busy"; it reports "offline" if the
        // network check above failed.
        return getCloudStatusForUrl();
    }

    /**
     * CONFLICT -> BUSY -> pull cloud canonical saves down, overwriting local. Stages every fetch and commits nothing
     * until all have succeeded.
     */
    public String resolveConflictPull() {
        Log.d(TAG, "resolveConflictPull request state=" + state.get()
                + " gen=" + operationGeneration.get()
                + " abandoned=" + abandoned.get());
        // Same gate as resolveConflictPush: only a caller that finds CONFLICT starts the pull.
        if (!compareState(SyncState.CONFLICT, SyncState.BUSY, "resolveConflictPull accepted")) {
            Log.d(TAG, "resolveConflictPull ignored because state=" + state.get());
            return getCloudStatusForUrl();
        }
        int userOperationId = beginCloudOperation();

        if (!hasValidatedNetwork("resolve pull")) {
            compareOfflineState(SyncState.BUSY, "resolve pull no validated network", "NO_VALIDATED_NETWORK", null);
            return getCloudStatusForUrl();
        }

        Log.d(TAG, "resolve pull: overwriting local with cloud gen=" + userOperationId);
        logLocalInventory("resolve pull before");

        startResolveTimeout(userOperationId);
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        Log.d(TAG, "resolve pull snapshot load start forceReload=true gen=" + userOperationId);
        // forceReload=true asks the server for fresh metadata, so the pull is based on the cloud's
        // current list and not on cached entries.
        client.load(true).addOnCompleteListener(load -> {
            if (!requireCurrentBusy(userOperationId, "resolve pull metadata callback")) {
                // A stale callback still owns the metadata buffer, as in the sync path.
                if (load.isSuccessful() && load.getResult().get() != null) {
                    load.getResult().get().release();
                }
                return;
            }
            if (!load.isSuccessful()) {
                Log.e(TAG, "resolve pull: snapshot load failed; offline", load.getException());
                compareOfflineState(SyncState.BUSY, "resolve pull metadata load failed", "RESOLVE_PULL_METADATA_LOAD_FAILED", load.getException());
                return;
            }

            // Filled by the fetch continuations and read only after the barrier below, so nothing
            // reaches disk until every fetch has succeeded.
            Queue<StagedPull> staging = new ConcurrentLinkedQueue<>();
            List<Task<Void>> fetches = new ArrayList<>();
            SnapshotMetadataBuffer buffer = load.getResult().get();
            int metadataTotal = 0;
            int ignored = 0;
            try {
                // Id and timestamp are copied out of each entry inside the loop, because entries
                // are backed by the buffer released in finally.
                for (SnapshotMetadata meta : buffer) {
                    metadataTotal++;
                    String snapshotId = meta.getUniqueName();
                    String decoded = decodeName(snapshotId);
                    String name = canonicalizeStorageName(decoded);
                    Log.d(TAG, "resolve pull metadata snapshot {"
                            + describeSnapshotMetadata(meta)
                            + "}");
                    if (!isCanonicalSave(name)) {
                        ignored++;
                        Log.d(TAG, "resolve pull ignore non-canonical snapshot {"
                                + describeSnapshotMetadata(meta)
                                + "}");
                        continue;
                    }
                    Log.d(TAG, "resolve pull queue fetch"
                            + " name=" + name
                            + " snapshotId=" + snapshotId
                            + " cloudMt=" + ts(meta.getLastModifiedTimestamp()));
                    // Unlike runSync, every canonical cloud snapshot is fetched whatever its
                    // timestamp. A local canonical save with no cloud snapshot is left as it is.
                    fetches.add(fetchPull(client, snapshotId, name, meta.getLastModifiedTimestamp(), staging));
                }
            } finally {
                if (buffer != null) {
                    buffer.release();
                }
            }
            Log.d(TAG, "resolve pull metadata done"
                    + " total=" + metadataTotal
                    + " canonicalQueued=" + fetches.size()
                    + " ignored=" + ignored
                    + " gen=" + userOperationId);

            (fetches.isEmpty() ? Tasks.<Void>forResult(null) : Tasks.whenAll(fetches)).addOnCompleteListener(done -> {
                // After a timeout the state is OFFLINE and the generation has been retired, so a
                // late barrier stops here before committing anything.
                if (!requireCurrentBusy(userOperationId, "resolve pull barrier callback")) return;
                Log.d(TAG, "resolve pull barrier complete"
                        + " success=" + done.isSuccessful()
                        + " staged=" + staging.size()
                        + " ops=" + fetches.size()
                        + " abandoned=" + abandoned.get());
                if (!done.isSuccessful()) {
                    // One failed fetch fails the whole barrier. Every staged entry is then dropped
                    // and local files stay as they were.
                    Log.e(TAG, "resolve pull failed; offline (nothing committed)", done.getException());
                    compareOfflineState(SyncState.BUSY, "resolve pull fetch failed", "RESOLVE_PULL_FETCH_FAILED", done.getException());
                    return;
                }
                // Files are written and stamped before the state becomes CONNECTED, so a save that
                // reacts to CONNECTED pushes the pulled contents.
                commitStaged(staging);
                if (compareState(SyncState.BUSY, SyncState.CONNECTED, "resolve pull complete")) {
                    Log.d(TAG, "resolve pull complete; connected (" + staging.size() + " pulled)");
                }
                logLocalInventory("resolve pull after");
            });
        });
        return getCloudStatusForUrl();
    }

    /**
     * Moves a resolve that is still busy after the timeout to OFFLINE. Keyed to the generation, so it cannot affect a
     * later operation.
     */
    private void startResolveTimeout(int userOperationId) {
        Log.d(TAG, "resolve timeout scheduled gen=" + userOperationId + " timeoutMs=" + cloudOperationTimeoutMs);
        // Posted on the main looper with the captured generation. If the resolve has settled or a
        // new operation has begun, requireCurrentBusy fails and nothing happens.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (requireCurrentBusy(userOperationId, "resolve timeout")) {
                    // Set before leaving BUSY so that pushes still opening find pushAbandoned true
                    // and close their snapshots without committing.
                    abandoned.set(true);
                    Log.w(TAG, "resolve timeout fired gen=" + userOperationId
                            + " abandoned=true");
                    if (compareOfflineState(SyncState.BUSY, "resolve timed out", "RESOLVE_TIMEOUT", null)) {
                        Log.w(TAG, "resolve timed out after " + cloudOperationTimeoutMs + "ms; offline");
                    }
                }
            }
        }, cloudOperationTimeoutMs);
    }

    private void finishResolve(List<Task<Void>> ops, int userOperationId) {
        Log.d(TAG, "finishResolve waiting ops=" + ops.size()
                + " gen=" + userOperationId
                + " abandoned=" + abandoned.get());
        (ops.isEmpty() ? Tasks.<Void>forResult(null) : Tasks.whenAll(ops)).addOnCompleteListener(done -> {
            // A resolve that already timed out is OFFLINE with a retired generation, so its late
            // barrier cannot move it to CONNECTED.
            if (!requireCurrentBusy(userOperationId, "resolve push barrier callback")) return;
            Log.d(TAG, "finishResolve barrier complete"
                    + " success=" + done.isSuccessful()
                    + " ops=" + ops.size()
                    + " abandoned=" + abandoned.get());
            if (!done.isSuccessful()) {
                Log.e(TAG, "resolve failed; offline", done.getException());
                compareOfflineState(SyncState.BUSY, "resolve push failed", "RESOLVE_PUSH_FAILED", done.getException());
                return;
            }
            // Uses compareState so that only a resolve still BUSY becomes CONNECTED.
            if (compareState(SyncState.BUSY, SyncState.CONNECTED, "resolve push complete")) {
                Log.d(TAG, "resolve complete; connected");
            }
        });
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Login, sync check, conflict
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Checks Play Games sign-in and the network, then runs the sync. A timeout moves the operation to OFFLINE if it
     * is still busy.
     */
    public void beginCloudSync() {
        // Starts whatever the current state, even during another operation. Raising the generation
        // makes every callback of the earlier operation stale.
        int userOperationId = beginCloudOperation();
        Log.d(TAG, "beginCloudSync start gen=" + userOperationId
                + " timeoutMs=" + cloudOperationTimeoutMs
                + " state=" + state.get()
                + " abandoned=" + abandoned.get());
        logLocalInventory("beginCloudSync");

        // Measured from the start of the sync, so the auth check, metadata load and all pulls
        // share one time budget.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!requireCurrentBusy(userOperationId, "cloud sync timeout")) {
                    return;
                }
                Log.w(TAG, "cloud sync timeout fired"
                        + " gen=" + userOperationId
                        + " timeoutMs=" + cloudOperationTimeoutMs);
                // Set before leaving BUSY, so a sync barrier and any push that arrives afterwards
                // see the operation as abandoned.
                abandoned.set(true);
                setOfflineState("cloud sync timed out after " + cloudOperationTimeoutMs + "ms",
                        "CLOUD_SYNC_TIMEOUT",
                        null);
            }
        }, cloudOperationTimeoutMs);

        Log.d(TAG, "Play Games auth check start gen=" + userOperationId);
        // Only asks whether a player is already signed in. It never shows a sign-in screen, so an
        // unsigned player ends up local-only.
        PlayGames.getGamesSignInClient(activity)
                .isAuthenticated()
                .addOnCompleteListener(auth -> {
                    if (!requireCurrentBusy(userOperationId, "Play Games auth callback")) {
                        return;
                    }
                    Log.d(TAG, "Play Games auth callback"
                            + " success=" + auth.isSuccessful()
                            + " gen=" + userOperationId
                            + " state=" + state.get());
                    // A failed check goes to LUDDITE, not OFFLINE. Local storage keeps working and
                    // saves are not pushed.
                    if (!auth.isSuccessful()) {
                        Log.w(TAG, "Play Games auth check failed; local-only (luddite)", auth.getException());
                        setState(SyncState.LUDDITE, "Play Games auth check failed");
                        return;
                    }
                    boolean authed = auth.getResult().isAuthenticated();
                    Log.d(TAG, "Play Games auth check: authenticated=" + authed + " gen=" + userOperationId);
                    if (!authed) {
                        Log.d(TAG, "not signed in to Play Games; local-only (luddite)");
                        setState(SyncState.LUDDITE, "Play Games reports not authenticated");
                        return;
                    }

                    // Checked only after sign-in is confirmed, so an unsigned player on a bad
                    // network is LUDDITE, not OFFLINE.
                    if (!hasValidatedNetwork("cloud sync")) {
                        setOfflineState("cloud sync no validated network", "NO_VALIDATED_NETWORK", null);
                        return;
                    }
                    runSync(userOperationId);
                });
    }

    /** Marks the state busy while a user-initiated login runs. */
    public void markBusyForLogin() {
        Log.d(TAG, "markBusyForLogin request state=" + state.get()
                + " gen=" + operationGeneration.get()
                + " abandoned=" + abandoned.get());
        // Unlike beginBusyOperation, this leaves the generation and the abandoned flag as they
        // are. It also clears the offline code, and if the old state was BUSY nothing is retired.
        setState(SyncState.BUSY, "user-initiated cloud login started");
    }

    /** Called when login returned without an account; falls back to local-only. */
    public void settleAfterFailedLogin() {
        Log.d(TAG, "settleAfterFailedLogin request state=" + state.get()
                + " gen=" + operationGeneration.get()
                + " abandoned=" + abandoned.get());
        // Only moves a BUSY state. Leaving BUSY retires the generation, so callbacks of any
        // operation still in flight become stale.
        if (compareState(SyncState.BUSY, SyncState.LUDDITE, "login failed/declined")) {
            Log.d(TAG, "login failed/declined; local-only (luddite)");
        }
    }

    /**
     * Loads the cloud metadata, enters CONFLICT if the newest local and cloud canonical saves diverge, otherwise pulls
     * cloud saves newer than their local copies and enters CONNECTED.
     */
    private void runSync(int userOperationId) {
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        Log.d(TAG, "runSync start gen=" + userOperationId
                + " state=" + state.get()
                + " abandoned=" + abandoned.get());
        logLocalInventory("runSync start");

        Log.d(TAG, "snapshot metadata load start forceReload=true gen=" + userOperationId);
        // Metadata callbacks are checked against the generation captured when runSync was called.
        client.load(true).addOnCompleteListener(task -> {
            Log.d(TAG, "snapshot metadata callback"
                    + " success=" + task.isSuccessful()
                    + " canceled=" + task.isCanceled()
                    + " exception=" + describeThrowable(task.getException())
                    + " gen=" + userOperationId
                    + " abandoned=" + abandoned.get());
            if (!requireCurrentBusy(userOperationId, "sync metadata callback")) {
                if (task.isSuccessful()) {
                    // A stale but successful load still owns its buffer, so it is released here
                    // before returning.
                    SnapshotMetadataBuffer late = task.getResult().get();
                    if (late != null) {
                        late.release();
                    }
                }
                return;
            }
            if (!task.isSuccessful()) {
                Log.e(TAG, "snapshot load failed; offline", task.getException());
                // setOfflineState is unconditional; the requireCurrentBusy check just above is
                // what limits it to the current operation.
                setOfflineState("snapshot metadata load failed", "SNAPSHOT_METADATA_LOAD_FAILED", task.getException());
                return;
            }

            Map<String, String> cloudSnapshotIds = new HashMap<>();
            Map<String, Long> cloudMtimes = new HashMap<>();
            SnapshotMetadataBuffer buffer = task.getResult().get();
            int metadataTotal = 0;
            int ignored = 0;
            try {
                for (SnapshotMetadata meta : buffer) {
                    metadataTotal++;
                    String snapshotId = meta.getUniqueName();
                    String decoded = decodeName(snapshotId);
                    String name = canonicalizeStorageName(decoded);
                    Log.d(TAG, "sync metadata snapshot {"
                            + describeSnapshotMetadata(meta)
                            + "}");
                    if (!isCanonicalSave(name)) {
                        ignored++;
                        Log.d(TAG, "sync ignoring non-canonical snapshot {"
                                + describeSnapshotMetadata(meta)
                                + "}");
                        continue;
                    }
                    // If several snapshots map to the same name, the last one wins.
                    cloudSnapshotIds.put(name, snapshotId);
                    cloudMtimes.put(name, meta.getLastModifiedTimestamp());
                }
            } finally {
                if (buffer != null) {
                    buffer.release();
                }
            }
            Log.d(TAG, "sync metadata: total=" + metadataTotal
                    + " canonical=" + cloudSnapshotIds.size()
                    + " ignored=" + ignored
                    + " gen=" + userOperationId);

            // The newest mtime among existing local canonical files. With none it stays 0, which
            // the conflict test reads as no local saves.
            long localMax = 0L;
            for (String name : CANONICAL_SAVES) {
                File f = localFile(name);
                Log.d(TAG, "sync local candidate {" + describeLocalFile(name) + "}");
                if (f.exists()) {
                    localMax = Math.max(localMax, f.lastModified());
                }
            }

            // Looks up only the three canonical names, so foreign snapshots left in the metadata
            // never enter the maximum.
            long cloudMax = 0L;
            for (String name : CANONICAL_SAVES) {
                Long cloudMt = cloudMtimes.get(name);
                Log.d(TAG, "sync cloud candidate"
                        + " name=" + name
                        + " present=" + (cloudMt != null)
                        + " cloudMt=" + ts(cloudMt != null ? cloudMt : 0L)
                        + " snapshotId=" + cloudSnapshotIds.get(name));
                if (cloudMt != null) {
                    cloudMax = Math.max(cloudMax, cloudMt);
                }
            }
            // Stored before the conflict decision, so the status page shows the cloud date in
            // CONFLICT as well as after a normal sync.
            cloudMaxAtSync = cloudMax;
            long divergenceMs = localMax - cloudMax;
            Log.d(TAG, "sync conflict check"
                    + " localMax=" + ts(localMax)
                    + " cloudMax=" + ts(cloudMax)
                    + " localUnit=" + unitOf(localMax)
                    + " cloudUnit=" + unitOf(cloudMax)
                    + " unitsAgree=" + unitOf(localMax).equals(unitOf(cloudMax))
                    + " ratio=" + (cloudMax > 0L ? (double) localMax / cloudMax : 0.0d)
                    + " diffMs=" + divergenceMs
                    + " absDiffMs=" + Math.abs(divergenceMs)
                    + " marginMs=" + CONFLICT_MARGIN_MS
                    + " nowMs=" + ts(System.currentTimeMillis())
                    + " localHasCanonical=" + (localMax > 0L)
                    + " cloudHasCanonical=" + (cloudMax > 0L));

            // Only a conflict when both sides have canonical saves.
            if (localMax > 0L && cloudMax > 0L && Math.abs(localMax - cloudMax) > CONFLICT_MARGIN_MS) {
                Log.w(TAG, "conflict: localMax=" + localMax + " cloudMax=" + cloudMax + " diff=" + divergenceMs + "ms");
                // CONFLICT retires the generation and stops here: nothing is pulled or pushed
                // until resolveConflictPush or resolveConflictPull runs.
                setState(SyncState.CONFLICT, "local/cloud canonical save mtimes diverged");
                return;
            }

            Queue<StagedPull> staging = new ConcurrentLinkedQueue<>();
            List<Task<Void>> fetches = new ArrayList<>();
            // Decided per file, not by the maxima. Example: cloud 11_000 against local 10_500 is
            // pulled even though both maxima were within the margin.
            for (Map.Entry<String, String> e : cloudSnapshotIds.entrySet()) {
                String name = e.getKey();
                Long cloudMt = cloudMtimes.get(name);
                File f = localFile(name);
                // Pull only when the cloud copy is newer than the local one.
                long localMt = f.exists() ? f.lastModified() : 0L;
                String action = (cloudMt != null && cloudMt > localMt) ? "pull" : "skip";
                Log.d(TAG, "sync consider"
                        + " name=" + name
                        + " snapshotId=" + e.getValue()
                        + " cloudMt=" + ts(cloudMt != null ? cloudMt : 0L)
                        + " localMt=" + ts(localMt)
                        + " localExists=" + f.exists()
                        + " localBytes=" + (f.exists() ? f.length() : 0L)
                        + " action=" + action);
                // A missing local file counts as mtime 0, so any cloud copy of it is pulled.
                if (cloudMt != null && cloudMt > localMt) {
                    fetches.add(fetchPull(client, e.getValue(), name, cloudMt, staging));
                }
            }
            Log.d(TAG, "sync pull decision complete"
                    + " queuedOps=" + fetches.size()
                    + " cloudCanonicalCount=" + cloudSnapshotIds.size()
                    + " gen=" + userOperationId);

            (fetches.isEmpty() ? Tasks.<Void>forResult(null) : Tasks.whenAll(fetches)).addOnCompleteListener(done -> {
                // After a timeout the generation is retired and the state is OFFLINE, so a late
                // barrier returns here before the abandoned check below.
                if (!requireCurrentBusy(userOperationId, "sync pull barrier callback")) return;
                Log.d(TAG, "sync pull barrier complete"
                        + " success=" + done.isSuccessful()
                        + " queuedOps=" + fetches.size()
                        + " staged=" + staging.size()
                        + " abandoned=" + abandoned.get()
                        + " gen=" + userOperationId);
                if (!done.isSuccessful()) {
                    Log.e(TAG, "sync failed; offline (nothing committed)", done.getException());
                    // Nothing has been written, so local files keep their contents and mtimes and
                    // the next sync starts from the same data.
                    setOfflineState("sync pull task failed", "SYNC_PULL_FAILED", done.getException());
                    return;
                }
                // Results that arrive after the timeout are discarded.
                if (abandoned.get()) {
                    Log.w(TAG, "sync finished after timeout; discarding " + staging.size() + " staged pull(s)");
                    return;
                }
                // Commit runs before CONNECTED, for the same reason as in resolve pull. Stamping
                // the cloud mtimes keeps the next sync from seeing a divergence.
                commitStaged(staging);
                Log.d(TAG, "sync complete; connected (" + staging.size() + " pulled)");
                // Reached even if some commit writes failed, because commitStaged only logs
                // per-file failures and returns nothing.
                setState(SyncState.CONNECTED, "initial sync complete pulled=" + staging.size());
                logLocalInventory("runSync complete");
            });
        });
    }

    /** Writes each staged pull to disk atomically and stamps it with its cloud mtime. */
    private void commitStaged(Queue<StagedPull> staging) {
        Log.d(TAG, "commitStaged start count=" + staging.size());
        // Queue order is the order in which fetches finished. Each file is written on its own, so
        // one failure does not stop the others.
        for (StagedPull p : staging) {
            File dest = localFile(p.name);
            AtomicFile atomic = new AtomicFile(dest);
            Log.d(TAG, "commitStaged writing"
                    + " name=" + p.name
                    + " utf8Bytes=" + p.utf8.length
                    + " identity={" + describeSaveIdentity(p.utf8) + "}"
                    + " targetBefore={" + describeLocalFile(p.name) + "}"
                    + " cloudMtime=" + ts(p.mtime));
            FileOutputStream out = null;
            try {
                // startWrite throwing leaves out null, which the catch below checks before calling
                // failWrite.
                out = atomic.startWrite();
                out.write(p.utf8);
                atomic.finishWrite(out);

                // Must follow finishWrite. The atomic replace installs a freshly written file
                // whose mtime is the write time, which the cloud timestamp then replaces.
                boolean stampOk = stampLocalMtime(dest, p.mtime, "commitStaged", p.name);

                Log.d(TAG, "committed " + p.name
                        + " utf8Bytes=" + p.utf8.length
                        + " identity={" + describeSaveIdentity(p.utf8) + "}"
                        + " mtimeSet=" + stampOk
                        + " targetAfter={" + describeLocalFile(p.name) + "}");
            } catch (IOException e) {
                if (out != null) {
                    try {
                        atomic.failWrite(out);
                    } catch (Throwable ignored) {
                    }
                }
                Log.e(TAG, "commit write failed for " + p.name, e);
            }
        }
        Log.d(TAG, "commitStaged done count=" + staging.size());
    }

    /**
     * Opens a cloud snapshot and stages its decompressed contents, so results can be committed later, once every
     * fetch has succeeded.
     */
    private Task<Void> fetchPull(SnapshotsClient client, String snapshotId, String name, long cloudMtime, Queue<StagedPull> staging) {
        Log.d(TAG, "pull open start"
                + " name=" + name
                + " snapshotId=" + snapshotId
                + " cloudMtime=" + ts(cloudMtime)
                + " localBefore={" + describeLocalFile(name) + "}");
        // createIfMissing=false, so a snapshot deleted since the metadata load fails this fetch
        // instead of creating an empty one.
        return client
                .open(snapshotId, false, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .continueWith(t -> {
                    Log.d(TAG, "pull open callback"
                            + " name=" + name
                            + " snapshotId=" + snapshotId
                            + " success=" + t.isSuccessful());
                    if (!t.isSuccessful()) {
                        Log.e(TAG, "pull open failed name=" + name + " snapshotId=" + snapshotId, t.getException());
                        Exception failure = t.getException();
                        // A failure is rethrown unchanged. Only a null exception reaches the
                        // IOException below. Either way the returned task fails, Tasks.whenAll
                        // fails, and nothing staged is committed.
                        if (failure != null) {
                            // Rethrown unchanged so statusCodeName can still find an ApiException
                            // and report its code as the offline reason.
                            throw failure;
                        }
                        throw new IOException("pull open failed: " + name, failure);
                    }

                    SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = t.getResult();
                    Log.d(TAG, "pull open result"
                            + " name=" + name
                            + " snapshotId=" + snapshotId
                            + " isConflict=" + dataOrConflict.isConflict());
                    Snapshot opened;
                    byte[] resolvedContents = null;
                    // Starts as the listing's timestamp. A conflict below can raise it to the
                    // newer of the two conflicting copies.
                    long effectiveMtime = cloudMtime;
                    if (dataOrConflict.isConflict()) {
                        // Pick the newer of the two snapshots; a tie keeps the server one.
                        SnapshotsClient.SnapshotConflict conflict = dataOrConflict.getConflict();
                        Snapshot server = conflict.getSnapshot();
                        Snapshot local = conflict.getConflictingSnapshot();
                        long serverMtime = server.getMetadata().getLastModifiedTimestamp();
                        long localMtime = local.getMetadata().getLastModifiedTimestamp();
                        // Example: server 5000 and local 6000 picks the local copy with mtime
                        // 6000. A tie of 5000 each keeps the server copy.
                        opened = serverMtime >= localMtime ? server : local;
                        effectiveMtime = Math.max(serverMtime, localMtime);
                        Log.w(TAG, "pull conflict for " + name
                                + " conflictId=" + conflict.getConflictId()
                                + " a={" + describeSnapshotMetadata(server.getMetadata()) + "}"
                                + " b={" + describeSnapshotMetadata(local.getMetadata()) + "}"
                                + " winnerMtime=" + ts(effectiveMtime)
                                + "; picking newer");
                        // resolveConflict commits and closes the chosen snapshot, so its contents
                        // are read first. The outcome of resolveConflict is only logged. The fetch
                        // task completes from these contents whether or not the resolution succeeds.
                        resolvedContents = opened.getSnapshotContents().readFully();
                        client.resolveConflict(conflict.getConflictId(), opened).addOnSuccessListener(v -> Log.d(TAG, "pull conflict resolve ok for "
                                + name + " conflictId=" + conflict.getConflictId())).addOnFailureListener(e -> Log.e(TAG, "pull conflict resolve failed for " + name, e));
                    } else {
                        opened = dataOrConflict.getData();
                    }

                    try {
                        // An empty or null snapshot body decompresses to "", so the pull stages an
                        // empty file rather than failing.
                        byte[] compressed = resolvedContents != null ? resolvedContents : opened.getSnapshotContents().readFully();
                        byte[] utf8 = decompress(compressed).getBytes(StandardCharsets.UTF_8);
                        // Staged only after decompression succeeds, so a corrupt snapshot fails
                        // the fetch and leaves no partial entry.
                        staging.add(new StagedPull(name, utf8, effectiveMtime));
                        Log.d(TAG, "staged " + name
                                + " compressedBytes=" + compressed.length
                                + " utf8Bytes=" + utf8.length
                                + " identity={" + describeSaveIdentity(utf8) + "}"
                                + " winnerMtime=" + ts(effectiveMtime)
                                + " stagingSize=" + staging.size());
                        return null;
                    } catch (IOException e) {
                        Log.e(TAG, "pull read/decompress failed name=" + name + " snapshotId=" + snapshotId, e);
                        throw e;
                    } finally {
                        // Only a snapshot opened without a conflict is discarded here.
                        if (!dataOrConflict.isConflict()) {
                            client.discardAndClose(opened);
                            Log.d(TAG, "pull discarded opened snapshot name=" + name
                                    + " snapshotId=" + snapshotId);
                        }
                    }
                });
    }

    private boolean pushAbandoned(int userOperationId) {
        // Generation 0 marks a best-effort push, which only watches the abandoned flag. A strict
        // push also stops once its own operation is no longer the current BUSY one, for example
        // after a timeout retired it.
        boolean result = abandoned.get() || (userOperationId > 0 && !isCurrentBusy(userOperationId));
        if (result) {
            Log.d(TAG, "pushAbandoned true gen=" + userOperationId
                    + " currentGen=" + operationGeneration.get()
                    + " state=" + state.get()
                    + " abandoned=" + abandoned.get());
        }
        return result;
    }

    private static Exception taskException(String message, Throwable cause) {
        // An Exception passes through unchanged so its status code survives. Any other Throwable,
        // or null, is wrapped in an IOException with the message.
        return cause instanceof Exception ? (Exception) cause : new IOException(message, cause);
    }

    /** Best-effort push: failures complete the task normally. */
    private Task<Void> pushToCloud(SnapshotsClient client, String name) {
        return pushToCloud(client, name, 0, false);
    }

    /** Strict push owned by the given operation: failures fail the task. */
    private Task<Void> pushToCloud(SnapshotsClient client, String name, int userOperationId) {
        return pushToCloud(client, name, userOperationId, true);
    }

    /**
     * Compresses a local file and writes it to its snapshot, overwriting the cloud copy on conflict.
     *
     * @param strict true = failures fail the returned task; false = best-effort, failures complete it normally.
     */
    private Task<Void> pushToCloud(SnapshotsClient client, String name, int userOperationId, boolean strict) {
        // The three overloads share this body. Strict resolve pushes and best-effort flush pushes
        // differ only in how failures complete the returned task.
        File f = localFile(name);
        Log.d(TAG, "push start"
                + " name=" + name
                + " strict=" + strict
                + " gen=" + userOperationId
                + " state=" + state.get()
                + " abandoned=" + abandoned.get()
                + " local={" + describeLocalFile(name) + "}");
        // A missing file completes normally even in strict mode, so a resolve push does not fail
        // over a save that does not exist.
        if (!f.exists()) {
            Log.d(TAG, "push skip missing name=" + name + " strict=" + strict + " gen=" + userOperationId);
            return Tasks.forResult(null);
        }

        final String text;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // Reads the whole file into one array, the same full read that loadString uses.
            byte[] buf = new byte[(int) f.length()];
            raf.readFully(buf);
            text = new String(buf, StandardCharsets.UTF_8);
            Log.d(TAG, "push read ok name=" + name
                    + " utf8Bytes=" + buf.length
                    + " identity={" + describeSaveIdentity(buf) + "}"
                    + " localMtime=" + ts(f.lastModified()));
        } catch (IOException e) {
            Log.e(TAG, "push read failed for " + name, e);
            return strict ? Tasks.forException(e) : Tasks.forResult(null);
        }

        final byte[] compressed;
        try {
            // The text is encoded back to UTF-8 inside compress, so the gzip body holds the same
            // bytes saveString wrote.
            compressed = compress(text);
            Log.d(TAG, "push compress ok name=" + name
                    + " utf8Chars=" + text.length()
                    + " compressedBytes=" + compressed.length);
        } catch (IOException e) {
            Log.e(TAG, "push compress failed for " + name, e);
            return strict ? Tasks.forException(e) : Tasks.forResult(null);
        }

        // Example: "enforcer1.sav" becomes "hs1_enforcer1_2esav", the same id that decodeName maps
        // back during sync and pull.
        String snapshotId = encodeName(name);
        Log.d(TAG, "push open start"
                + " name=" + name
                + " snapshotId=" + snapshotId
                + " createIfMissing=true"
                + " policy=MOST_RECENTLY_MODIFIED"
                + " compressedBytes=" + compressed.length);
        return client
                .open(snapshotId, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .continueWithTask(opened -> {
                    Log.d(TAG, "push open callback"
                            + " name=" + name
                            + " snapshotId=" + snapshotId
                            + " success=" + opened.isSuccessful()
                            + " strict=" + strict
                            + " gen=" + userOperationId);
                    if (!opened.isSuccessful()) {
                        Log.e(TAG, "push open failed name=" + name + " snapshotId=" + snapshotId, opened.getException());
                        // The thrown exception fails this stage. The second continuation then sees
                        // a failed task, which best-effort mode turns back into success.
                        throw taskException("push open failed: " + name, opened.getException());
                    }

                    SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = opened.getResult();
                    Log.d(TAG, "push open result"
                            + " name=" + name
                            + " snapshotId=" + snapshotId
                            + " isConflict=" + dataOrConflict.isConflict()
                            + " strict=" + strict
                            + " gen=" + userOperationId);
                    // Checked after open and before any write, so a push that was abandoned while
                    // opening closes every snapshot it holds and commits nothing.
                    if (pushAbandoned(userOperationId)) {
                        if (dataOrConflict.isConflict()) {
                            Log.d(TAG, "push abandoned closing conflict snapshots name=" + name
                                    + " conflictId=" + dataOrConflict.getConflict().getConflictId());
                            client.discardAndClose(dataOrConflict.getConflict().getSnapshot());
                            Snapshot other = dataOrConflict.getConflict().getConflictingSnapshot();
                            if (other != null) {
                                client.discardAndClose(other);
                            }
                        } else {
                            Log.d(TAG, "push abandoned closing opened snapshot name=" + name
                                    + " snapshot={" + describeSnapshotMetadata(dataOrConflict.getData().getMetadata()) + "}");
                            client.discardAndClose(dataOrConflict.getData());
                        }
                        Log.d(TAG, "push abandoned; not committing " + name + " strict=" + strict + " gen=" + userOperationId);
                        return strict
                                ? Tasks.forException(new IOException("push abandoned: " + name))
                                : Tasks.forResult(null);
                    }
                    if (dataOrConflict.isConflict()) {
                        SnapshotsClient.SnapshotConflict conflict = dataOrConflict.getConflict();
                        Snapshot server = conflict.getSnapshot();
                        // On conflict the local bytes go into the server copy, which is then the
                        // chosen resolution. The description set on the normal path is not applied
                        // here.
                        server.getSnapshotContents().writeBytes(compressed);
                        Snapshot other = conflict.getConflictingSnapshot();
                        Log.w(TAG, "push conflict for " + name
                                + " conflictId=" + conflict.getConflictId()
                                + " server={" + describeSnapshotMetadata(server.getMetadata()) + "}"
                                + " other={" + describeSnapshotMetadata(other == null ? null : other.getMetadata()) + "}"
                                + " compressedBytes=" + compressed.length
                                + "; overwriting with local content");
                        // Non-strict failures return a null result, which the final stage treats
                        // as ended without commit and completes normally.
                        return client.resolveConflict(conflict.getConflictId(), server).continueWithTask(resolved -> {
                            Log.d(TAG, "push conflict resolve callback"
                                    + " name=" + name
                                    + " success=" + resolved.isSuccessful()
                                    + " strict=" + strict
                                    + " gen=" + userOperationId);
                            if (!resolved.isSuccessful()) {
                                Exception failure = taskException("push conflict resolve failed: " + name, resolved.getException());
                                if (strict) {
                                    return Tasks.forException(failure);
                                }
                                Log.e(TAG, "push conflict resolve failed for " + name, failure);
                                return Tasks.forResult(null);
                            }

                            SnapshotsClient.DataOrConflict<Snapshot> resolution = resolved.getResult();
                            if (resolution.isConflict()) {
                                // Another conflict is not resolved again.
                                Log.w(TAG, "push conflict still unresolved for " + name
                                        + " conflictId=" + resolution.getConflict().getConflictId()
                                        + " (giving up)");
                                if (strict) {
                                    return Tasks.forException(new IOException("push conflict still unresolved: " + name));
                                }
                                return Tasks.forResult(null);
                            }

                            Snapshot resolvedSnapshot = resolution.getData();
                            SnapshotMetadata resolvedMetadata = resolvedSnapshot.getMetadata();
                            Log.d(TAG, "push conflict resolved"
                                    + " name=" + name
                                    + " committed={" + describeSnapshotMetadata(resolvedMetadata) + "}");
                            // The resolved snapshot comes back open, so it is closed here after
                            // its metadata has been read for the final stage.
                            client.discardAndClose(resolvedSnapshot);
                            return Tasks.forResult(resolvedMetadata);
                        });
                    }

                    Snapshot open = dataOrConflict.getData();
                    Log.d(TAG, "push writing snapshot"
                            + " name=" + name
                            + " snapshot={" + describeSnapshotMetadata(open.getMetadata()) + "}"
                            + " compressedBytes=" + compressed.length);
                    open.getSnapshotContents().writeBytes(compressed);

                    // The description is the storage name, separate from the encoded snapshot id.
                    SnapshotMetadataChange change = new SnapshotMetadataChange.Builder()
                            .setDescription(name)
                            .build();

                    Log.d(TAG, "push commit start name=" + name + " snapshotId=" + snapshotId + " description=" + name);
                    // commitAndClose returns the committed metadata, whose timestamp the final
                    // stage copies onto the local file.
                    return client.commitAndClose(open, change);
                })
                .continueWithTask(committed -> {
                    Log.d(TAG, "push commit callback"
                            + " name=" + name
                            + " success=" + committed.isSuccessful()
                            + " strict=" + strict
                            + " gen=" + userOperationId);
                    // Every earlier failure also arrives here, since continueWithTask runs whether
                    // the previous stage failed or not.
                    if (!committed.isSuccessful()) {
                        Log.e(TAG, "push commit failed for " + name, committed.getException());
                        return strict
                                ? Tasks.forException(taskException("push commit failed: " + name, committed.getException()))
                                : Tasks.forResult(null);
                    }

                    SnapshotMetadata metadata = committed.getResult();
                    if (metadata == null) {
                        Log.d(TAG, "push ended without commit name=" + name
                                + " strict=" + strict
                                + " gen=" + userOperationId);
                        return strict
                                ? Tasks.forException(new IOException("push not committed: " + name))
                                : Tasks.forResult(null);
                    }

                    long committedEpoch = metadata.getLastModifiedTimestamp();
                    // Gives the local file the server's commit time, so the next runSync finds
                    // local and cloud maxima equal and does not report a conflict.
                    boolean stampOk = stampLocalMtime(localFile(name), committedEpoch, "push", name);
                    Log.d(TAG, "pushed " + name
                            + " compressedBytes=" + compressed.length
                            + " committed={" + describeSnapshotMetadata(metadata) + "}"
                            + " mtimeSet=" + stampOk
                            + " localAfter={" + describeLocalFile(name) + "}");

                    return Tasks.forResult(null);
                });
    }

    /** Opens the snapshot, closes it, then deletes it by its metadata. */
    private void cloudDelete(String name) {
        String snapshotId = encodeName(name);
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        Log.d(TAG, "cloudDelete start"
                + " name=" + name
                + " snapshotId=" + snapshotId
                + " canonical=" + isCanonicalSave(name)
                + " state=" + state.get()
                + " gen=" + operationGeneration.get());
        Log.d(TAG, "cloudDelete open start name=" + name + " snapshotId=" + snapshotId);
        // createIfMissing=false, so deleting a save that never reached the cloud does not first
        // create a snapshot.
        client
                .open(snapshotId, false, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .continueWithTask(t -> {
                    Log.d(TAG, "cloudDelete open callback"
                            + " name=" + name
                            + " snapshotId=" + snapshotId
                            + " success=" + t.isSuccessful());
                    if (!t.isSuccessful()) {
                        // Usually means there is no snapshot to delete.
                        Log.d(TAG, "cloud delete: open failed (likely absent) for " + name, t.getException());
                        // Treated as success, so the final listeners log "cloud delete ok" even
                        // when nothing was there.
                        return Tasks.forResult(null);
                    }
                    SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = t.getResult();
                    Log.d(TAG, "cloudDelete open result name=" + name
                            + " isConflict=" + dataOrConflict.isConflict());
                    Snapshot open;

                    // On conflict the server version is deleted and the conflicting one is closed.
                    if (dataOrConflict.isConflict()) {
                        Log.w(TAG, "cloud delete: conflict for " + name
                                + " conflictId=" + dataOrConflict.getConflict().getConflictId()
                                + " server={" + describeSnapshotMetadata(dataOrConflict.getConflict().getSnapshot().getMetadata()) + "}"
                                + " other={" + describeSnapshotMetadata(dataOrConflict.getConflict().getConflictingSnapshot() == null
                                ? null : dataOrConflict.getConflict().getConflictingSnapshot().getMetadata()) + "}"
                                + "; deleting server version");
                        open = dataOrConflict.getConflict().getSnapshot();
                        Snapshot other = dataOrConflict.getConflict().getConflictingSnapshot();
                        if (other != null) {
                            // The conflicting copy is closed without committing. Only the server
                            // copy's metadata is used for the delete.
                            client.discardAndClose(other);
                        }
                    } else {
                        open = dataOrConflict.getData();
                    }

                    // Metadata is taken before the snapshot is closed. The delete then works from
                    // that metadata alone.
                    SnapshotMetadata meta = open.getMetadata();
                    Log.d(TAG, "cloudDelete delete start name=" + name
                            + " metadata={" + describeSnapshotMetadata(meta) + "}");
                    client.discardAndClose(open);
                    // The outcome only reaches the listeners below; the sync state and the page's
                    // return value never depend on it.
                    return client.delete(meta).continueWith(done -> {
                        Log.d(TAG, "cloudDelete delete callback"
                                + " name=" + name
                                + " success=" + done.isSuccessful()
                                + " metadata={" + describeSnapshotMetadata(meta) + "}");
                        if (!done.isSuccessful()) {
                            throw taskException("cloud delete failed: " + name, done.getException());
                        }
                        return null;
                    });
                })
                .addOnSuccessListener(v -> Log.d(TAG, "cloud delete ok: " + name + " snapshotId=" + snapshotId))
                .addOnFailureListener(e -> Log.e(TAG, "cloud delete failed for " + name, e));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Compression & names
    // ---------------------------------------------------------------------------------------------------------------

    private static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer into bos. Reading bos inside the try would
        // return an incomplete stream.
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }

    private static String decompress(byte[] gzipped) throws IOException {
        // null or empty input gives "" without opening a gzip stream, so an empty snapshot does
        // not throw.
        if (gzipped == null || gzipped.length == 0) {
            return "";
        }
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, and the loop also stops on 0.
            while ((n = gz.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            // Decodes the whole body as UTF-8 in one step, so multi-byte characters split across
            // 4096-byte reads are not broken.
            return bos.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Builds a snapshot id from a storage name: the prefix, then the UTF-8 bytes, where [A-Za-z0-9-] pass through and
     * every other byte becomes {@code _xx} in hex. Truncated to {@link #MAX_SNAPSHOT_ID_LEN}.
     */
    private static String encodeName(String name) {
        // '_' and '.' are both escaped, so '_' in an id always starts an escape and decoding is
        // unambiguous. Each byte of a non-ASCII character gets its own escape.
        StringBuilder out = new StringBuilder(SNAPSHOT_PREFIX);
        for (byte raw : name.getBytes(StandardCharsets.UTF_8)) {
            int b = raw & 0xFF;
            boolean unreserved = (b >= 'a' && b <= 'z')
                    || (b >= 'A' && b <= 'Z')
                    || (b >= '0' && b <= '9')
                    || b == '-';
            if (unreserved) {
                out.append((char) b);
            } else {
                out.append('_').append(String.format(Locale.US, "%02x", b));
            }
        }
        // Canonical names are far below the limit; "hs1_enforcer1_2esav" has 19 characters.
        if (out.length() > MAX_SNAPSHOT_ID_LEN) {
            Log.w(TAG, "snapshot id >" + MAX_SNAPSHOT_ID_LEN + " chars; truncating: " + name);
            out.setLength(MAX_SNAPSHOT_ID_LEN);
        }
        return out.toString();
    }

    /** Reverses {@link #encodeName}; returns null for ids without the prefix or with a malformed escape. */
    private static String decodeName(String snapshotId) {
        if (snapshotId == null || !snapshotId.startsWith(SNAPSHOT_PREFIX)) {
            return null;
        }
        // Only the part after the prefix holds encoded bytes.
        String body = snapshotId.substring(SNAPSHOT_PREFIX.length());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < body.length()) {
            char c = body.charAt(i);
            if (c == '_') {
                // An escape needs two more characters. Example: body "_2" has i=0 and 0+2 >= 2, so
                // it returns null.
                if (i + 2 >= body.length()) {
                    return null;
                }
                try {
                    // The two hex characters give one byte; "2e" writes 46, the byte for '.'.
                    out.write(Integer.parseInt(body.substring(i + 1, i + 3), 16));
                } catch (NumberFormatException e) {
                    return null;
                }
                i += 3;
            } else {
                // Unescaped characters are written as single bytes. Ids from encodeName contain
                // only ASCII here, so each character is one byte.
                out.write(c);
                i++;
            }
        }
        // Decoding the collected bytes together rebuilds multi-byte characters that encodeName
        // split into separate escapes.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Types
    // ---------------------------------------------------------------------------------------------------------------

    /** One fetched, decompressed file waiting to be committed, kept as bytes together with its cloud mtime. */
    private static final class StagedPull {
        final String name;
        /**
         * Already decompressed, so commitStaged writes these bytes exactly as they are and they
         * match what loadString returns.
         */
        final byte[] utf8;
        /**
         * The cloud timestamp, or the newer one when a conflict was resolved. commitStaged stamps
         * it onto the written file.
         */
        final long mtime;

        StagedPull(String name, byte[] utf8, long mtime) {
            this.name = name;
            this.utf8 = utf8;
            this.mtime = mtime;
        }
    }
}
