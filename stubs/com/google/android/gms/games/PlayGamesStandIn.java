// Stand-in for Google Play Games Services v2, a sign-in service with a saved-games store behind it.
// This class is the service's side: the player's sign-in, the unlocked achievements and the saved games, kept in
// this process. A test's own call makes sign-in decline or fail, or stages a conflict.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlayGamesStandIn {
    /** How the player answers the next sign-in. */
    public enum SignInAnswer { ACCEPT, DECLINE, FAIL }

    /** The service's status code for a snapshot that does not exist. */
    static final int SNAPSHOT_NOT_FOUND = 26570;

    private static volatile boolean signedIn;
    private static volatile SignInAnswer signInAnswer = SignInAnswer.ACCEPT;
    private static final Set<String> unlocked = new HashSet<>();
    private static final Map<String, Snapshot> snapshots = new HashMap<>();
    private static final Map<String, Snapshot> conflicts = new HashMap<>();

    private PlayGamesStandIn() {
    }

    /** Signs the player out, empties the store and the achievements, and makes sign-in accept again. */
    public static synchronized void reset() {
        signedIn = false;
        signInAnswer = SignInAnswer.ACCEPT;
        unlocked.clear();
        snapshots.clear();
        conflicts.clear();
    }

    public static void setSignInAnswer(SignInAnswer answer) {
        signInAnswer = answer;
    }

    public static boolean isSignedIn() {
        return signedIn;
    }

    public static synchronized Set<String> unlockedAchievements() {
        return new HashSet<>(unlocked);
    }

    /** Stores a saved game as another device would have committed it. */
    public static synchronized void putSnapshot(String uniqueName, byte[] contents, long lastModified) {
        snapshots.put(uniqueName, snapshot(uniqueName, null, contents, lastModified));
    }

    /** The stored bytes of a saved game, or null when there is none. */
    public static synchronized byte[] snapshotContents(String uniqueName) {
        Snapshot stored = snapshots.get(uniqueName);
        return stored == null ? null : stored.getSnapshotContents().readFully();
    }

    /** The next open of the saved game reports a conflict with this other version. */
    public static synchronized void stageConflict(String uniqueName, byte[] contents, long lastModified) {
        conflicts.put(uniqueName, snapshot(uniqueName, null, contents, lastModified));
    }

    static Task<AuthenticationResult> signIn() {
        switch (signInAnswer) {
            case FAIL:
                return Tasks.forException(new ApiException(new Status(4)));
            case DECLINE:
                return Tasks.forResult(new AuthenticationResult(false));
            default:
                signedIn = true;
                return Tasks.forResult(new AuthenticationResult(true));
        }
    }

    static synchronized void unlock(String id) {
        unlocked.add(id);
    }

    static synchronized List<SnapshotMetadata> list() {
        List<SnapshotMetadata> result = new ArrayList<>();
        for (Snapshot stored : snapshots.values()) {
            result.add(stored.getMetadata());
        }
        return result;
    }

    /** A working copy of the stored snapshot, a new empty one, or null. */
    static synchronized Snapshot open(String uniqueName, boolean createIfNotFound) {
        Snapshot stored = snapshots.get(uniqueName);
        if (stored != null) {
            SnapshotMetadata metadata = stored.getMetadata();
            return snapshot(uniqueName, metadata.getDescription(), stored.getSnapshotContents().readFully(),
                    metadata.getLastModifiedTimestamp());
        }
        return createIfNotFound ? snapshot(uniqueName, null, new byte[0], 0L) : null;
    }

    static synchronized Snapshot takeConflict(String uniqueName) {
        return conflicts.remove(uniqueName);
    }

    /** Stores the snapshot's contents and the description (a null one keeps the old), stamped now. */
    static synchronized SnapshotMetadata commit(Snapshot snapshot, String description) {
        SnapshotMetadata metadata = snapshot.getMetadata();
        String uniqueName = metadata.getUniqueName();
        Snapshot stored = snapshot(uniqueName, description != null ? description : metadata.getDescription(),
                snapshot.getSnapshotContents().readFully(), System.currentTimeMillis());
        snapshots.put(uniqueName, stored);
        return stored.getMetadata();
    }

    static synchronized boolean delete(String uniqueName) {
        return snapshots.remove(uniqueName) != null;
    }

    static ApiException notFound() {
        return new ApiException(new Status(SNAPSHOT_NOT_FOUND));
    }

    private static Snapshot snapshot(String uniqueName, String description, byte[] contents, long lastModified) {
        SnapshotContents snapshotContents = new SnapshotContents();
        snapshotContents.writeBytes(contents);
        return new Snapshot(new SnapshotMetadata(uniqueName, description, lastModified), snapshotContents);
    }
}
