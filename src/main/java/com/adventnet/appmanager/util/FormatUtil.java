package com.adventnet.appmanager.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages shown to the user, from the ApplicationResources bundle next to this class.
 */
public class FormatUtil {

    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("com.adventnet.appmanager.util.ApplicationResources");

    /**
     * The message of the key, or the key itself when the bundle has none.
     */
    public static String getString(String key) {
        try {
            return RESOURCES.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * The message of the key with {0}, {1}, ... filled from args (MessageFormat), or the key itself
     * when the bundle has none.
     */
    public static String getString(String key, String[] args) {
        try {
            return MessageFormat.format(RESOURCES.getString(key), (Object[]) args);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
