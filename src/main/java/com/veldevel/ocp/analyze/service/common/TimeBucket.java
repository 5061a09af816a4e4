package com.veldevel.ocp.analyze.service.common;

import com.veldevel.ocp.analyze.service.basic.BasicBucket;

import java.time.Instant;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A histogram bucket over [startTime, endTime), with its count and aggregation results.
 */
@Getter
@AllArgsConstructor
public class TimeBucket {

    private final Instant startTime;

    private final Instant endTime;

    private final long count;

    private final Map<String, Double> aggregationResults;

    /**
     * The basic bucket's key is its start in epoch milliseconds.
     */
    public static TimeBucket fromBasicBucket(BasicBucket bucket, long intervalMillis) {
        Instant start = Instant.ofEpochMilli(Long.parseLong(bucket.getKey()));
        return new TimeBucket(start, start.plusMillis(intervalMillis), bucket.getCount(),
            bucket.getAggregationResults());
    }

}
