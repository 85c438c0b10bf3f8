package com.syviro

import com.syviro.enum_.TRACK
import com.syviro.model.PlayableChannel
import com.syviro.model.ProviderEntry
import com.syviro.model.TimelinePair
import com.syviro.mpd.MPDParser
import com.syviro.mpd.data.Period
import java.time.Instant
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Timeline rules of MediaTrack, driven through MpdTracks as the player drives them. */
class TimelineTest {
    private fun period(template: String): Period {
        val set = """<Representation id="r" bandwidth="1">$template</Representation>"""
        return MPDParser().parse(
            """<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="dynamic"><Period start="PT0S">
            <AdaptationSet contentType="video">$set</AdaptationSet>
            <AdaptationSet contentType="audio" lang="en">$set</AdaptationSet></Period></MPD>"""
        ).periods.first()
    }

    private fun tracks(template: String, trimToLive: Boolean, availabilityStart: Instant = Instant.now()) =
        runBlocking {
            val period = period(template)
            val channel = PlayableChannel(1, "t", "http://h/m.mpd", ProviderEntry(trimToLive = trimToLive), emptyList(), 0, null)
            val tracks = MpdTracks(channel)
            tracks.selectVideo(0, 0)
            tracks.selectAudio(1, 0)
            tracks.initialize(period, availabilityStart.toEpochMilli(), 0, "http://h/", 0) {
                CompletableDeferred(ByteArray(0))
            }
            tracks.updateTimeLine(period)
            tracks to period
        }

    private fun MpdTracks.video() = getTimeline(TRACK.VIDEO).map { it.startNumber to it.url }

    @Test
    fun `each entry of a SegmentTimeline starts at its own time, and a new parse goes on after the last one used`() {
        val (tracks, period) = tracks(
            """<SegmentTemplate timescale="10" media="s-${'$'}Time${'$'}.m4s" startNumber="4">
            <SegmentTimeline><S t="1000" d="20" r="2"/><S d="10"/></SegmentTimeline></SegmentTemplate>""",
            trimToLive = false
        )
        assertEquals(
            listOf(4L to "http://h/s-1000.m4s", 5L to "http://h/s-1020.m4s", 6L to "http://h/s-1040.m4s", 7L to "http://h/s-1060.m4s"),
            tracks.video()
        )
        val used = TimelinePair(tracks.getSegmentByIndex(TRACK.VIDEO, 1)!!, tracks.getSegmentByIndex(TRACK.AUDIO, 1)!!)
        tracks.updateStartTime(used)
        tracks.clearTimelines()
        runBlocking { tracks.updateTimeLine(period) }
        assertEquals(listOf(6L to "http://h/s-1040.m4s", 7L to "http://h/s-1060.m4s"), tracks.video())
    }

    @Test
    fun `a refreshed manifest parsed before any entry is used numbers its new entries after the queued ones`() {
        fun template(extra: String) = """<SegmentTemplate media="n-${'$'}Number${'$'}.m4s" startNumber="4">
            <SegmentTimeline><S t="1000" d="20" r="2"/>$extra</SegmentTimeline></SegmentTemplate>"""
        val (tracks, _) = tracks(template(""), trimToLive = false)
        runBlocking { tracks.updateTimeLine(period(template("""<S d="10"/>"""))) }
        assertEquals((4L..7L).map { it to "http://h/n-$it.m4s" }, tracks.video())
    }

    @Test
    fun `entries trimmed on the first start keep the numbering of those after them`() {
        val (tracks, _) = tracks(
            """<SegmentTemplate media="n-${'$'}Number${'$'}.m4s" startNumber="7">
            <SegmentTimeline><S t="0" d="50" r="3"/></SegmentTimeline></SegmentTemplate>""",
            trimToLive = true, availabilityStart = Instant.now().minusSeconds(200)
        )
        assertEquals(listOf(10L to "http://h/n-10.m4s"), tracks.video())
    }

    @Test
    fun `a template without a timeline is numbered from its start number and goes on after the last one used`() {
        val (tracks, period) = tracks(
            """<SegmentTemplate media="n-${'$'}Number${'$'}.m4s" duration="4" startNumber="5"/>""",
            trimToLive = false
        )
        assertEquals((5L..15L).map { it to "http://h/n-$it.m4s" }, tracks.video())
        assertEquals(20L, tracks.getSegmentByIndex(TRACK.VIDEO, 0)!!.startTime)
        val used = TimelinePair(tracks.getSegmentByIndex(TRACK.VIDEO, 2)!!, tracks.getSegmentByIndex(TRACK.AUDIO, 2)!!)
        tracks.updateStartTime(used)
        tracks.clearTimelines()
        runBlocking { tracks.updateTimeLine(period) }
        assertEquals(8L, tracks.getSegmentByIndex(TRACK.VIDEO, 0)!!.startNumber)
    }
}
