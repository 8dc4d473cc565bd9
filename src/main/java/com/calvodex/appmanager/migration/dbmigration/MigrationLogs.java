package com.calvodex.appmanager.migration.dbmigration;

import java.io.File;

/**
 * Log folder of the migration: the system property migration.log.home, else "logs" under the
 * working directory. Its Migration subfolder is created when the class is loaded.
 */
public class MigrationLogs {

	public static final String logHome = System.getProperty("migration.log.home", "logs");

	static {
		new File(logHome, "Migration").mkdirs();
	}
}
