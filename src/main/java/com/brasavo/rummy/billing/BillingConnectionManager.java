/*
 * Keeps a Play BillingClient connected: connect starts the first attempt, and the client reports
 * back through the two listener callbacks. A failed setup or a disconnect schedules another
 * startConnection on the main looper, with a delay that doubles up to 15 minutes. A successful
 * setup resets the delay and tells the listener.
 */
package com.brasavo.rummy.billing;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public class BillingConnectionManager implements BillingClientStateListener {

    /**
     * Delay for the next retry, doubled after each scheduling. From 1 s it goes 1, 2, 4 … 512 s;
     * the next step, 1024 s, is capped to 900 s and stays there until a setup succeeds.
     */
    long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    private boolean billingSetupComplete = false;
    private BillingClient billingClient;
    private Handler handler;
    private BillingConnectionManagerListener listener;
    /**
     * Static, so SetLogger changes the logger for every instance.
     */
    private static BillingLogger logger = DefaultBillingLogger.getInstance();

    static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;

    public BillingConnectionManager (BillingClient billingClient, BillingConnectionManagerListener listener) {
        this.billingClient = billingClient;
        this.listener = listener;
    }

    public static void SetLogger(BillingLogger newLogger) {
        logger = newLogger;
    }

    @Override
    public void onBillingServiceDisconnected() {

        billingSetupComplete = false;
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    public void connect () {
        if(billingClient.isReady()){
            return;
        }

        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            billingSetupComplete = true;
            logger.info("Billing setup finished ok");
            if (listener != null) {
                listener.onBillingConnectionManagerDidConnect();
            }
        } else {
            logger.info("Billing setup finished failed: " + responseCode);
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    void retryBillingServiceConnectionWithExponentialBackoff() {
        // Created lazily on the first retry and bound to the main looper, so every retry runs on
        // the main thread.
        if(handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        handler.postDelayed(() -> billingClient.startConnection(BillingConnectionManager.this), reconnectMilliseconds);
        // The delay grows only after posting, so the attempt just scheduled uses the old value.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }
}
