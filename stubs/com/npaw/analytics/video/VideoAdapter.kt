// Stand-in for the analytics library's video adapter (not the real library): see README.
package com.npaw.analytics.video

import com.npaw.analytics.utils.analytics
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.shared.extensions.Log

/** Joins the app's player adapter to its ad adapter and keeps, in order, every event that they report. */
class VideoAdapter(private val playerAdapter: PlayerAdapter<*>) {
    /** One event: from the ad adapter or the content one, its name and the values read when it passed. */
    data class Event(val isAd: Boolean, val name: String, val values: Map<String, Any?>) {
        override fun toString() = "${if (isAd) "ad" else "content"} $name $values"
    }

    private var adAdapter: AdAdapter<*>? = null
    private val flagsState = FlagsState()
    val events = mutableListOf<Event>()

    init {
        playerAdapter.video = this
    }

    fun getPlayerAdapter() = playerAdapter
    fun getAdAdapter() = adAdapter
    fun getFlagsState() = flagsState

    fun setAdAdapter(adapter: AdAdapter<*>?) {
        adAdapter = adapter
        adapter?.video = this
    }

    internal fun receive(adapter: BaseAdapter<*>, name: String, values: Map<String, Any?>) {
        val event = Event(adapter is AdAdapter<*>, name, values)
        events += event
        Log.analytics.debug(event.toString())
    }
}

class FlagsState {
    internal var adBreakStarted = false
    fun isAdBreakStarted() = adBreakStarted
}
