package com.veldevel.ocp.analyze.service.log;

import com.veldevel.ocp.analyze.service.common.TagEntry;
import com.veldevel.ocp.analyze.service.trace.Span;

import java.time.Instant;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One log entry of an application file.
 */
@Getter
@Setter
public class Log {

    private String app;

    private String file;

    private String level;

    private Instant logTime;

    private List<TagEntry> tags;

    private String content;

    private String error;

    /**
     * The log time in epoch microseconds, the unit of the stored timestamp field.
     */
    public long getTimestampUs() {
        return Span.instantToTimestampUs(logTime);
    }

}
