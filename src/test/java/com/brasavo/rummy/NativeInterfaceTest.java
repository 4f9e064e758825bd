/*
 * Tests the device and app services the native game reaches through NativeInterfaceWrapper's
 * static calls, together with the back button and RMNativeMessageBox. Each test launches the
 * activity and makes the calls. Direct answers are checked as return values or as changes to the
 * activity. Answers that depend on the user or on the activity's lifecycle are checked as recorded
 * native callbacks. Dialogs are inspected through ShadowAlertDialog, and intents through the
 * application's shadow.
 */
package com.brasavo.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

/** The native game's calls through NativeInterfaceWrapper, the back button and RMNativeMessageBox. */
@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest extends GameRun {

    @Test
    public void versions() {
        launch();
        assertEquals("3.16.0_194", NativeInterfaceWrapper.appVersionAND());
        assertEquals("<none>", NativeInterfaceWrapper.aatkitVersionAND());
        start();
        assertEquals(com.taltator.addapptr.AATKit.getFullVersion(), NativeInterfaceWrapper.aatkitVersionAND());
    }

    @Test
    public void deviceInfo() {
        start();
        String info = NativeInterfaceWrapper.deviceInfoAND();
        // The report begins with a newline and lists its fields in a fixed order, starting with
        // title, game version and AATKit version.
        assertTrue(info, info.startsWith("\nGame Title: Rummy\nGame Version: 3.16.0_194\nAATKit: "
                + com.taltator.addapptr.AATKit.getFullVersion() + "\nDeviceName: "));
        // Under the default locale the language is en, and the game language line is empty.
        assertTrue(info, info.contains("\nDevice Language: en\nGame Language:\nScreenDimension: "));
    }

    @Test
    public void deviceInfoBeforeAdsExist() {
        launch();
        assertTrue(NativeInterfaceWrapper.deviceInfoAND().contains("\nAATKit: <none>\n"));
    }

    @Test
    public void screenRotate() {
        launch();
        // True hands rotation to the user. False locks the orientation that matches the current
        // display rotation, traced below for all four rotations.
        NativeInterfaceWrapper.screenRotate(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());

        Display display = activity.getWindowManager().getDefaultDisplay();
        int[][] expected = {
                {Surface.ROTATION_0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {Surface.ROTATION_90, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {Surface.ROTATION_180, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
                {Surface.ROTATION_270, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE}};
        for (int[] pair : expected) {
            shadowOf(display).setRotation(pair[0]);
            NativeInterfaceWrapper.screenRotate(false);
            assertEquals("rotation " + pair[0], pair[1], activity.getRequestedOrientation());
        }
    }

    @Test
    public void canOpenOnlyWithFacebookInstalled() {
        launch();
        assertFalse(NativeInterfaceWrapper.canOpenAND("fb://"));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        assertTrue(NativeInterfaceWrapper.canOpenAND("fb://"));
    }

    @Test
    public void linksFromManifest() {
        launch();
        // Both links are built from the package id com.brasavo.rummy.
        assertEquals("market://details?id=com.brasavo.rummy", NativeInterfaceWrapper.rateThisGameLink());
        assertEquals("https://play.google.com/store/apps/details?id=com.brasavo.rummy", NativeInterfaceWrapper.getMoreGamesLink());
    }

    @Test
    public void sendMailReportsOkWhenTheMailAppCoversTheGame() {
        launch();
        // Sends an ACTION_SENDTO mailto intent with subject and body extras.
        NativeInterfaceWrapper.sendMail("help@example.com", "Subject", "Body");
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("help@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Success, sendMailCallback(0, ) with an empty message, is reported once the activity
        // stops, because the mail app now covers the game.
        controller.pause().stop();
        assertEquals(Collections.singletonList("NativeInterface.sendMailCallback(0, )"), nativeCalls("NativeInterface.sendMail"));
    }

    @Test
    public void sendMailResumedWithoutStopReportsNothing() {
        launch();
        NativeInterfaceWrapper.sendMail("help@example.com", "Subject", "Body");
        // A pause followed by a resume without a stop reports nothing, and a later stop does not
        // report either.
        controller.pause().resume();
        controller.pause().stop();
        assertEquals(Collections.emptyList(), nativeCalls("NativeInterface.sendMail"));
    }

    @Test
    public void sendMailWithoutMailAppFails() {
        launch();
        // With checkActivities on, starting an intent that no activity resolves fails, and by the
        // time the activity stops native has received error 1 with "Can't send mail".
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        NativeInterfaceWrapper.sendMail("help@example.com", "Subject", "Body");
        controller.pause().stop();
        assertEquals(Collections.singletonList("NativeInterface.sendMailCallback(1, Can't send mail)"),
                nativeCalls("NativeInterface.sendMail"));
    }

    @Test
    public void editBoxSendsTextOnDone() {
        launch();
        NativeInterfaceWrapper.openEditBox("Name", "Your name", "Player", 8);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Name", shadowOf(dialog).getTitle().toString());
        assertEquals("Your name", shadowOf(dialog).getMessage().toString());
        EditText field = (EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText);
        assertEquals("Player", field.getText().toString());
        // The max length of 8 cuts the new text to "Player N".
        field.setText("Player Number One");
        assertEquals("Player N", field.getText().toString());

        // Done sends the current text to native once and closes the dialog.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Collections.singletonList("NativeInterface.openEditBoxCallback(Player N)"),
                nativeCalls("NativeInterface.openEditBox"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void editBoxLeavesOutEmptyTitleAndMessage() {
        launch();
        // Empty title and message are left off the dialog rather than shown as blank text.
        NativeInterfaceWrapper.openEditBox("", "", "", 3);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(TextUtils.isEmpty(shadowOf(dialog).getTitle()));
        assertTrue(TextUtils.isEmpty(shadowOf(dialog).getMessage()));
    }

    @Test
    public void backButtonGoesToNativeAndTheActivityStays() {
        launch();
        // The back press goes to native once, and the activity does not finish.
        activity.onBackPressed();
        assertEquals(Collections.singletonList("NativeInterface.onClickBackButton()"), nativeCalls("NativeInterface.onClickBack"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void messageBoxButtonsReachNative() {
        launch();
        RMNativeMessageBox.show("Title", "Message", "OK", "Cancel");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        // The positive button maps to the accept callback and the negative one to cancel; each
        // click is posted, hence idle().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        RMNativeMessageBox.show("Title", "Message", "OK", "Cancel");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("RMNativeMessageBox.onAcceptCallback()", "RMNativeMessageBox.onCancelCallback()"),
                nativeCalls("RMNativeMessageBox"));
    }

    @Test
    public void messageBoxLeavesOffButtonWithEmptyLabel() {
        launch();
        // An empty cancel label leaves the negative button GONE, while the positive one stays
        // visible.
        RMNativeMessageBox.show("Title", "Message", "OK", "");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }
}
