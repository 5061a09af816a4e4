package com.veldevel.ocp.analyze.service.basic;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Buckets in order and the sum of their counts.
 */
@Getter
@AllArgsConstructor
public class HistogramResult<T> {

    private final List<T> buckets;

    private final long total;

}
