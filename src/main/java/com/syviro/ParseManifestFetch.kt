/*
 * Downloads the bytes at the URL through the segment info's HTTP client.
 */
package com.syviro

class ParseManifestFetch(val segmentInfo: SegmentInfo, val url: String) {
    suspend operator fun invoke(): ByteArray {
        return segmentInfo.httpClient.getBytes(url)
    }
}
