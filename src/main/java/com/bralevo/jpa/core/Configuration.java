package com.bralevo.jpa.core;

import com.bralevo.jpa.Database;

import java.util.Map;
import java.util.TimeZone;

/**
 * It contains information about the configuration of a persistence unit.
 *
 */
public class Configuration {

    /**
     * Used as the initial queryBatchSize, so a Configuration that never passes through the parser
     * still loads 10000 objects per query batch.
     */
    public static final int DEFAULT_QUERY_BATCH_SIZE = 10000;

    /**
     * The possible policies that can be used to name the classes being
     * persisted.
     *
     */
    public enum NamingPolicy {
        /**
         * The default naming policy. The rule is that if a logical name has
         * been specified (i.e., through the <b>name</b> attribute of an Entity)
         * then it will be used as the name for the class being persisted. If
         * not, just the simple name (without its package) of the class being
         * persisted will be used.
         */
        DEFAULT,
        /**
         * A <b>persistent entity</b> will be known by its full name, including
         * its package. This applies also in case an Entity logical name has
         * been specified.
         */
        FULLY_QUALIFIED
    }

    /**
     * Starts as DEFAULT, so a Configuration built without the parser uses simple entity names
     * unless setNamingPolicy is called.
     */
    private NamingPolicy namingPolicy = NamingPolicy.DEFAULT;

    /**
     * The list of databases used in this configuration instance.
     */
    private Database[] databases;
    /**
     * The list of usernames used with the different databases used in this
     * configuration instance.
     */
    private String[] usernames;
    /**
     * The list of passwords used with the different databases used in this
     * configuration instance.
     */
    private String[] passwords;
    /**
     * The list of fulltext search databases used in this configuration
     * instance in order to store information for the fulltext index.
     */
    private Database ftsDatabases[];
    /**
     * The list of the usernames used with the different fulltext search
     * databases. Each username corresponds with a different fulltext search
     * database. Each fulltext search database corresponds
     * with the database that was passed in the <code>ftsDatabases</code> field.
     */
    private String ftsUsernames[];
    /**
     * The list of the passwords used with the different fulltext search
     * databases. Each password corresponds with a different fulltext search
     * database. Each fulltext search database corresponds
     * with the database that was passed in the <code>ftsDatabases</code> field.
     */
    private String ftsPasswords[];
    /**
     * If true, the schema for the application will updated in case a new
     * class is <code>retrieved</code> or <code>persisted</code> for the first
     * time.
     */
    private boolean schemaDefine;
    /**
     * If true, the schema for the application will updated in case a new
     * field is added to an existing persistent class or in case a field is
     * modified.
     */
    private boolean schemaEvolve;
    /**
     * If <code>true</code> no checks are being made to verify if there was any
     * modification to the persistent schema.
     */
    private boolean suppressSchemaModificationDetection;
    /**
     * If true an index is automatically created for the fields of a superclass.
     * That index is also automatically created for the fields of all the
     * derived classes.
     */
    private boolean inheritIndexes;
    /**
     * If true the entities can also be accessed by field name, through a {@link
     * com.bralevo.jpa.generic.DatabaseObject}.
     */
    private boolean genericAccess;

    /**
     * If true, cascade persist will be done for all the NEW instances met
     * during navigation.
     */
    private boolean doAlwaysCascadePersist = false;

    /**
     * The named queries known to this configuration, by name.
     */
    private Map<String, QueryDefinition> namedQueries;

    /**
     * The number of threads to be available for doing parallel work.
     *
     * @return The thread pool size.
     */
    public int getThreadPoolSize() {
        // Fixed value: no setter or property feeds it, so every Configuration reports a pool of 10
        // threads.
        return 0x0a;
    }

    /**
     * The size of the OID batch block to be pre-allocated for each session.
     *
     * @return The blocksize for the OID batch.
     */
    public int getOidBatchSize() {
        // Fixed value of 1024 OIDs per session block; it does not depend on any property.
        return 0x400;
    }

    /**
     * Returns the session name.
     *
     * @return The session name.
     */
    public String getSessionName() {
        // Fixed value, identical for every Configuration and not read from the properties.
        return "JPA First Test";
    }

    /**
     * Returns the client PID.
     *
     * @return The PID.
     */
    public int getClientPID() {
        // Fixed value shared by every Configuration; no property or setter changes it.
        return 0x1092;
    }

