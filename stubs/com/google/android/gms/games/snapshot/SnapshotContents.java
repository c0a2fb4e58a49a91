// Stand-in for Google Play Games Services v2, a sign-in service with a saved-games store behind it.
package com.google.android.gms.games.snapshot;

public final class SnapshotContents {
    private byte[] bytes = new byte[0];
    private boolean closed;

    public synchronized byte[] readFully() {
        if (closed) throw new IllegalStateException("snapshot contents are closed");
        return bytes.clone();
    }

    public synchronized boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }

    /** Commit, discard and conflict resolution close the contents. */
    public synchronized void close() {
        closed = true;
    }
}
