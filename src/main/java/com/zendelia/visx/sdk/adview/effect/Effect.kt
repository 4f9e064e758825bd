package com.zendelia.visx.sdk.adview.effect

import android.view.View
import android.widget.ScrollView
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.VISXLog
import java.util.Timer
import java.util.TimerTask

object Effect {
    /**
     * Nudges the view down by one pixel 150 ms later, presumably so scroll listeners fire once; a
     * RecyclerView with no children is skipped.
     */
    fun scrollForEffectUpdate(view: View?) {
        if (view is ScrollView || view is androidx.core.widget.NestedScrollView || (view is androidx.recyclerview.widget.RecyclerView && view.childCount > 0)) {
            // TimerTask runs on the Timer's own thread, not the UI thread; any Throwable from
            // scrollBy is only logged.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    try {
                        view?.scrollBy(0, 1)
                    } catch (t: Throwable) {
                        VISXLog.logMessage("VJ_TEST $t")
                    }
                }
            }, 150)
        }
    }

    fun checkManager(manager: VisxAdSDKManager) {
        // Intentionally does nothing.
    }
}
