/*
 * Serializes and parses the activity-information RPC, which carries three lists: lock records,
 * transaction records and connection records. On the sending side, initialize stores the three
 * arrays and writeDataToBuffer sizes a buffer and writes a six-int header followed by the lock,
 * transaction and connection records in that order. On the receiving side, readDataFromBuffer
 * parses the same header, reads each section through the fixed-width read helpers and wraps the
 * results in a DBActivityInfo for getActivityInfo. Each write helper must emit exactly the bytes
 * its read helper consumes, in the same order, or every later record is misaligned. Dotted-number
 * identifiers and IP addresses are converted between text and packed integers in both directions.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.info.DBActivityInfo;
import com.bralevo.odbms.info.DBConnectInfo;
import com.bralevo.odbms.info.DBLockInfo;
import com.bralevo.odbms.info.DBTransactionInfo;

import java.nio.BufferUnderflowException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

/**
 * Retrieve locks, locked object occupied by transactions, connections
 * information.
 */
public final class RPC_ACTIVITY_INFO extends UtGenericRPC {

    /**
     * Outgoing arrays set by initialize and read only by writeDataToBuffer; a null array is
     * written as zero records.
     */
    DBLockInfo []lockInfo;
    DBTransactionInfo []transactionInfo;
    DBConnectInfo []connectInfo;
    /**
     * Result of the last readDataFromBuffer call; it stays null until a response has been parsed.
     */
    DBActivityInfo   activityinfo;

    public static final int TYPE = 16;

    /**
     * Operation code passed to initializeRpc when the request is prepared.
     */
    public static final int UT_GENERIC_GET_ACTIVITY_INFO = 6;

    public RPC_ACTIVITY_INFO(SocketChannel sc) {
        super(sc);
    }

    @Override
    public DBActivityInfo getActivityInfo() {
        return activityinfo;
    }

    /**
     * Stores the arrays to be serialized and registers the operation code and statistics with the
     * base RPC; sessionName is accepted here but the shown code does not store it.
     */
    public void initialize(DBLockInfo []lockInfo, DBTransactionInfo []transactionInfo,
                            DBConnectInfo []connectInfo, String sessionName, NetStatistics statistics) {
        this.lockInfo = lockInfo;
        this.transactionInfo = transactionInfo;
        this.connectInfo = connectInfo;

        super.initializeRpc(UT_GENERIC_GET_ACTIVITY_INFO, statistics);

    }


    /**
     * Reads lock, transaction and connection information from readbuffer.
     */
    @Override
    public final void readDataFromBuffer() {
        // Parsing always starts at position zero, whatever position an earlier read left behind.
        readbuffer.rewind();
        DBLockInfo []dbLockInfo;
        DBTransactionInfo []dbTransactionInfo;
        DBConnectInfo [] dbConnectInfo;

        // Each count is followed by the size of one structure, which is skipped
        int lockResultCount = readbuffer.getInt();
        // The record sizes sent in the header are discarded; the read helpers below use their own
        // fixed field widths.
        readbuffer.getInt();
        int xactResultCount = readbuffer.getInt();
        readbuffer.getInt();
        int connectResultCount = readbuffer.getInt();
        readbuffer.getInt();

        // A zero count leaves that list null rather than an empty array. A negative count is not
        // zero, so it reaches the read method, where checkCount rejects it with
        // BufferUnderflowException.
        dbLockInfo = null;
        dbTransactionInfo = null;
        dbConnectInfo = null;
        if (lockResultCount != 0) {
            dbLockInfo = readLockInfo(lockResultCount);
        }
        if (xactResultCount != 0) {
            dbTransactionInfo = readTransactionInfo(xactResultCount);
        }
        if (connectResultCount != 0) {
            dbConnectInfo = readConnectInfo(connectResultCount);
        }
        // Create DBActivityInfo from all information returned
        activityinfo = new DBActivityInfo();
        // Lists with a zero count are passed as null, so callers of getActivityInfo must handle
        // null lists.
        activityinfo.setTransactionInfo(dbTransactionInfo);
        activityinfo.setLockInfo(dbLockInfo);
        activityinfo.setConnectInfo(dbConnectInfo);
    }

