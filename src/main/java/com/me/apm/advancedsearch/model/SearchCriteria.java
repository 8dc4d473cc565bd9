package com.me.apm.advancedsearch.model;

import java.util.List;

/**
 * One condition of an advanced search request: the filter it belongs to, the key (column) it
 * applies to, the operator text and the values.
 */
public class SearchCriteria {

    private int filterId;
    private String key;
    private String operator;
    private List<Object> value;

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value;
    }
}
