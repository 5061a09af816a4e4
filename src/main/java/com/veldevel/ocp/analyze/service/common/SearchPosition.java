package com.veldevel.ocp.analyze.service.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sort values of the last hit of a page, handed back to continue after it.
 */
public class SearchPosition {

    private final List<Object> values = new ArrayList<>();

    public SearchPosition() {
    }

    public SearchPosition(Object... values) {
        this.values.addAll(Arrays.asList(values));
    }

    public void add(Object value) {
        values.add(value);
    }

    public Object[] toArray() {
        return values.toArray();
    }

}