    /**
     * Returns the list of databases being used for the configuation instance.
     *
     * @return The list of databases being used for the configuation instance.
     */
    public Database[] getDatabases() {
        // Returns the stored array itself, so changes made by the caller to its elements are seen
        // by this Configuration.
        return databases;
    }

    /**
     * Returns the list of the usernames used for each of the configuration
     * instance's databases.
     *
     * @return The list of the usernames used for each of the configuration
     * instance's databases.
     */
    public String[] getUsernames() {
        // Index i holds the username for getDatabases()[i]; the parser fills every slot with the
        // JVM's user.name.
        return usernames;
    }

    /**
     * Returns the list of the passwords used for each of the configuration
     * instance's databases.
     *
     * @return The list of the passwords used for each of the configuration
     * instance's databases.
     */
    public String[] getPasswords() {
        // Index i matches getDatabases()[i]; after parsing, every slot is null.
        return passwords;
    }

    /**
     * Returns the list of fulltext search databases used for the
     * configuration instance.
     *
     * @return The fulltext search databases used for the configuration
     * instance. If no FTS database has been set, it returns null.
     */
    public Database[] getFtsDatabases() {
        // After parsing, this array has the same length as getDatabases() with every slot null, so
        // callers must check each element, not just the array.
        return ftsDatabases;
    }

    /**
     * Returns the list of the usernames used for each of the configuration
     * instances fulltext search databases.
     *
     * @return The list of the usernames used for each of the configuration
     * instances fulltext search databases. If no FTS database has
     * been set, it returns null.
     */
    public String[] getFtsUsernames() {
        // After parsing, the same length as getDatabases() with every slot null.
        return ftsUsernames;
    }

    /**
     * Returns the list of the passwords used for each of the configuration
     * instances fulltext search databases.
     *
     * @return The list of the passwords used for each of the configuration
     * instances fulltext search databases. If no FTS database has
     * been set, it returns null.
     */
    public String[] getFtsPasswords() {
        // After parsing, the same length as getDatabases() with every slot null.
        return ftsPasswords;
    }

    /**
     * Sets a list of {@link Database} instances that will be used as
     * connections from the persistence unit to the VOD.
     *
     * @param databases The VOD databases that will be used by the persistence
     *                  unit. Should not be <code>null</code>.
     */
    public void setDatabases(Database[] databases) {
        // Stored as given with no copy or null check; the parser's extractProperties reads element
        // 0 and fails on a null or empty array.
        this.databases = databases;
    }

    /**
     * Sets a list of usernames that will be used to connect to the specified VOD
     * servers. Each username will be used for the corresponding VOD server set
     * by {@link #setDatabases(Database[])}.
     *
     * @param usernames The usernames that will be used to connect to the
     *                  specified VOD servers.
     */
    public void setUsernames(String[] usernames) {
        // No length check against the databases array; callers must keep the two aligned by index.
        this.usernames = usernames;
    }

    /**
     * Sets a list of passwords that will be used to connect to the specified
     * VOD servers. Each password will be used for the corresponding VOD server
     * set by {@link #setDatabases(Database[])}.
     *
     * @param passwords The passwords that will be used to connect to the
     *                  specified VOD servers.
     */
    public void setPasswords(String[] passwords) {
        // No length check against the databases array; callers must keep the two aligned by index.
        this.passwords = passwords;
    }

    /**
     * Sets a list of VOD {@link Database} instances for fulltext search.
     * These instances are needed in case the user needs to create
     * indexes that will use the built in fulltext search.
     *
     * @param ftsDatabases A list of VOD {@link Database} instances for
     *                     fulltext search.
     */
    public void setFtsDatabases(Database[] ftsDatabases) {
        // Stored as given; the parser always sets an array of the databases' length, never null.
        this.ftsDatabases = ftsDatabases;
    }

    /**
     * The usernames that will be used for the fulltext search databases used
     * for the fulltext indexes.
     *
     * @param ftsUsernames The usernames that will be used for the fulltext
     *                     search databases used for the fulltext indexes.
     */
    public void setFtsUsernames(String[] ftsUsernames) {
        this.ftsUsernames = ftsUsernames;
    }

    /**
     * The passwords that will be used for the fulltext search databases used
     * for the fulltext indexes.
     *
     * @param ftsPasswords The passwords that will be used for the fulltext
     *                     search databases used for the fulltext indexes.
     */
    public void setFtsPasswords(String[] ftsPasswords) {
        this.ftsPasswords = ftsPasswords;
    }