    @Override
    public void writeDataToBuffer() {
        int lockcnt,transcnt,connectid;

        // Counts stay zero for null arrays, so a request with no data still carries a complete
        // header.
        int lockResultCount = 0;
        int xactResultCount = 0;
        int connectResultCount = 0;

            // Conunts the array items
        if (lockInfo != null) {
            lockResultCount = lockInfo.length;
        }
        if (transactionInfo != null) {
            xactResultCount = transactionInfo.length;
        }
        if (connectInfo != null) {
            connectResultCount = connectInfo.length;
        }

        // Set size of buffer ( 3 * 8 = 24 is control offset, every step 8 bytes)
        writeBufferSize = 24 + lockResultCount * Constants.SIZEOF_LOCKINFO + xactResultCount *
                Constants.SIZEOF_TRANSACTIONNFO + connectResultCount * Constants.SIZEOF_CONNECTINFO;

        // Allocate new buffer
        writebuffer = ByteUtil.allocate(writeBufferSize);

        // Write informaion about offset and count for each activiti (lock, transaction, and cpnnection information)
        writebuffer.putInt(lockResultCount);
        // Each section's header entry is its count followed by its record size, and the reader
        // consumes the entries in that order. For example, 2 locks, 1 transaction and no
        // connections give a buffer of 24 + 2 * SIZEOF_LOCKINFO + SIZEOF_TRANSACTIONNFO bytes,
        // where 24 covers the six 4-byte header ints.
        writebuffer.putInt(Constants.SIZEOF_LOCKINFO);

        writebuffer.putInt(xactResultCount);
        writebuffer.putInt(Constants.SIZEOF_TRANSACTIONNFO);

        writebuffer.putInt(connectResultCount);
        // 916 bytes per connection record: 4+4+256+4+256+286+32+32 = 874, then transaction id 10,
        // protocol 4, two addresses 8, two ports 4 and 16 reserved, giving 916.
        writebuffer.putInt(Constants.SIZEOF_CONNECTINFO);

        // Write independent activities in vector
        for(lockcnt=0;lockcnt<lockResultCount;lockcnt++)
        {
            String lockTransactionId,lockObject;
            int lockMode,lockFlags;

            // Each lock is written as object (8 bytes), mode (2), transaction id (10) and flags
            // (4), which is 24 bytes through putShort and putInt. This matches the order in
            // readLockInfo.
            lockTransactionId = lockInfo[lockcnt].getTransactionId();
            lockMode = lockInfo[lockcnt].getMode();
            // The lock object is turned into text here and then parsed back into numbers by
            // writeLockObject, so that text must be three dot-separated numbers; a null result is
            // written as zeros.
            lockObject = LoidUtil.asString(lockInfo[lockcnt].getLockObject());
            lockFlags = lockInfo[lockcnt].getFlags();

            writeLockObject(lockObject);
            writeLockMode(lockMode);
            writeLockTransactionId(lockTransactionId);
            writeLockFlags(lockFlags);
        }
        for(transcnt=0;transcnt<xactResultCount;transcnt++)
        {
            String transactionConnectionId, transactionName;
            int transactionFlag, transactionLockCount, transactionId;

            // The string from getTransactionId goes into the dotted 8-byte slot read by
            // readTransactionConnectionId. The int from getConnectionId goes into the last slot,
            // read by readTransactionId. The write order matches readTransactionInfo.
            transactionConnectionId = transactionInfo[transcnt].getTransactionId();
            transactionName = transactionInfo[transcnt].getName();
            transactionFlag = transactionInfo[transcnt].getFlags();
            transactionLockCount = transactionInfo[transcnt].getLockCount();
            transactionId = transactionInfo[transcnt].getConnectionId();

            writeTransactionConnectionId(transactionConnectionId);
            writeTransactionName(transactionName);
            writeTransactionFlags(transactionFlag);
            writeTransactionLockCount(transactionLockCount);
            writeTransactionId(transactionId);

        }
        for(connectid =0;connectid<connectResultCount;connectid++)
        {
            int _connectionId, _serverPid,_clientPid,_protocol;
            int _serverPort,_clientPort;

            String _serverName, _clientName, _dbName, _userName;
            String _sessionName, _longTransactionId, _serverIPAddress;
            String _clientIPAddress, reservedChars;

            _connectionId = connectInfo[connectid].getConnectionId();
            _serverPid = connectInfo[connectid].getServerPid();
            _serverName = connectInfo[connectid].getServerName();
            _clientPid = connectInfo[connectid].getClientPid();
            _clientName = connectInfo[connectid].getClientName();
            _dbName = connectInfo[connectid].getDbName();
            _userName = connectInfo[connectid].getUserName();
            _sessionName = connectInfo[connectid].getSessionName();
            _longTransactionId = connectInfo[connectid].getLongTransactionId();
            _protocol = connectInfo[connectid].getProtocol();
            _serverIPAddress = connectInfo[connectid].getServerIPAddress();
            _clientIPAddress = connectInfo[connectid].getClientIPAddress();
            _serverPort = connectInfo[connectid].getServerPort();
            _clientPort = connectInfo[connectid].getClientPort();
            // The reserved field is filled from this one-space string; readConnectInfo reads the
            // field and discards it.
            reservedChars = " ";

            // The field order must match readConnectInfo exactly, because every field has a fixed
            // width and nothing in the record marks where one field ends.
            writeConnectionId(_connectionId);
            writeServerPid(_serverPid);
            writeServerName(_serverName);
            writeClientPid(_clientPid);
            writeClientName(_clientName);
            writeDBName(_dbName);
            writeUserName(_userName);
            writeSessionName(_sessionName);
            writeXactId(_longTransactionId);
            writeProtocol(_protocol);
            writeServerIPAddress(_serverIPAddress);
            writeClientIPAddress(_clientIPAddress);
            writeServerPort(_serverPort);
            writeClientPort(_clientPort);
            writeReservedChars(reservedChars);

        }

    }

