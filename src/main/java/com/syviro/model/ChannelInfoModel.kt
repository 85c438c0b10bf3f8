package com.syviro.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelInfoModel(val video: List<LabelValueModel>, val audio: List<LabelValueModel>)
