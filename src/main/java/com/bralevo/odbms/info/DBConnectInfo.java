/*
 * Holds a snapshot of one client connection: client and server addresses, names, process ids and
 * ports, plus the connection id, database name, transaction id, protocol, user and session name.
 * The constructor sets every value once, and they are read back through getters; there are no
 * setters. toString lays out all fourteen fields with one labelled, tab-indented line each.
 */
package com.bralevo.odbms.info;

public class DBConnectInfo {

    // Fields 
    String clientIPAddress;
    String clientName;
    /**
     * Pids and ports are stored as plain ints, with no range checks anywhere in this class.
     */
    int clientPid;
    int clientPort;
    int connectionId;
    String dbName;
    /**
     * The transaction id is kept as a String, while the connection id is an int.
     */
    String longTransactionId;
    int protocol;
    String serverIPAddress;
    String serverName;
    int serverPid;
    int serverPort;
    String userName;
    String sessionName;

    /**
     * contructor for the DBConnectInfo object
     */
    public DBConnectInfo(
        String clientIPAddress,
        String clientName,
        int clientPid,
        int clientPort,
        int connectionId,
        String dbName,
        String longTransactionId,
        int protocol,
        String serverIPAddress,
        String serverName,
        int serverPid,
        int serverPort,
        String userName,
        String sessionName) {

        // Arguments are stored as given, with no checks, so null strings are kept and later
        // returned by the getters.
        this.clientIPAddress = clientIPAddress;
        this.clientName = clientName;
        this.clientPid = clientPid;
        this.clientPort = clientPort;
        this.connectionId = connectionId;
        this.dbName = dbName;
        this.longTransactionId = longTransactionId;
        this.protocol = protocol;
        this.serverIPAddress = serverIPAddress;
        this.serverName = serverName;
        this.serverPid = serverPid;
        this.serverPort = serverPort;
        this.userName = userName;
        this.sessionName = sessionName;
    }

    /**     
     * @return  client IpAddres  
     */
    public String getClientIPAddress() {
        return clientIPAddress;
    }

    /**     
     * @return  client Name  
     */
    public String getClientName() {
        return clientName;
    }

    /**     
     * @return  client pid  
     */
    public int getClientPid() {
        return clientPid;
    }

    /**     
     * @return  client Port  
     */
    public int getClientPort() {
        return clientPort;
    }

    /**     
     * @return  connection Id  
     */
    public int getConnectionId() {
        return connectionId;
    }
    
    /**     
     * @return  database name  
     */
    public String getDbName() {
        return dbName;
    }

    /**     
     * @return  long transaction Id  
     */
    public String getLongTransactionId() {
        return longTransactionId;
    }

    /**     
     * @return  protocol  
     */
    public int getProtocol() {
        return protocol;
    }

    /**     
     * @return  server IPAddress  
     */
    public String getServerIPAddress() {
        return serverIPAddress;
    }

    /**     
     * @return  server Name  
     */
    public String getServerName() {
        return serverName;
    }

    /**     
     * @return  server Pid  
     */
    public int getServerPid() {
        return serverPid;
    }

    /**     
     * @return  server Port  
     */
    public int getServerPort() {
        return serverPort;
    }

    /**     
     * @return  user name  
     */
    public String getUserName() {
        return userName;
    }

    /**     
     * @return  session name  
     */
    public String getSessionName() {
        return sessionName;
    }

    /**     
     * @return the DBConnectInfo attributes as a String  
     */
    public String toString() {
        // After the header line DBDBConnectInfo, each field follows a newline and a tab as name:
        // value; for example, clientPort 5000 adds a line reading clientPort: 5000. String
        // concatenation prints a null field as null.
        return "DBDBConnectInfo: \n\t"
            + "clientIPAddress: "
            + clientIPAddress
            + "\n\t"
            + "clientName: "
            + clientName
            + "\n\t"
            + "clientPid: "
            + clientPid
            + "\n\t"
            + "clientPort: "
            + clientPort
            + "\n\t"
            + "connectionId: "
            + connectionId
            + "\n\t"
            + "dbName: "
            + dbName
            + "\n\t"
            + "longTransactionId: "
            + longTransactionId
            + "\n\t"
            + "protocol: "
            + protocol
            + "\n\t"
            + "serverIPAddress: "
            + serverIPAddress
            + "\n\t"
            + "serverName: "
            + serverName
            + "\n\t"
            + "serverPid: "
            + serverPid
            + "\n\t"
            + "serverPort: "
            + serverPort
            + "\n\t"
            + "userName: "
            + userName
            + "\n\t"
            + "sessionName: "
            + sessionName;

    }

}
