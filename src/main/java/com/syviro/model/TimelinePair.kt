package com.syviro.model

data class TimelinePair(val vItem: TimeLineItem, val aItem: TimeLineItem)
