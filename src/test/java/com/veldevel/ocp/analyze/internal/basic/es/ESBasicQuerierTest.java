package com.veldevel.ocp.analyze.internal.basic.es;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.analyze.service.basic.BasicQuery;
import com.veldevel.ocp.analyze.service.basic.BasicQuery.FieldCond;
import com.veldevel.ocp.analyze.service.basic.RangeHistogramQuery;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Conditions the querier refuses before any request is sent.
 */
class ESBasicQuerierTest {

    @Test
    void refusesMalformedConditions() {
        assertThrows(IllegalArgumentException.class,
            () -> ESBasicQuerier.toFieldQuery(new FieldCond("kind", BasicQuery.Op.IN, List.of())));
        assertThrows(IllegalArgumentException.class,
            () -> ESBasicQuerier.toFieldQuery(new FieldCond("kind", BasicQuery.Op.IN, "a")));
        assertThrows(IllegalArgumentException.class,
            () -> ESBasicQuerier.toFieldQuery(new FieldCond("elapsed", BasicQuery.Op.BETWEEN, 10L)));
        RangeHistogramQuery noDelimiters = new RangeHistogramQuery(
            new BasicQuery.Condition(0L, 1L, null), "elapsed", List.of());
        assertThrows(IllegalArgumentException.class,
            () -> ESBasicQuerier.builder().build().toSearchRequest(noDelimiters));
    }

}
