package com.veldevel.ocp.analyze.service.basic;

import java.util.List;
import java.util.Map;

/**
 * A stored document. Every field holds a list of values; the single-value readers use the first
 * one and fall back to the default when the field is absent or empty.
 */
public class Document {

    private final Map<String, List<Object>> fields;

    public Document(Map<String, List<Object>> fields) {
        this.fields = fields;
    }

    private Object first(String name) {
        List<Object> values = fields.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = first(name);
        return value == null ? defaultValue : value.toString();
    }

    public long getLong(String name, long defaultValue) {
        Object value = first(name);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    /**
     * A number is returned as the default's type, so get("timestamp", 0L) gives a Long whatever
     * width the stored value was read with.
     */
    @SuppressWarnings("unchecked")
    public <V> V get(String name, V defaultValue) {
        Object value = first(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number && defaultValue instanceof Long) {
            return (V) Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number && defaultValue instanceof Double) {
            return (V) Double.valueOf(((Number) value).doubleValue());
        }
        return (V) value;
    }

    @SuppressWarnings("unchecked")
    public <V> List<V> getList(String name, List<V> defaultValue) {
        List<Object> values = fields.get(name);
        return values == null ? defaultValue : (List<V>) values;
    }

}