    /**
     * Builds one DBLockInfo per record. Slots whose record could not be read stay null, so the
     * array length always equals lockResultCount.
     */
    public DBLockInfo [] readLockInfo(int lockResultCount)
    {
        int lockcnt;
        DBLockInfo [] dbLockInfo;

        // checkCount runs before the array is created, so a huge or negative count from the wire
        // throws instead of allocating a large array.
        dbLockInfo = new DBLockInfo[checkCount(lockResultCount, Constants.SIZEOF_LOCKINFO)];
        for(lockcnt=0;lockcnt<lockResultCount;lockcnt++) {
            short lockMode;
            String lockObject, lockTransactionId;
            int lockFlags;

            // If fewer bytes than one record remain, the slot is left null and the loop moves on
            // without reading.
            if (readbuffer.remaining() < Constants.SIZEOF_LOCKINFO)
            {
                continue;
            }

            lockObject = readLockObject();
            lockMode = readLockMode();
            lockTransactionId = readLockTransactionId();
            lockFlags = readLockFlags();

            // Create DBLockInfo array from information returned befor
            dbLockInfo[lockcnt] = new DBLockInfo(lockFlags,
                    lockMode, lockTransactionId, LoidUtil.valueOf(lockObject));
        }

       return dbLockInfo;
    }

    /**
     * Caps a count at the number of whole records that fit in the remaining bytes. For example,
     * with 100 bytes left and a record size of 24, counts 0 to 4 pass and 5 throws. The limit is
     * measured against all remaining bytes, including sections that come later.
     */
    private int checkCount(int count, int recordSize) {
        if (count < 0 || count > readbuffer.remaining() / recordSize) {
            throw new BufferUnderflowException();
        }
        return count;
    }

    /**
     * Consumes 10 bytes: a leading short that is skipped, then two shorts and an int. For example,
     * 1, 2 and 300 become "1.2.300". The shorts are signed, so a negative value prints with a
     * minus sign.
     */
    public String readLockTransactionId() {
        short dbid1;
        short dbid2;
        int dbid3;

        String lockTransactionId;

        readbuffer.getShort();
        dbid1 = readbuffer.getShort();
        dbid2 = readbuffer.getShort();
        dbid3 = readbuffer.getInt();
        lockTransactionId = String.valueOf(dbid1) + "." + String.valueOf(dbid2) +
                    "." + String.valueOf(dbid3);
        return lockTransactionId;
    }

    /**
     * Returns the raw signed short; writeLockMode keeps only the low 16 bits of its int argument.
     */
    public short readLockMode() {
        return readbuffer.getShort();
    }

