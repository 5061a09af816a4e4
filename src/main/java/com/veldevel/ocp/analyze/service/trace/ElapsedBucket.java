package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.basic.BasicBucket;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Traces whose elapsed time lies in [lowerBound, upperBound); the last bucket has no upper bound.
 */
@Getter
@AllArgsConstructor
public class ElapsedBucket {

    private final long lowerBound;

    private final Long upperBound;

    private final long count;

    /**
     * The bucket key is its lower delimiter, or 0 for the first bucket, whose upper bound is then
     * the first delimiter.
     */
    public static ElapsedBucket fromBasicBucket(BasicBucket bucket, List<Long> delimiters) {
        long lower = Long.parseLong(bucket.getKey());
        int next = delimiters.indexOf(lower) + 1;
        return new ElapsedBucket(lower, next < delimiters.size() ? delimiters.get(next) : null, bucket.getCount());
    }

}
