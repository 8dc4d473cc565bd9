package com.adventnet.appmanager.util;

import com.adventnet.appmanager.logging.AMLog;

import java.util.regex.Pattern;

/**
 * Checks of values that are put into SQL text or read as numbers.
 */
public class AMSecurityUtil {

    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("^[0-9a-zA-Z\\-_ ]+$");
    private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("^[0-9a-zA-Z\\-_ )(\"]+$");
    private static final Pattern COLUMN_CONDITION_PATTERN = Pattern.compile("^[a-zA-Z =<>!]+$");

    public static String matchTableNamePattern(String value) {
        return match(value, TABLE_NAME_PATTERN, "table name");
    }

    public static String matchColumnNamePattern(String value) {
        return match(value, COLUMN_NAME_PATTERN, "column name");
    }

    public static String matchColumnConditionPattern(String value) {
        return match(value, COLUMN_CONDITION_PATTERN, "column condition");
    }

    private static String match(String value, Pattern pattern, String what) {
        if (value == null || !pattern.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid " + what + ": [" + value + "]");
        }
        return value;
    }

    /**
     * The value as an Integer, or null when it is missing or not a number.
     *
     * @param logInvalid whether a value that is not a number is logged
     */
    public static Integer parseInt(String value, boolean logInvalid) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            if (logInvalid) {
                AMLog.debug("AMSecurityUtil :: parseInt :: not a number :: " + value);
            }
            return null;
        }
    }
}
