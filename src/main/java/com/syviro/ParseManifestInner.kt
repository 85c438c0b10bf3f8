/*
 * Starts the fetch as an async job in the given scope and returns a Deferred that yields the
 * bytes, or the fetch's exception, on await.
 */
package com.syviro

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class ParseManifestInner(val segmentInfo: SegmentInfo, val url: String) {
    operator fun invoke(scope: CoroutineScope): Deferred<ByteArray> {
        return scope.async {
            ParseManifestFetch(segmentInfo, url).invoke()
        }
    }
}
