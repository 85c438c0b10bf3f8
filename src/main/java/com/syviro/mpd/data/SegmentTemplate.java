package com.syviro.mpd.data;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import java.util.List;

/** DASH defaults: timescale 1, startNumber 1. */
public class SegmentTemplate {
    public String media;
    public String initialization;
    public Long duration;
    public long timescale = 1;
    public Long startNumber = 1L;
    public Long presentationTimeOffset;
    @JacksonXmlElementWrapper(localName = "SegmentTimeline")
    @JacksonXmlProperty(localName = "S")
    public List<Segment> segmentTimeline;
}
