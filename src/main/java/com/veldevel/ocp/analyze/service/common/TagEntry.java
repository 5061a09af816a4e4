package com.veldevel.ocp.analyze.service.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A name and value, stored in a document's tags field as one string, name=value.
 */
@Getter
@AllArgsConstructor
public class TagEntry {

    private final String name;

    private final String value;

    public String toDocumentString() {
        return name + "=" + value;
    }

    /**
     * Splits at the first '='; a string without one is a name with an empty value.
     */
    public static TagEntry fromDocumentString(String str) {
        int i = str.indexOf('=');
        return i < 0 ? new TagEntry(str, "") : new TagEntry(str.substring(0, i), str.substring(i + 1));
    }

}
