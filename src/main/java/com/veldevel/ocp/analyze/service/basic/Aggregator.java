package com.veldevel.ocp.analyze.service.basic;

/**
 * Functions a histogram bucket can compute over one numeric field.
 */
public enum Aggregator {
    COUNT,
    SUM,
    AVG,
    MIN,
    MAX
}
