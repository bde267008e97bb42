// The example: an app joins the adapters to the analytics library and plays two sessions through the
// Triton player stand-in, then prints every event that reached the VideoAdapter. Run it with the README's command.
package com.npaw.triton

import com.npaw.analytics.video.VideoAdapter
import com.tritondigital.player.TritonPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TritonExample {
    @Test
    fun play() {
        // Int.MAX_VALUE is the duration the player class gives for a live stream, so this session
        // plays as live.
        val player = TritonPlayer().apply { duration = Int.MAX_VALUE; castStreamingUrl = "https://radio.example/stream.aac" }
        // Building the VideoAdapter makes it the adapter's video, so every event the adapter
        // reports from here on lands in video.events.
        val video = VideoAdapter(TritonAdapter(player))
        player.changeState(201)
        player.receiveCuePoint(bundle("cue_type" to "track", "track_id" to "t1", "cue_title" to "Blue Moon", "track_artist_name" to "The Marcels"))
        player.receiveMetaData(bundle("mime_type" to "audio/aac", "bitrate" to 128000))
        player.info(275)
        player.info(276)
        // playTo moves the position in 100 ms steps and idles the main looper at each step, so
        // work posted there can run as it would during playback.
        player.playTo(5000)
        player.changeState(203)
        player.receiveCuePoint(bundle("cue_type" to "ad", "ad_vast_url" to "https://ads.example/vast.xml", "cue_title" to "Coffee ad", "cue_time_duration" to 30000))
        // Moving from 5000 to 35000 covers the 30000 ms that the ad cue declares.
        player.playTo(35000)
        player.receiveCuePoint(bundle("cue_type" to "track", "track_id" to "t2", "cue_title" to "Stand by Me", "track_artist_name" to "Ben E. King"))
        player.playTo(40000)
        player.changeState(206)
        player.changeState(201)
        player.changeState(205)
        println("Session 1: content and in-stream ads on one player")
        video.events.forEach(::println)

        val content = TritonPlayer().apply { duration = 95000 }
        val adPlayer = TritonPlayer().apply { duration = 15000; castStreamingUrl = "https://ads.example/spot.mp3" }
        // false keeps this content adapter from attaching an ad adapter of its own, so the
        // standalone one set next is the only ad adapter.
        val video2 = VideoAdapter(TritonAdapter(content, false))
        video2.setAdAdapter(TritonStandaloneAdsAdapter(adPlayer))
        content.changeState(201)
        adPlayer.changeState(201)
        // The position is set before the next state so that event reads it; 1500 ms is reported as
        // a playhead of 1.5.
        adPlayer.position = 1500
        adPlayer.changeState(203)
        adPlayer.info(275)
        adPlayer.info(276)
        adPlayer.changeState(206)
        adPlayer.changeState(201)
        // The position moves to the full 15000 before the last state, so the final event reads the
        // ad at its end.
        adPlayer.position = 15000
        adPlayer.changeState(200)
        println("Session 2: ads on their own player")
        video2.events.forEach(::println)
    }
}
