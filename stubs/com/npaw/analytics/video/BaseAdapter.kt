// Stand-in for the analytics library's adapter base (not the real library): see README.
package com.npaw.analytics.video

/**
 * What the player and ad adapters share: the view's state, the getters that every event reads and
 * the events. An event that does not fit the state is dropped; one that passes goes to the
 * [VideoAdapter] with the values read at that moment.
 */
abstract class BaseAdapter<T>(val player: T?) {
    internal var video: VideoAdapter? = null
    internal var isStarted = false
    internal var isJoined = false
    internal var isPaused = false
    internal var isBuffering = false
    internal var isSeeking = false

    fun getVideoAdapter() = video

    /** Nothing to do here, and not called from the constructor: subclasses call them once their listeners exist. */
    open fun registerListeners() {}
    open fun unregisterListeners() {}

    open fun getResource(): String? = null
    open fun getDuration(): Double? = null
    open fun getTitle(): String? = null
    open fun getPlayhead(): Double? = null
    open fun getPlayerName(): String? = null

    internal open fun values(): Map<String, Any?> =
        mapOf("playhead" to getPlayhead(), "duration" to getDuration(), "title" to getTitle(), "resource" to getResource())

    internal fun report(event: String, params: Map<String, String?>? = null, extra: Map<String, Any?> = emptyMap()) {
        video?.receive(this, event, values() + extra + params.orEmpty())
    }

    open fun fireStart(params: Map<String, String?>? = null) {
        if (isStarted) return
        isStarted = true
        report("start", params)
    }

    open fun fireJoin(params: Map<String, String?>? = null) {
        if (!isStarted || isJoined) return
        isJoined = true
        report("join", params)
    }

    open fun fireStop(params: Map<String, String?>? = null) {
        if (!isStarted) return
        report("stop", params)
        isStarted = false
        isJoined = false
        isPaused = false
        isBuffering = false
        isSeeking = false
    }

    fun firePause() {
        if (!isJoined || isPaused) return
        isPaused = true
        report("pause")
    }

    fun fireResume() {
        if (!isPaused) return
        isPaused = false
        report("resume")
    }

    fun fireBufferBegin() {
        if (!isJoined || isBuffering) return
        isBuffering = true
        report("bufferBegin")
    }

    fun fireBufferEnd() {
        if (!isBuffering) return
        isBuffering = false
        report("bufferEnd")
    }
}