    /**
     * Same dotted layout as the transaction id but without the leading short, so it consumes only
     * 8 bytes.
     */
    public String readLockObject() {
        short dbid1;
        short dbid2;
        int dbid3;

        String lockObject;

        dbid1 = readbuffer.getShort();
        dbid2 = readbuffer.getShort();
        dbid3 = readbuffer.getInt();
        lockObject = String.valueOf(dbid1) + "." + String.valueOf(dbid2) +
                    "." + dbid3;
        return lockObject;
    }

    public int readLockFlags() {
        return readbuffer.getInt();
    }

    /**
     * Splits on the first and last dot, so "1.2.3" writes 1, 2 and 3. A null id writes 0.0.0. Text
     * with no dot throws IllegalArgumentException. With a single dot the two indexes are equal and
     * substring throws StringIndexOutOfBoundsException. A value with four parts, or outside the
     * short or int range, fails in the parse calls with NumberFormatException.
     */
    public void writeLockTransactionId(String lockTransactionId) {
        String dbid, objId1, objId2;
        int firstDot, secondDot;

        dbid = "0";
        objId1 = "0";
        objId2 = "0";
        if (lockTransactionId != null) {
            firstDot = lockTransactionId.indexOf('.');
            secondDot = lockTransactionId.lastIndexOf('.');
            if (firstDot < 0 || secondDot < 0) {
                throw new IllegalArgumentException(lockTransactionId);
            }
            dbid = lockTransactionId.substring(0, firstDot);
            objId1 = lockTransactionId.substring(firstDot + 1, secondDot);
            objId2 = lockTransactionId.substring(secondDot + 1);
        }
        // This zero short fills the slot that readLockTransactionId skips.
        writebuffer.putShort((short)0);
        writebuffer.putShort(Short.parseShort(dbid));
        writebuffer.putShort(Short.parseShort(objId1));
        writebuffer.putInt(Integer.parseInt(objId2));
    }

    /**
     * The cast keeps the low 16 bits, so the value read back equals the input only when it fits in
     * a short.
     */
    public void writeLockMode(int lockMode) {
        writebuffer.putShort((short)lockMode);
    }

    /**
     * Same parsing rules as writeLockTransactionId, but with no leading zero short, which matches
     * the 8 bytes readLockObject consumes.
     */
    public void writeLockObject(String lockObject) {
        String dbid, objId1, objId2;
        int firstDot, secondDot;

        dbid = "0";
        objId1 = "0";
        objId2 = "0";
        if (lockObject != null) {
            firstDot = lockObject.indexOf('.');
            secondDot = lockObject.lastIndexOf('.');
            if (firstDot < 0 || secondDot < 0) {
                throw new IllegalArgumentException(lockObject);
            }
            dbid = lockObject.substring(0, firstDot);
            objId1 = lockObject.substring(firstDot + 1, secondDot);
            objId2 = lockObject.substring(secondDot + 1);
        }
        writebuffer.putShort(Short.parseShort(dbid));
        writebuffer.putShort(Short.parseShort(objId1));
        writebuffer.putInt(Integer.parseInt(objId2));
    }

    public void writeLockFlags(int lockFlags) {
        writebuffer.putInt(lockFlags);
    }

    /**
     * Same pattern as readLockInfo: the count is checked against remaining bytes, short records
     * leave null slots, and the array length equals the count.
     */
    public DBTransactionInfo [] readTransactionInfo(int xactResultCount)
    {
        int transcnt;
        DBTransactionInfo [] dbTransactionInfo;

        dbTransactionInfo = new DBTransactionInfo[checkCount(xactResultCount, Constants.SIZEOF_TRANSACTIONNFO)];
        for(transcnt=0;transcnt<xactResultCount;transcnt++) {
            String transactionConnectionId, transactionName;
            int transactionFlag, transactionLockCount, transactionId;

            if (readbuffer.remaining() < Constants.SIZEOF_TRANSACTIONNFO)
            {
                continue;
            }

            // The read order is connection id, name, flags, lock count and id, the same order in
            // which writeDataToBuffer writes them.
            transactionConnectionId = readTransactionConnectionId();
            transactionName = readTransactionName();
            transactionFlag = readTransactionFlags();
            transactionLockCount = readTransactionLockCount();
            transactionId = readTransactionId();

            // Create DBTransactionInfo array from information returned befor
            dbTransactionInfo[transcnt] = new DBTransactionInfo(transactionId,
                                                        transactionFlag, transactionLockCount,
                                                        transactionName, transactionConnectionId);

        }

        return dbTransactionInfo;
    }

