/*
 * Reports ad playback for a Triton player after TritonAdapter fills the resource, duration and
 * title from an ad cue point and calls fireStart. The playhead is the player position in seconds
 * relative to the position at ad start. A 100 ms timer sends join once that playhead is non-zero,
 * and fireStop adds the ad's played time to the content adapter's adDurationAccumulated before
 * clearing all values.
 */
package com.npaw.triton

import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.core.util.Timer
import com.tritondigital.player.TritonPlayer

open class TritonAdsAdapter(player: TritonPlayer) : AdAdapter<TritonPlayer>(player) {

    var lastResource : String? = null
    var lastDuration : Double? = null
    var lastTitle : String? = null
    private var lastPlayhead: Double = 0.0
    private var firstPlayhead: Double = 0.0

    private var joinTimer: Timer = Timer({
        // The playhead stays 0.0 until the ad break flag is set and the position moves past its
        // start.
        if (getPlayhead() != 0.0) fireJoin()
    }, 100)

    override fun getPlayerName(): String {
        return "Triton"
    }

    override fun getResource(): String? {
        return  this.lastResource
    }

    override fun getDuration(): Double? {
        return this.lastDuration
    }

    override fun getTitle(): String? { return this.lastTitle }

    override fun getPlayhead() : Double? {
        val isAdBreakStarted = this.getVideoAdapter()?.getFlagsState()?.isAdBreakStarted() ?: false
        // Outside an ad break the last value is kept; a start at 120.0 s and a position of 135000
        // ms give 15.0.
        player?.let { if (isAdBreakStarted) { lastPlayhead = (it.position.toDouble()/1000) - firstPlayhead } }
        return lastPlayhead
    }

    override fun fireStart(params: Map<String, String?>?) {
        // The start position is taken before super.fireStart, so any playhead read during start is
        // already relative to it.
        player?.let { firstPlayhead = it.position.toDouble()/1000 }
        super.fireStart(params)
        joinTimer.start()
    }

    override fun fireJoin(params: Map<String, String?>?) {
        joinTimer.stop()
        super.fireJoin(params)
    }

    override fun fireStop(params: Map<String, String?>?) {
        super.fireStop(params)
        (this.getVideoAdapter()?.getPlayerAdapter() as? TritonAdapter)?.let {
            // lastPlayhead is already relative to the ad start
            it.adDurationAccumulated += lastPlayhead
        }
        resetValues()
    }

    private fun resetValues() {
        lastResource = null
        lastDuration = null
        lastTitle = null
        lastPlayhead = 0.0
        firstPlayhead = 0.0
    }
}
