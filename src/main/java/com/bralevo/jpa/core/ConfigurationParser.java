package com.bralevo.jpa.core;

import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactory;
import com.bralevo.odbms.util.DatabaseURLParser;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.persistence.PersistenceException;

/**
 * This class is used in order to create a {@link com.bralevo.jpa.core
 * .Configuration} instance from different sources.
 *
 */
public class ConfigurationParser {

    /**
     * A database factory used for parsing the database url.
     */
    private static DatabaseFactory jpaDatabaseFactory = new com
            .bralevo.odbms.DatabaseFactory() {
        // Makes DatabaseURLParser build jpa DatabaseImpl objects, which the cast in
        // populateConfiguration depends on.
        public com.bralevo.odbms.Database newDatabaseInstance(String dbname,
                                                              String dbhost,
                                                              int dbport) {
            return new DatabaseImpl(dbname, dbhost, dbport);
        }
    };
    /**
     * The char that delimits the different values needed for specifying
     * multiple databases.
     *
     * @see #MULTIPLE_DB_DELIMITER_REGEXP
     */
    public static final char MULTIPLE_DB_DELIMITER = '|';
    /**
     * The regular expression used for splitting an VOD URL to the different
     * values needed for specifying multiple databases.
     */
    public static final String MULTIPLE_DB_DELIMITER_REGEXP = "\\"
            + MULTIPLE_DB_DELIMITER;
    /**
     * The property name for the connection URL of the VOD instance(s).
     */
    public static final String CONNECTION_URL = "bralevo" + ".connectionURL";
    /**
     * The property name for the size of the connection pool.
     */
    public static final String CONNECTION_POOL_SIZE =
            "bralevo"
                    + ".connectionPoolSize";
    /**
     * Value must be NAMING_POLICY_FULLY_QUALIFIED or one of NAMING_POLICIES_DEFAULT; anything else
     * throws when parsed.
     */
    public static final String DEFAULT_ENTITY_NAMES = "bralevo"
            + ".defaultEntityNames";
    public static final String SUPPRESS_SCHEMA_MODIFICATION_DETECTION = "vers"
            + "ant.suppressSchemaModificationDetection";
    public static final String SCHEMA_DEFINITION = "bralevo" + ".schemaDefine";
    public static final String SCHEMA_EVOLUTION = "bralevo" + ".schemaEvolve";
    public static final String INHERIT_INDEXES = "bralevo" + ".inheritIndexes";
    public static final String QUERY_TIMEZONE = "bralevo" + ".queryTimeZone";

    /**
     * Parsed with Boolean.parseBoolean, so any value other than a case-insensitive "true" disables
     * generic access.
     */
    public static final String GENERIC_ACCESS = "bralevo.genericAccess";
    /**
     * The value corresponding to a fully qualified naming policy to be used
     * instead of the simple naming base policy.
     */
    public static final String NAMING_POLICY_FULLY_QUALIFIED =
            "fullyQualifiedClassName";

    /**
     * The values which can be used for the simple naming policy. All of them
     * have the same effect as not specifying the naming policy i.e.,
     * they cause the JPA infrastructure to use a simple name in order to
     * differentiate the persistent classes.
     *
     */
    public static final String[] NAMING_POLICIES_DEFAULT = {"",
            "JPA",
            "default",
            "shortClassName"};

    /**
     * The property name for the {@link Configuration#getFlushThreshold()}. By
     * default the value of this property should be set to 10,000.
     */
    public static final String FLUSH_THRESHOLD = "bralevo" + ".flushThreshold";

    /**
     * The property name for the {@link Configuration#getQueryBatchSize()}. By
     * default the value of this property should be set to 10,000.
     */
    public static final String QUERY_BATCH_SIZE =
            "bralevo" + ".queryBatchSize";

