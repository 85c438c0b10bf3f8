package com.syviro.mpd.data;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class Representation {
    public String id;
    public long bandwidth;
    public Integer width;
    public Integer height;
    @JacksonXmlProperty(localName = "SegmentTemplate")
    public SegmentTemplate segmentTemplate;
}
