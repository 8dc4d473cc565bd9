package com.me.apm.advancedsearch.model;

/**
 * Definition of one filter of the advanced search: the column it filters on, the data type of
 * its values and, optionally, the custom function that builds its condition.
 */
public class FilterComponentProperty {

    private String customFunction;
    private String customFunctionClass;
    private String columnName;
    private String type;

    public String getCustomFunction() {
        return customFunction;
    }

    public void setCustomFunction(String customFunction) {
        this.customFunction = customFunction;
    }

    public String getCustomFunctionClass() {
        return customFunctionClass;
    }

    public void setCustomFunctionClass(String customFunctionClass) {
        this.customFunctionClass = customFunctionClass;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
