// Stand-in for the analytics library's ad adapter (not the real library): see README.
package com.npaw.analytics.video.ads

import com.npaw.analytics.video.BaseAdapter

/** An ad view: its start opens an ad break when none is open, fireAdBreakStop closes it. */
abstract class AdAdapter<T>(player: T?) : BaseAdapter<T>(player) {
    override fun fireStart(params: Map<String, String?>?) {
        if (!isStarted) getVideoAdapter()?.getFlagsState()?.adBreakStarted = true
        super.fireStart(params)
    }

    fun fireAdBreakStop() {
        val flags = getVideoAdapter()?.getFlagsState() ?: return
        if (!flags.adBreakStarted) return
        flags.adBreakStarted = false
        report("adBreakStop")
    }

    /** Reports [code] and stops the ad. */
    fun fireFatalError(code: String?, message: String?, metadata: Map<String, String>?) {
        report("fatalError", extra = mapOf("errorCode" to code, "message" to message) + metadata.orEmpty())
        fireStop()
    }
}
