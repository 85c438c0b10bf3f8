package com.syviro

import com.syviro.enum_.TRACK
import com.syviro.model.PlayableChannel
import com.syviro.model.TimeLineItem
import com.syviro.mpd.data.Period
import com.syviro.mpd.data.Segment
import com.syviro.mpd.data.SegmentTemplate
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.Deferred
import org.slf4j.LoggerFactory

class MediaTrack(val type: TRACK, private val playableChannel: PlayableChannel) {

    private val logger = LoggerFactory.getLogger("Main.MediaTrack.${type}")

    private var baseUrl: String = ""

    private var lastNumber: Long? = null
    private var lastStartTime: Long? = null
    private var fragmentDuration: Long? = null
    /**
     * Holds this default only until settingUp copies the template's timescale.
     */
    private var timescale: Long = 9000

    var adaptationIndex: Int = 0
    var representationIndex: Int = 0

    private var template: String = ""
    private var initTemplate: String? = null
    private var bandwidth: String = ""
    private var representationId: String = ""

    var initBytes: ByteArray? = null

    private var periodStartMs: Long = 0
    private var periodStartSec: Long = 0

    private var presentationOffset: Long? = null

    private lateinit var segmentTemplate: SegmentTemplate

    private var availabilityStartTimeMs: Long = 0
    private var availabilityStartTimeSec: Long = 0
    private var presentationDelayMs: Long = 0
    private var mostRecentNumber: Long? = null
    private var maxSegmentDurationMs: Long = 0

    var timeline: MutableList<TimeLineItem> = mutableListOf()

    private var firstStart = true

    private val trimToLive = playableChannel.provider.trimToLive

    fun setupAdaptationAndRepresentationIndex(adaptIndex: Int, repIndex: Int) {
        adaptationIndex = adaptIndex
        representationIndex = repIndex
    }

    fun updatePeriod(period: Period) {
        periodStartMs = period.start?.toMillis() ?: 0
        // A zero period start leaves periodStartSec at its previous value.
        if (periodStartMs != 0L)
            periodStartSec = periodStartMs / 1000
        // A template on the adaptation set takes precedence over the one on the representation.
        segmentTemplate = period.adaptationSets[adaptationIndex].segmentTemplate
            ?: period.adaptationSets[adaptationIndex].representations[representationIndex].segmentTemplate
    }

    fun settingUp(
        period: Period,
        availabilityStartTimeMs: Long,
        presentationDelayMs: Long,
        baseUrl: String,
        maxSegmentDurationMs: Long
    ) {
        val adapt = period.adaptationSets[adaptationIndex]
        val rep = adapt.representations[representationIndex]

        this.availabilityStartTimeMs = availabilityStartTimeMs
        if (availabilityStartTimeMs != 0L)
            availabilityStartTimeSec = availabilityStartTimeMs / 1000
        this.presentationDelayMs = presentationDelayMs
        this.maxSegmentDurationMs = maxSegmentDurationMs

        // Must run before segmentTemplate is read below, since it is lateinit and assigned there.
        updatePeriod(period)

        this.baseUrl = baseUrl
        template = segmentTemplate.media
            ?: throw Exception("Cant parse string template")
        fragmentDuration = segmentTemplate.duration
        timescale = segmentTemplate.timescale
        initTemplate = segmentTemplate.initialization
        // A missing offset counts as 0 in presentation time.
        presentationOffset = segmentTemplate.presentationTimeOffset ?: 0
        this.bandwidth = String.format("%s", rep.bandwidth)
        this.representationId = rep.id
    }

    suspend fun buildTimeline(): Int {
        return segmentTemplate.segmentTimeline.let { timeline ->
            val startNumber = segmentTemplate.startNumber

            if (timeline.isNullOrEmpty()) {
                if (startNumber == null)
                    // A timeline can be neither listed nor built without a start number.
                    throw Exception("Empty start number")
                buildFullTimeLine(lastNumber, segmentTemplate)
            } else
                parseTimeline(timeline, startNumber)
        }
    }

