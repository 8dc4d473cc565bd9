/*
 * Writes a line to standard output, outside the server log.
 */
package com.adventnet.appmanager.util;

public class StartUtil {

    public static void printStr(String str) {
        System.out.println(str);
    }
}
