package com.syviro.mpd;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.syviro.exception.ManifestParseException;
import com.syviro.mpd.data.MPD;

/** Reads a DASH manifest; only the elements and attributes in com.syviro.mpd.data are kept. */
public class MPDParser {
    private final XmlMapper mapper = XmlMapper.builder()
            .addModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE)
            .build();

    public MPD parse(String manifest) throws ManifestParseException {
        try {
            return mapper.readValue(manifest, MPD.class);
        } catch (Exception e) {
            throw new ManifestParseException(e.getMessage());
        }
    }
}
