// Stand-in for the analytics library's player adapter (not the real library): see README.
package com.npaw.analytics.video.player

import com.npaw.analytics.video.BaseAdapter

/** The content view: adds the stream's getters, seeking and errors to the shared base. */
abstract class PlayerAdapter<T>(player: T?) : BaseAdapter<T>(player) {
    open fun isLive(): Boolean? = null
    open fun getProgram(): String? = null
    open fun getBitrate(): Long? = null
    open fun getAudioCodec(): String? = null
    open fun getPlayerVersion(): String? = null

    override fun values() = super.values() + mapOf(
        "program" to getProgram(), "live" to isLive(), "bitrate" to getBitrate(), "audioCodec" to getAudioCodec(),
        "playerName" to getPlayerName(), "playerVersion" to getPlayerVersion()
    )

    fun fireSeekBegin() {
        if (!isJoined || isSeeking) return
        isSeeking = true
        report("seekBegin")
    }

    fun fireSeekEnd() {
        if (!isSeeking) return
        isSeeking = false
        report("seekEnd")
    }

    /** Reports [code] and leaves the view as it is. */
    fun fireError(code: String?) {
        report("error", extra = mapOf("errorCode" to code))
    }
}
