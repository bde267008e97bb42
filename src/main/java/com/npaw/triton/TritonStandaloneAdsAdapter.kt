/*
 * Maps Triton player callbacks to ad analytics events. Its own state and info listeners translate
 * Triton codes into start, join, pause, resume, stop, error and buffer events, then pass each
 * callback on to any listener set in the public properties. Join is reported on state 203, or by a
 * timer started in fireStart that polls the playhead every 100 until it passes the value captured
 * at start. fireJoin stops that timer, and fireStop clears both playhead values.
 */
package com.npaw.triton

import com.npaw.analytics.utils.analytics
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.core.util.Timer
import com.npaw.core.util.extensions.plugin
import com.npaw.shared.extensions.Log
import com.tritondigital.player.MediaPlayer
import com.tritondigital.player.TritonPlayer

open class TritonStandaloneAdsAdapter(player: TritonPlayer): AdAdapter<TritonPlayer>(player) {
    /**
     * Receives every state callback after the adapter handles it, and is put back on the player by
     * unregisterListeners.
     */
    var onStateChangedListener: MediaPlayer.OnStateChangedListener? = null

    var onInfoListener: MediaPlayer.OnInfoListener? = null

    private var lastPlayhead: Double = 0.0
    private var playheadZero: Double = 0.0
    private var joinTimer: Timer

    override fun registerListeners() {
        super.registerListeners()
        player?.apply {
            setOnStateChangedListener(onStateChanged)
        }
        player?.apply {
            setOnInfoListener(onInfo)
        }
    }

    override fun unregisterListeners() {
        super.unregisterListeners()
        player?.apply {
            // Hands the player back to the outside listeners, or null, in place of the adapter's
            // own.
            setOnStateChangedListener(onStateChangedListener)
        }
        player?.apply {
            setOnInfoListener(onInfoListener)
        }
    }

    override fun getResource(): String? {
        return try {
            // If the player throws here, the base class resource is used instead.
            player?.castStreamingUrl
        }catch (ex: Exception) {
            Log.plugin.error("An internal error occurred on Triton player when trying to get castStreamingUrl from the player instance")
            super.getResource()
        }
    }

    override fun getDuration(): Double? {
        return player?.run {
            // Triton reports milliseconds, so 90000 becomes 90.0 seconds.
            duration / 1000.0
        } ?: super.getDuration()
    }

    override fun getPlayhead(): Double {
        // With no player, the last cached playhead is returned unchanged.
        player?.run {
            lastPlayhead = position / 1000.0
        }
        return lastPlayhead
    }

    override fun getPlayerName(): String {
        return "Triton"
    }

    // Listeners
    private val onStateChanged = MediaPlayer.OnStateChangedListener { mediaPlayer: MediaPlayer, state: Int ->
        Log.analytics.debug("Ads state: $state")

        // Triton player state codes
        when( state ) {
            200 -> {
                fireStop()
            }
            202 -> {
                this.fireFatalError(
                        player.errorCode.toString(),
                        null,
                        null)
            }
            203 -> {
                this.fireJoin()
            }
            206 -> {
                firePause()
            }
            205 -> {
                fireStop()
            }
            201 -> {
                // Resume is sent before start, and fireStart also begins join polling.
                fireResume()
                fireStart()
            }
        }

        // Outside listeners run only after the adapter has sent its events.
        onStateChangedListener?.onStateChanged(mediaPlayer, state)
    }

    private val onInfo = MediaPlayer.OnInfoListener { mediaPlayer: MediaPlayer, state: Int, value: Int ->
        Log.analytics.debug("Ads info: $state - $value")

        when(state) {
            AdEvents.INFO_START_BUFFERING -> {
                this.fireBufferBegin()
            }
            AdEvents.INFO_END_BUFFERING -> {
                this.fireBufferEnd()
            }
        }
        onInfoListener?.onInfo(mediaPlayer, state, value)
    }

    /**
     * Runs after onStateChanged and onInfo are initialized, so registerListeners installs non-null
     * listeners.
     */
    init {
        joinTimer = Timer(object: Timer.TimerEventListener{
            override fun onTimerEvent(delta: Long) {
                // For example, playheadZero 0.0 and a polled playhead of 0.2 fire join.
                if (getPlayhead() > playheadZero) {
                    fireJoin()
                }
            }
        }, 100)
        registerListeners()
    }

    // Overriding methods
    override fun fireStart(params: Map<String, String?>?) {
        super.fireStart(params)
        playheadZero = getPlayhead()
        joinTimer.start()
    }

    override fun fireJoin(params: Map<String, String?>?) {
        // The timer stops before join is reported, so polling cannot report it again.
        joinTimer.stop()
        super.fireJoin(params)
    }

    override fun fireStop(params: Map<String, String?>?) {
        super.fireStop(params)
        // Clears both playhead values so the next ad starts from zero.
        resetValues()
    }

    private fun resetValues() {
        lastPlayhead = 0.0
        playheadZero = 0.0
    }

    /**
     * Info codes matched by the onInfo listener.
     */
    interface AdEvents {
        companion object {
            // Info events
            const val INFO_START_BUFFERING = 275
            const val INFO_END_BUFFERING = 276
        }
    }
}
