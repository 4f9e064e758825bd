// Stand-in for Google sign-in (a sign-in service, not rebuilt here). Nobody is signed in until a
// test's own call signs a player in, or the sign-in screen's result carries an account id.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** The sign-in screen's result extra that names the account the player chose. */
    public static final String EXTRA_ACCOUNT_ID = "accountId";
    /** Status of a sign-in screen that was left without choosing an account. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount signedInAccount = null;

    /** For tests: signs a player in (null signs out). */
    public static void setSignedInPlayer(String playerId) {
        signedInAccount = playerId == null ? null : new GoogleSignInAccount(playerId);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) { return signedInAccount; }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String accountId = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (accountId == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED, "Sign-in cancelled"));
        }
        setSignedInPlayer(accountId);
        return Task.forResult(signedInAccount);
    }
}