    /**
     * Populates the {@link com.bralevo.jpa.core.Configuration} object with the
     * property object that was passed as an argument. If the provided
     * properties do not contain the necessary data that are needed in order to
     * construct a {@link com.bralevo.jpa.core.Configuration} object, an
     * appropriate {@link javax.persistence.PersistenceException} will be
     * thrown.
     *
     * @param configuration the configuration object where the values from the
     *                      properties argument will be populated.
     * @param properties    The object which contains the property data from
     *                      where the {@link com.bralevo.jpa.core
     *                      .Configuration} object will be constructed.
     */
    public static void populateConfiguration(Configuration configuration,
                                             Properties properties) {
        // A blank URL throws, because at least one database is required.
        String conURL = properties.getProperty(CONNECTION_URL);
        if (conURL == null || conURL.trim().length() == 0) {
            throw new PersistenceException("The mandatory property '" +
                    CONNECTION_URL + "' has not been specified.");
        }

        // Example: "a|b" splits into two URLs and gives two databases; the pipe is escaped because
        // split takes a regex.
        String[] cons = conURL.split(MULTIPLE_DB_DELIMITER_REGEXP);
        com.bralevo.jpa.Database[] dbs = new com.bralevo.jpa
                .Database[cons.length];
        for (int i = 0; i < dbs.length; i++) {

            // The cast succeeds only because jpaDatabaseFactory creates jpa DatabaseImpl
            // instances.
            dbs[i] = (com.bralevo.jpa.Database) DatabaseURLParser.parseURL
                    (cons[i], jpaDatabaseFactory);
        }
        configuration.setDynamicSchemaDefinition(Boolean
                .parseBoolean(properties
                        .getProperty(SCHEMA_DEFINITION, "true")));
        configuration.setDynamicSchemaEvolution(Boolean
                .parseBoolean(properties
                        .getProperty(SCHEMA_EVOLUTION, "true")));
        configuration.setSuppressSchemaModificationDetection(Boolean
                .parseBoolean
                        (properties
                                .getProperty
                                        (SUPPRESS_SCHEMA_MODIFICATION_DETECTION,
                                                "false")));
        // A non-numeric value throws NumberFormatException, not PersistenceException; the same
        // holds for the two integer properties below.
        configuration.setConnectionPoolSize(Integer.parseInt(properties
                .getProperty(CONNECTION_POOL_SIZE, "10")));
        configuration.setInheritIndexes(Boolean.parseBoolean(properties
                .getProperty(INHERIT_INDEXES, "true")));
        configuration.setFlushThreshold(Integer.parseInt(properties
                .getProperty(FLUSH_THRESHOLD, "10000")));
        configuration.setQueryBatchSize(Integer.parseInt(properties
                .getProperty(QUERY_BATCH_SIZE, "10000")));

        String namingProp = properties.getProperty(DEFAULT_ENTITY_NAMES, "");

        // Matching is case-sensitive and exact; for example "Default" is rejected.
        if (!NAMING_POLICY_FULLY_QUALIFIED.equals(namingProp)) {
            boolean isValueValid = false;
            for (int i = 0; i < NAMING_POLICIES_DEFAULT.length; i++) {
                if (NAMING_POLICIES_DEFAULT[i].equals(namingProp)) {
                    configuration
                            .setNamingPolicy(Configuration.NamingPolicy
                                    .DEFAULT);
                    isValueValid = true;
                    break;
                }
            }
            // The message lists every accepted value, e.g. '', 'JPA', 'default', 'shortClassName',
            // 'fullyQualifiedClassName'.
            if (!isValueValid) {
                StringBuilder buf = new StringBuilder();
                for (int i = 0; i < NAMING_POLICIES_DEFAULT.length; i++) {
                    buf.append("'").append(NAMING_POLICIES_DEFAULT[i])
                            .append("', ");
                }
                buf.append("'").append(NAMING_POLICY_FULLY_QUALIFIED)
                        .append("'");

                throw new PersistenceException("Invalid value for '" +
                        DEFAULT_ENTITY_NAMES
                        + "' specified, allowed values: " + buf.toString());
            }

        } else {
            configuration
                    .setNamingPolicy(Configuration.NamingPolicy
                            .FULLY_QUALIFIED);
        }

        configuration.setDatabases(dbs);
        // All credential and FTS arrays are sized to the database count so index i lines up with
        // dbs[i].
        String[] userNames = new String[dbs.length];
        for (int i = 0; i < userNames.length; i++) {
            userNames[i] = System.getProperty("user.name");
        }
        configuration.setUsernames(userNames);
        configuration.setPasswords(new String[dbs.length]);
        configuration.setFtsDatabases(new com.bralevo.jpa
                .Database[dbs.length]);
        configuration.setFtsUsernames(new String[dbs.length]);
        configuration.setFtsPasswords(new String[dbs.length]);
        String tz = properties.getProperty(QUERY_TIMEZONE);
        if (tz != null) {
            // TimeZone.getTimeZone falls back to GMT for an unknown ID instead of failing.
            configuration.setQueryTimeZone(TimeZone.getTimeZone(tz));
        }
        configuration.setGenericAccess(Boolean.parseBoolean
                (properties.getProperty
                        (GENERIC_ACCESS, "false")));
    }

    /**
     * extracts properties for recreating an EntityManagerFactory from a {@link
     * Configuration} instance
     */
    public static Map<String, Object> extractProperties(Configuration config) {
        Map<String, Object> prop = new Hashtable<String, Object>();
        com.bralevo.jpa.Database[] dbs = config.getDatabases();
        // Throws if no databases are set; URLs are joined with '|' so populateConfiguration can
        // split them again.
        String conUrl = dbs[0].getNormalizedURL();
        // extract connection url
        for (int i = 1; i < dbs.length; i += 1) {
            conUrl = conUrl + MULTIPLE_DB_DELIMITER + dbs[i].getNormalizedURL();
        }
        prop.put(ConfigurationParser.CONNECTION_URL, conUrl);
        prop.put(ConfigurationParser.SCHEMA_DEFINITION,
                config.isDynamicSchemaDefinition());
        prop.put(ConfigurationParser.SCHEMA_EVOLUTION,
                config.isDynamicSchemaEvolution());
        prop.put(
                ConfigurationParser.SUPPRESS_SCHEMA_MODIFICATION_DETECTION,
                config.getSuppressSchemaModificationDetection());
        prop.put(ConfigurationParser.CONNECTION_POOL_SIZE,
                config.getConnectionPoolSize());
        prop.put(ConfigurationParser.INHERIT_INDEXES,
                config.inheritIndexes());
        prop.put(ConfigurationParser.FLUSH_THRESHOLD,
                config.getFlushThreshold());
        prop.put(ConfigurationParser.QUERY_BATCH_SIZE,
                config.getQueryBatchSize());
        // Stores enum and object values rather than strings, so this map cannot be fed straight
        // back to populateConfiguration as Properties.
        prop.put(ConfigurationParser.DEFAULT_ENTITY_NAMES,
                config.getNamingPolicy());
        prop.put(ConfigurationParser.QUERY_TIMEZONE,
                config.getQueryTimeZone());
        prop.put(ConfigurationParser.GENERIC_ACCESS,
                config.isGenericAccess());
        return prop;
    }

}
