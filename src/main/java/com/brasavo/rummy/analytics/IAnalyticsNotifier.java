/*
 * Declares an analytics sink: named events with Bundle parameters, revenue records, free-text log
 * lines and typed key-value pairs.
 */
package com.brasavo.rummy.analytics;

import android.os.Bundle;

public interface IAnalyticsNotifier {
    void eventCustom(String event, Bundle bundle);
    void eventRevenue(Revenue revenuePurchasedItem);
    void log(String log);
    void setKeyValue(String key, float value);
    void setKeyValue(String key, int value);
    void setKeyValue(String key, String value);
}
