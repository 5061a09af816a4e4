package com.veldevel.ocp.analyze.service.log;

import com.veldevel.ocp.analyze.service.basic.BasicBucket;
import com.veldevel.ocp.analyze.service.basic.HistogramResult;
import com.veldevel.ocp.analyze.service.common.SearchResult;

/**
 * Searches logs page by page, newest first, and counts them over time.
 */
public interface LogQuerier {

    SearchResult<Log> query(LogQuery query) throws Exception;

    HistogramResult<BasicBucket> timeHistogram(LogQuery.Condition condition, int bucketCount) throws Exception;

}
