/*
 * STUB: replacement for the platform's database parameters parser, which no registry serves.
 * Reads a plain "key value" file with the keys url, username and password.
 */
package com.adventnet.nms.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class DBParamsParser {

    private final Properties params = new Properties();

    private DBParamsParser(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] pair = line.split("\\s+", 2);
                params.setProperty(pair[0], pair.length > 1 ? pair[1].trim() : "");
            }
        }
    }

    public static DBParamsParser getInstance(File file) throws IOException {
        return new DBParamsParser(file);
    }

    public String getURL() {
        return params.getProperty("url");
    }

    public String getUserName() {
        return params.getProperty("username");
    }

    public String getPassword() {
        return params.getProperty("password");
    }
}
