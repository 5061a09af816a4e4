/*
 * Reads trace summaries page by page and counts them in time buckets or elapsed-time ranges.
 */
package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.basic.HistogramResult;
import com.veldevel.ocp.analyze.service.common.SearchResult;
import com.veldevel.ocp.analyze.service.common.TimeBucket;

import java.util.List;

/**
 * Searches trace summaries and builds time and elapsed-time histograms over them.
 */
public interface TraceSummaryQuerier {

    SearchResult<TraceSummary> queryTrace(TraceQuery query) throws Exception;

    HistogramResult<TimeBucket> timeHistogram(TraceQuery.Condition condition, int bucketCount) throws Exception;

    /**
     * Delimiters split elapsed time into ranges that ElapsedBucket reads as starting at 0, each
     * delimiter opening the next, with the last range open above.
     */
    HistogramResult<ElapsedBucket> elapsedHistogram(TraceQuery.Condition condition, List<Long> delimiters)
            throws Exception;

}
