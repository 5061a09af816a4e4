package com.veldevel.ocp.analyze.service.basic;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * A search over the time window of its condition. Values in after continue a search after the
 * hit with those sort values, in sortBy order.
 */
@Getter
@Builder
public class BasicQuery {

    private final Condition condition;

    @Builder.Default
    private final String[] sortBy = new String[0];

    private final SorterOrder sorterOrder;

    private final Object[] after;

    private final int skip;

    private final int limit;

    private final String distinctField;

    private final String[] fetchFields;

    /**
     * The common type of field and bool conditions.
     */
    public interface SubCondition {
    }

    /**
     * A comparison of one field with a value; BETWEEN and IN take a list.
     */
    @Getter
    public static class FieldCond implements SubCondition {

        private final String name;

        private final Op op;

        private final Object value;

        public FieldCond(String name, Object value) {
            this(name, Op.EQ, value);
        }

        public FieldCond(String name, Op op, Object value) {
            this.name = name;
            this.op = op;
            this.value = value;
        }
    }

    /**
     * Sub-conditions joined by AND, OR or NOT, in the order they were added.
     */
    public static class BoolCond implements SubCondition {

        @Getter
        private final Bool type;

        private final List<SubCondition> subConditions = new ArrayList<>();

        public BoolCond(Bool type) {
            this.type = type;
        }

        public BoolCond add(SubCondition subCondition) {
            subConditions.add(subCondition);
            return this;
        }

        public List<SubCondition> subConditions() {
            return subConditions;
        }
    }

    public enum Bool {
        AND,
        OR,
        NOT;

        public BoolCond newCond() {
            return new BoolCond(this);
        }
    }

    public enum Op {
        EQ,
        GTE,
        GT,
        LTE,
        LT,
        BETWEEN,
        IN,
        PREFIX,
        MATCH
    }

    public enum SorterOrder {
        ASC,
        DESC
    }

    /**
     * The time window [startTime, endTime) and an optional sub-condition.
     */
    @Getter
    public static class Condition {

        private final Instant startTime;

        private final Instant endTime;

        private final SubCondition subCondition;

        public Condition(Instant startTime, Instant endTime, SubCondition subCondition) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.subCondition = subCondition;
        }

        public Condition(long startMillis, long endMillis, SubCondition subCondition) {
            this(Instant.ofEpochMilli(startMillis), Instant.ofEpochMilli(endMillis), subCondition);
        }
    }

}
