/*
 * Builds the settings for a database migration from several files and holds them, along with state
 * that other code records during the run. The constructor calls loadConfiguration, which reads the
 * target connection from database_params.conf through DBParamsParser, turns the source connection
 * file into JDBC properties through getSqlProperties, reads per-table rules from the config file,
 * reads Tables.txt when the filter is "specific", and loads the server properties file. A missing
 * or unreadable required file, or an invalid connection value, ends the process with
 * System.exit(1) after a message. Callers then record row counts, larger tables, case-sensitive
 * tables and index details through the add methods, and read everything back through getters, most
 * of which return the stored collections themselves.
 */
package com.calvodex.appmanager.migration.dbmigration;

import com.adventnet.appmanager.util.StartUtil;
import com.adventnet.nms.util.DBParamsParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MigrationConfig {

	// Connection properties
	private Properties properties;
	/**
	 * Target connection URL and credentials, filled from database_params.conf in
	 * loadConfiguration; nothing in this class changes them afterwards.
	 */
	private String pgsqlUrl;
	private String pgsqlUsername;
	private String pgsqlPassword;
	/**
	 * Source connection settings handed to callers: only url, userName, passWord, driverName,
	 * migration, kerberos and, when forceencryption is true, ssl=request are copied here from the
	 * full properties.
	 */
	private Properties mssqlProperties = new Properties();

	// Performance tuning properties
	private int batchSize = 10000;
	/**
	 * The initial values of these tuning fields are replaced in loadConfiguration, whose own
	 * defaults differ for the batch size (100000) and the fetch size (10000).
	 */
	private int fetchSize = 1000;
	private int threadPoolSize = 4;
	private int retryAttempts = 3;
	private boolean parallelEnabled = true;
	private boolean useBulkCopy = false;
	/**
	 * Set from the constructor argument; the value "specific", in any case, turns off parallel
	 * work and makes loadConfiguration read Tables.txt.
	 */
	private String migrationFilter = null;

	// Security properties
	private String encryptionKey = null;
	/**
	 * Keys from the config file that start with *, lowercased without the *, each mapped to its
	 * lowercased column list.
	 */
	private HashMap<String, ArrayList<String>> tableWithBytesData = new HashMap<>();
	/**
	 * Config keys with no prefix character, lowercased, each mapped to their lowercased column
	 * list.
	 */
	private HashMap<String, ArrayList<String>> tableColumnKeys = new HashMap<>();

	/**
	 * Keys starting with @, lowercased and without the @; getExcludedTables returns this list
	 * itself.
	 */
	public ArrayList<String> excludedTables = new ArrayList<String>();
	/**
	 * Keys starting with !, lowercased and without the !; getPatternExcludedTables hands out a set
	 * copy.
	 */
	public ArrayList<String> patternExcludeTables = new ArrayList<String>();

	/**
	 * Keys starting with &, with the & removed but, unlike the other groups, kept in the case
	 * written.
	 */
	public ArrayList<String> dynamicTablesPrefix = new ArrayList<String>();
	/**
	 * Returned as is by getSpecificTables; nothing in this class adds to it.
	 */
	public ArrayList<String> specificTables = new ArrayList<String>();
	/**
	 * Lines of Tables.txt, trimmed, in file order and written case, with duplicates kept.
	 */
	public ArrayList<String> givenSpecificTables = new ArrayList<String>();
	// Properties object to store server configuration
	public Properties serverProperties = new Properties();
	/**
	 * Replaced by a copy in setDynamicTables.
	 */
	public ArrayList<String> dynamicTables = new ArrayList<String>();
	// DBPoll keys with string encoding
	public HashSet<String> dbPollKeysWithStringencoding = new HashSet<>();
	/**
	 * Replaced as a whole by setEncryptedColumnsMap, which stores the caller's map itself.
	 */
	private Map<String, List<String>> encryptedColumnsMap = new HashMap<String, List<String>>();
	private ArrayList<String> identityInsertTables = new ArrayList<String>();
	/**
	 * Becomes true once any Tables.txt line equals DBPOLL, ignoring case.
	 */
	private boolean isDBPollIncludedinSpecificTables = false;

	// Constants
	private final String constantsKey = "<CONSTANTS_KEY>";
	private final String stringDataType = "varchar";
	private static final String APM_TABLENAME_REGEX = "^[0-9a-zA-Z\\-_ ]+$";
	private static final String APM_COLUMNNAME_REGEX = "^[0-9a-zA-Z\\-_ )(\"]+$";
	/**
	 * Compiled once and shared by the static match methods; a name must match the whole pattern,
	 * so "orders_01" passes while "orders.v2" fails on the dot.
	 */
	private static final Pattern TABLE_NAME_PATTERN = Pattern.compile(APM_TABLENAME_REGEX);
	private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile(APM_COLUMNNAME_REGEX);
	/**
	 * Table names compared with exact case by escapeColumnCharacter, unlike largerTables and
	 * tableRowCounts, which store lowercased names.
	 */
	private ArrayList<String> tablesWithCaseSensitiveColumns = new ArrayList<String>();
	/**
	 * Upper-case table name mapped to a SQL fragment that begins with " where ", read by
	 * getDataFilterCondition.
	 */
	private HashMap<String,String> dataFilterConditions = new HashMap<String,String>();
	private ArrayList<String> largerTables = new ArrayList<String>();
	/**
	 * Lowercased table name mapped to a row count; the first count recorded for a name is kept.
	 */
	private HashMap<String,Integer> tableRowCounts = new HashMap<String,Integer>();
	/**
	 * Exact-case table name mapped to a map from index name to index detail.
	 */
	private Map<String, Map<String, String>> tableIndexDetails = new HashMap<String, Map<String, String>>();
	public String appHome = null;

	/**
	 * Stores the filter and appHome before calling loadConfiguration, which builds its file paths
	 * from appHome and checks the filter. The fixed DBPoll keys and the AM_RESOURCECONFIG filter
	 * are added after loading and do not depend on it.
	 */
	public MigrationConfig(String appHome, String configFile, String connectionProps, String serverprops,
			String filter) throws IOException {
		this.migrationFilter = filter;
		this.appHome = appHome;
		loadConfiguration(configFile, connectionProps, serverprops);
		this.dbPollKeysWithStringencoding.add("slackClientSecret");
		this.dbPollKeysWithStringencoding.add("slackClientId");
		this.dbPollKeysWithStringencoding.add("PLUGIN_AUTHTOKEN_EARKEY");
		this.dbPollKeysWithStringencoding.add("OPM_EAR_APIKEY");
		this.dataFilterConditions.put("AM_RESOURCECONFIG", " where errormsg not like 'Default Username and Password for %' ");
	}

	/**
	 * Works in a fixed order: target connection, source connection with tuning values, per-table
	 * rules, Tables.txt for the "specific" filter, then server properties. Every file-reading step
	 * that fails ends the process, so a normal return means all of these reads succeeded.
	 */
	private void loadConfiguration(String configFile, String connectionProps, String serverprops) throws IOException {

		// Load target database configuration
		DBParamsParser dbpp = DBParamsParser.getInstance(
				new File(appHome + File.separator + "working" + File.separator + "conf" + File.separator + "database_params.conf"));
	    pgsqlUrl = dbpp.getURL();
	    pgsqlUsername = dbpp.getUserName();
	    pgsqlPassword = dbpp.getPassword();

		properties = getSqlProperties(connectionProps);
		// getSqlProperties sets url, userName, passWord and driverName from its derived values, so
		// these copies carry the built URL and user, not the raw am.database.* entries.
		mssqlProperties.setProperty("url", properties.getProperty("url"));
		mssqlProperties.setProperty("userName", properties.getProperty("userName"));
		mssqlProperties.setProperty("passWord", properties.getProperty("passWord"));
		mssqlProperties.setProperty("driverName", properties.getProperty("driverName"));
		mssqlProperties.setProperty("migration", "true");
		mssqlProperties.setProperty("kerberos", properties.getProperty("kerberos", "false"));
		String forceencryption = properties.getProperty("forceencryption", "false");
		// getSqlProperties resets forceencryption to false for MicrosoftJDBC, so ssl=request is
		// added only for jTDS connections that set am.importdb.forceencryption to true.
		if ("true".equalsIgnoreCase(forceencryption)) {
			mssqlProperties.setProperty("ssl", "request");
		}
		// Load performance tuning properties
		batchSize = Integer.parseInt(properties.getProperty("migration.batch.size", "100000"));
		fetchSize = Integer.parseInt(properties.getProperty("migration.fetch.size", "10000"));
		// fetchSize is capped at a tenth of batchSize. With a batch of 100000, a fetch of 10000
		// stays 10000, while a fetch of 50000, 0 or -5 becomes 10000.
		if (fetchSize >= batchSize || fetchSize <= 0 || (batchSize / 10) < fetchSize) {
			fetchSize = batchSize / 10;
		}
		threadPoolSize = Integer.parseInt(properties.getProperty("migration.thread.pool.size", "4"));
		retryAttempts = Integer.parseInt(properties.getProperty("migration.retry.attempts", "3"));
		parallelEnabled = Boolean.parseBoolean(properties.getProperty("migration.parallel.enabled", "true"));
		useBulkCopy = Boolean.parseBoolean(properties.getProperty("migration.use.bulk.copy", "false"));

		if (migrationFilter != null && "specific".equalsIgnoreCase(migrationFilter)) {
			// Disable parallel processing for specific table migration
			parallelEnabled = false;
		}
		FileInputStream fis = null;
		File file = null;

		try {
			// The config file is a properties file: each key is a table name with an optional
			// prefix character, and each value is a comma-separated column list.
			file = new File(configFile);
			fis = new FileInputStream(file);
			Properties props = new Properties();
			props.load(fis);
			Enumeration<?> e = props.keys();
			String tbl;
			while (e.hasMoreElements()) {
				tbl = ((String) e.nextElement()).trim();
				// Blank keys are skipped first. Keys whose name after any @ ! * & prefix fails
				// TABLE_NAME_PATTERN are skipped too, and matchTableName logs each one.
				if(tbl.isEmpty() || MigrationConfig.matchTableName(tbl.replaceFirst("^[@!*&]", "")) == null) {
					continue;
				}
				// Columns are lowercased before splitting; for @, ! and & keys the value is read
				// but not stored.
				String columns = props.getProperty(tbl).trim().toLowerCase();
				if (tbl.startsWith("@")) {
					// Example: the key "@AM_Temp" adds "am_temp" to excludedTables.
					excludedTables.add(tbl.toLowerCase().substring(1));
				} else if (tbl.startsWith("!")) {
					patternExcludeTables.add(tbl.toLowerCase().substring(1));
				} else if (tbl.startsWith("*")) {
					tableWithBytesData.put(tbl.toLowerCase().substring(1), MigrationConfig.splitString(columns, ","));
				} else if (tbl.startsWith("&")) {
					// Example: the key "&Dyn_" adds "Dyn_", keeping its case.
					dynamicTablesPrefix.add(tbl.substring(1));
				} else {
					tableColumnKeys.put(tbl.toLowerCase(), MigrationConfig.splitString(columns, ","));
				}
			}
		} catch (FileNotFoundException ex) {
			StartUtil.printStr("migration.conf file is missing in sepcified path : " + file.getAbsolutePath()
					+ " Hence terminating migration.");
			System.exit(1);
		} catch (IOException ex) {
			StartUtil.printStr("Unable to read migration.conf file in sepcified path : " + file.getAbsolutePath()
					+ " due to " + ex.getMessage() + ". Hence terminating migration.");
			System.exit(1);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// Runs only for the "specific" filter; Tables.txt must be in appHome/working/conf, and a
		// missing or unreadable file ends the process.
		if ("specific".equalsIgnoreCase(migrationFilter)) {
			File specificFile = null;
			try {
				specificFile = new File(
						appHome + File.separator + "working" + File.separator + "conf" + File.separator + "Tables.txt");
			if (specificFile.exists()) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(specificFile));
					String line;
					while ((line = br.readLine()) != null) {
						line = line.trim();
						// Blank lines and lines starting with # are skipped; names keep their
						// written case, while DBPOLL is matched ignoring case.
						if (!line.isEmpty() && !line.startsWith("#")) {
							givenSpecificTables.add(line);
							if ("DBPOLL".equalsIgnoreCase(line)) {
								isDBPollIncludedinSpecificTables = true;
							}
						}
					}
				} catch (IOException e) {
					StartUtil.printStr("Error reading Tables.txt: " + e.getMessage());
					System.exit(1);
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				StartUtil.printStr(
						"Tables.txt file is missing at: " + specificFile.getAbsolutePath() + ". Hence terminating migration.");
				System.exit(1);
			}
		} catch (Exception e) {
				StartUtil.printStr("Error processing Tables.txt: " + e.getMessage());
				System.exit(1);
			}

		}

		// The server properties file is required for every filter; its keys are loaded into
		// serverProperties, which getServerProperties returns as is.
		File serverFile = null;
		try {
			serverFile = new File(serverprops);
			if (serverFile.exists()) {
				FileInputStream serverFis = null;
				try {
					serverFis = new FileInputStream(serverFile);
					serverProperties.load(serverFis);
				}catch (IOException e) {
						StartUtil.printStr("Error reading AMServer.properties: " + e.getMessage());
						System.exit(1);
					}
				finally {
						if (serverFis != null) {
							try {
								serverFis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

			} else {
				StartUtil.printStr(
						"AMServer.properties file is missing at: " + serverFile.getAbsolutePath() + ". Hence terminating migration.");
				System.exit(1);
			}
		} catch (Exception e) {
				StartUtil.printStr("Error processing AMServer.properties: " + e.getMessage());
				System.exit(1);
			}
	
	}



	/**
	 * Loads the source connection file, checks its values and adds derived keys (database,
	 * driverName, url, userName, passWord, migration, forceencryption, kerberos) to the same
	 * Properties. That object therefore still holds the raw am.* entries and the migration.*
	 * tuning keys that loadConfiguration and getProperty read.
	 */
	private Properties getSqlProperties(String sqlPropsFile) throws IOException {
		Properties connectionProps = new Properties();
		InputStream input = null;
		try {
			input = new FileInputStream(sqlPropsFile);
			// load a properties file
			connectionProps.load(input);
		} catch (IOException ex) {
			StartUtil.printStr("Unable to read connection properties file in sepcified path : " + sqlPropsFile
					+ " due to " + ex.getMessage() + ". Hence terminating migration.");
			System.exit(1);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		String database = connectionProps.getProperty("am.database.name");
		String host = connectionProps.getProperty("am.database.host");
		// A port of "-" means the default 1433; a missing port stays null, and the check below
		// rejects it.
		String port = "-".equals(connectionProps.getProperty("am.database.port")) ? "1433"
				: connectionProps.getProperty("am.database.port");
		String instance = connectionProps.getProperty("am.database.instance");
		String userWithDomainName = connectionProps.getProperty("am.database.user");
		String password = connectionProps.getProperty("am.database.password");
		String urlType = connectionProps.getProperty("am.importdb.urltype");
		String kerberos = connectionProps.getProperty("am.importdb.kerberos");
		String forceencryption = connectionProps.getProperty("am.importdb.forceencryption");
		String conString = "";
		String userName = "";
		String driverName = "";

		// Validation: host
		if (host == null || host.trim().isEmpty()) {
			StartUtil.printStr("Database host is missing or empty in the connection properties file: " + sqlPropsFile
					+ ". Hence terminating migration.");
			System.exit(1);
		}

		// Validation: port (must be a valid integer)
		if (port == null || port.trim().isEmpty()) {
			StartUtil.printStr("Database port is missing or empty in the connection properties file: " + sqlPropsFile
					+ ". Hence terminating migration.");
			System.exit(1);
		} else {
			try {
				Integer.parseInt(port);
			} catch (NumberFormatException e) {
				StartUtil
						.printStr("Database port is not a valid integer in the connection properties file: "
								+ sqlPropsFile + ". Hence terminating migration.");
				System.exit(1);
			}
		}

		// Validation: username
		if (userWithDomainName == null || userWithDomainName.trim().isEmpty()) {
			StartUtil.printStr("Database username is missing or empty in the connection properties file: " + sqlPropsFile
					+ ". Hence terminating migration.");
			System.exit(1);
		}

		// Validation: password
		if (password == null || password.trim().isEmpty()) {
			StartUtil.printStr("Database password is missing or empty in the connection properties file: " + sqlPropsFile
					+ ". Hence terminating migration.");
			System.exit(1);
		}

		// Validation: database name
		if (database == null || database.trim().isEmpty()) {
			StartUtil.printStr("Database name is missing or empty in the connection properties file: " + sqlPropsFile
					+ ". Hence terminating migration.");
			System.exit(1);
		}

		// Validation: forceencryption
		if (forceencryption != null && !forceencryption.trim().isEmpty()) {
			String fe = forceencryption.trim().toLowerCase();
			if (!(fe.equals("true") || fe.equals("false"))) {
				StartUtil.printStr("forceencryption must be 'true' or 'false' in the connection properties file: "
						+ sqlPropsFile + ". Hence terminating migration.");
				System.exit(1);
			}
			forceencryption = fe;
		} else {
			forceencryption = "false";
		}

		// Validation: kerberos
		if (kerberos != null && !kerberos.trim().isEmpty()) {
			String kb = kerberos.trim().toLowerCase();
			if (!(kb.equals("true") || kb.equals("false"))) {
				StartUtil.printStr("kerberos must be 'true' or 'false' in the connection properties file: "
						+ sqlPropsFile + ". Hence terminating migration.");
				System.exit(1);
			}
			kerberos = kb;
		} else {
			kerberos = "false";
		}

		try {
			// The database name master, in any case, is rejected and ends the process.
			if (database != null && !database.equalsIgnoreCase("master")) {

				if ("MicrosoftJDBC".equalsIgnoreCase(urlType)) {
					driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
					conString = "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + database + ";";
					// When an instance other than "-" is given, the URL becomes the host\instance
					// form, still naming the database.
					if (instance != null && !"-".equals(instance)) {
						conString = "jdbc:sqlserver://" + host + "\\" + instance + ";databaseName=" + database + ";";
					}
					userName = userWithDomainName;
					// For this URL type forceencryption is reset to false, replacing the checked
					// value.
					forceencryption = "false";

				} else if ("jTDS".equalsIgnoreCase(urlType)) {
					driverName = "net.sourceforge.jtds.jdbc.Driver";
					if (userWithDomainName.indexOf("\\") != -1) {
						// domainName case
						int beginIndex = userWithDomainName.indexOf("\\");
						userName = userWithDomainName.substring(beginIndex + 1, userWithDomainName.length());
						String domainName = userWithDomainName.substring(0, beginIndex);
						// An instance of "-", or none, means the default instance, so the port goes
						// in the URL. Named instances use "instance=" instead and carry no port.
						if (instance == null || instance.equals("-")) {
							// jtds default instance
							conString = "jdbc:jtds:sqlserver://" + host + ":" + port + "/" + database + ";domain="
									+ domainName;
						} else
							// jtds named instance with domain name
							conString = "jdbc:jtds:sqlserver://" + host + "/" + database + ";" + "instance=" + instance
									+ ";domain=" + domainName;
					} else {
						userName = userWithDomainName;
						if (instance == null || instance.equals("-"))
							// jtds default instance with sql server login
							conString = "jdbc:jtds:sqlserver://" + host + ":" + port + "/" + database;
						else
							// jtds named instance with sql server login
							conString = "jdbc:jtds:sqlserver://" + host + "/" + database + ";" + "instance=" + instance;
					}

				} else {
					// Any other am.importdb.urltype, including a missing one, ends the process.
					StartUtil.printStr("Invalid URL Type specified in connection properties file : " + urlType
							+ " Hence terminating migration.");
					StartUtil.printStr("Supported URL Types are : " + "MicrosoftJDBC and jTDS");
					System.exit(1);
				}
			} else {
				StartUtil.printStr("Database name in the target server is NULL");
				System.exit(1);
			}

			connectionProps.setProperty("database", database);
			connectionProps.setProperty("driverName", driverName);
			connectionProps.setProperty("url", conString);
			connectionProps.setProperty("userName", userName);
			connectionProps.setProperty("passWord", password);
			connectionProps.setProperty("migration", "true");
			connectionProps.setProperty("forceencryption", forceencryption);
			connectionProps.setProperty("kerberos", kerberos);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return connectionProps;

	}

	/**
	 * Splits on any single character of delimiter and drops empty tokens. It trims each token and
	 * keeps only those that pass matchColumnName, which logs each rejected one. Example: "id, name
	 * ,a.b" with "," gives [id, name], since the dot fails the column pattern.
	 */
	public static ArrayList<String> splitString(String name, String delimiter) {
		StringTokenizer tokenizer = new StringTokenizer(name, delimiter);
		ArrayList<String> arr = new ArrayList<>();
		String columnName;
		while (tokenizer.hasMoreTokens()) {
			columnName = tokenizer.nextToken().trim();
			if (!columnName.isEmpty() && MigrationConfig.matchColumnName(columnName) != null) {
				arr.add(columnName);
			}
		}
		return arr;
	}

	/**
	 * Helper method to write a list of tables to a file
	 */
	public void writeTablesToFile(List<String> tables, String fileName) {

		// The file goes under MigrationLogs.logHome/Migration and replaces any existing file of
		// that name. Write errors are reported but not thrown, so callers cannot tell that a write
		// failed.
		File file = new File(MigrationLogs.logHome + File.separator + "Migration" + File.separator + fileName);
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			for (String table : tables) {
				writer.write(table);
				writer.newLine();
			}
		} catch (IOException e) {
			StartUtil.printStr("Error writing to " + fileName + ": " + e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Set the encryption key
	 *
	 * @param key The encryption key
	 */
	public void setEncryptionKey(String key) {
		this.encryptionKey = key;
	}

	/**
	 * Set the encrypted columns map
	 *
	 * @param map The map of table names to encrypted column names
	 */
	public void setEncryptedColumnsMap(Map<String, List<String>> map) {
		this.encryptedColumnsMap = map;
	}

	public void setIdentityInsertTables(ArrayList<String> tables) {
		this.identityInsertTables = tables;
	}

	public ArrayList<String> getIdentityInsertTables() {
		return identityInsertTables;
	}

	public String getPgsqlUrl() {
		return pgsqlUrl;
	}

	public String getPgsqlUsername() {
		return pgsqlUsername;
	}

	public String getPgsqlPassword() {
		return pgsqlPassword;
	}

	public Properties getMssqlProperties() {
		return mssqlProperties;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public int getThreadPoolSize() {
		return threadPoolSize;
	}

	public int getRetryAttempts() {
		return retryAttempts;
	}

	public boolean isParallelEnabled() {
		return parallelEnabled;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public HashMap<String, ArrayList<String>> getTableWithBytesData() {
		return tableWithBytesData;
	}

	public HashMap<String, ArrayList<String>> getTableColumnKeys() {
		return tableColumnKeys;
	}

	public ArrayList<String> getExcludedTables() {
		return excludedTables;
	}

	public Set<String> getPatternExcludedTables() {
		// Returns a new set on each call, so duplicates collapse and changes to the set do not
		// reach the stored list.
		return new HashSet<String>(patternExcludeTables);
	}

	public Set<String> getDynamicTablesPrefix() {
		return new HashSet<String>(dynamicTablesPrefix);
	}
	public ArrayList<String> getDynamicTables() {
		return dynamicTables;
	}

	public String getMigrationFilter() {
		return migrationFilter;
	}

	public List<String> getSpecificTables() {
		return specificTables;
	}

	public ArrayList<String> getGivenSpecificTables() {
		return givenSpecificTables;
	}

	public HashSet<String> getDbPollKeysWithStringencoding() {
		return dbPollKeysWithStringencoding;
	}

	public boolean isDBPollIncludedinSpecificTables() {
		return isDBPollIncludedinSpecificTables;
	}

	public Properties getServerProperties() {
		return serverProperties;
	}

	public Map<String, List<String>> getEncryptedColumnsMap() {
		return encryptedColumnsMap;
	}

	public boolean isUseBulkCopy() {
		return useBulkCopy;
	}

	public String getConstantsKey() {
		return constantsKey;
	}

	public String getStringDataType() {
		return stringDataType;
	}

	/**
	 * Reads from the full connection Properties, so the raw am.* keys, the derived keys and the
	 * tuning keys can all be looked up.
	 */
	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public void setDynamicTables(List<String> tables) {
		// Stores a copy, so later changes to the caller's list are not seen here.
		this.dynamicTables = new ArrayList<>(tables);
	}

	public void addCaseSensitiveColumnTable(String tableName) {
		 // Keeps the name in the case given; escapeColumnCharacter looks it up with the same exact
		 // case.
		 if (!this.tablesWithCaseSensitiveColumns.contains(tableName)) {
			this.tablesWithCaseSensitiveColumns.add(tableName);
		}
	}

	/**
	 * Names are stored in lower case, as isLargerTable looks them up.
	 */
	public void addLargerTable(String tableName) {
		 if (!this.largerTables.contains(tableName.toLowerCase())) {
			this.largerTables.add(tableName.toLowerCase());
		}
	}

	 public ArrayList<String> getLargerTables() {
		return largerTables;
	}
	/**
	 * Checks if a table is considered a larger table for migration purposes.
	 *
	 * @param tableName The name of the table to check, matched in lowercase
	 * @return true if the table is in the larger tables collection, false otherwise
	 *         or if the larger tables collection is empty
	 */
	public boolean isLargerTable(String tableName) {
		if (this.largerTables.isEmpty()) {
			return false;
		}
		return this.largerTables.contains(tableName.toLowerCase());
	}

	public int getTableRowCount(String tableName) {
		int rowCount = 0;
				// Names are lowercased for lookup; a table never recorded gives 0, the same as a
				// table recorded with 0 rows.
				if (this.tableRowCounts.containsKey(tableName.toLowerCase())) {
			rowCount = this.tableRowCounts.get(tableName.toLowerCase());
		}
		return rowCount;
	}
	public void addTableRowCount(String tableName, int rowCount) {
		// The first count for a name wins: adding "Orders" with 10 and then "ORDERS" with 20
		// leaves 10.
		if (this.tableRowCounts.containsKey(tableName.toLowerCase())) {
			return;
		}
		this.tableRowCounts.put(tableName.toLowerCase(), rowCount);
	}

	/** Returns the value if it is a valid table name, otherwise null */
	public static String matchTableName(String value) {
		Matcher m;
		try {
			// A null value makes matcher throw a NullPointerException, which is caught here, so
			// null also gets the log line and a null result.
			m = TABLE_NAME_PATTERN.matcher(value);
			if (m.matches()) {
				return value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		StartUtil.printStr("AMSecurityUtil.matchTableName Not Matches! : Value:[" + value + "]" + ", Regex:["
				+ APM_TABLENAME_REGEX + "]");
		return null;
	}

	/**
	 * Follows the same contract as matchTableName, but its pattern also allows parentheses and
	 * double quotes, so a quoted name such as "Id" in double quotes passes.
	 */
	public static String matchColumnName(String value) {
		Matcher m;
		try {
			m = COLUMN_NAME_PATTERN.matcher(value);
			if (m.matches()) {
				return value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		StartUtil.printStr("AMSecurityUtil.matchColumnName Not Matches! : Value:[" + value + "]" + ", Regex:["
				+ APM_COLUMNNAME_REGEX + "]");
		return null;
	}

	/**
	 * Returns a double quote for tables recorded by addCaseSensitiveColumnTable, matched with
	 * exact case, and an empty string otherwise, including for null or empty names.
	 */
	public String escapeColumnCharacter(String tableName) {
		String toReturn = "";
		if(tableName != null && !tableName.isEmpty()){
			if(this.tablesWithCaseSensitiveColumns.contains(tableName)) {
				toReturn = "\"";
			}
		}
		return toReturn;
	}

	public String getDataFilterCondition(String tableName){
		// The name is upper-cased, so "am_resourceconfig" gets the where clause set in the
		// constructor; other tables get an empty string.
		return this.dataFilterConditions.getOrDefault(tableName.toUpperCase(), "");

	}

	public void addTableIndexDetail(String tableName, String indexName, String indexDetail) {
		// Creates the inner map on a table's first index; a repeated index name for the same table
		// replaces the earlier detail. Table names are not case-folded.
		tableIndexDetails.computeIfAbsent(tableName, k -> new HashMap<>()).put(indexName, indexDetail);
	}

	public Map<String, Map<String, String>> getIndexDetails() {
	    if (tableIndexDetails.isEmpty()) {
	        // When nothing is recorded this returns an immutable empty map; otherwise it returns
	        // the stored map itself, so callers' changes affect this object.
	        return Collections.emptyMap();
	    }
		return tableIndexDetails;
	}

	public boolean isIndexExist(String tableName) {
		return tableIndexDetails.containsKey(tableName);
	}

}
