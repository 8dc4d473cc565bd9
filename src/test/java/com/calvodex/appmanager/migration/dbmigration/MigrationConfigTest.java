/*
 * Checks that MigrationConfig loads four inputs: target database parameters from
 * working/conf/database_params.conf, table rules from migration.conf, source SQL Server connection
 * properties, and server properties, plus Tables.txt when the filter is "specific". files() writes
 * these under a temporary home and load() builds the config from them. Invalid input is expected
 * to end the process with status 1, so those cases run main in a child JVM and check its exit code
 * and output. The log home system property is set once before all tests because logging paths such
 * as MigrationLogs.logHome depend on it.
 */
package com.calvodex.appmanager.migration.dbmigration;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MigrationConfigTest {

	/**
	 * Base connection properties: port and instance are "-", the user carries a domain prefix, and
	 * the URL type is jTDS. The four backslashes in Java become two in the file, which Properties
	 * reads as one. Tests append lines, and a repeated key takes its later value.
	 */
	static final String CONN = "am.database.host=sqlhost\nam.database.port=-\nam.database.instance=-\n"
			+ "am.database.name=amdb\nam.database.user=CORP\\\\alice\nam.database.password=pw\nam.importdb.urltype=jTDS\n";

	/**
	 * The static directory is shared by all tests as the log home, while home is new for each
	 * test.
	 */
	@TempDir
	static Path logs;
	@TempDir
	Path home;

	@BeforeAll
	static void logHome() {
		System.setProperty("migration.log.home", logs.toString());
	}

	/** Writes the four files under dir (Tables.txt when given); returns the constructor's file arguments. */
	static String[] files(Path dir, String conn, String tables) throws IOException {
		Path conf = Files.createDirectories(dir.resolve("working/conf"));
		Files.writeString(conf.resolve("database_params.conf"),
				"url jdbc:postgresql://localhost:5432/amdb\nusername amuser\npassword ampass\n");
		if (tables != null) {
			Files.writeString(conf.resolve("Tables.txt"), tables);
		}
		Files.writeString(dir.resolve("migration.conf"),
				"AM_Users=Name, Bad;Col, ID\n@AM_Skip=\n\\!AM_Tmp=\n*AM_Blob=Data\n&Dyn_=\nbad;name=x\n");
		Files.writeString(dir.resolve("conn.properties"), conn);
		Files.writeString(dir.resolve("AMServer.properties"), "am.webserver.port=9090\n");
		// The array order matches the constructor: home directory, migration.conf, connection
		// file, server file.
		return new String[] { dir.toString(), dir + "/migration.conf", dir + "/conn.properties",
				dir + "/AMServer.properties" };
	}

	MigrationConfig load(String conn, String filter, String tables) throws IOException {
		String[] f = files(home, conn, tables);
		return new MigrationConfig(f[0], f[1], f[2], f[3], filter);
	}

	/** Child JVM entry for the exit paths. */
	public static void main(String[] a) throws IOException {
		// Receives the four file paths plus the filter from badInputExitsWithMessage, so the
		// constructor's exit happens in the child JVM.
		new MigrationConfig(a[0], a[1], a[2], a[3], a[4]);
	}

	@Test
	void loadsAllFilesMicrosoftNamedInstanceKerberos() throws IOException {
		MigrationConfig c = load(CONN + "am.database.instance=INST\n"
				+ "am.importdb.urltype=MicrosoftJDBC\nam.importdb.kerberos=TRUE\nam.importdb.forceencryption=true\n"
				+ "migration.batch.size=500\nmigration.fetch.size=20\nmigration.thread.pool.size=8\n", null, null);
		assertEquals(List.of("jdbc:postgresql://localhost:5432/amdb", "amuser", "ampass"),
				List.of(c.getPgsqlUrl(), c.getPgsqlUsername(), c.getPgsqlPassword()));
		Properties m = c.getMssqlProperties();
		// A named instance is written into the URL as host\instance with no port.
		assertEquals("jdbc:sqlserver://sqlhost\\INST;databaseName=amdb;", m.getProperty("url"));
		// This URL type keeps the domain prefix in the user name, and kerberos "TRUE" comes back
		// as "true".
		assertEquals(List.of("CORP\\alice", "pw", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "true", "true"),
				List.of(m.getProperty("userName"), m.getProperty("passWord"), m.getProperty("driverName"),
						m.getProperty("kerberos"), m.getProperty("migration")));
		// Forced encryption adds no ssl property with MicrosoftJDBC; compare the jTDS case, where
		// it becomes "request".
		assertNull(m.getProperty("ssl"));
		// The retry count of 3 is not set in the file, so it is the default.
		assertEquals(List.of(500, 20, 8, 3), List.of(c.getBatchSize(), c.getFetchSize(), c.getThreadPoolSize(),
				c.getRetryAttempts()));
		assertTrue(c.isParallelEnabled());
		// Table and column names come back lower-cased and trimmed, and "Bad;Col" is dropped from
		// the key list.
		assertEquals(Map.of("am_users", List.of("name", "id")), c.getTableColumnKeys());
		assertEquals(List.of("am_skip"), c.getExcludedTables());
		assertEquals(Set.of("am_tmp"), c.getPatternExcludedTables());
		assertEquals(Map.of("am_blob", List.of("data")), c.getTableWithBytesData());
		// Dynamic prefixes keep their case, unlike the table names above.
		assertEquals(Set.of("Dyn_"), c.getDynamicTablesPrefix());
		assertEquals("9090", c.getServerProperties().getProperty("am.webserver.port"));
	}

	@Test
	void bookkeepingOnLoadedConfig() throws IOException {
		MigrationConfig c = load(CONN, null, null);
		// Pieces are trimmed, empty ones are dropped, and "x;y" fails the column-name rule, while
		// "Col(1)" passes even though the same parentheses fail the table-name rule below.
		assertEquals(List.of("a", "b c", "Col(1)"), MigrationConfig.splitString(" a, b c ,,x;y ,Col(1) ", ","));
		assertEquals("AM_X", MigrationConfig.matchTableName("AM_X"));
		assertNull(MigrationConfig.matchTableName("AM_X(1)"));
		assertEquals("\"Id\"", MigrationConfig.matchColumnName("\"Id\""));
		assertNull(MigrationConfig.matchColumnName("a;b"));
		assertFalse(c.isLargerTable("am_big"));
		c.addLargerTable("AM_Big");
		// Larger tables are stored lower-cased, so the second add is a duplicate and the list
		// holds one entry.
		c.addLargerTable("am_big");
		assertTrue(c.isLargerTable("AM_BIG"));
		assertEquals(List.of("am_big"), c.getLargerTables());
		c.addTableRowCount("AM_X", 5);
		// Names are compared case-insensitively and the first count is kept, so 5 wins over 9; an
		// unknown table gives 0.
		c.addTableRowCount("am_x", 9);
		assertEquals(5, c.getTableRowCount("Am_X"));
		assertEquals(0, c.getTableRowCount("other"));
		c.addCaseSensitiveColumnTable("AM_Case");
		// Case-sensitive tables are matched by exact name, so only "AM_Case" gets the quote and
		// "am_case" gets "".
		assertEquals("\"", c.escapeColumnCharacter("AM_Case"));
		assertEquals("", c.escapeColumnCharacter("am_case"));
		assertTrue(c.getDataFilterCondition("am_resourceconfig").startsWith(" where errormsg not like"));
		assertEquals("", c.getDataFilterCondition("other"));
		assertTrue(c.getIndexDetails().isEmpty());
		c.addTableIndexDetail("t", "i1", "d1");
		// A second detail for the same table and index replaces the first, and table keys stay
		// case-sensitive, so "T" is not found.
		c.addTableIndexDetail("t", "i1", "d2");
		assertEquals(Map.of("t", Map.of("i1", "d2")), c.getIndexDetails());
		assertTrue(c.isIndexExist("t"));
		assertFalse(c.isIndexExist("T"));
		c.writeTablesToFile(List.of("a", "b"), "tables.txt");
		// The file goes to a Migration folder under the log home, one table per line.
		assertEquals(List.of("a", "b"), Files.readAllLines(Path.of(MigrationLogs.logHome, "Migration", "tables.txt")));
		assertEquals("amdb", c.getProperty("am.database.name", "x"));
		assertEquals("d", c.getProperty("missing", "d"));
	}

	/**
	 * Instance "-" gives port 1433 and the database in the path; a named instance goes into an
	 * instance= parameter. In both, the domain moves to domain= and the user name loses its
	 * prefix.
	 */
	@ParameterizedTest
	@CsvSource({ "-, jdbc:jtds:sqlserver://sqlhost:1433/amdb;domain=CORP",
			"INST, jdbc:jtds:sqlserver://sqlhost/amdb;instance=INST;domain=CORP" })
	void jtdsDomainUserDefaultAndNamedInstance(String instance, String url) throws IOException {
		Properties m = load(CONN + "am.database.instance=" + instance + "\nam.importdb.forceencryption=true\n", null,
				null).getMssqlProperties();
		// With jTDS, forced encryption becomes ssl=request, and kerberos defaults to "false".
		assertEquals(List.of(url, "alice", "net.sourceforge.jtds.jdbc.Driver", "false", "request"),
				List.of(m.getProperty("url"), m.getProperty("userName"), m.getProperty("driverName"),
						m.getProperty("kerberos"), m.getProperty("ssl")));
	}

	@Test
	void specificFilterReadsTablesTxt() throws IOException {
		// Under the "specific" filter, Tables.txt lines are trimmed, and comment and blank lines
		// are skipped. Parallel stays off even though the properties enable it.
		MigrationConfig c = load(CONN + "migration.parallel.enabled=true\n", "specific",
				"# comment\n\n AM_Users \ndbpoll\n");
		assertEquals(List.of("AM_Users", "dbpoll"), c.getGivenSpecificTables());
		assertTrue(c.isDBPollIncludedinSpecificTables());
		assertFalse(c.isParallelEnabled());
	}

	/**
	 * Each row adds one line to CONN; the last row adds an empty line and uses "specific" without
	 * writing Tables.txt.
	 */
	@ParameterizedTest
	@CsvSource({ "am.database.host=, all, Database host is missing or empty",
			"am.database.port=14x3, all, Database port is not a valid integer",
			"am.importdb.urltype=Oracle, all, Invalid URL Type specified in connection properties file : Oracle",
			"'', specific, Tables.txt file is missing at: " })
	void badInputExitsWithMessage(String line, String filter, String message) throws Exception {
		String[] f = files(home, CONN + line + "\n", null);
		// Starts a child JVM with the same java binary and class path, running this class's main;
		// redirecting stderr into stdout lets the message check see both.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java", "-cp", System.getProperty("java.class.path"), getClass().getName(), f[0], f[1], f[2], f[3],
				filter).redirectErrorStream(true).start();
		// All output is read before waitFor so the child cannot block on a full pipe, and the text
		// serves as the failure message.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor(), out);
		assertTrue(out.contains(message), out);
	}
}
