package com.syviro

import kotlinx.coroutines.withContext

/** Starts the download of [url] in the segment info's coroutine context. */
class ParseManifestScope(val segmentInfo: SegmentInfo) {
    /**
     * withContext waits for its async child, so the returned Deferred is already complete.
     */
    suspend operator fun invoke(url: String) = withContext(segmentInfo.scope.coroutineContext) {
        ParseManifestInner(segmentInfo, url).invoke(this)
    }
}
