package com.adventnet.appmanager.util;

public class MathUtil {

    /**
     * part as a percentage of total; 0 when total is 0.
     */
    public static double calculatePercentage(double part, double total) {
        return total == 0 ? 0 : part * 100 / total;
    }
}
