/*
 * Names one numeric field and the list of aggregators to compute over it, built up by chained
 * calls.
 */
package com.veldevel.ocp.analyze.service.common;

import com.veldevel.ocp.analyze.service.basic.Aggregator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The aggregators to compute over one field.
 */
@Getter
public class Aggregation {

    private final String aggregationField;

    private final List<Aggregator> aggregators = new ArrayList<>();

    public Aggregation(String aggregationField) {
        this.aggregationField = aggregationField;
    }

    /**
     * Appends in call order, keeping duplicates, and returns this so calls chain.
     */
    public Aggregation addAggregator(Aggregator aggregator) {
        aggregators.add(aggregator);
        return this;
    }

}