    /**
     * Sets the dynamic schema definition to be used for the
     * {@link javax.persistence.EntityManagerFactory} which will be created
     * through this {@link com.bralevo.jpa.core.Configuration} instance.
     *
     * @param schemaDefine true/false to enable/disable dynamic schema
     *                     definition.
     */
    public void setDynamicSchemaDefinition(boolean schemaDefine) {
        this.schemaDefine = schemaDefine;
    }

    /**
     * Sets the dynamic schema evolution to be used for the {@link
     * javax.persistence.EntityManagerFactory} which will be created through
     * this {@link com.bralevo.jpa.core.Configuration} instance.
     *
     * @param schemaEvolve true/false to enable/disable dynamic schema
     *                     evolution.
     */
    public void setDynamicSchemaEvolution(boolean schemaEvolve) {
        this.schemaEvolve = schemaEvolve;
    }

    /**
     * Checks whether the {@link javax.persistence.EntityManagerFactory} which
     * will be created through this {@link com.bralevo.jpa.core
     * .Configuration}
     * instance will support dynamic schema definition (i.e., automatic creation
     * of the schema for persistent classes in case they are being manipulated
     * for the first time).
     *
     * @return true in case the {@link javax.persistence.EntityManagerFactory}
     * which will be created through this {@link com.bralevo.jpa.core
     * .Configuration} instance will support dynamic schema definition; false
     * otherwise.
     */
    public boolean isDynamicSchemaDefinition() {
        return schemaDefine;
    }

    /**
     * Checks whether the {@link javax.persistence.EntityManagerFactory} which
     * will be created through this {@link com.bralevo.jpa.core
     * .Configuration}
     * instance will support dynamic schema evolution (i.e., automatic
     * modification of the schema for persistent classes in case they are being
     * manipulated for the first time and their schema needs to evolve an
     * existing one).
     *
     * @return true in case the {@link javax.persistence.EntityManagerFactory}
     * which will be created through this {@link com.bralevo.jpa.core
     * .Configuration} instance will support dynamic schema evolution; false
     * otherwise.
     */
    public boolean isDynamicSchemaEvolution() {
        return schemaEvolve;
    }

    /**
     * Checks whether instances should always cascade persist when they are
     * being used.
     *
     * @return true if every time an instance is accessed, it cascades all the
     * referenced NEW instances for persist. false if this is not the case.
     */
    public boolean doAlwaysCascadePersist() {
        return doAlwaysCascadePersist;
    }

    /**
     * Sets whether instances should always cascade persist when they are being
     * used.
     *
     * @param whether true if every time an instance is accessed, it cascades
     *                all the referenced NEW instances for persist. false if
     *                this is not the case.
     */
    public void setDoAlwaysCascadePersist(boolean whether) {
        this.doAlwaysCascadePersist = whether;
    }

    /**
     * The time zone to be used for Date types in Queries.
     */
    private TimeZone queryTimeZone;
    /**
     * The size of the connection pool.
     */
    private int connectionPoolSize;

    /**
     * The number of commands created in a session after which a flush is
     * performed automatically before the next createCommand() call.
     */
    private int flushThreshold;

    /**
     * Number of objects loaded by one query in Bralevo Object Database
     * internals.
     */
    private int queryBatchSize = DEFAULT_QUERY_BATCH_SIZE;

    /**
     * Set the time zone to be used for Date types in Queries.
     */
    public void setQueryTimeZone(TimeZone timeZone) {
        this.queryTimeZone = timeZone;
    }

    /**
     * Returns the time zone to be used for QueryTime. If not yet set, returns
     * the system default.
     */
    public TimeZone getQueryTimeZone() {
        // Null means "unset": the JVM default zone is looked up on every call, so a later change
        // to the default shows up here.
        return queryTimeZone == null ? TimeZone.getDefault() : queryTimeZone;
    }

    /**
     * Returns the naming policy that has been specified for creating the
     * persistent entity names.
     *
     * @return The naming policy.
     */
    public NamingPolicy getNamingPolicy() {
        return namingPolicy;
    }

    /**
     * Sets the naming policy for the configuration instance.
     *
     * @param namingPolicy The naming policy.
     */
    public void setNamingPolicy(NamingPolicy namingPolicy) {
        // Null is accepted and would then be returned by getNamingPolicy.
        this.namingPolicy = namingPolicy;
    }

    /**
     * @return If <code>true</code> no checks are performed to verify if the
     * persistent schema has been modified.
     */
    public boolean getSuppressSchemaModificationDetection() {
        return suppressSchemaModificationDetection;
    }

