/*
 * Keeps one video and one audio MediaTrack built from the same channel and routes every
 * track-level call to them. Callers choose adaptation and representation indexes. initialize then
 * sets each track up from the period and fetches its init bytes. updateTimeLine refreshes the
 * period and rebuilds both timelines. The remaining methods read, trim, remove from or align the
 * per-track timelines, and getTimeLineSize gives the length both tracks share.
 */
package com.syviro

import com.syviro.enum_.TRACK
import com.syviro.model.PlayableChannel
import com.syviro.model.TimelinePair
import com.syviro.mpd.data.Period
import kotlinx.coroutines.Deferred
import kotlin.math.min

class MpdTracks(
    playableChannel: PlayableChannel
) {
    /**
     * Only VIDEO and AUDIO are keys, so any other TRACK makes the `!!` methods throw and the `?.`
     * methods return null or do nothing.
     */
    private val tracks = mapOf<TRACK, MediaTrack>(
        TRACK.VIDEO to MediaTrack(TRACK.VIDEO, playableChannel),
        TRACK.AUDIO to MediaTrack(TRACK.AUDIO, playableChannel)
    )

    fun selectAudio(adaptIndex: Int, repIndex: Int) {
        tracks[TRACK.AUDIO]?.let {
            it.setupAdaptationAndRepresentationIndex(adaptIndex, repIndex)
        } ?: throw Exception("Cant find AUDIO track in track list")
    }

    fun selectVideo(adaptIndex: Int, repIndex: Int) {
        tracks[TRACK.VIDEO]?.let {
            it.setupAdaptationAndRepresentationIndex(adaptIndex, repIndex)
        } ?: throw Exception("Cant find VIDIO track in track list")
    }

    fun setAdaptationIndex(track: TRACK, adaptIndex: Int) {
        tracks[track]?.adaptationIndex = adaptIndex
    }

    fun setRepresentationIndex(track: TRACK, repIndex: Int) {
        tracks[track]?.representationIndex = repIndex
    }

    fun getTimeline(track: TRACK) = tracks[track]!!.timeline

    fun getLiveEdge() = tracks[TRACK.VIDEO]!!.getLiveEdge()


    suspend fun initialize(
        period: Period,
        availabilityStartTimeMs: Long,
        presentationDelayMs: Long,
        baseUrl: String,
        maxSegmentDurationMs: Long,
        downloader: suspend (String) -> Deferred<ByteArray>
    ) {
        // mapOf keeps insertion order, so video is fully set up and has its init bytes loaded
        // before audio starts.
        tracks.values.forEach { track ->
            track.settingUp(
                period,
                availabilityStartTimeMs,
                presentationDelayMs,
                baseUrl,
                maxSegmentDurationMs,
            )
            track.loadInitBytes(downloader)
        }
    }


    suspend fun updateTimeLine(period: Period): Int {
        var allNewSegments = 0
        for (track in tracks.values) {
            track.updatePeriod(period)
            allNewSegments += track.buildTimeline()
        }
        // Averages the two tracks' new-segment counts with integer division: video 3 plus audio 2
        // gives 5, reported as 2.
        if (allNewSegments > 0) allNewSegments = allNewSegments / 2

        return allNewSegments
    }

    fun getInitBytes(track: TRACK) = tracks[track]?.initBytes

    fun clearTimelines() {
        for (track in tracks.values) {
            track.clearTimeline()
        }
    }

    fun getPairByIndex(track: TRACK, index: Int) = tracks[track]?.getPairByIndex(index)

    fun getPairByPt(track: TRACK, presentationTime: Long) = tracks[track]?.getPairByPt(presentationTime)

    fun getPairByNumber(track: TRACK, startNumber: Long) = tracks[track]?.getPairByNumber(startNumber)


    fun getSegmentByIndex(track: TRACK, index: Int) = tracks[track]!!.timeline.getOrNull(index)

    fun removeSegmentByIndex(track: TRACK, index: Int) {
        tracks[track]!!.timeline.removeAt(index)
    }


    /**
     * The shorter timeline bounds the indexes that are valid in both tracks: video 10 and audio 8
     * gives 8.
     */
    fun getTimeLineSize(): Int {
        val videoSize = tracks[TRACK.VIDEO]!!.timeline.size
        val audioSize = tracks[TRACK.AUDIO]!!.timeline.size

        return min(videoSize, audioSize)
    }

    fun getTimeLineSize(track: TRACK): Int = tracks[track]!!.timeline.size
    /**
     * Keeps the entries from startIndex to the end: startIndex 3 on a 5-entry timeline leaves 2,
     * and an index above the size throws.
     */
    fun trimTimeLine(track: TRACK, startIndex: Int) {
        val tl = tracks[track]!!.timeline
        tracks[track]!!.timeline = tl.subList(startIndex,tl.size)
    }
    /** Force timeline start to be equals */
    fun updateStartTime(timelinePair: TimelinePair) {
        tracks[TRACK.VIDEO]!!.updateStartTime(timelinePair.vItem)
        tracks[TRACK.AUDIO]!!.updateStartTime(timelinePair.aItem)
    }
}
