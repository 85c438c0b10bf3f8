package com.syviro.model

/** One segment of a track's timeline; bytes holds its download, init bytes first. */
data class TimeLineItem(
    val startTime: Long,
    val duration: Long,
    val presentationTime: Long,
    val startNumber: Long?,
    val url: String
) {
    var bytes: ByteArray? = null
}
