/*
 * Shows an alert dialog when native code asks for one and reports the tapped button back through
 * two native callbacks. show can be called from any thread because it posts the dialog building to
 * the main looper. The dialog uses the application's current activity as its context. A button is
 * added only when its label is non-empty, and tapping accept or cancel calls onAcceptCallback or
 * onCancelCallback.
 */
package com.brasavo.rummy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class RMNativeMessageBox {
    static void show(final String title, final String message, final String accept, final String cancel) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(RummyApplication.getInstance().getAppActivity())
                        .setTitle(title).setMessage(message);

                // An empty label leaves that button out, so passing two empty labels gives a
                // dialog with no buttons.
                if (accept.length() > 0) {
                    builder.setPositiveButton(accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onAcceptCallback();
                        }
                    });
                }
                if (cancel.length() > 0) {
                    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onCancelCallback();
                        }
                    });
                }

                builder.show();
            }
        });

    }

    /**
     * Implemented in native code and called on the main thread from the positive button's click
     * listener.
     */
    public static native void onAcceptCallback();

    public static native void onCancelCallback();
}
