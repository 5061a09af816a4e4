package com.veldevel.ocp.analyze.service.basic;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * One histogram bucket: its key, its document count and the aggregation results computed in it.
 * An aggregation over no values, such as AVG of an empty bucket, holds null.
 */
@Getter
public class BasicBucket {

    private final String key;

    private final long count;

    private final Map<String, Double> aggregationResults = new HashMap<>();

    public BasicBucket(String key, long count) {
        this.key = key;
        this.count = count;
    }

    public void setAggregationResult(String field, Aggregator aggregator, Double value) {
        aggregationResults.put(aggregator.name() + ":" + field, value);
    }

    public Double getAggregationResult(String field, Aggregator aggregator) {
        return aggregationResults.get(aggregator.name() + ":" + field);
    }

}
