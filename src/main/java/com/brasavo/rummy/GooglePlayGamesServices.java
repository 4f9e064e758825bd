/*
 * Wraps Google Play Games sign-in and achievements for the game and reports results to native code
 * through JNICallbacks, using the integer callback id each caller passes in. Public entry points
 * post their work to the main looper and then run Play Games tasks whose listeners send the
 * callback. mPlayerId holds the current account id. It is rewritten by login, by the silent
 * sign-in run from onResume and by the interactive sign-in result delivered through
 * onActivityResult. Achievement calls decide whether a player is signed in from the last signed-in
 * account, not from mPlayerId.
 */
package com.brasavo.rummy;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

@Keep
public class GooglePlayGamesServices {
    private static String TAG = "GooglePlayGamesServices";

    private static GooglePlayGamesServices mInstance = null;
    /**
     * Context for every sign-in and Games client, and the activity that launches the sign-in and
     * achievements screens.
     */
    AppActivity mActivity;

    /**
     * Request codes for startActivityForResult; onActivityResult acts only on RC_SIGN_IN.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_SIGN_IN = 514454497;

    public static native void gpgAchievementUpdate(Object[] achievements);
    public static native void gpgUnlockAchievements(boolean success);
    public static native void gpgUnlockAchievement(boolean success);
    public static native void gpgLogin(boolean success);

    /**
     * Id of the signed-in account, or the empty string when none is known; it starts empty, so
     * currentPlayerId returns "" until a sign-in succeeds.
     */
    String mPlayerId = "";

    public GooglePlayGamesServices(AppActivity activity) {
        mActivity = activity;
    }

    /**
     * Checks only the locally cached last signed-in account and does not run a sign-in.
     */
    protected boolean isLogged() {
        android.util.Log.d(TAG, "isSignedIn");
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        return account != null;
    }

    public String currentPlayerId() {
        return mPlayerId;
    }

