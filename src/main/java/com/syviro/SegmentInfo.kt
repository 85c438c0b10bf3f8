package com.syviro

import kotlinx.coroutines.CoroutineScope

/** What the ParseManifest* downloaders need: the player's HTTP client and the scope they run in. */
class SegmentInfo(val httpClient: HttpClient, val scope: CoroutineScope)
