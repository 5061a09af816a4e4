package com.veldevel.ocp.analyze.service.basic;

import com.veldevel.ocp.analyze.service.common.Aggregation;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Counts the documents of the condition in buckets of timestampInterval milliseconds, with the
 * added aggregations computed in each bucket.
 */
@Getter
public class TimeHistogramQuery {

    private final BasicQuery.Condition condition;

    private final long timestampInterval;

    private final List<Aggregation> aggregations = new ArrayList<>();

    private TimeHistogramQuery(BasicQuery.Condition condition, long timestampInterval) {
        this.condition = condition;
        this.timestampInterval = timestampInterval;
    }

    /**
     * Splits the duration into bucketCount intervals of at least 1 ms.
     */
    public static TimeHistogramQuery withAutoInterval(BasicQuery.Condition condition, long durationMillis,
            int bucketCount) {
        return new TimeHistogramQuery(condition, Math.max(1L, durationMillis / bucketCount));
    }

    public void addAggregation(Aggregation aggregation) {
        aggregations.add(aggregation);
    }

}