    /**
     * Reads two shorts and an int with no padding and joins them with dots, for example 3, 0 and
     * 42 into "3.0.42".
     */
    public String readTransactionConnectionId() {
        short dbid1;
        short dbid2;
        int dbid3;
        String transactionConnectionId;

        dbid1 = readbuffer.getShort();
        dbid2 = readbuffer.getShort();
        dbid3 = readbuffer.getInt();

        transactionConnectionId = String.valueOf(dbid1) + "." +
                String.valueOf(dbid2) + "." + String.valueOf(dbid3);
        return transactionConnectionId;
    }

    public String readTransactionName() {
        // The width 32 matches the width writeTransactionName passes to ByteUtil.putString, so
        // both sides agree on where the next field starts.
        String transactionName = ByteUtil.getString(readbuffer, 32, false);

        return transactionName;
    }

    public int readTransactionLockCount() {
        return readbuffer.getInt();
    }
    /**
     * This is the final int of each transaction record; the writer fills it from getConnectionId.
     */
    public int readTransactionId() {
        return readbuffer.getInt();
    }
    public int readTransactionFlags() {
        return readbuffer.getInt();
    }

    /**
     * Same parsing rules as writeLockObject: it writes 8 bytes, writes zeros for null, and throws
     * on text without a dot.
     */
    public void writeTransactionConnectionId(String transactionConnectionId) {
        String dbid, objId1, objId2;
        int firstDot, secondDot;

        dbid = "0";
        objId1 = "0";
        objId2 = "0";
        if (transactionConnectionId != null) {
            firstDot = transactionConnectionId.indexOf('.');
            secondDot = transactionConnectionId.lastIndexOf('.');
            if (firstDot < 0 || secondDot < 0) {
                throw new IllegalArgumentException(transactionConnectionId);
            }
            dbid = transactionConnectionId.substring(0, firstDot);
            objId1 = transactionConnectionId.substring(firstDot + 1, secondDot);
            objId2 = transactionConnectionId.substring(secondDot + 1);
        }
        writebuffer.putShort(Short.parseShort(dbid));
        writebuffer.putShort(Short.parseShort(objId1));
        writebuffer.putInt(Integer.parseInt(objId2));
    }

    public void writeTransactionName(String transactionName) {
        // Uses the same fixed width as readTransactionName.
        ByteUtil.putString(writebuffer, transactionName, 32);
    }

    public void writeTransactionLockCount(int transactionLockCount) {
        writebuffer.putInt(transactionLockCount);
    }

    public void writeTransactionId(int transactionId) {
        writebuffer.putInt(transactionId);
    }

    public void writeTransactionFlags(int transactionFlag) {
        writebuffer.putInt(transactionFlag);
    }

    /**
     * Same checking pattern as readLockInfo, applied to connection records.
     */
    public DBConnectInfo [] readConnectInfo(int connectResultCount)
    {
        int connectid;
        DBConnectInfo [] dbConnectInfo;

        dbConnectInfo = new DBConnectInfo[checkCount(connectResultCount, Constants.SIZEOF_CONNECTINFO)];
        for(connectid =0;connectid<connectResultCount;connectid++)
        {
            int _connectionId, _serverPid,_clientPid,_protocol,_serverPort,_clientPort;

            String _serverName, _clientName, _dbName, _userName;
            String _sessionName, _longTransactionId, _serverIPAddress;
            String _clientIPAddress;

            if (readbuffer.remaining() < Constants.SIZEOF_CONNECTINFO)
            {
                continue;
            }

            _connectionId = readConnectionId();
            _serverPid = readServerPid();
            _serverName = readServerName();
            _clientPid = readClientPid();
            _clientName = readClientName();
            _dbName = readDBName();
            _userName = readUserName();
            _sessionName = readSessionName();
            // Skips the zero short that writeXactId writes first; readXactId itself reads only the
            // remaining 8 bytes.
            readbuffer.getShort();
            _longTransactionId = readXactId();
            _protocol = readProtocol();
            _serverIPAddress = readServerIPAddress();
            _clientIPAddress = readClientIPAddress();
            _serverPort = readServerPort();
            _clientPort = readClientPort();
            // The reserved field is read only to advance past it; its content is dropped.
            readReservedChars();

            // Create DBConnectInfo array from information returned befor
            dbConnectInfo[connectid] = new DBConnectInfo(_clientIPAddress,
                                 _clientName, _clientPid, _clientPort, _connectionId,
                                 _dbName, _longTransactionId, _protocol,
                                 _serverIPAddress, _serverName, _serverPid,
                                 _serverPort, _userName, _sessionName);
        }

        return dbConnectInfo;
    }

