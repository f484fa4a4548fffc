/*
 * Holds a database's name, host and port plus an optional, settable partner Database. Only the
 * first three take part in equality, and the normalized URL reuses the toString form.
 */
package com.bralevo.odbms;

public class DatabaseImpl implements Database {

    private final String name;
    private final String host;
    private final int port;
    /**
     * Null until setFTSPartner is called; equals and hashCode ignore it.
     */
    private Database ftsPartner;


    public DatabaseImpl(String dbname, String dbhost, int dbport) {
        this.name = dbname;
        this.host = dbhost;
        this.port = dbport;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int hashCode() {
        // Hashing the name alone stays consistent with equals, because equal databases always
        // share a name.
        return name.hashCode();
    }

    public boolean equals(Object otherDatabase) {
        if(otherDatabase == this) {
            return true;
        } else if(otherDatabase instanceof Database) {
            Database other = (Database) otherDatabase;
            // Accepts any Database implementation, comparing its getters with this object's name,
            // host and port.
            return other.getName().equals(this.name) &&
                other.getHost().equals(this.host) &&
                other.getPort() == this.port;
        } else {
            return false;
        }
    }

    public String toString() {
        // Renders name@host:port, for example orders@dbhost:5019.
        return new StringBuilder(String.valueOf(name)).append("@").append(host).append(":").append(port).toString();
    }

    public String getNormalizedURL() {
        return toString();
    }

    public Database getFTSPartner() {
        return ftsPartner;
    }

    public void setFTSPartner(Database ftsPartner) {
        this.ftsPartner = ftsPartner;
    }
}