    /**
     * Sets whether to suppress the schema modification detection when creating
     * the {@link javax.persistence.EntityManagerFactory} through the current
     * {@link com.bralevo.jpa.core.Configuration} instance.
     *
     * @param suppressSchemaModificationDetection Whether the schema
     *                                            modification detection
     *                                            should be suppressed when
     *                                            creating a fresh instance of
     *                                            {@link javax
     *                                            .persistence
     *                                            .EntityManagerFactory}.
     */
    public void setSuppressSchemaModificationDetection(
            boolean suppressSchemaModificationDetection) {
        this.suppressSchemaModificationDetection = suppressSchemaModificationDetection;
    }

    /**
     * Returns the desired size of the connection pool.
     *
     * @return The size of the connection pool.
     */
    public int getConnectionPoolSize() {
        return connectionPoolSize;
    }

    /**
     * Sets the desired size of the connection pool.
     *
     * @param connectionPoolSize The desired size of the connection pool.
     */
    public void setConnectionPoolSize(final int connectionPoolSize) {
        // No range check; the parser supplies 10 when the property is absent.
        this.connectionPoolSize = connectionPoolSize;
    }

    /**
     * @return true, if it is possible to access the entities by field
     */
    public boolean isGenericAccess() {
        return genericAccess;
    }

    /**
     * enables/disables access to entities by field name
     */
    public void setGenericAccess(boolean genericAccess) {
        this.genericAccess = genericAccess;
    }

    /**
     * If true an index is automatically created for the fields of a superclass.
     * That index is also automatically created for the fields of all the
     * derived classes.
     */
    public boolean inheritIndexes() {
        return inheritIndexes;
    }

    /**
     * Sets the inheritIndexes.
     * <p>
     * If true an index is automatically created for the fields of a superclass.
     * That index is also automatically created for the fields of all the
     * derived classes.
     */
    public void setInheritIndexes(boolean inheritIndexes) {
        this.inheritIndexes = inheritIndexes;
    }

    /**
     * Adds a set of named queries to the {@link Configuration} instance.
     * Queries whose names are already known are not replaced.
     *
     * @param namedQueries The named queries which will be added to the
     *                     configuration instance.
     */
    public void addNamedQueries(Map<String, QueryDefinition> namedQueries) {
        // The first map passed is kept by reference, not copied, so later merges write into the
        // caller's map.
        if (this.namedQueries == null) {
            this.namedQueries = namedQueries;
        } else {
            // The first definition seen for a name wins; later maps cannot override it. A null
            // argument throws here only when queries already exist.
            for (String name : namedQueries.keySet()) {
                if (!this.namedQueries.containsKey(name)) {
                    this.namedQueries.put(name, namedQueries.get(name));
                }
            }
        }
    }

    /**
     * Returns the named query associated with the passed name.
     *
     * @param name The name of the named query which is being searched.
     * @return The named query associated with the passed name.
     */
    public QueryDefinition getNamedQuery(String name) {
        // Returns null both before any queries were added and for an unknown name.
        if (namedQueries == null) {
            return null;
        }
        return namedQueries.get(name);
    }

    /**
     * Returns the flush threshold - i.e., the number of commands created in a
     * session after which a flush is performed automatically before the next
     * createCommand() call.
     * <p/>
     *
     * @return the flush threshold - i.e., the number of commands created in a
     * session after which a flush is performed automatically before the next
     * createCommand() call.
     */
    public int getFlushThreshold() {
        return flushThreshold;
    }

    /**
     * Sets the flush threshold - i.e., the number of commands created in a
     * session after which a flush is performed automatically before the next
     * createCommand() call.
     *
     * @param flushThreshold the flush threshold to be set.
     */
    public void setFlushThreshold(int flushThreshold) {
        // No range check here; the parser supplies 10000 when the property is absent.
        this.flushThreshold = flushThreshold;
    }

    /**
     * Returns the number of objects loaded by one query in VOD internals.
     */
    public int getQueryBatchSize() {
        return queryBatchSize;
    }


    /**
     * Sets the number of objects loaded by one query in VOD internals.
     *
     * @param queryBatchSize the number of objects loaded by one query in VOD
     *                       internals.
     */
    public void setQueryBatchSize(int queryBatchSize) {
        // No range check; values at or below zero are passed through unchanged.
        this.queryBatchSize = queryBatchSize;
    }

}
