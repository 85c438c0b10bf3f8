package com.syviro.mpd.data;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Period {
    public Duration start;
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "AdaptationSet")
    public List<AdaptationSet> adaptationSets = new ArrayList<>();
}
