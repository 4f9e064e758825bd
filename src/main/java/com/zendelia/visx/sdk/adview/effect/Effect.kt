package com.zendelia.visx.sdk.adview.effect

import android.view.View
import android.widget.ScrollView
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.VISXLog

object Effect {
    /**
     * Nudges the view down by one pixel 150 ms later, presumably so scroll listeners fire once; a
     * RecyclerView with no children is skipped.
     */
    fun scrollForEffectUpdate(view: View?) {
        if (view is ScrollView || view is androidx.core.widget.NestedScrollView || (view is androidx.recyclerview.widget.RecyclerView && view.childCount > 0)) {
            // Posted to the view's UI thread, with no timer thread of its own; any Throwable from
            // scrollBy is only logged.
            view.postDelayed({
                try {
                    view.scrollBy(0, 1)
                } catch (t: Throwable) {
                    VISXLog.logMessage("VJ_TEST $t")
                }
            }, 150)
        }
    }

    fun checkManager(manager: VisxAdSDKManager) {
        // Intentionally does nothing.
    }
}
