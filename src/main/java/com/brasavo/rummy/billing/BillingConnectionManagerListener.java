/*
 * Called by BillingConnectionManager once billing setup finishes with OK.
 */
package com.brasavo.rummy.billing;

public interface BillingConnectionManagerListener {
    void onBillingConnectionManagerDidConnect();
}