    /**
     * Runs a silent sign-in on the main thread and reports true or false to callback. On
     * SIGN_IN_REQUIRED it then opens the interactive sign-in screen. That screen's outcome arrives
     * later through onActivityResult and only updates mPlayerId; it does not send this callback.
     */
    public void login(final int callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                android.util.Log.d(TAG, "login");
                GoogleSignInOptions gso =
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
                GoogleSignInClient signInClient = GoogleSignIn.getClient(mActivity, gso);

                Task<GoogleSignInAccount> task = signInClient.silentSignIn();
                // The listener is scoped to mActivity, so the Task API removes it if the activity
                // stops before the task completes.
                task.addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            GoogleSignInAccount account = task.getResult();
                            mPlayerId = account.getId();
                            android.util.Log.d(TAG, "login success id: " + mPlayerId);

                            // Play Games popups are placed at the top centre and tied to a new
                            // View created from mActivity.
                            GamesClient gamesClient = Games.getGamesClient(mActivity, account);
                            gamesClient.setGravityForPopups(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                            View popupView = new View(mActivity);
                            gamesClient.setViewForPopups(popupView);

                            JNICallbacks.callbackBoolean(true, callback);
                        } else {
                            ApiException apiException = (ApiException) task.getException();
                            android.util.Log.d(TAG, "login failed: " + apiException.getLocalizedMessage() +
                                    " code: " + apiException.getStatusCode());

                            // Clears the id from any earlier sign-in, so currentPlayerId stops
                            // returning it.
                            mPlayerId = "";
                            JNICallbacks.callbackBoolean(false, callback);

                            // A required sign-in leads to the interactive sign-in screen, after the
                            // false result was already reported.
                            if (apiException.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                                signIn();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Refreshes mPlayerId from a silent sign-in without any native callback; a failed task clears
     * the id in both the complete listener and the failure listener.
     */
    private void signInSilently() {
        android.util.Log.d(TAG, "signInSilently");
        GoogleSignInClient signInClient = GoogleSignIn.getClient(mActivity,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        signInClient.silentSignIn().addOnCompleteListener(mActivity,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            GoogleSignInAccount account = task.getResult();
                            mPlayerId = account.getId();
                            android.util.Log.d(TAG, "signInSilently success id: " + mPlayerId);
                        } else {
                            mPlayerId = "";
                            android.util.Log.d(TAG, "signInSilently failed id: " + mPlayerId);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                android.util.Log.d(TAG, "signInSilently failure id: " + mPlayerId);
                mPlayerId = "";
            }
        });
    }

    /**
     * Launches the interactive account picker under RC_SIGN_IN; its result takes effect only when
     * it is passed back into onActivityResult.
     */
    private void signIn() {
        android.util.Log.d(TAG, "signIn");
        GoogleSignInClient signInClient = GoogleSignIn.getClient(mActivity,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        Intent intent = signInClient.getSignInIntent();
        mActivity.startActivityForResult(intent, RC_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult(ApiException.class) throws the task's ApiException on failure; then only a warning
     * is logged and mPlayerId keeps its previous value.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            mPlayerId = account.getId();
        } catch (ApiException e) {
            android.util.Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Each resume repeats the silent sign-in, keeping mPlayerId in step with the current account.
     */
    public void onResume() {
        signInSilently();
    }

    /**
     * Reports the ids of unlocked achievements as a string array. A player who is not signed in
     * and a failed load both produce an empty array, the same as a player with no unlocks.
     */
    public void getAchievements(final int callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
                if(null == account)
                {
                    android.util.Log.d(TAG, "user not logged in");
                    ArrayList<String> arr = new ArrayList<String>();
                    JNICallbacks.callbackArrayOfStrings(arr.toArray(), callback);
                }
                else {
                    AchievementsClient achievementsClient =
                            Games.getAchievementsClient(mActivity, account);

                    // load(false) lets the client answer from cached data instead of forcing a
                    // reload from the server.
                    achievementsClient.load(false).addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                        @Override
                        public void onSuccess(AnnotatedData<AchievementBuffer> o) {
                            AchievementBuffer achBuffer = o.get();
                            Iterator<Achievement> achievementIterator = achBuffer.iterator();

                            ArrayList<String> arr = new ArrayList<String>();
                            while(achievementIterator.hasNext())
                            {
                                Achievement next = achievementIterator.next();

                                // Only unlocked entries are kept; for example, three achievements
                                // with one unlocked give an array of one id.
                                if (next.getState() == Achievement.STATE_UNLOCKED) {
                                    android.util.Log.d(TAG, "getAchievements UNLOCKED " + next.getName());
                                    arr.add(next.getAchievementId());
                                }
                            }
                            // Releases the buffer once the ids have been copied out as strings.
                            achBuffer.release();

                            android.util.Log.d(TAG, "Received achievements from service " + arr);

                            JNICallbacks.callbackArrayOfStrings(arr.toArray(), callback);
                        }
                    }).addOnFailureListener(new OnFailureListener(){

                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ArrayList<String> arr = new ArrayList<String>();
                            JNICallbacks.callbackArrayOfStrings(arr.toArray(), callback);
                        }
                    });
                }
            }
        });
    }

    /**
     * The ids are copied into an ArrayList because Arrays.asList is fixed-size and the worker
     * below removes from the front.
     */
    public void unlockAchievements(final String[] acheivements, final int callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> all = new ArrayList(Arrays.asList(acheivements));
                unlockAchievements(all, callback);
            }
        });
    }

    /**
     * Unlocks ids one at a time. It takes and removes the first id, waits for unlockImmediate,
     * then calls itself with the shorter list. For example, [a, b] unlocks a, then b, then finds
     * the list empty and reports true. The first failure reports false and stops, so later ids are
     * not tried. An empty list reports true only while an account is signed in, and that account
     * check is repeated at every step.
     */
    protected void unlockAchievements(final ArrayList<String> all, final int callback) {

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        if(all.size() > 0 && null != account) {
            final String id = all.get(0);
            all.remove(0);

            android.util.Log.d(TAG, "unlockGameAchievements: " + id);
            AchievementsClient achievementsClient = Games.getAchievementsClient(mActivity, account);

            achievementsClient.unlockImmediate(id).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    unlockAchievements(all, callback);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    JNICallbacks.callbackBoolean(false, callback);
                }
            });
        }
        else {
            if (null != account) {
                JNICallbacks.callbackBoolean(true, callback);
            }
            else {
                JNICallbacks.callbackBoolean(false, callback);
            }
        }
    }

    /**
     * Opens the achievements screen when signed in; with no account, or if its intent cannot be
     * obtained, it starts the interactive sign-in instead.
     */
    public void showAchievements() {
        android.util.Log.d(TAG, "showAchievements");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
                if (null != account) {
                    android.util.Log.d(TAG, "getAchievementsClient");
                    AchievementsClient client = Games.getAchievementsClient(mActivity, account);
                    Task<Intent> task = client.getAchievementsIntent();
                    task.addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            mActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            android.util.Log.e(TAG, "getAchievementsClient failed " + e.toString());
                            signIn();
                        }
                    });
                } else {
                    signIn();
                }
            }
        });
    }
}
