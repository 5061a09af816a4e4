package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.common.TagEntry;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A name and value stored with a span, kept as one string name=value.
 */
@Getter
@AllArgsConstructor
public class StoredEntry {

    private final String name;

    private final String value;

    /**
     * Splits at the first '=', as TagEntry does.
     */
    public static StoredEntry fromString(String str) {
        TagEntry entry = TagEntry.fromDocumentString(str);
        return new StoredEntry(entry.getName(), entry.getValue());
    }

}
