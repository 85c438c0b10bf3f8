package com.syviro.mpd.data;

/** One S element of a SegmentTimeline: start t, duration d, repeat count r. */
public class Segment {
    public Long t;
    public long d;
    public Long r;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "S(t=" + t + ", d=" + d + ", r=" + r + ")";
    }

    public static class Builder {
        private final Segment segment = new Segment();

        public Builder withT(Long t) {
            segment.t = t;
            return this;
        }

        public Builder withD(long d) {
            segment.d = d;
            return this;
        }

        public Builder withR(Long r) {
            segment.r = r;
            return this;
        }

        public Segment build() {
            return segment;
        }
    }
}
