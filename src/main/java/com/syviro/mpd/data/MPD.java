package com.syviro.mpd.data;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class MPD {
    public PresentationType type = PresentationType.STATIC;
    public Instant availabilityStartTime;
    public Duration minimumUpdatePeriod;
    public Duration suggestedPresentationDelay;
    public Duration maxSegmentDuration;
    @JacksonXmlProperty(localName = "BaseURL")
    public String baseUrl;
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "Period")
    public List<Period> periods = new ArrayList<>();
}
