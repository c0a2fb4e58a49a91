// Stand-in for Google Play Games Services v2, a sign-in service with a saved-games store behind it.
package com.google.android.gms.games.snapshot;

import java.util.Iterator;
import java.util.List;

public final class SnapshotMetadataBuffer implements Iterable<SnapshotMetadata> {
    private final List<SnapshotMetadata> metadata;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> metadata) {
        this.metadata = metadata;
    }

    @Override
    public Iterator<SnapshotMetadata> iterator() {
        return metadata.iterator();
    }

    /** Nothing is held outside the list. */
    public void release() {
    }
}
