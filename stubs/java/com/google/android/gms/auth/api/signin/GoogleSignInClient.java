// Stand-in for Google sign-in's client (a sign-in service, not rebuilt here).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() { }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        if (account == null) {
            return Task.forException(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign-in required"));
        }
        return Task.forResult(account);
    }

    /**
     * The intent carries only an action, not the real client's target sign-in screen.
     */
    public Intent getSignInIntent() { return new Intent(ACTION_SIGN_IN); }
}
