// Stand-in for Google Play Games Services v2, a sign-in service with a saved-games store behind it.
// Results and failures come as Tasks, whose listeners run on the main thread.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Each call runs against PlayGamesStandIn at once and returns an already completed Task, where
 * Play Games answers later from the service.
 */
public final class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    SnapshotsClient() {
    }

    /**
     * forceReload is ignored, since there is no cache to bypass.
     */
    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(PlayGamesStandIn.list())));
    }

    /**
     * conflictPolicy is ignored, so a staged conflict is reported even under
     * RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED, which Play Games resolves by itself.
     */
    public Task<DataOrConflict<Snapshot>> open(String uniqueName, boolean createIfNotFound, int conflictPolicy) {
        Snapshot opened = PlayGamesStandIn.open(uniqueName, createIfNotFound);
        if (opened == null) {
            return Tasks.forException(PlayGamesStandIn.notFound());
        }
        Snapshot other = PlayGamesStandIn.takeConflict(uniqueName);
        if (other != null) {
            return Tasks.forResult(new DataOrConflict<>(null, new SnapshotConflict(uniqueName, opened, other)));
        }
        return Tasks.forResult(new DataOrConflict<>(opened, null));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata committed = PlayGamesStandIn.commit(snapshot, change.getDescription());
        snapshot.getSnapshotContents().close();
        return Tasks.forResult(committed);
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        snapshot.getSnapshotContents().close();
        return Tasks.forResult(null);
    }

    public Task<String> delete(SnapshotMetadata metadata) {
        if (!PlayGamesStandIn.delete(metadata.getUniqueName())) {
            return Tasks.forException(PlayGamesStandIn.notFound());
        }
        return Tasks.forResult(metadata.getUniqueName());
    }

    /** Stores the chosen snapshot as the saved game and closes it; the conflict id is the saved game's name. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        PlayGamesStandIn.commit(snapshot, null);
        snapshot.getSnapshotContents().close();
        return Tasks.forResult(new DataOrConflict<>(PlayGamesStandIn.open(conflictId, false), null));
    }

    public static final class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static final class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
