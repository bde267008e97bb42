/*
 * Drives TritonPlayer objects by hand through their dispatch methods and checks what TritonAdapter
 * and the ad adapters report, by the events collected in a VideoAdapter. JUnit builds the fields
 * again for each test: a player lasting 95000 ms, the adapter registered on it, and a VideoAdapter
 * that links itself to that adapter when built. Assertions compare either the event names, with ad
 * events prefixed, or the values map captured when an event passed, so each value checked is what
 * a getter returned at that moment. Robolectric runs the main looper only when a test idles it,
 * directly or through playTo.
 */
package com.npaw.triton

import android.os.Bundle
import android.os.Looper
import com.npaw.analytics.video.VideoAdapter
import com.tritondigital.player.MediaPlayer
import com.tritondigital.player.TritonPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TritonAdapterTest {
    /**
     * The adapter is expected to report this 95000 ms as 95.0 seconds.
     */
    private val player = TritonPlayer().apply { duration = 95000 }
    private val adapter = TritonAdapter(player)
    private val video = VideoAdapter(adapter)
    /**
     * bundle puts cue_time_duration as an int, and the ad start is expected to carry it as 30.0
     * seconds.
     */
    private val adCue = bundle("cue_type" to "ad", "ad_vast_url" to "https://ads/vast", "cue_title" to "Ad", "cue_time_duration" to 30000)

    /**
     * Leaving out track_artist_name, as the t3 cue does, makes the expected program the bare
     * title.
     */
    private fun track(id: String, title: String = "Song", artist: String = "Band") =
        bundle("cue_type" to "track", "track_id" to id, "cue_title" to title, "track_artist_name" to artist)

    /**
     * The prefix keeps both adapters' events apart in one list, so the list reads "ad start"
     * against "start".
     */
    private fun names() = video.events.map { if (it.isAd) "ad ${it.name}" else it.name }
    /**
     * last picks the latest event of that name, so with several stops it reads the final one.
     */
    private fun values(name: String) = video.events.last { it.name == name }.values

    @Test
    fun `player states drive the content view and stop clears the cached values`() {
        player.receiveMetaData(bundle("mime_type" to "audio/aac", "bitrate" to 64000))
        player.changeState(201)
        player.receiveCuePoint(track("t1"))
        listOf(203, 206, 201, 200, 201, 205).forEach(player::changeState)
        assertEquals(listOf("start", "join", "pause", "resume", "stop", "start", "stop"), names())
        // events[4] is the first stop, which still reads the title, codec and bitrate from the
        // earlier cue and metadata, with bitrate as a Long.
        assertEquals(listOf("Song", "audio/aac", 64000L), video.events[4].values.let { listOf(it["title"], it["audioCodec"], it["bitrate"]) })
        // events[5] is the start after that stop, which reads cleared values: null title, codec
        // and program and a bitrate of -1.
        assertEquals(listOf(null, null, -1L, null), video.events[5].values.let { listOf(it["title"], it["audioCodec"], it["bitrate"], it["program"]) })
    }

    @Test
    fun `an error closes the running ad and reports the player's error code`() {
        // Set before the error state so the error event reads it; it is expected back as the
        // string "408".
        player.errorCode = 408
        player.changeState(201)
        // info(0) is what attaches the TritonAdsAdapter (see the in-stream test), so the ad cue
        // that follows has an ad adapter to start.
        player.info(0)
        player.receiveCuePoint(adCue)
        player.changeState(202)
        assertEquals(listOf("start", "ad start", "ad stop", "error"), names())
        assertEquals("408", values("error")["errorCode"])
    }

    @Test
    fun `join, buffering and seeking are dropped during an ad break`() {
        player.changeState(201)
        player.info(0)
        player.receiveCuePoint(adCue)
        player.changeState(203)
        // The track cue closes the ad with ad stop and adBreakStop, and only then does the
        // repeated state bring the content join that the earlier one did not.
        player.receiveCuePoint(track("t1"))
        player.changeState(203)
        player.receiveCuePoint(adCue)
        // All four are dropped while the second ad runs; the same four after the next track cue
        // give buffer and seek events in order.
        listOf(275, 276, 274, 271).forEach { player.info(it) }
        player.receiveCuePoint(track("t1"))
        listOf(275, 276, 274, 271).forEach { player.info(it) }
        val adBreak = listOf("ad start", "ad stop", "ad adBreakStop")
        assertEquals(listOf("start") + adBreak + "join" + adBreak + listOf("bufferBegin", "bufferEnd", "seekBegin", "seekEnd"), names())
    }

    @Test
    fun `track cues name the view and a new track id starts a new one`() {
        // A track cue without track_id starts nothing, not even a first view.
        player.receiveCuePoint(bundle("cue_type" to "track", "cue_title" to "No id"))
        assertTrue(video.events.isEmpty())
        player.receiveCuePoint(track("t1", "Song A", "Band A"))
        // A repeated track id adds no event; only t2 stops the t1 view and starts another.
        player.receiveCuePoint(track("t1", "Song A", "Band A"))
        player.receiveCuePoint(track("t2", "Song B", "Band B"))
        player.receiveCuePoint(bundle("cue_type" to "track", "track_id" to "t3", "cue_title" to "Song C"))
        assertEquals(listOf("start", "stop", "start", "stop", "start"), names())
        // values takes the last start, the t3 view, whose program is the bare title because the
        // cue names no artist.
        assertEquals("Song C", values("start")["program"])
        // events[1] is the stop of the t1 view, reading its title and a program built as title -
        // artist.
        assertEquals(listOf("Song A", "Song A - Band A"), video.events[1].values.let { listOf(it["title"], it["program"]) })
        assertEquals(listOf("Song B", "Song B - Band B"), video.events[2].values.let { listOf(it["title"], it["program"]) })
    }

    @Test
    fun `ad cues run in-stream ads and the content playhead leaves their time out`() {
        player.changeState(201)
        assertNull(video.getAdAdapter())
        player.info(0)
        assertTrue(video.getAdAdapter() is TritonAdsAdapter)
        // The ad starts at position 10000, so that is where the content playhead is expected to
        // stay while playTo runs through the ad.
        player.position = 10000
        player.changeState(203)
        player.receiveCuePoint(adCue)
        assertTrue(video.getFlagsState().isAdBreakStarted())
        player.playTo(40000)
        // Position 40000 minus the ad's 30000 ms leaves 10000 ms, reported as 10.0.
        assertEquals(10.0, adapter.getPlayhead(), 0.0)
        player.receiveCuePoint(track("t1"))
        assertFalse(video.getFlagsState().isAdBreakStarted())
        assertEquals(listOf("start", "join", "ad start", "ad join", "ad stop", "ad adBreakStop"), names())
        assertEquals(listOf("https://ads/vast", "Ad", 30.0), values("start").let { listOf(it["resource"], it["title"], it["duration"]) })
        // The last stop is the ad's, and its playhead is the 30 s spent in the ad.
        assertEquals(30.0, values("stop")["playhead"] as Double, 1e-9)
        player.position = 41000
        // 41000 - 30000 = 11000 ms, so the content playhead moves again once the break is over.
        assertEquals(11.0, adapter.getPlayhead(), 1e-9)
    }

    @Test
    fun `the content view joins once the playhead moves`() {
        player.changeState(201)
        // A second of idle time with the position unchanged brings no join; the join comes only
        // once playTo moves the position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("start"), names())
        player.playTo(100)
        assertEquals(listOf("start", "join"), names())
    }

    @Test
    fun `stream values come from the player and its metadata`() {
        player.castStreamingUrl = "https://radio/stream"
        player.receiveMetaData(bundle("mime_type" to "audio/mpeg", "bitrate" to 128000))
        player.changeState(201)
        // Changed after the start, so the start reads live false and duration 95.0, and only the
        // stop reads live true.
        player.duration = Int.MAX_VALUE
        player.changeState(205)
        assertEquals(
            listOf("https://radio/stream", false, 95.0, "audio/mpeg", 128000L, "Triton", "Triton-3.4.1"),
            values("start").let { listOf(it["resource"], it["live"], it["duration"], it["audioCodec"], it["bitrate"], it["playerName"], it["playerVersion"]) }
        )
        assertEquals(true, values("stop")["live"])
        // The castStreamingUrl getter throws, and getResource is expected to return null instead
        // of passing the exception on.
        val failing = object : TritonPlayer() {
            override var castStreamingUrl: String?
                get() = throw IllegalStateException("no cast")
                set(value) {}
        }
        assertNull(TritonAdapter(failing).getResource())
    }

    @Test
    fun `the app's listeners run after the adapter and get the player back on unregister`() {
        val seen = mutableListOf<String>()
        // Each app listener records the events so far as it runs, so "[start]" under state 201
        // shows that the adapter handled the state first.
        adapter.onStateChangedListener = MediaPlayer.OnStateChangedListener { _, state -> seen += "state $state ${names()}" }
        adapter.onInfoListener = MediaPlayer.OnInfoListener { _, info, _ -> seen += "info $info ${video.getAdAdapter() != null}" }
        adapter.onCuePointReceivedListener = MediaPlayer.OnCuePointReceivedListener { _, cue -> seen += "cue ${names()}" }
        adapter.onMetaDataReceivedListener = MediaPlayer.OnMetaDataReceivedListener { _, _ -> seen += "metadata ${adapter.getAudioCodec()}" }
        player.changeState(201)
        player.info(0)
        player.receiveCuePoint(adCue)
        player.receiveMetaData(bundle("mime_type" to "audio/aac"))
        // After this, state 205 still reaches the app's listener but no longer reaches the
        // adapter, so no stop is recorded.
        adapter.unregisterListeners()
        player.changeState(205)
        assertEquals(listOf("state 201 [start]", "info 0 true", "cue [start, ad start]", "metadata audio/aac", "state 205 [start, ad start]"), seen)
    }

    @Test
    fun `no ads adapter is attached when ads are disabled`() {
        // With false, info(0) is expected to leave this VideoAdapter without an ad adapter.
        val video = VideoAdapter(TritonAdapter(player, false))
        player.info(0)
        assertNull(video.getAdAdapter())
    }

    @Test
    fun `the standalone ads adapter reports the ad player's states`() {
        val adPlayer = TritonPlayer().apply { duration = 15000; errorCode = 500 }
        // setAdAdapter links the ad adapter to this VideoAdapter, so its events are recorded with
        // isAd true.
        video.setAdAdapter(TritonStandaloneAdsAdapter(adPlayer))
        adPlayer.changeState(201)
        adPlayer.position = 1500
        listOf(203, 206, 201).forEach(adPlayer::changeState)
        listOf(275, 276).forEach { adPlayer.info(it) }
        // fireFatalError stops the ad after reporting, so the expected list has fatalError then
        // stop, and the next state starts a new ad view.
        listOf(202, 201, 205, 201, 200).forEach(adPlayer::changeState)
        assertEquals(
            listOf("start", "join", "pause", "resume", "bufferBegin", "bufferEnd", "fatalError", "stop", "start", "stop", "start", "stop").map { "ad $it" },
            names()
        )
        // The last join reads the ad player's 1500 ms position and 15000 ms duration as 1.5 and
        // 15.0 seconds.
        assertEquals(listOf(1.5, 15.0), values("join").let { listOf(it["playhead"], it["duration"]) })
        assertEquals("500", values("fatalError")["errorCode"])
    }
}
