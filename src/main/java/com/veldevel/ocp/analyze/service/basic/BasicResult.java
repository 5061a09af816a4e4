package com.veldevel.ocp.analyze.service.basic;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One page of documents and the total number of matches. The list is kept as given, so a caller
 * may sort it in place.
 */
@Getter
@AllArgsConstructor
public class BasicResult {

    private final List<Document> documents;

    private final long total;

}
