// Stand-in for Google Play Games Services v2, a sign-in service with a saved-games store behind it.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    /** The stand-in needs no set-up. */
    public static void initialize(Context context) {
    }
}