    private fun buildFullTimeLine(lastStartNumber: Long?, segmentTemplate: SegmentTemplate): Int {
        var firstNumber: Long? = lastStartNumber
        println("LAST START NUMBER: $lastStartNumber")
        val segmentDuration = segmentTemplate.duration / segmentTemplate.timescale.toDouble()
        showInfo(
            logger,
            "Period start ms $periodStartMs\nSegment duration: $segmentDuration" +
                    "\nTemplate start number:${segmentTemplate.startNumber}\nAVS: $availabilityStartTimeMs",
            playableChannel,
            "Build full timeline"
        )
        // The start number comes from the last consumed number first, then the cached
        // mostRecentNumber, and only then from the clock or the template.
        if (firstNumber == null) {
            if (mostRecentNumber == null) {
                if (trimToLive) {
                    // Start about one minute behind the current time
                    firstNumber = ((Instant.now()
                        .toEpochMilli() - 60_000 - periodStartMs - availabilityStartTimeMs) / (segmentDuration) / 1000 +
                            segmentTemplate.startNumber.toDouble()).toLong()
                    // Cached so later calls start from the same number instead of recomputing it
                    // from the clock.
                    mostRecentNumber = firstNumber
                } else
                    firstNumber = segmentTemplate.startNumber
            } else
                firstNumber = mostRecentNumber!!
        }
        println("MOST RECENT NUMBER $firstNumber")
        firstNumber.let { startNumber ->
            segmentTemplate.let {
                val duration = it.duration
                val start = startNumber * duration
                val segments: MutableList<Segment> = mutableListOf()
                // A single synthetic entry with r = 10 stands in for an explicit SegmentTimeline,
                // so each call yields a fixed batch counted from startNumber.
                val seg = Segment.builder()
                    .withD(duration)
                    .withT(start)
                    .withR(10)
                    .build()
                segments.add(seg)
                return parseTimeline(segments, startNumber)
            }
        }
    }

    fun getLiveEdge(): Long {
        // Wall-clock ms since availability start, held back by one maximum segment duration.
        return (Instant.now().toEpochMilli() - availabilityStartTimeMs) - maxSegmentDurationMs
    }

    private fun parseTimeline(segments: List<Segment>, startNumber: Long?): Int {
        showDebug(logger, "Last segment in new timeline: ${segments.last()}", playableChannel, type, "ParseTimeline")
        val liveEdge = getLiveEdge()
        // Entries after the last start time seen so far in this call, trimmed ones included.
        var numbered = 0L
        val totalSegs = segments.sumOf { it.r?.let { r -> if (r > 0) r + 1 else 1L } ?: 1L }
        var localStartTime = 0L
        val lastItem = timeline.lastOrNull()
        if (lastItem == null) {
            showWarning(logger, "Timeline is empty. Last start time: $lastStartTime", playableChannel, "ParseTimeline")
        }
        println(lastItem?.startTime)
        println(lastStartTime)
        // The local shadows the field. It falls back from the last consumed start time to the last
        // queued item, then to -1, so that an entry starting at 0 is taken.
        val lastStartTime = lastStartTime ?: lastItem?.startTime ?: -1
        // Numbering continues right after the last consumed item, else after the last queued one,
        // and only then from the template start number, as the skipped entries are not counted.
        val startN = if (lastNumber != null) lastNumber!! + 1 else lastItem?.startNumber?.plus(1) ?: startNumber


        println("$type Timeline size: ${timeline.size}")
        showInfo(
            logger,
            "Parse timeline. [$type] START NUMBER: $startNumber LAST START TIME:" +
                    "${getPresentationTime(lastStartTime, timescale)} PERIOD START $periodStartMs",
            playableChannel,
            "Parse"
        )

        segments.forEachIndexed { index, timelineElement ->
            timelineElement.t.let { value -> if (value != null && value > 0) localStartTime = value }
            timelineElement.r.let { repeatCount ->
                if (repeatCount != null) {
                    for (i in 0 until repeatCount) {
                        // Entries at or before the last known start time are skipped, so
                        // re-parsing a refreshed manifest only appends newer segments.
                        if (lastStartTime < localStartTime) {
                            val startNum =
                                if (startN != null)
                                    // Numbers run consecutively from startN over the entries after
                                    // the last start time, so trimmed entries keep their place.
                                    startN + numbered
                                else
                                    null
                            numbered++

                            val pt = getPresentationTime(localStartTime, timescale)
                            val item = TimeLineItem(
                                localStartTime,
                                segments[index].d,
                                presentationTime = pt,
                                startNumber = startNum,
                                url = buildHttpUrl(template, startTime = localStartTime, startNumber = startNum)
                            )
                            // On the first start with trimToLive, keep only items within a minute of the live edge
                            if (firstStart && trimToLive) {
                                // Both values are ms since availability start. Items up to a
                                // minute behind the live edge, or ahead of it, are kept.
                                if (liveEdge - pt < 60_000L)
                                    timeline.add(item)
                                else
                                    println("Skipping ${item.presentationTime}")
                            } else
                                timeline.add(item)

                        }
                        // Each entry starts where the one before it ends.
                        localStartTime += segments[index].d
                    }
                }
                if (lastStartTime < localStartTime) {
                    val startNum =
                        if (startN != null)
                            startN + numbered
                        else
                            null
                    numbered++

                    val pt = getPresentationTime(localStartTime, timescale)
                    val item = TimeLineItem(
                        localStartTime,
                        segments[index].d,
                        presentationTime = pt,
                        startNumber = startNum,
                        url = buildHttpUrl(template, startTime = localStartTime, startNumber = startNum)
                    )
                    if (firstStart && trimToLive) {
                        if (liveEdge - pt < 60_000L)
                            timeline.add(item)
                        else
                            println("Skipping ${item.presentationTime}")
                    } else
                        timeline.add(item)

                }
                if (segments[index].d > 0)
                    localStartTime += segments[index].d
            }
        }
        showInfo(
            logger, "[$type] NEW TIMELINE ITEMS ADDED ${timeline.size}",
            playableChannel,
            "Parse"
        )

        // Trimming to live applies only to the first parse.
        firstStart = false
        return timeline.size
    }

