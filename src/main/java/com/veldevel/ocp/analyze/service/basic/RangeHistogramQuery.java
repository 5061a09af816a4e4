package com.veldevel.ocp.analyze.service.basic;

import com.veldevel.ocp.analyze.service.common.Aggregation;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Counts the documents of the condition in the ranges that the delimiters cut groupByField into.
 */
@Getter
@RequiredArgsConstructor
public class RangeHistogramQuery {

    private final BasicQuery.Condition condition;

    private final String groupByField;

    private final List<Long> delimiters;

    private final List<Aggregation> aggregations = Collections.emptyList();

}