    public int readConnectionId() {
        return readbuffer.getInt();
    }

    public int readServerPid() {
        return readbuffer.getInt();
    }

    public String readServerName() {
        // The widths 256, 256, 286, 32 and 32 used by these name readers match the corresponding
        // write helpers one for one.
        String _serverName = ByteUtil.getString(readbuffer, 256, false);

        return _serverName;
    }
    public int readClientPid() {
        return readbuffer.getInt();
    }

    public String readClientName() {
        String _clientName = ByteUtil.getString(readbuffer, 256, false);

        return _clientName;
    }

    public String readDBName() {
        String _dbName = ByteUtil.getString(readbuffer, 286, false);

        return _dbName;
    }

    public String readUserName() {
        String _userName = ByteUtil.getString(readbuffer, 32, false);

        return _userName;
    }

    public String readSessionName() {
        String _sessionName = ByteUtil.getString(readbuffer, 32, false);

        return _sessionName;
    }

    /**
     * Consumes 8 bytes and relies on readConnectInfo having already skipped the short that comes
     * before them.
     */
    public String readXactId() {
        short dbid1;
        short dbid2;
        int dbid3;

        String _longTransactionId;

        dbid1 = readbuffer.getShort();
        dbid2 = readbuffer.getShort();
        dbid3 = readbuffer.getInt();
        _longTransactionId = String.valueOf(dbid1) +
                    "." + String.valueOf(dbid2) +
                    "." + String.valueOf(dbid3);

        return _longTransactionId;
    }

    public int readProtocol() {
        return readbuffer.getInt();
    }

    public String readServerIPAddress() {
        int pi_server_ip_address,s0,s1,s2,s3;

        String _serverIPAddress;

        pi_server_ip_address = readbuffer.getInt();

        s0 = pi_server_ip_address & 0xFF;
        s1 = (pi_server_ip_address >> 8) & 0xFF;
        s2 = (pi_server_ip_address >> 16) & 0xFF;
        s3 = (pi_server_ip_address >> 24) & 0xFF;

        _serverIPAddress = Integer.toString(s3) + "." +
                             Integer.toString(s2) + "." +
                             Integer.toString(s1) + "." +
                             Integer.toString(s0);

        return _serverIPAddress;
    }

    public String readClientIPAddress() {
        int pi_client_ip_address,s0,s1,s2,s3;

        String _clientIPAddress;

        pi_client_ip_address = readbuffer.getInt();

        s0 = pi_client_ip_address & 0xFF;
        s1 = (pi_client_ip_address >> 8) & 0xFF;
        s2 = (pi_client_ip_address >> 16) & 0xFF;
        s3 = (pi_client_ip_address >> 24) & 0xFF;

        _clientIPAddress = Integer.toString(s3) + "." +
                             Integer.toString(s2) + "." +
                             Integer.toString(s1) + "." +
                             Integer.toString(s0);

        return _clientIPAddress;
    }

    /**
     * Masking turns the signed short into 0 to 65535, so a stored -1 is returned as 65535.
     */
    public int readServerPort() {
        short _serverPort;

        _serverPort = readbuffer.getShort();

        return _serverPort&0xFFFF;
    }

    public int readClientPort() {
        short _clientPort;

        _clientPort = readbuffer.getShort();
        return _clientPort&0xFFFF;
    }

    public String readReservedChars() {
        String reservedChars;

        // Reads the 16-byte reserved field that writeReservedChars fills.
        reservedChars = ByteUtil.getString(readbuffer, 16, false);
        return reservedChars;
    }

    public void writeConnectionId(int _connectionId) {
        writebuffer.putInt(_connectionId);
    }

    public void writeServerPid(int _serverPid) {
        writebuffer.putInt(_serverPid);
    }

    public void writeServerName(String _serverName) {
        ByteUtil.putString(writebuffer, _serverName, 256);
    }
    public void writeClientPid(int _clientPid) {
        writebuffer.putInt(_clientPid);
    }

