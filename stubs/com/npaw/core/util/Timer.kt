// Stand-in for the analytics library's timer (not the real library): see README.
package com.npaw.core.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** While started, calls [listener] every [intervalMs] on the looper of the thread that started it. */
class Timer(private val listener: TimerEventListener, private val intervalMs: Long) {
    fun interface TimerEventListener {
        /** [delta] is the milliseconds since the last call. */
        fun onTimerEvent(delta: Long)
    }

    private var handler: Handler? = null
    private var lastTick = 0L
    private val tick = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            val delta = now - lastTick
            lastTick = now
            // Posted before the call, so that a stop() from the listener ends the timer.
            handler?.postDelayed(this, intervalMs)
            listener.onTimerEvent(delta)
        }
    }

    fun start() {
        if (handler != null) return
        lastTick = SystemClock.uptimeMillis()
        handler = Handler(Looper.myLooper() ?: Looper.getMainLooper()).apply { postDelayed(tick, intervalMs) }
    }

    fun stop() {
        handler?.removeCallbacks(tick)
        handler = null
    }
}
