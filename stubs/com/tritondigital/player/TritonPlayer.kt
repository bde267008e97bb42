// Stand-in for the Triton player SDK (not the real SDK): it plays nothing. Whoever plays sets the
// position and duration and calls the registered listeners through dispatch methods, as the player would.
package com.tritondigital.player

import android.os.Bundle

open class MediaPlayer {
    fun interface OnStateChangedListener { fun onStateChanged(player: MediaPlayer, state: Int) }
    fun interface OnInfoListener { fun onInfo(player: MediaPlayer, info: Int, extra: Int) }
    fun interface OnCuePointReceivedListener { fun onCuePointReceived(player: MediaPlayer, cuePoint: Bundle?) }
    fun interface OnMetaDataReceivedListener { fun onMetaDataReceived(player: MediaPlayer, metaData: Bundle) }

    private var stateChangedListener: OnStateChangedListener? = null
    private var infoListener: OnInfoListener? = null
    private var cuePointReceivedListener: OnCuePointReceivedListener? = null
    private var metaDataReceivedListener: OnMetaDataReceivedListener? = null

    fun setOnStateChangedListener(listener: OnStateChangedListener?) { stateChangedListener = listener }
    fun setOnInfoListener(listener: OnInfoListener?) { infoListener = listener }
    fun setOnCuePointReceivedListener(listener: OnCuePointReceivedListener?) { cuePointReceivedListener = listener }
    fun setOnMetaDataReceivedListener(listener: OnMetaDataReceivedListener?) { metaDataReceivedListener = listener }

    fun changeState(state: Int) = stateChangedListener?.onStateChanged(this, state)
    fun info(info: Int, extra: Int = 0) = infoListener?.onInfo(this, info, extra)
    fun receiveCuePoint(cuePoint: Bundle?) = cuePointReceivedListener?.onCuePointReceived(this, cuePoint)
    fun receiveMetaData(metaData: Bundle) = metaDataReceivedListener?.onMetaDataReceived(this, metaData)
}

/** Position and duration in milliseconds; a live stream's duration is Integer.MAX_VALUE. */
open class TritonPlayer : MediaPlayer() {
    var position = 0
    var duration = 0
    var errorCode = 0
    open var castStreamingUrl: String? = null
}
