package com.npaw.triton

import android.os.Bundle
import android.os.Looper
import com.tritondigital.player.TritonPlayer
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A cue point or metadata bundle: Int values are put as ints, the rest as strings. */
fun bundle(vararg values: Pair<String, Any>) = Bundle().apply {
    values.forEach { (key, value) -> if (value is Int) putInt(key, value) else putString(key, value.toString()) }
}

/** Moves the position to [ms] in 100 ms steps while the main looper runs, as playback would. */
fun TritonPlayer.playTo(ms: Int) {
    while (position < ms) {
        position += 100
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
