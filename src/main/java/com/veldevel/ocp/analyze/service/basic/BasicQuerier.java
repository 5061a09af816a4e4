package com.veldevel.ocp.analyze.service.basic;

import java.io.IOException;

/**
 * Storage-neutral search over time-sliced documents: plain queries and histograms.
 */
public interface BasicQuerier {

    BasicResult query(BasicQuery query) throws IOException;

    HistogramResult<BasicBucket> histogramByInterval(TimeHistogramQuery query) throws IOException;

    HistogramResult<BasicBucket> histogramByRange(RangeHistogramQuery query) throws IOException;

}
