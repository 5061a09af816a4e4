package com.veldevel.ocp.analyze.service.basic;

import java.util.Collection;

/**
 * Stores objects as documents.
 */
public interface BasicWriter<T> {

    void write(Collection<T> objects) throws Exception;

}
