/*
 * Reports Triton player playback to the analytics plugin by installing its own state, info,
 * cue-point and metadata listeners on the player. These listeners turn player events into start,
 * join, pause, buffer, seek, stop and error calls, then forward each event to any outer listener
 * set in the public listener fields. Track cue points supply the title, artist and track id, which
 * are kept until a stop resets them, while ad cue points drive a TritonAdsAdapter instead. The
 * playhead is the player position in seconds minus the ad time that ads adapter has accumulated,
 * and a 100 ms join timer sends join once the playhead moves past its value at start.
 */
package com.npaw.triton

import android.os.Bundle
import android.os.Looper
import com.npaw.analytics.utils.analytics
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.core.util.Timer
import com.npaw.core.util.extensions.plugin
import com.npaw.core.util.thread.TaskUtil
import com.npaw.shared.core.params.Param
import com.npaw.shared.extensions.Log
import com.tritondigital.player.MediaPlayer
import com.tritondigital.player.TritonPlayer

open class TritonAdapter @JvmOverloads constructor(
    player: TritonPlayer,
    private val isAdsAdapterEnabled: Boolean = true
) : PlayerAdapter<TritonPlayer>(player) {

    private var lastTitle : String? = null
    private var lastTrackId : String? = null
    private var lastArtistName : String? = null
    private var lastAudioCodec : String? = null
    /**
     * Stays -1 after a reset until a metadata bundle carries a numeric bitrate, and getBitrate
     * returns it as is, so -1 is reported instead of the base value.
     */
    private var lastBitrate : Long? = -1
    var onMetaDataReceivedListener: MediaPlayer.OnMetaDataReceivedListener? = null
    var onStateChangedListener: MediaPlayer.OnStateChangedListener? = null
    var onInfoListener: MediaPlayer.OnInfoListener? = null
    var onCuePointReceivedListener: MediaPlayer.OnCuePointReceivedListener? = null
    /**
     * Created with every instance, but attached to the video adapter only from onInfo, when ads
     * are enabled and no ad adapter is set yet.
     */
    private var adsAdapter : TritonAdsAdapter = TritonAdsAdapter(player)
    private var lastPlayhead: Double = 0.0
    private var playheadZero: Double = 0.0
    internal var adDurationAccumulated: Double = 0.0
    /**
     * Looper of the constructing thread, on which getPlayhead reads the player position.
     */
    private val looper: Looper? = Looper.myLooper()

    private val onStateChanged = MediaPlayer.OnStateChangedListener { mediaPlayer, state ->
        when (state) {
            203 -> {
                Log.analytics.debug("TritonPlayer.STATE_PLAYING")
                // Join from the playing state is skipped during an ad break, so ad playback does
                // not count as content join.
                if (!isAdBreakStarted()) {
                    fireJoin()
                }
            }
            200, 205 -> {
                Log.analytics.debug("TritonPlayer.STATE_COMPLETED or TritonPlayer.STATE_STOPPED")
                fireStop()
            }
            201 -> {
                Log.analytics.debug("TritonPlayer.STATE_CONNECTING")
                // Resume is sent before start for the state logged as connecting.
                fireResume()
                fireStart()
            }
            202 -> {
                Log.analytics.debug("TritonPlayer.STATE_ERROR")
                // Any running ad is stopped before the error is sent, so its played time is added
                // to adDurationAccumulated first.
                adsAdapter.fireStop()
                fireError(player.errorCode.toString())
            }
            206 -> {
                Log.analytics.debug("TritonPlayer.STATE_PAUSED")
                firePause()
            }
        }
        // The outer listener runs after this handling, for every state including unmatched ones.
        onStateChangedListener?.onStateChanged(mediaPlayer, state)
    }

    private val onCuePointReceived = MediaPlayer.OnCuePointReceivedListener { mediaPlayer, bundle ->
        Log.analytics.debug("onCuePointReceived: bundle -> $bundle")

        // A null bundle matches neither branch and only reaches the outer listener.
        if (bundle?.getString("cue_type") == "ad") {
            onAdStarted(bundle)
        } else if (bundle?.getString("cue_type") == "track") {
            // A track cue closes any running ad and the ad break before the track is handled.
            adsAdapter.fireStop()
            adsAdapter.fireAdBreakStop()
            onTrackStarted(bundle)
        }
        onCuePointReceivedListener?.onCuePointReceived(mediaPlayer, bundle)
    }

    private val onInfo = MediaPlayer.OnInfoListener { mediaPlayer, state, value ->
        if (isAdsAdapterEnabled) {
            adsAdapter.let { tritonAdsAdapter ->
                getVideoAdapter()?.let {
                    if (it.getAdAdapter() == null) {
                        tritonAdsAdapter.registerListeners()
                        it.setAdAdapter(tritonAdsAdapter)
                    }
                }
            }
        }

        // Buffer and seek events are ignored during an ad break, and also when no video adapter or
        // flags state exists, because null is not false.
        if (this.getVideoAdapter()?.getFlagsState()?.isAdBreakStarted() == false) {
            when (state) {
                TritonStandaloneAdsAdapter.AdEvents.INFO_START_BUFFERING -> {
                    Log.analytics.debug("TritonPlayer.INFO_BUFFERING_START - $value")
                    fireBufferBegin()
                }
                TritonStandaloneAdsAdapter.AdEvents.INFO_END_BUFFERING -> {
                    Log.analytics.debug("TritonPlayer.INFO_BUFFERING_COMPLETED - $value")
                    fireBufferEnd()
                }
                274 -> {
                    Log.analytics.debug("TritonPlayer.INFO_SEEK_STARTED - $value")
                    fireSeekBegin()
                }
                271 -> {
                    Log.analytics.debug("TritonPlayer.INFO_SEEK_COMPLETED - $value")
                    fireSeekEnd()
                }
            }
        }
        onInfoListener?.onInfo(mediaPlayer, state, value)
    }

    private val onMetaDataReceived = MediaPlayer.OnMetaDataReceivedListener { mediaPlayer, metaData ->
        if (player == mediaPlayer) {
            // Only present values overwrite; a bitrate of any numeric type is converted to Long.
            metaData.getString("mime_type")?.let { lastAudioCodec = it }
            (metaData.get("bitrate") as? Number)?.let { lastBitrate = it.toLong() }
        }
        onMetaDataReceivedListener?.onMetaDataReceived(mediaPlayer, metaData)
    }

    init {
        registerListeners()
    }

    private fun onTrackStarted(bundle: Bundle) {
        // A cue without track_id starts nothing. A different id stops the previous view first, before
        // the new title and artist are kept. The same id calls fireStart again without a stop.
        val trackId = bundle.getString("track_id")
        lastTrackId?.let {
            if (trackId != null && it != trackId) {
                this.fireStop()
            }
        }
        // Title and artist keep their old values when the cue lacks them.
        bundle.getString("cue_title")?.let { lastTitle = it }
        bundle.getString("track_artist_name")?.let { lastArtistName = it }
        trackId?.let {
            lastTrackId = trackId
            fireStart()
        }
    }

    private fun onAdStarted(bundle: Bundle) {
        // An ad cue that arrives while another ad runs stops that ad first, so each ad gets its
        // own view.
        adsAdapter.fireStop()
        adsAdapter.lastResource = bundle.getString("ad_vast_url")
        // The duration is divided by 1000, so 30000 becomes 30.0; a missing key gives 0.
        adsAdapter.lastDuration = bundle.getInt("cue_time_duration").toDouble() / 1000
        adsAdapter.lastTitle = bundle.getString("cue_title")
        adsAdapter.fireStart()
    }

    override fun registerListeners() {
        super.registerListeners()
        // The adapter's own listeners replace what was set on the player; outer listeners are
        // reached only through the public fields.
        this.player?.let {
            it.setOnMetaDataReceivedListener(onMetaDataReceived)
            it.setOnStateChangedListener(onStateChanged)
            it.setOnInfoListener(onInfo)
            it.setOnCuePointReceivedListener(onCuePointReceived)
        }
        Log.analytics.debug("Video listeners registered")
        // Re-registers the ad adapter only when one is already attached and is a TritonAdsAdapter.
        getVideoAdapter()?.getAdAdapter()?.let { if (it is TritonAdsAdapter) it.registerListeners() }
    }

    override fun unregisterListeners() {
        super.unregisterListeners()
        this.player?.let {
            // Hands the outer listeners back to the player, so after unregistering they receive
            // events directly.
            it.setOnMetaDataReceivedListener(onMetaDataReceivedListener)
            it.setOnStateChangedListener(onStateChangedListener)
            it.setOnInfoListener(onInfoListener)
            it.setOnCuePointReceivedListener(onCuePointReceivedListener)
        }
    }

    override fun getResource(): String? {
        // castStreamingUrl may throw, and then the base resource is used.
        return try{
            this.player?.castStreamingUrl
        }catch (e : Exception) {
            Log.plugin.error("An internal error occurred on Triton player when trying to get castStreamingUrl from the player instance")
            super.getResource()
        }
    }

    @Param(key = "live", priority = 10)
    override fun isLive(): Boolean? {
        // A duration equal to Integer.MAX_VALUE marks a live stream.
        return this.player?.let { it.duration == Integer.MAX_VALUE } ?: super.isLive()
    }

    override fun getPlayerName(): String {
        return "Triton"
    }

    override fun getDuration(): Double? {
        // Player duration is in milliseconds, so 180000 gives 180.0.
        return this.player?.let { it.duration.toDouble() / 1000 } ?: super.getDuration()
    }

    override fun getProgram(): String? {
        // Title "Song" and artist "Band" give "Song - Band", and only one gives that value alone;
        // neither gives an empty string, so the base program is used.
        return listOfNotNull(lastTitle, lastArtistName).joinToString(" - ").ifEmpty { super.getProgram() }
    }

    override fun getTitle(): String? {
        return lastTitle ?: super.getTitle()
    }

    override fun getBitrate(): Long? {
        return lastBitrate ?: super.getBitrate()
    }

    override fun getAudioCodec(): String? {
        return lastAudioCodec ?: super.getAudioCodec()
    }

    override fun getPlayhead() : Double {
        // The position is read on the stored looper and cached, and during an ad break the cached
        // value is returned unchanged. For example, a position of 95000 ms with 30.0 s of ads
        // gives 65.0.
        TaskUtil.runSyncIn(looper) {
            player?.let { if (!isAdBreakStarted()) { lastPlayhead = (it.position.toDouble()/1000) - adDurationAccumulated } }
        }
        return lastPlayhead
    }

    override fun fireStart(params: Map<String, String?>?) {
        super.fireStart(params)
        // The playhead at start is the baseline the join timer compares against.
        playheadZero = getPlayhead()
        joinTimer.start()
    }

    override fun getPlayerVersion(): String? {
        // Falls back to a fixed version when the SDK does not expose VERSION
        val sdkVersion = try {
            Class.forName("com.tritondigital.util.SdkUtil").getField("VERSION").get(null) as String
        } catch (e: Throwable) {
            "3.4.1"
        }
        // The result reads as "Triton-" followed by the SDK version.
        return "${getPlayerName()}-$sdkVersion"
    }

    override fun fireJoin(params: Map<String, String?>?) {
        // The timer is stopped first, whether join comes from the playing state or from the timer
        // itself.
        joinTimer.stop()
        super.fireJoin(params)
    }

    /**
     * Every 100 ms after start it checks whether the playhead has passed its start value, so join
     * is sent once content advances even without a playing state.
     */
    private var joinTimer: Timer = Timer({
        if (getPlayhead() > playheadZero) {
            fireJoin()
        }
    }, 100)

    override fun fireStop(params: Map<String, String?>?) {
        super.fireStop(params)
        // Values are cleared only after the stop is sent, so the stop still reports them.
        resetValues()
    }

    private fun resetValues() {
        lastTrackId = null
        lastTitle =  null
        lastArtistName = null
        lastAudioCodec = null
        lastBitrate = -1
        lastPlayhead = 0.0
        playheadZero = 0.0
        adDurationAccumulated = 0.0
    }

    /**
     * False when no video adapter or flags state exists.
     */
    private fun isAdBreakStarted() = this.getVideoAdapter()?.getFlagsState()?.isAdBreakStarted() ?: false
}
