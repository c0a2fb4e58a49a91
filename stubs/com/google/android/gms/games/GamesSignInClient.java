// Stand-in for Google Play Games Services v2, a sign-in service with a saved-games store behind it.
// Sign-in follows PlayGamesStandIn: the player starts signed out and accepts unless a test says otherwise.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGamesStandIn.isSignedIn()));
    }

    public Task<AuthenticationResult> signIn() {
        return PlayGamesStandIn.signIn();
    }
}
