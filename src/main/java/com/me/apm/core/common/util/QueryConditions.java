package com.me.apm.core.common.util;

/**
 * Operators of search filters: the operator text a filter carries and the SQL text it becomes.
 */
public enum QueryConditions {

    EQUAL_TO("=", "="),
    NOT_EQUAL_TO("!=", "<>"),
    GREATER_THAN(">", ">"),
    LIKE("LIKE", "LIKE"),
    IN("IN", "IN"),
    NOT_IN("NOT IN", "NOT IN"),
    EMPTY("EMPTY", "IS NULL"),
    NOT_EMPTY("NOT EMPTY", "IS NOT NULL");

    private final String oper;
    private final String sqlCondition;

    QueryConditions(String oper, String sqlCondition) {
        this.oper = oper;
        this.sqlCondition = sqlCondition;
    }

    public String getOper() {
        return oper;
    }

    public String getSqlCondition() {
        return sqlCondition;
    }

    /**
     * The condition whose operator text is the given text.
     *
     * @throws IllegalArgumentException when no condition has that text
     */
    public static QueryConditions fromOper(String oper) {
        for (QueryConditions condition : values()) {
            if (condition.oper.equals(oper)) {
                return condition;
            }
        }
        throw new IllegalArgumentException("Unknown query condition: " + oper);
    }

    /**
     * The value as it is bound for this condition: LIKE matches it anywhere in the text.
     */
    public String getValueToken(String value) {
        return this == LIKE ? "%" + value + "%" : value;
    }
}