    fun updateStartTime(item: TimeLineItem) {
        println("Update START: ${item.startTime} NUMBER ${item.startNumber}")
        // Feeds the next parseTimeline call, which skips entries up to this start time and numbers
        // on from this item.
        lastStartTime = item.startTime
        lastNumber = item.startNumber
    }

    fun clearTimeline() {
        timeline.clear()
    }

    private fun getPresentationTime(startTime: Long, timeScale: Long): Long {
        // Converts to ms, adding periodStartMs: (startTime - presentationOffset) / timescale is
        // rounded up to 2 decimals, then multiplied by 1000. With timescale 9000 and offset 0,
        // startTime 90001 gives 10.0001 s, rounded up to 10.01, which is 10010 ms plus the period
        // start.
        return BigDecimal((startTime - (presentationOffset ?: 0)) / timeScale.toDouble()).setScale(
            2,
            RoundingMode.CEILING
        ).multiply(BigDecimal.valueOf(1000)).add(BigDecimal.valueOf(periodStartMs)).toLong()
    }

    suspend fun loadInitBytes(downloader: suspend (String) -> Deferred<ByteArray?>) {
        // Downloads once. A null result leaves initBytes null, so the next call tries again.
        if (initBytes == null) {
            initTemplate?.let {
                val url = buildHttpUrl(it)
                showInfo(logger, "INIT URL: $url", playableChannel, "Load init bytes")
                try {
                    initBytes = downloader(url).await()
                } catch (e: Throwable) {
                    // The error is logged and rethrown, so the caller still sees the failure.
                    showError(logger, "Init bytes download error", playableChannel, statusCode = null, "LoadInitBytes")
                    throw e
                }
            }
        } else {
            showInfo(logger, "Init bytes already loaded", playableChannel, "LoadInitBytes")
        }
    }

    private fun buildHttpUrl(
        segmentTemplate: String,
        startTime: Long? = null,
        startNumber: Long? = null
    ): String {
        var result = segmentTemplate

        // Without a start time any $Time$ placeholder is left in the URL unchanged.
        if (startTime != null)
            if (result.contains("\$Time\$"))
                result = result.replace("\$Time\$", startTime.toString())

        if (result.contains("\$Bandwidth\$")) {
            result = result.replace("\$Bandwidth\$", this.bandwidth)
        }

        if (startNumber != null) {
            if (result.contains("\$Number\$"))
                result = result.replace("\$Number\$", startNumber.toString())
        }

        if (result.contains("\$RepresentationID\$")) {
            result = result.replace("\$RepresentationID\$", representationId)
        }

        // Absolute URLs, http or https, are used as given. Relative ones are joined to baseUrl
        // with exactly one slash, so "a/" and "seg.m4s" become "a/seg.m4s".
        return if (result.startsWith("http")) {
            result
        } else {
            baseUrl.removeSuffix("/") + "/" + result
        }
    }

    fun getPairByIndex(index: Int): TimeLineItem? {
        return timeline.getOrNull(index)
    }

    fun getPairByPt(presentationTime: Long): TimeLineItem? {
        // Consumes the nearest item by removing it from the timeline. Returns null when the
        // timeline is empty, and on ties the earliest item wins.
        return timeline.minByOrNull { abs(it.presentationTime - presentationTime) }?.also {
            timeline.remove(it)
        }
    }

    fun getPairByNumber(startNumber: Long): TimeLineItem? {
        // Unlike getPairByPt, this leaves the item in the timeline.
        return timeline.find { it.startNumber == startNumber }
    }

    // Returns the element with the smallest selector value; the receiver must not be empty
    private inline fun <T, R : Comparable<R>> Iterable<T>.findClosest(selector: (T) -> R): T {
        val iterator = iterator()
        var minElem = iterator.next()
        if (!iterator.hasNext()) return minElem
        var minValue = selector(minElem)
        do {
            val e = iterator.next()
            val v = selector(e)
            // The strict comparison keeps the earlier element on ties.
            if (minValue > v) {
                minElem = e
                minValue = v
            }
        } while (iterator.hasNext())
        return minElem
    }

}
