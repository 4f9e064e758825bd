/*
 * Serves the native game's requests for app and device information, links, mail and text entry;
 * NativeInterfaceWrapper's static methods forward to the instance held by RummyApplication. The
 * information methods read the package manager, manifest meta-data and display metrics
 * synchronously. sendMail launches an external mail app and records that in a flag, which onResume
 * and onStop later settle. openEditBox builds a dialog on the main looper and returns the entered
 * text through a native callback.
 */
package com.brasavo.rummy;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class NativeInterface {
    private static final String TAG = "NativeInterface";

    /**
     * Requires the manifest label to be a string resource, because it is fetched by its labelRes
     * id.
     */
    public String getApplicationName() {
        final Context context = RummyApplication.getInstance().getAppActivity();
        int stringId = context.getApplicationInfo().labelRes;

        return context.getString(stringId);
    }

    /**
     * Returns the fixed version string, followed by any overridden flags in parentheses in the
     * order the keys iterator gives them; for example, {a:1,b:true} would yield "3.16.0_194 (a=1
     * b=true)".
     */
    public String appVersionAND() {
        String version = "3.16.0_194";

        try {
            // Overridden flags are appended to the version as "key=value" pairs
            JSONObject flagsOverridden = new JSONObject("{}");
            if (flagsOverridden.length() > 0) {
                List<String> flags = new ArrayList<>(flagsOverridden.length());
                Iterator<String> keys = flagsOverridden.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = flagsOverridden.get(key).toString();
                    flags.add(String.format(Locale.US, "%s=%s", key, value));
                }
                version = String.format(Locale.US, "%s (%s)", "3.16.0_194", String.join(" ", flags));
            }
        } catch (JSONException e) {
            // On a parse failure the plain version string is still returned.
            android.util.Log.e("App", "Failed to parse flags overriden json.", e);
        }
        return version;
    }

    /**
     * Builds a report that starts with a newline and holds one label per line, ending with width
     * before height, e.g. "ScreenDimension: 1080 2340"; the Game Language line carries no value.
     */
    public String deviceInfoAND() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        RummyApplication.getInstance().getAppActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        String deviceInfo = "";
        deviceInfo += "\nGame Title: " + getApplicationName();
        deviceInfo += "\nGame Version: " + appVersionAND();
        deviceInfo += "\nAATKit: " + NativeInterfaceWrapper.aatkitVersionAND();
        deviceInfo += "\nDeviceName: " + Build.MODEL;
        // Kernel version from os.version, with the build's incremental number in parentheses and
        // the API level on the same line.
        deviceInfo += "\nOS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        deviceInfo += " API: " + Build.VERSION.SDK_INT;
        deviceInfo += "\nDevice Language: " + Locale.getDefault().getLanguage();
        deviceInfo += "\nGame Language:";
        deviceInfo += "\nScreenDimension: " + width + " " + height;

        return deviceInfo;
    }

    /**
     * The result depends only on whether one fixed package is installed; getPackageInfo throwing
     * NameNotFoundException means it is absent.
     */
    public boolean canOpenAND(String protocol) {
        boolean isFacebookInstalled;

        try {
            PackageManager packageManager = RummyApplication.getInstance().getPackageManager();
            packageManager.getPackageInfo("com.facebook.katana", 0);
            isFacebookInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isFacebookInstalled = false;
        }

        return isFacebookInstalled;
    }

    /**
     * Reads the rate_this_game string from the manifest meta-data; it returns the empty string
     * only when the package lookup fails, and null when the key is absent.
     */
    public String rateThisGameLink() {
        String link = "";

        try {
            ApplicationInfo ai = RummyApplication.getInstance().getPackageManager().getApplicationInfo(RummyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            link = ai.metaData.getString("rate_this_game");
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.d(TAG, "Package not found");
        }

        return link;
    }

    /**
     * Same meta-data lookup as rateThisGameLink, under the key get_more_games.
     */
    public String getMoreGamesLink() {
        String link = "";

        try {
            ApplicationInfo ai = RummyApplication.getInstance().getPackageManager().getApplicationInfo(RummyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            link = ai.metaData.getString("get_more_games");

            android.util.Log.d(TAG, "getMoreGamesLink interface link" + link);
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.d(TAG, "Package not found");
        }

        return link;
    }

    /**
     * Set once a mail app has been launched, and cleared by whichever of onResume or onStop sees
     * it first.
     */
    private boolean sendingMail = false;

    /**
     * Starts a mailto: intent with subject and body from the application context, which requires
     * FLAG_ACTIVITY_NEW_TASK. Only a missing mail handler reports MAIL_FAILED at once; in every
     * other case the outcome is left to onStop or onResume.
     */
    public void sendMail(String adress, String subject, String body) {
        android.util.Log.d(TAG, "SendMail " + adress + subject + body);

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", adress, null));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {

            RummyApplication.getInstance().startActivity(emailIntent);
            android.util.Log.d(TAG, "try sendMail");
            sendingMail = true;
        } catch (ActivityNotFoundException e) {
            sendMailCallback(NativeInterfaceWrapper.MAIL_FAILED, "Can't send mail");
            android.util.Log.d(TAG, "sendMail error");
        }

    }

    public static native void sendMailCallback(int result, String error);

    /**
     * A resume while the flag is set clears it without any callback, so that mail launch never
     * reports MAIL_OK.
     */
    public void onResume() {
        if (sendingMail) {
            android.util.Log.d(TAG, "sendMail cancel");
            sendingMail = false;

        }
    }

    /**
     * A stop while the flag is set counts as success and reports MAIL_OK.
     */
    public void onStop() {
        if (sendingMail) {
            android.util.Log.d(TAG, "sendMail success");
            sendingMail = false;
            sendMailCallback(NativeInterfaceWrapper.MAIL_OK, "");
        }
    }

    /**
     * Shows a single-line input dialog on the main thread, prefilled with text and capped at
     * maxChars; title and message are added only when non-empty. The keyboard's Done action sends
     * the text to openEditBoxCallback, hides the keyboard and dismisses the dialog. Closing the
     * dialog any other way sends nothing.
     */
    public void openEditBox(final String title, final String message, final String text, final int maxChars) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder alert = new AlertDialog.Builder(Cocos2dxActivity.getContext());
                final EditText edittext = new EditText(Cocos2dxActivity.getContext());

                edittext.setText(text);
                edittext.setSingleLine(true);
                edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});

                if (!message.isEmpty()) {
                    alert.setMessage(message);
                }

                if (!title.isEmpty()) {
                    alert.setTitle(title);
                }

                alert.setView(edittext);

                final AlertDialog dialog = alert.create();
                Window window = dialog.getWindow();
                // Keeps the soft keyboard visible while the dialog window has focus.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            NativeInterface.openEditBoxCallback(edittext.getText().toString());

                            InputMethodManager in = (InputMethodManager) RummyApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                            in.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

                            dialog.dismiss();
                        }
                        // Returning false also leaves the event to the editor's default handling.
                        return false;
                    }
                });

                dialog.show();
                edittext.requestFocus();

                InputMethodManager in = (InputMethodManager) RummyApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the keyboard open once the field has focus, in addition to the window's
                // soft input mode.
                in.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    public static native void onClickBackButton();
    public static native void layoutDidUpdateListenerCallback();
    public static native void openEditBoxCallback(final String text);
    public static native boolean aatkitIsDisabled();
    public static native int aatkitTestMode();

    /**
     * Called from AppActivity's global layout listener; it passes straight through to the native
     * callback.
     */
    public static void notifyLayoutDidUpdateListenerCallback() {
        layoutDidUpdateListenerCallback();
    }
}
