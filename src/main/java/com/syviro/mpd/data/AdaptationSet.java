package com.syviro.mpd.data;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import java.util.ArrayList;
import java.util.List;

public class AdaptationSet {
    public String contentType;
    public String mimeType;
    public String lang;
    @JacksonXmlProperty(localName = "SegmentTemplate")
    public SegmentTemplate segmentTemplate;
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "Representation")
    public List<Representation> representations = new ArrayList<>();
}
