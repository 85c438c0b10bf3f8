package com.syviro.mpd.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reads and writes the exact strings onLoad and onRequest, not the constant names.
 */
public enum ActuateType {
    @JsonProperty("onLoad")
    ON_LOAD,
    @JsonProperty("onRequest")
    ON_REQUEST,
}
