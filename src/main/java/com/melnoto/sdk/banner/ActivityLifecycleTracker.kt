/*
 * Waits for the next activity resume and then tells the banner's delegate, once, that the app came
 * back after the ad. Every other lifecycle event is ignored.
 */
package com.melnoto.sdk.banner

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

internal class ActivityLifecycleTracker(
    private val context: Context,
    private val owner: AbstractBannerView
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        val app = context.applicationContext as? Application
        // Unregisters on the first resume so later resumes don't repeat the notification. If the
        // application context isn't an Application, nothing is unregistered, but the notification
        // is still posted.
        app?.unregisterActivityLifecycleCallbacks(this)
        owner.mainHandler.post { notifyResumeAfterAd(owner) }
    }

    companion object {
        private fun notifyResumeAfterAd(owner: AbstractBannerView) {
            owner.delegate.abstractBannerDidResumeAfterAd(bannerName = owner.name)
        }
    }
}
