/*
 * Lets callers on any thread log an analytics event by moving the call onto the main thread.
 */
package com.brasavo.rummy.analytics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

@Keep
public class AnalyticsJNI
{
    /**
     * Returns at once; Analytics.logEvent runs later on the main looper.
     */
    public static void logEvent(final String name,final Bundle params)
    {
        new Handler(Looper.getMainLooper()).post(
            new Runnable()
            {
                @Override
                public void run()
                {
                    Analytics.logEvent(name, params);
                }
            }
        );
    }
}
