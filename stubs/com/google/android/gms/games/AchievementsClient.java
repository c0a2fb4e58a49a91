// Stand-in for Google Play Games Services v2, a sign-in service with a saved-games store behind it.
package com.google.android.gms.games;

public final class AchievementsClient {
    AchievementsClient() {
    }

    /** Records the achievement as unlocked in PlayGamesStandIn. */
    public void unlock(String id) {
        PlayGamesStandIn.unlock(id);
    }
}
