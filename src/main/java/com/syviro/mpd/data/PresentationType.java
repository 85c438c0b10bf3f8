package com.syviro.mpd.data;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown strings become INVALID only if the mapper enables
 * READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE.
 */
public enum PresentationType {
    @JsonProperty("static")
    STATIC, @JsonProperty("dynamic")
    DYNAMIC, @JsonEnumDefaultValue
    INVALID,
}