    public void writeClientName(String _clientName) {
        ByteUtil.putString(writebuffer, _clientName, 256);
    }

    public void writeDBName(String _dbName) {
        ByteUtil.putString(writebuffer, _dbName, 286);
    }

    public void writeUserName(String _userName) {
        ByteUtil.putString(writebuffer, _userName, 32);
    }

    public void writeSessionName(String _sessionName) {
        ByteUtil.putString(writebuffer, _sessionName, 32);
    }

    /**
     * Writes 10 bytes: a zero short, then the same dotted-number layout as the lock id, with the
     * same parsing rules and exceptions.
     */
    public void writeXactId(String _longTransactionId) {
        String dbid, objId1, objId2;
        int firstDot, secondDot;

        dbid = "0";
        objId1 = "0";
        objId2 = "0";
        if (_longTransactionId != null) {
            firstDot = _longTransactionId.indexOf('.');
            secondDot = _longTransactionId.lastIndexOf('.');
            if (firstDot < 0 || secondDot < 0) {
                throw new IllegalArgumentException(_longTransactionId);
            }
            dbid = _longTransactionId.substring(0, firstDot);
            objId1 = _longTransactionId.substring(firstDot + 1, secondDot);
            objId2 = _longTransactionId.substring(secondDot + 1);
        }
        writebuffer.putShort((short)0);
        writebuffer.putShort(Short.parseShort(dbid));
        writebuffer.putShort(Short.parseShort(objId1));
        writebuffer.putInt(Integer.parseInt(objId2));
    }

    public void writeProtocol(int _protocol) {
        writebuffer.putInt(_protocol);
    }

    /**
     * Splits on dots into a string array. The loop stops at a dot in position 0, so ".1.2.3"
     * yields one part. A trailing dot adds no empty part, so "1.2.3." yields three. Two dots in a
     * row give an empty part, which later fails to parse. A null argument throws
     * NullPointerException at x.length().
     */
    private static String [] splitIP(String x) {
        ArrayList al = new ArrayList(6);
        int start = 0;
        int end = x.length();
        int pos = 0;
        while ((pos = x.indexOf('.', start)) > 0) {
            al.add(x.substring(start, pos));
            start = pos + 1;
        }
        // Adds the text after the last dot, unless the string ends with a dot.
        if (start != end) {
            al.add(x.substring(start, end));
        }
        String[] result = new String[al.size()];
        al.toArray(result);
        return result;
    }

    public void writeServerIPAddress(String _serverIPAddress) {
        String [] parts;

        parts = splitIP(_serverIPAddress);
        if (parts.length != 4) {
            throw new IllegalArgumentException(_serverIPAddress);
        }

        // The sum is built in a long so that a first part of 128 or more does not overflow during
        // the shifts; the cast back to int keeps the low 32 bits.
        long ipaddress =
            ((long)new Integer(parts[0]).intValue() << 24) +
            ((long)new Integer(parts[1]).intValue() << 16) +
            ((long)new Integer(parts[2]).intValue() << 8) +
            (long)new Integer(parts[3]).intValue();

        writebuffer.putInt((int)ipaddress);
    }

    /**
     * Same conversion and four-part check as writeServerIPAddress.
     */
    public void writeClientIPAddress(String _clientIPAddress) {
        String[] parts;

        parts = splitIP(_clientIPAddress);
        if (parts.length != 4) {
            throw new IllegalArgumentException(_clientIPAddress);
        }

        long ipaddress =
            ((long)new Integer(parts[0]).intValue() << 24) +
            ((long)new Integer(parts[1]).intValue() << 16) +
            ((long)new Integer(parts[2]).intValue() << 8) +
            (long)new Integer(parts[3]).intValue();

        writebuffer.putInt((int)ipaddress);
    }

    /**
     * The cast keeps the low 16 bits, so 65535 is stored as -1 and readServerPort masks it back to
     * 65535.
     */
    public void writeServerPort(int _serverPort) {

        writebuffer.putShort((short)_serverPort);
    }

    public void writeClientPort(int _clientPort) {
        writebuffer.putShort((short)_clientPort);
    }

    /**
     * Reserved space for future needs.
     */
    public void writeReservedChars(String reservedChars) {
        // Width 16 matches readReservedChars.
        ByteUtil.putString(writebuffer, reservedChars, 16);
    }

}
