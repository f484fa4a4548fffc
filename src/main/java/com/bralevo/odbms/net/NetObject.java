/*
 * Holds one database object's identity, lock, flag and status fields together with a ByteBuffer of
 * its serialized data, and reads and writes typed values at given offsets in that buffer.
 * Fixed-size values are put and got at absolute positions, while strings, dynamic types and lists
 * store an 8-byte header of length and offset at their field position and append their data at the
 * buffer's current position, which therefore serves as the append point. The write sequence is
 * allocate, which sizes the buffer and places the position just past the 4-aligned fixed area,
 * then the write calls, which grow the buffer through expand as needed, then preWriteCallback,
 * which records the length, pads and flips the buffer. On the receiving side readMetaInfo fills
 * the identity fields from a separate buffer, setBytes and setReadable install the data, and the
 * read methods decode it. Equality and hashing depend only on the loid.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/** 
 * Base class for all VOD aware classes including persistable objects. This
 * handles allocating a NetObject and reading/writing primitives from it.
 */
public class NetObject {
  /**
   * LOGGING is evaluated once when the class loads, so each guarded log call below costs only a
   * field test when it is false, and a later change of log level is not picked up by this class.
   */
  private static final boolean LOGGING = PackageHelper.isLoggable( NetObject.class );
  private static final Logger  LOGGER  = PackageHelper.getLogger();
  private static final String  LOGNAME = NetObject.class.getName();

  /** Grow buffers in increments up to this size or else just allocate buffer to needed size. */
  private static final int               BUFFER_EXTENSION_LIMIT = 16384;
  /**
   * Shared zero-capacity buffer that getByteBuffer(int) returns for a zero or negative stored
   * length; the readDynamicType methods see its limit of 0 and return their NULL or empty
   * constants instead.
   */
  private static final ByteBuffer        EMPTY_BUFFER           = ByteBuffer
          .allocate( 0 );
  /**
   * Lock modes stored through setLock; the values run from 0 to 6 plus 11. The _lock field starts
   * at -1, which is distinct from NOLOCK and is also what clear and release restore.
   */
  public static final short              NOLOCK                 = 0;
  public static final short              WLOCK                  = 1;
  public static final short              ULOCK                  = 2;
  public static final short              RLOCK                  = 3;
  public static final short              IWLOCK                 = 4;
  public static final short              IRLOCK                 = 5;
  public static final short              RIWLOCK                = 6;
  public static final short              RIRLOCK                = 11;
  /**
   * Bits of _flags; each flag, including IGNORE_ERROR_ON_DELETE_FLAG with value 8, is a distinct
   * power of two, so the setters can set and clear them independently with OR and AND-NOT.
   */
  protected static final byte            NEW_OBJ_FLAG           = 1;
  protected static final byte            DELETED_OBJ_FLAG       = 2;
  protected static final byte            SCHEMA_OBJ_FLAG        = 4;
  
  protected static final byte IGNORE_ERROR_ON_DELETE_FLAG = 8;

  /**
   * Buffer life cycle: CLEAR after clear or release, ALLOCATED after allocate, WRITEABLE once
   * preWriteCallback has flipped the buffer, READABLE after setReadable.
   */
  protected static final byte CLEAR_STATUS               = 0;
  protected static final byte ALLOCATED_STATUS           = 1;
  protected static final byte READABLE_STATUS            = 2;
  protected static final byte WRITEABLE_STATUS           = 3;

  /**
   * Server meta fields; readMetaInfo fills the two status bytes, the index and the length from its
   * arguments and the four identifiers from a received buffer. _smLen stays -1 until a length is
   * known, and preWriteCallback sets it to the number of data bytes written.
   */
  protected byte       _smStsOm   = 0;
  protected byte       _smStsSm   = 0;
  protected short      _smNdx     = -1;
  protected int        _smLen     = -1;
  protected long       _smLoid;
  protected int        _smClsId   = -1;
  protected long       _smClsLoid;
  protected long       _smParLoid;

  /** Bit set of the *_OBJ_FLAG values. */
  protected byte       _flags;
  
  /** Buffer state, one of the *_STATUS values. */
  protected byte       _status;

  /** Locking state of object. */
  protected short      _lock      = -1;
  /** Timestamp of the object. */
  protected int        _timestamp;

  /** Serialized data of the object. */
  private ByteBuffer           _bytes;

  /**
   * Leaves every field at its declared default, so the loid is 0 until readMetaInfo or a subclass
   * assigns it.
   */
  protected NetObject() {
  }

  /**
   * Creates the object with the given loid.
   */
  public NetObject( final long loid ) {
    if (LOGGING) {
      LOGGER.entering( LOGNAME, "NetObject", LoidUtil.asString( loid ) );
    }

    // Only the loid is set here; the class loid keeps the default 0 and the class id stays -1.
    _smLoid = loid;

    if (LOGGING) {
      LOGGER.exiting( LOGNAME, "NetObject" );
    }
  }

  /**
   * Creates the object with the given loid and class loid.
   */
  public NetObject( final long loid, final long cls ) {
    if (LOGGING) {
      LOGGER.entering( LOGNAME, "NetObject", new Object[]{LoidUtil
              .asString( loid ), LoidUtil.asString( cls )} );
    }

    _smLoid = loid;
    // The class loid is returned by getSmClsLoid; the numeric class id _smClsId still stays -1
    // until readMetaInfo supplies it.
    _smClsLoid = cls;

    if (LOGGING) {
      LOGGER.exiting( LOGNAME, "NetObject" );
    }
  }

  /**
   * Returns the same value as getSmLoid without logging; being final, subclasses cannot change the
   * identity that equals and hashCode rely on.
   */
  final public long getLOID() {
    return _smLoid;
  }

  /**
   * <p>
   * Get the smClsLoid.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   * @return the smClsLoid as a <code>long</code> value.
   */
  final public long getSmClsLoid() {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "smClsLoid is [{0}]", LoidUtil
              .asString( _smClsLoid ) );
    }

    return _smClsLoid;
  }

  /**
   * <p>
   * Get the smLoid.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   * @return the smLoid as a <code>long</code> value.
   */
  final public long getSmLoid() {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "smLoid is [{0}]", LoidUtil
              .asString( _smLoid ) );
    }

    return _smLoid;
  }

  /**
   * <p>
   * Get the smStsOm.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   * @return the smStsOm as a <code>byte</code> value.
   */
  final public byte getSmStsOm() {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "smStsOm is [{0}]", new Integer(
              _smStsOm ) );
    }

    return _smStsOm;
  }

  /**
   * <p>
   * Get the smStsSm.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   * @return the smStsSm as a <code>byte</code> value.
   */
  final public byte getSmStsSm() {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "smStsSm is [{0}]", new Integer(
              _smStsSm ) );
    }

    return _smStsSm;
  }

  /**
   * <p>
   * Get the smNdx.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   * @return the smNdx as a <code>short</code> value.
   */
  final public short getSmNdx() {
    if (LOGGING) {
      LOGGER
              .log( com.bralevo.odbms.common.Level.FINER, "smNdx is [{0}]", new Integer( _smNdx ) );
    }

    return _smNdx;
  }

  /**
   * <p>
   * Get the smLen.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   * @return the smLen as an <code>int</code> value.
   */
  final public int getSmLen() {
    if (LOGGING) {
      LOGGER
              .log( com.bralevo.odbms.common.Level.FINER, "smLen is [{0}]", new Integer( _smLen ) );
    }

    return _smLen;
  }

  /**
   * <p>
   * Get the smClsId.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   * @return the smClsId as an <code>int</code> value.
   */
  final public int getSmClsId() {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "smClsId is [{0}]", new Integer(
              _smClsId ) );
    }

    return _smClsId;
  }

  /**
   * <p>
   * Get the smParLoid.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   * @return the smParLoid as a <code>long</code> value.
   */
  final public long getSmParLoid() {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "smParLoid is [{0}]", LoidUtil
              .asString( _smParLoid ) );
    }

    return _smParLoid;
  }

  /**
   * <p>
   * Get the lock.
   * </p>
   * 
   * @return the lock as a <code>short</code> value.
   */
  final public short getLock() {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "lock is [{0}]", new Integer( _lock  ) );
    }

    return _lock;
  }

  /**
   * <p>
   * Get the timestamp.
   * </p>
   * 
   * @return the timestamp as an <code>int</code> value.
   */
  final public int getTimestamp() {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "timestamp is [{0}]", new Integer( _timestamp ) );
    }

    return _timestamp;
  }
  
  /**
   * <p>
   * Increment the timestamp.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   */
  final public void incrementTimestamp() {
  	// Plain increment with no synchronization; at Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
  	_timestamp++;
  }

  /**
   * <p>
   * Test the SchemaFlag.
   * </p>
   * 
   * @return the SchemaFlag as a <code>boolean</code> value.
   */
  final public boolean isSchema() {
    // The schema bit survives clear and release, unlike the new and deleted bits, so a schema
    // object stays marked when its buffer is reset or dropped.
    if ( (_flags & SCHEMA_OBJ_FLAG) != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * <p>
   * Test the IgnoreErrorOnDeleteFlag.
   * </p>
   * 
   * @return the IgnoreErrorOnDeleteFlag as a <code>boolean</code> value.
   */
  final public boolean isIgnoreErrorOnDelete() {
    // Like the schema bit, this bit is left alone by clear and release.
    if ( (_flags & IGNORE_ERROR_ON_DELETE_FLAG) != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * True if object was not previously known to Bralevo.
   * 
   * @return boolean
   */
  final public boolean isNew() {
    // The new bit is set only through setIsNew and is cleared by clear and release, so after
    // either reset the object no longer counts as new.
    if ( (_flags & NEW_OBJ_FLAG) != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * True if object should be deleted on the server.
   * 
   * @return boolean
   */
  final public boolean isDeleted() {
    // preWriteCallback also tests this bit and does not finish the buffer while it is set.
    if ( (_flags & DELETED_OBJ_FLAG) != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * @param isNew The isNew to set.
   */
  final public void setIsNew( boolean isNew ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "setting isNew to [{0}]", new Boolean( isNew ) );
    }

    if (isNew) {
      // OR sets only this bit; the else branch clears it with the complement mask, leaving the
      // other three flags as they were. The three setters below work the same way.
      _flags |= NEW_OBJ_FLAG;
    } else {
      _flags &= ~NEW_OBJ_FLAG;
    }
  }

  /**
   * @param isDeleted The isDeleted to set.
   */
  final public void setIsDeleted( boolean isDeleted ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "setting isDeleted to [{0}]", new Boolean( isDeleted ) );
    }

    if (isDeleted) {
      _flags |= DELETED_OBJ_FLAG;
    } else {
      _flags &= ~DELETED_OBJ_FLAG;
    }
  }

  /**
   * @param isSchema The isSchema to set.
   */
  final public void setIsSchema( boolean isSchema ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "setting isSchema to [{0}]", new Boolean( isSchema ) );
    }

    if (isSchema) {
      _flags |= SCHEMA_OBJ_FLAG;
    } else {
      _flags &= ~SCHEMA_OBJ_FLAG;
    }
  }

  /**
   * @param isIgnoreErrorOnDelete The isIgnoreErrorOnDelete to set.
   */
  final public void setIgnoreErrorOnDelete( boolean isIgnoreErrorOnDelete ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "setting isIgnoreErrorOnDelete to [{0}]", new Boolean( isIgnoreErrorOnDelete  ) );
    }

    if (isIgnoreErrorOnDelete) {
      _flags |= IGNORE_ERROR_ON_DELETE_FLAG;
    } else {
      _flags &= ~IGNORE_ERROR_ON_DELETE_FLAG;
    }
  }

  /**
   * @param lock The lock to set.
   */
  final public void setLock( short lock ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "setting lock to [{0}]", new Short( lock ) );
    }

    // No range check: any short is stored, including values that match none of the lock constants.
    this._lock = lock;
  }

  /**
   * @param timestamp The timestamp to set.
   */
  final public void setTimestamp( int timestamp ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "setting timestamp to [{0}]", new Integer( timestamp ) );
    }

    this._timestamp = timestamp;
  }
  
  /**
   * True only after setReadable; allocate, clear and release all move the status away from
   * READABLE.
   */
  public boolean isReadable() {
    if (_status == READABLE_STATUS) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * True only in ALLOCATED_STATUS, the span between allocate and preWriteCallback in which write
   * calls are made; once preWriteCallback has run the status is WRITEABLE_STATUS and this returns
   * false.
   */
  public boolean isWriteable() {
    if (_status == ALLOCATED_STATUS) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * <p>
   * Allocate the buffer for size bytes aligned to 4 plus reserve bytes and
   * position it after the aligned size.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   * 
   * @param size An <code>int</code> value
   * @param reserve An <code>int</code> value
   */
  final public void allocate( final int size, final int reserve ) {
    if (LOGGING) {
      LOGGER.entering( LOGNAME, "allocate", new Object[]{this, new Integer( size ), new Integer( reserve )} );
    }

    // padding is the number of bytes that rounds size up to a multiple of 4; for size 10 it is 2,
    // so the fixed area ends at offset 12 and appended data starts there.
    final int padding = ByteUtil.align( size, (byte)4 );
    // The existing buffer is reused whenever it can hold the aligned fixed area; reserve is only
    // counted when a new buffer is made, so a reused buffer may have less spare room and later
    // appends then depend on expand.
    if ((_bytes == null) || (_bytes.capacity() < size + padding)) {
      _bytes = NetObject.allocate( _bytes, size, reserve );
    } else {
      // clear resets position to 0 and limit to capacity but does not erase bytes, so data from an
      // earlier use stays in the fixed area until the write calls overwrite it.
      _bytes.clear();
      _bytes.position( size + padding );
    }
    
    // Marks the buffer as being written; preWriteCallback only acts in this state.
    _status = ALLOCATED_STATUS;

    if (LOGGING) {
      LOGGER.exiting( LOGNAME, "allocate" );
    }
  }

  /**
   * <p>
   * Clear the state variables, keeping the buffer.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   */
  final public void clear() {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "clear [{0}]", this );
    }
    
    // The buffer is kept so the next allocate can reuse it; only its position and limit are reset,
    // not its contents.
    if (_bytes != null)
    	_bytes.clear();
    // -1 for lock and length are the unset markers; readMetaInfo rejects a length of -1.
    _lock = -1;
    _smLen = -1;
    // Set bit by bit to keep the SCHEMA_OBJ_FLAG
    _flags &= ~NEW_OBJ_FLAG;
    _flags &= ~DELETED_OBJ_FLAG;
    _status = CLEAR_STATUS;
  }
  
  final public void release() {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "release [{0}]", this );
    }
    
    // Dropping the reference makes the next allocate create a fresh buffer; any read or write call
    // made before that throws NullPointerException on the null buffer.
    _bytes = null;  // release bytebuffer
    _smLen = -1;
    _lock = -1;
    // Set bit by bit to keep the SCHEMA_OBJ_FLAG
    _flags &= ~NEW_OBJ_FLAG;
    _flags &= ~DELETED_OBJ_FLAG;
    _status = CLEAR_STATUS;
  }

  /**
   * Any nonzero byte reads as true; writeBoolean stores 1 or 0.
   */
  final public boolean readBoolean( final int position ) {
    // Absolute get: the buffer position, which is the append point during writing, is not moved by
    // any of the single-value reads.
    final boolean value = _bytes.get( position ) != 0;

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{new Boolean( value ), new Integer( position )} );
    }

    return value;
  }

  final public byte readByte( final int position ) {
    byte value = _bytes.get( position );

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{new Byte( value ), new Integer( position )} );
    }

    return value;
  }

  final public char readChar( final int position ) {
    // Reads two bytes in whatever byte order the buffer was created with; writeChar uses the same
    // buffer, so values round-trip.
    char value = _bytes.getChar( position );

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{new Character( value ), new Integer( position )} );
    }

    return value;
  }

  final public double readDouble( final int position ) {
    double value = _bytes.getDouble( position );

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{new Double( value ), new Integer( position )} );
    }

    return value;
  }

  final public float readFloat( final int position ) {
    float value = _bytes.getFloat( position );

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{new Float( value ), new Integer( position )} );
    }

    return value;
  }

  final public int readInt( final int position ) {
    final int value = _bytes.getInt( position );

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{new Integer( value ), new Integer( position )} );
    }

    return value;
  }

  final public long readLong( final int position ) {
    long value = _bytes.getLong( position );

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{new Long( value ), new Integer( position )} );
    }

    return value;
  }

  final public short readShort( final int position ) {
    short value = _bytes.getShort( position );

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{new Short( value ), new Integer( position )} );
    }

    return value;
  }

  final public String readString( final int position, final boolean utf8, final boolean reportNullAsNull ) {
    String result = "";
  	// A string field holds two ints: the encoded length including a trailing zero byte, then the
  	// offset of those bytes within the same buffer, as writeString lays them out.
  	int len = _bytes.getInt( position );
    int pos = _bytes.getInt( position+4 );
    // A zero or negative length means null or empty; the stored offset is not consulted in that
    // case, so null written as offset 0 and empty written with the current offset read back the
    // same way.
    if (len > 0) {
	    if (LOGGING) {
	      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] bytes at position [{1}], limit is [{2}]", new Object[]{new Integer( len ), new Integer( pos ), new Integer( _bytes.limit() )} );
	    }
	    // The trailing zero byte written by writeString is left out: for "abc" the stored length
	    // is 4 and three bytes are read.
	    byte[] bytes = new byte[len > 0 ? len - 1 : 0];
	    _bytes.position( pos );
	    // Relative get leaves the shared position at the end of the string, so this read must not
	    // be interleaved with writes that still append at the position.
	    _bytes.get( bytes );
	    try {
				// Without utf8 the platform default charset decodes the bytes, the same one
				// writeString uses when utf8 is false.
				result = utf8 ? new String( bytes, "utf-8" ) : new String( bytes );
			} catch ( UnsupportedEncodingException e ) {
				// UTF-8 is a charset every Java platform must support, so this only turns the
				// checked exception into an unchecked one.
				throw new RuntimeException( e );
			}    
    } else {
    	// With reportNullAsNull a zero length gives null; without it the initial "" is kept.
    	// writeString stores an empty string under reportNullAsNull as length 1, so it reads back
    	// as "" rather than null.
    	if (reportNullAsNull) {
    		result = null;
    	}
    }

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{result, new Integer( position )} );
    }
    
    return result;
  }

  final public int readDate( final int position ) {
    // Same four-byte absolute read as readInt; readTime below is identical, and readInterval and
    // readTimestamp match readLong.
    int value = _bytes.getInt( position );

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{new Integer( value ), new Integer( position )} );
    }

    return value;
  }

  final public long readInterval( final int position ) {
    final long value = _bytes.getLong( position );

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{new Long( value ), new Integer( position )} );
    }

    return value;
  }

  final public long readLOID( final int position ) {
    final long value = _bytes.getLong( position );

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{LoidUtil.asString(value), new Integer( position )} );
    }

    return value;
  }

  final public int readTime( final int position ) {
    final int value = _bytes.getInt( position );

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{new Integer( value ), new Integer( position )} );
    }

    return value;
  }

  final public long readTimestamp( final int position ) {
    final long value = _bytes.getLong( position );

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{new Long( value ), new Integer( position )} );
    }

    return value;
  }
  
  final public BCDType readBCD( final int position ) {
  	// A BCD value always occupies 10 bytes here, and a fresh array per call gives each BCDType its
  	// own bytes.
  	byte[] bytes = new byte[10];
  	// Moves the shared position to the field and the relative get leaves it at position + 10.
  	_bytes.position( position );
  	_bytes.get( bytes );
    final BCDType value = new BCDType( bytes );

    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] read from position [{1}]", new Object[]{value, new Integer( position )} );
    }

    return value;
  }

  /**
   * One byte per element read with absolute gets, so unlike the other array readers this leaves
   * the buffer position alone.
   */
  final public boolean[] readBooleanArray( final int position, final int len ) {
    final boolean[] array = new boolean[len];

    for (int i = 0; i < len; i++) {
      array[i] = _bytes.get( position+i ) != 0;
    }

    return array;
  }

  final public byte[] readByteArray( final int position, final int len ) {
    final byte[] array = new byte[len];

    // The relative get leaves the position at position + len; callers must not rely on the append
    // point after this call.
    _bytes.position( position );
    _bytes.get( array );

    return array;
  }

  final public char[] readCharArray( final int position, final int len ) {
    final char[] array = new char[len];

	  // The view starts at the current position and reads len chars, 2 * len bytes, without
	  // advancing the underlying buffer, so the position stays at the field start; the other typed
	  // array readers behave the same.
	  _bytes.position( position );
	  _bytes.asCharBuffer().get( array );

    return array;
  }

  final public double[] readDoubleArray( final int position, final int len ) {
    final double[] array = new double[len];

    _bytes.position( position );
    _bytes.asDoubleBuffer().get( array );

    return array;
  }

  final public float[] readFloatArray( final int position, final int len ) {
    final float[] array = new float[len];

    _bytes.position( position );
    _bytes.asFloatBuffer().get( array );

    return array;
  }

  final public int[] readIntArray( final int position, final int len ) {
    final int[] array = new int[len];

    _bytes.position( position );
    _bytes.asIntBuffer().get( array );

    return array;
  }

  final public long[] readLongArray( final int position, final int len ) {
    final long[] array = new long[len];
    
    _bytes.position( position );
    _bytes.asLongBuffer().get( array );

    return array;
  }

  final public short[] readShortArray( final int position, final int len ) {
    final short[] array = new short[len];

    _bytes.position( position );
    _bytes.asShortBuffer().get( array );

    return array;
  }

  final public int[] readDateArray( final int position, final int len ) {
    final int[] array = new int[len];

    _bytes.position( position );
    // Dates are 4-byte ints, read through the same int view as readIntArray; time arrays below do
    // the same.
    _bytes.asIntBuffer().get( array );

    return array;
  }

  final public long[] readIntervalArray( final int position, final int len ) {
    final long[] array = new long[len];

    _bytes.position( position );
    // Intervals, LOIDs and timestamps are 8-byte longs, each read through a long view exactly like
    // readLongArray.
    _bytes.asLongBuffer().get( array );

    return array;
  }

  final public long[] readLOIDArray( final int position, final int len ) {
    final long[] array = new long[len];

    _bytes.position( position );
    _bytes.asLongBuffer().get( array );

    return array;
  }

  final public int[] readTimeArray( final int position, final int len ) {
    final int[] array = new int[len];

    _bytes.position( position );
    _bytes.asIntBuffer().get( array );

    return array;
  }

  final public long[] readTimestampArray( final int position, final int len ) {
    final long[] array = new long[len];

    _bytes.position( position );
    _bytes.asLongBuffer().get( array );

    return array;
  }

	final public BCDType[] readBCDArray( final int position, final int len ) {
  	BCDType[] array = new BCDType[len];
  	byte[] bytes;
  	_bytes.position( position );
  	for (int i = 0; i < len; i++) {
	  	// Elements are consecutive 10-byte blocks read with relative gets, so after the loop the
	  	// position is position + 10 * len.
	  	bytes = new byte[10];
  		_bytes.get( bytes );
  		array[i] = new BCDType( bytes );
  	}
    return array;
  }

  final public DynamicType readDynamicType( final int position ) {
  	// Uses the same length and offset header as strings, but the length counts only data bytes; a
  	// zero length gives DynamicType.NULL instead of an instance.
  	final ByteBuffer bytes = getByteBuffer( position );
  	final DynamicType value;
  	
  	if (bytes.limit() > 0) {
  		value = new DynamicType( bytes );
  	} else {
  		value = DynamicType.NULL;
  	}
  	
  	return value;
  }

  final public boolean[] readDynamicTypeAsBooleanArray( final int position ) {
  	final ByteBuffer bytes = getByteBuffer( position );
  	final boolean[] value;
  	
  	if (bytes.limit() > 0) {
  		value = new boolean[ bytes.limit() ];
  		
  		// One element per byte, and only a byte equal to 1 reads as true, matching the 1 or 0 that
  		// writeDynamicType(int, boolean[]) stores.
  		for (int i = 0; i < value.length; i++)
  			value[i] = bytes.get( i ) == 1;
  	} else {
  		value = DynamicType.EMPTY_BOOLEAN_ARRAY;
  	}
  	
  	return value;
  }

  final public byte[] readDynamicTypeAsByteArray( final int position ) {
  	final ByteBuffer bytes = getByteBuffer( position );
  	final byte[] value;
  	
  	if (bytes.limit() > 0) {
  		value = new byte[ bytes.limit() ];
  		bytes.get( value );
  	} else {
  		value = DynamicType.EMPTY_BYTE_ARRAY;
  	}
  	
  	return value;
  }

  final public char[] readDynamicTypeAsCharArray( final int position ) {
  	// The char view's limit is the byte length divided by 2, dropping an odd last byte: 6 bytes
  	// give 3 chars. On EMPTY_BUFFER the view has limit 0 and the shared empty array is returned.
  	CharBuffer bytes = getByteBuffer( position ).asCharBuffer();
  	final char[] value;
  	
  	if (bytes.limit() > 0) {
  		value = new char[ bytes.limit() ];
  		bytes.get( value );
  	} else {
  		value = DynamicType.EMPTY_CHAR_ARRAY;
  	}
  	
  	return value;
  }

  final public double[] readDynamicTypeAsDoubleArray( final int position ) {
  	// The element count is the byte length divided by 8, so 24 bytes give 3 doubles.
  	DoubleBuffer bytes = getByteBuffer( position ).asDoubleBuffer();
  	final double[] value;
  	
  	if (bytes.limit() > 0) {
  		value = new double[ bytes.limit() ];
  		bytes.get( value );
  	} else {
  		value = DynamicType.EMPTY_DOUBLE_ARRAY;
  	}
  	
  	return value;
  }

  final public float[] readDynamicTypeAsFloatArray( final int position ) {
  	// The element count is the byte length divided by 4, so 12 bytes give 3 floats.
  	FloatBuffer bytes = getByteBuffer( position ).asFloatBuffer();
  	final float[] value;
  	
  	if (bytes.limit() > 0) {
  		value = new float[ bytes.limit() ];
  		bytes.get( value );
  	} else {
  		value = DynamicType.EMPTY_FLOAT_ARRAY;
  	}
  	
  	return value;
  }

  final public int[] readDynamicTypeAsIntArray( final int position ) {
  	// The element count is the byte length divided by 4, so 12 bytes give 3 ints.
  	IntBuffer bytes = getByteBuffer( position ).asIntBuffer();
  	final int[] value;
  	
  	if (bytes.limit() > 0) {
  		value = new int[ bytes.limit() ];
  		bytes.get( value );
  	} else {
  		value = DynamicType.EMPTY_INT_ARRAY;
  	}
  	
  	return value;
  }

  final public long[] readDynamicTypeAsLongArray( final int position ) {
  	// The element count is the byte length divided by 8, as for doubles.
  	LongBuffer bytes = getByteBuffer( position ).asLongBuffer();
  	final long[] value;
  	
  	if (bytes.limit() > 0) {
  		value = new long[ bytes.limit() ];
  		bytes.get( value );
  	} else {
  		value = DynamicType.EMPTY_LONG_ARRAY;
  	}
  	
  	return value;
  }

  final public short[] readDynamicTypeAsShortArray( final int position ) {
  	// The element count is the byte length divided by 2, as for chars.
  	ShortBuffer bytes = getByteBuffer( position ).asShortBuffer();
  	final short[] value;
  	
  	if (bytes.limit() > 0) {
  		value = new short[ bytes.limit() ];
  		bytes.get( value );
  	} else {
  		value = DynamicType.EMPTY_SHORT_ARRAY;
  	}
  	
  	return value;
  }

  final public ListType readListType( final int position ) {
  	if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Reading ListType at [{0}]", new Integer( position ) );
    }

  	final ListType value;
    // Same length and offset header as strings and dynamic types; a zero length gives
    // ListType.NULL.
    final int len = _bytes.getInt( position );
    final int pos = _bytes.getInt( position+4 );

    if (len > 0) {
	    if (LOGGING) {
	      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] bytes at position [{1}], limit is [{2}]", new Object[]{new Integer( len ), new Integer( pos ), new Integer( _bytes.limit() )} );
	    }
	    
	    _bytes.position( pos );
	    final ByteBuffer slice = _bytes.slice();
	    // The slice shares content with the object's buffer, starting at the stored offset;
	    // limiting it to len keeps the list from seeing the data that follows.
	    slice.limit( len );
	    
	    value = new ListType( slice );
	    
    } else {
    	value = ListType.NULL;
    }
		
    return value;
  }

  /**
   * Returns a view of length bytes at position without reading any header; the view shares content
   * with the object's buffer, and limit throws IllegalArgumentException if length exceeds the
   * bytes remaining after position.
   */
  final public ByteBuffer getByteBuffer( final int position, final int length ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINER, "[{0}] bytes at position [{1}], limit is [{2}]", new Object[]{new Integer( length ), new Integer( position ), new Integer( _bytes.limit() )} );
    }

   	// Moving the position first is needed because slice starts at the current position; the
   	// position is left there afterwards.
   	_bytes.position( position );
    final ByteBuffer bytes = _bytes.slice();
    bytes.limit( length );
    
    return bytes;
  }

  final public ByteBuffer getByteBuffer( final int position ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Getting ByteBuffer at [{0}]", new Integer( position ) );
    }

    final ByteBuffer bytes;
  	
	  // Decodes the 8-byte header written by writeDynamicType(int, int): data length, then data
	  // offset.
	  final int len = _bytes.getInt( position );
    final int pos = _bytes.getInt( position+4 );

    // For a zero or negative length the offset is ignored and the position is not moved.
    if (len > 0) {
	    if (LOGGING) {
	      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "[{0}] bytes at position [{1}], limit is [{2}]", new Object[]{new Integer( len ), new Integer( pos ), new Integer( _bytes.limit() )} );
	    }
	    
	    _bytes.position( pos );
	    bytes = _bytes.slice();
	    bytes.limit( len );
    } else {
      bytes = NetObject.EMPTY_BUFFER;
    }
    
    return bytes;
  }

  /**
   * Returns the live buffer, not a copy; writes that grow the buffer replace it with another
   * instance, so the result should not be kept across such writes.
   */
  final public ByteBuffer getByteBuffer() {
    return _bytes;
  }

  /**
   * Write a boolean. This only updates the local byte array.
   * 
   * @param position An <code>int</code> value
   * @param value A <code>boolean</code> value
   */
  final public void writeBoolean( final int position, final boolean value ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{new Boolean( value ), new Integer( position )} );
    }

    // Absolute put; the fixed-size writes never move the position, which marks where
    // variable-length data is appended.
    _bytes.put( position, (byte)(value ? 1 : 0) );
  }

  final public void writeByte( final int position, final byte value ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{new Byte( value ), new Integer( position )} );
    }

    _bytes.put( position, value );
  }

  final public void writeChar( final int position, final char value ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{new Character( value ), new Integer( position )} );
    }

    _bytes.putChar( position, value );
  }

  final public void writeDouble( final int position, final double value ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{new Double( value ), new Integer( position )} );
    }

    _bytes.putDouble( position, value );
  }

  final public void writeFloat( final int position, final float value ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{new Float( value ), new Integer( position )} );
    }

    _bytes.putFloat( position, value );
  }

  final public void writeInt( final int position, final int value ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{new Integer( value ), new Integer( position )} );
    }

    _bytes.putInt( position, value );
  }

  /**
   * <p>
   * Write a LOID to serial buffer.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   * @param position An <code>int</code> value
   * @param value a <code>long</code> value
   */
  final public void writeLOID( final int position, final long value ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{LoidUtil.asString( value ), new Integer( position )} );
    }

   	// A LOID is written as a plain 8-byte long, the same bytes writeLong produces.
   	_bytes.putLong( position, value );
  }

  final public void writeLong( final int position, final long value ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{new Long( value ), new Integer( position )} );
    }

   	_bytes.putLong( position, value );
  }

  final public void writeShort( final int position, final short value ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{new Short( value ), new Integer( position )} );
    }

   	_bytes.putShort( position, value );
  }

  final public void writeString( final int position, final String value, final boolean utf8, final boolean reportNullAsNull ) {
    // pos is the append point where the string bytes will go; it is taken before expand, which
    // copies the buffer up to its position and keeps that position, so the offset stays valid in a
    // grown buffer.
    final int pos = _bytes.position();

    if (value == null) {
	    if (LOGGING) {
	      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [null] at position [{0}]", new Integer( position ) );
	    }
	    // Null is stored as length 0 and offset 0 and appends no data.
	    _bytes.putInt( position, 0 );    	
	    _bytes.putInt( position+4, 0 );
    } else if ((value.length() == 0) && !reportNullAsNull) {
	    // An empty string without reportNullAsNull is stored as length 0 with the current offset
	    // and appends no data; readString then gives "" for it.
	    if (LOGGING) {
	      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [\"\"] at position [{0}]", new Integer( position ) );
	    }
	    _bytes.putInt( position, 0 );    	
	    _bytes.putInt( position+4, pos );    	
  	} else {
	    // Reached for non-empty strings and for an empty string when reportNullAsNull is set; the
	    // latter stores length 1 with only a zero byte, so readString returns "" rather than null
	    // for it.
	    if (LOGGING) {
	      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{value, new Integer( position )} );
	    }
	    byte[] array;
			try {
				array = utf8 ? value.getBytes( "utf-8" ) : value.getBytes();
			} catch ( UnsupportedEncodingException e ) {
				throw new RuntimeException( e );
			}
	    // The stored length counts the trailing zero byte: "abc" encodes to 3 bytes and stores len
	    // 4.
	    final int len = array.length + 1;
	    if (LOGGING) {
	      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing length [{0}] and position [{1}] at [{2}]", new Object[]{new Integer( len ), new Integer( pos ), new Integer( position )} );
	    }
	    _bytes.putInt( position, len );
	    _bytes.putInt( position+4, pos );
	
	    // Room for the data, its terminator and up to 3 bytes of padding, e.g. 4 + 3 = 7 bytes for
	    // "abc"; the result is assigned back because expand may return a new buffer.
	    _bytes = NetObject.expand( _bytes, len + 3 );
	    if (LOGGING) {
	      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( len ), new Integer( _bytes.position() )} );
	    }
	
	    // Relative puts append at the current position, which is the pos recorded in the header.
	    _bytes.put( array );
	    _bytes.put( (byte)0 );
	    // Pads the append point to a 4-byte boundary so the next appended value starts aligned;
	    // "abc" with its terminator fills 4 bytes and needs none, "ab" fills 3 and gets 1.
	    ByteUtil.align( _bytes, (byte)4 );
  	}
  }
  
  /**
   * @see #writeInt( int, int )
   */
  final public void writeDate( final int position, final int value ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{new Integer( value ), new Integer( position )} );
    }

    _bytes.putInt( position, value );
  }

  final public void writeInterval( final int position, final long value ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{new Long( value ), new Integer( position )} );
    }

    _bytes.putLong( position, value );
  }

  final public void writeTime( final int position, final int value ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{new Integer( value ), new Integer( position )} );
    }

    _bytes.putInt( position, value );
  }

  final public void writeTimestamp( final int position, final long value ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{new Long( value ), new Integer( position )} );
    }

    _bytes.putLong( position, value );
  }
  
  final public void writeBCD( final int position, final BCDType value ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] at position [{1}]", new Object[]{value, new Integer( position )} );
    }

    // The append point is saved and restored because the relative put below would otherwise move
    // it past the BCD bytes.
    int pos = _bytes.position();
    _bytes.position( position );
    // A null value is written as the bytes of BCDType.ZERO.
    _bytes.put( value == null ? BCDType.ZERO.getBytes() : value.getBytes() );
    _bytes.position( pos );
  }

  final public void writeBooleanArray( final int position, final boolean[] array ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( array.length ), new Integer( position )} );
    }

    for (int i = 0; i < array.length; i++) {
      // Absolute puts of 1 or 0, one byte per element, so the position is not disturbed.
      _bytes.put( position+i, (byte)(array[i] ? 1 : 0) );
    }
  }

  final public void writeByteArray( final int position, final byte[] array ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( array.length ), new Integer( position )} );
    }

    int pos = _bytes.position();
    _bytes.position( position );
    _bytes.put( array );
    _bytes.position( pos );
  }

  final public void writeCharArray( final int position, final char[] array ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( array.length << 1 ), new Integer( position )} );
    }

    // The position must be set first because views start at the current position; the view does
    // not move it, and it is then put back to the saved append point. The other typed array
    // writers follow the same pattern.
    int pos = _bytes.position();
    _bytes.position( position );
    _bytes.asCharBuffer().put( array );
    _bytes.position( pos );
  }

  final public void writeDoubleArray( final int position, final double[] array ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( array.length << 3 ), new Integer( position )} );
    }

    int pos = _bytes.position();
    _bytes.position( position );
    _bytes.asDoubleBuffer().put( array );
    _bytes.position( pos );
  }

  final public void writeFloatArray( final int position, final float[] array ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( array.length << 2 ), new Integer( position )} );
    }

    int pos = _bytes.position();
    _bytes.position( position );
    _bytes.asFloatBuffer().put( array );
    _bytes.position( pos );
  }

  final public void writeIntArray( final int position, final int[] array ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( array.length << 2 ), new Integer( position )} );
    }

    int pos = _bytes.position();
    _bytes.position( position );
    _bytes.asIntBuffer().put( array );
    _bytes.position( pos );
  }

  final public void writeLongArray( final int position, final long[] array ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( array.length << 3 ), new Integer( position )} );
    }

    int pos = _bytes.position();
    _bytes.position( position );
    _bytes.asLongBuffer().put( array );
    _bytes.position( pos );
  }

  final public void writeShortArray( final int position, final short[] array ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( array.length << 1 ), new Integer( position )} );
    }

    int pos = _bytes.position();
    _bytes.position( position );
    _bytes.asShortBuffer().put( array );
    _bytes.position( pos );
  }

  /**
   * @see #writeIntArray( int, int[] )
   */
  final public void writeDateArray( final int position, final int[] array ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( array.length << 2 ), new Integer( position )} );
    }

    int pos = _bytes.position();
    _bytes.position( position );
    _bytes.asIntBuffer().put( array );
    _bytes.position( pos );
  }

  final public void writeIntervalArray( final int position, final long[] array ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( array.length << 3 ), new Integer( position )} );
    }

    int pos = _bytes.position();
  	_bytes.position( position );
    _bytes.asLongBuffer().put( array );
    _bytes.position( pos );
  }

  final public void writeLOIDArray( final int position, final long[] array ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( array.length << 3 ), new Integer( position )} );
    }

    int pos = _bytes.position();
  	_bytes.position( position );
    _bytes.asLongBuffer().put( array );
    _bytes.position( pos );
  }

  final public void writeTimeArray( final int position, final int[] array ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( array.length << 2 ), new Integer( position )} );
    }

    int pos = _bytes.position();
  	_bytes.position( position );
    _bytes.asIntBuffer().put( array );
    _bytes.position( pos );
  }

  final public void writeTimestampArray( final int position, final long[] array ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( array.length << 3 ), new Integer( position )} );
    }

    int pos = _bytes.position();
  	_bytes.position( position );
    _bytes.asLongBuffer().put( array );
    _bytes.position( pos );
  }
  
  /**
   * Writes each element in turn from position, null elements as BCDType.ZERO, then restores the
   * saved append point.
   */
  final public void writeBCDArray( final int position, final BCDType[] array ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( array.length << 3 ), new Integer( position )} );
    }

    int pos = _bytes.position();
  	_bytes.position( position );
  	
  	for (int i = 0; i < array.length; i++) {
	    _bytes.put( array[i] == null ? BCDType.ZERO.getBytes() : array[i].getBytes() );
  	}
  	
    _bytes.position( pos );
  }
  
  final public void writeDynamicType( final int position, final DynamicType dyna ) {
  	// The buffer returned by the DynamicType write replaces _bytes, so the object always holds the
  	// buffer the value was written into.
  	_bytes = dyna.write( position, _bytes );
  }
  
  final public void writeDynamicType( final int position, final boolean[] array ) {
  	// A null array is written as length 0 with the current offset and appends no data; the readers
  	// turn that into their empty constants.
  	final int len = array == null ? 0 : array.length;
  	writeDynamicType( position, len );
  	
  	if (array != null ) {
	  	for (int i = 0; i < array.length;i++) {
		    // Relative puts append one byte per element at the append point recorded in the
		    // header.
		    _bytes.put( (byte)(array[i] ? 1 : 0) );
	  	}
	  	
	    // Pads the append point to a 4-byte boundary; a 5-element array leaves 3 padding bytes,
	    // space that writeDynamicType(int, int) already reserved.
	    ByteUtil.align( _bytes, (byte)4 );
  	}
  }

  final public void writeDynamicType( final int position, final byte[] array ) {
  	final int len = array == null ? 0 : array.length;
  	writeDynamicType( position, len );
  	
  	if (array != null ) {
	    _bytes.put( array );
	    ByteUtil.align( _bytes, (byte)4 );
  	}
  }

  final public void writeDynamicType( final int position, final char[] array ) {
  	// Two bytes per char; 3 chars give len 6, which is not a multiple of 4, hence the alignment
  	// step below.
  	final int len = array == null ? 0 : array.length << 1;
  	writeDynamicType( position, len );

  	if (array != null ) {
	    // The view writes at the append point without moving it, so the position is advanced by
	    // len explicitly.
	    _bytes.asCharBuffer().put( array );

	    _bytes.position( _bytes.position() + len );

	    ByteUtil.align( _bytes, (byte)4 );
  	}
  }

  final public void writeDynamicType( final int position, final double[] array ) {
  	// len is a multiple of 8 here, so the append point stays 4-aligned and no padding step is
  	// needed.
  	final int len = array == null ? 0 : array.length << 3;
  	writeDynamicType( position, len );

  	if (array != null ) {
	    _bytes.asDoubleBuffer().put( array );

	    _bytes.position( _bytes.position() + len );
  	}
  }

  final public void writeDynamicType( final int position, final float[] array ) {
  	// len is a multiple of 4 here, so the append point stays 4-aligned without padding.
  	final int len = array == null ? 0 : array.length << 2;
  	writeDynamicType( position, len );

  	if (array != null ) {
	    _bytes.asFloatBuffer().put( array );

	    _bytes.position( _bytes.position() + len );
  	}
  }

  final public void writeDynamicType( final int position, final int[] array ) {
  	// len is a multiple of 4 here, so the append point stays 4-aligned without padding.
  	final int len = array == null ? 0 : array.length << 2;
  	writeDynamicType( position, len );

  	if (array != null ) {
	    _bytes.asIntBuffer().put( array );

	    _bytes.position( _bytes.position() + len );
  	}
  }

  final public void writeDynamicType( final int position, final long[] array ) {
  	// len is a multiple of 8 here, so the append point stays 4-aligned without padding.
  	final int len = array == null ? 0 : array.length << 3;
  	writeDynamicType( position, len );

  	if (array != null ) {
	    _bytes.asLongBuffer().put( array );

	    _bytes.position( _bytes.position() + len );
  	}
  }

  final public void writeDynamicType( final int position, final short[] array ) {
  	// Two bytes per short, so an odd element count leaves the append point 2 bytes off a boundary
  	// and needs the alignment step below.
  	final int len = array == null ? 0 : array.length << 1;
  	writeDynamicType( position, len );

  	if (array != null ) {
	    _bytes.asShortBuffer().put( array );

	    _bytes.position( _bytes.position() + len );
	    
	    ByteUtil.align( _bytes, (byte)4 );
  	}
  }

  final public void writeListType( final int position, final ListType list ) {
  	// As with writeDynamicType(int, DynamicType), the buffer returned by the list's write replaces
  	// _bytes.
  	_bytes = list.write( position, _bytes );
  }

  final public void putByteBuffer( final int position, final ByteBuffer bytes ) {
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer( bytes.remaining() ), new Integer( position )} );
    }

    int pos = _bytes.position();
  	_bytes.position( position );
    // The relative put copies all remaining bytes of the source and advances the source's position
    // to its limit; this object's append point is restored afterwards.
    _bytes.put( bytes );
    _bytes.position( pos );
  }

  /**
   * Writes the length and the current buffer position at position, making
   * room for len bytes of data at the current position.
   */
  void writeDynamicType( final int position, final int len ) {
    // pos is the append point where the caller will put the data; expand keeps the position, so it
    // stays the data offset in a grown buffer.
    final int pos = _bytes.position();
    
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Writing [null] at [{0}]", new Integer( position ) );
    }

    // Reserves room for the data plus its padding and 8 more bytes; for len 6 this asks for 6 + 8
    // + 2 = 16 bytes.
    _bytes = NetObject.expand( _bytes, len + 8 + ByteUtil.align( len, (byte)4 ) );
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Length [{0}] and position [{1}] at [{2}]", new Object[]{new Integer( len ), new Integer( pos ), new Integer( position )} );
    }

    // Header at the field position: data length without padding, then the offset. Callers then
    // append exactly len bytes at pos, and the readers rely on this layout.
    _bytes.putInt( position, len );
    _bytes.putInt( position+4, pos );
  }

  /**
   * Each toBytes overload returns the backing array of a new buffer of exactly the value's width,
   * so the single put fills it completely.
   */
  static public byte[] toBytes( final boolean value ) {
    return new byte[]{value ? (byte)1 : 0};
  }

  static public byte[] toBytes( final byte value ) {
    return new byte[]{value};
  }

  static public byte[] toBytes( final char value ) {
    final ByteBuffer buffer = ByteUtil.allocate( 2 );
    buffer.putChar( value );
    return buffer.array();
  }

  static public byte[] toBytes( final double value ) {
    final ByteBuffer buffer = ByteUtil.allocate( 8 );
    buffer.putDouble( value );
    return buffer.array();
  }

  static public byte[] toBytes( final float value ) {
    final ByteBuffer buffer = ByteUtil.allocate( 4 );
    buffer.putFloat( value );
    return buffer.array();
  }

  static public byte[] toBytes( final int value ) {
    final ByteBuffer buffer = ByteUtil.allocate( 4 );
    buffer.putInt( value );
    return buffer.array();
  }

  static public byte[] toBytes( final long value ) {
    final ByteBuffer buffer = ByteUtil.allocate( 8 );
    buffer.putLong( value );
    return buffer.array();
  }

  static public byte[] toBytes( final short value ) {
    final ByteBuffer buffer = ByteUtil.allocate( 2 );
    buffer.putShort( value );
    return buffer.array();
  }

  final public String toString() {
    // Shows only the loid; the log calls that pass this print that string.
    return LoidUtil.asString( _smLoid );
  }

  final public int hashCode() {
    // Derived from the loid alone, which keeps it consistent with equals.
    return LoidUtil.hashCode( _smLoid );
  }

  final public boolean equals( final Object other ) {
    if (other == this) {
      return true;
    } else if (other instanceof NetObject) {
      // Identity is the loid alone: two instances with the same loid are equal even if their
      // class, data or flags differ, and the check accepts any NetObject subclass.
      if (_smLoid == ((NetObject)other)._smLoid) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  protected void preWriteCallback() {
    // Acts only while the buffer is being written and the object is not marked deleted; in any
    // other state the buffer and _smLen are left as they are.
    if ( (_status == ALLOCATED_STATUS) && ((_flags & DELETED_OBJ_FLAG) == 0)) {
      // The append point is the end of everything written so far, so it becomes the object length.
      _smLen = _bytes.position();
      if (LOGGING) {
        LOGGER.log( com.bralevo.odbms.common.Level.FINER, "smLen is [{0}]", new Integer( _smLen ) );
      }

      // The length is recorded before padding: a position of 22 gives _smLen 22, 2 padding bytes,
      // and a limit of 24 after flip.
      final byte padding = ByteUtil.align( _smLen, (byte)4 );
      if (padding > 0) {
        if (LOGGING) {
          LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Padding [{0}] bytes", new Integer( padding ) );
        }

        // expand comes first because the padding bytes are added after the current position and
        // must fit.
        _bytes = NetObject.expand( _bytes, padding );
        ByteUtil.pad( _bytes, padding );
      }

      // flip sets the limit to the padded end and the position to 0, so the buffer can be read out
      // from the start.
      _bytes.flip();
      
      // Later calls now do nothing, and isWriteable returns false.
      _status = WRITEABLE_STATUS;
    }
  }
  
  /**
   * Mark the object as readable.
   */
  protected void setReadable() {
    _status = READABLE_STATUS;
  }
  
  /**
   * <p>
   * Read the meta info from the buffer.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   */
  final void readMetaInfo( final byte smStsOm,
		  final byte smStsSm,
		  final short smNdx,
		  final int smLen,
		  final ByteBuffer buffer ) {
    // The status bytes, index and length are stored before the check below, so they are kept even
    // when it throws.
    _smStsOm = smStsOm;
    _smStsSm = smStsSm;
    _smNdx = smNdx;
    _smLen = smLen;

    // -1 is the unset length marker this class also uses after clear and release; with it no
    // identifiers are read.
    if (_smLen != -1) {
      // Relative reads consume 28 bytes of the given buffer in this order: loid (8), class id (4),
      // class loid (8), parent loid (8); the caller's buffer must be positioned at the loid.
      _smLoid = buffer.getLong();
      _smClsId = buffer.getInt();
      _smClsLoid = buffer.getLong();
      _smParLoid = buffer.getLong();
    
    } else {
      throw new RuntimeException( "internal error" );
    }
  }
  
  /**
   * <p>
   * Allocate a buffer for size bytes aligned to 4 plus reserve bytes, reusing
   * the given buffer if it is large enough, and position it after the aligned size.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   */
  static ByteBuffer allocate( ByteBuffer buffer, final int size, final int reserve ) {
    if (LOGGING) {
      LOGGER.entering( LOGNAME, "allocate", new Object[]{new Integer( size ), new Integer( reserve )} );
    }

    // Same padding as the instance allocate; with size 10 and reserve 20 a new buffer gets
    // capacity 32 and position 12.
    final int padding = ByteUtil.align( size, (byte)4 );
    
    // This check counts reserve, and a reused buffer keeps its current limit and contents; only
    // its position is moved.
    if ((buffer == null) || (size + reserve + padding > buffer.capacity())) {
    	buffer = ByteUtil.allocate( size + reserve + padding );
    	buffer.position( size + padding );
    } else {
    	buffer.position( size + padding);
    }
    
    if (LOGGING) {
      LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Buffer positioned at [{0}]", new Integer( buffer.position() ) );
    }

    if (LOGGING) {
      LOGGER.exiting( LOGNAME, "allocate", new Integer( buffer.capacity() ) );
    }

    return buffer;
  }

  static ByteBuffer expand( ByteBuffer buffer, final int size ) {
    if (LOGGING) {
      LOGGER.entering( LOGNAME, "expand", new Integer( size ) );
    }

    // Grows only when the requested bytes do not fit between position and limit; otherwise the
    // same buffer is returned unchanged.
    if (size > buffer.remaining()) {
      // The increment doubles buffers smaller than 16384 bytes and adds 16384 to larger ones; a
      // request bigger than that increment gets size + 3 instead. Capacity 100 needing 20 more
      // grows to 200; capacity 100 needing 150 grows to 253.
      int extension = buffer.capacity() < NetObject.BUFFER_EXTENSION_LIMIT ? buffer
              .capacity() : NetObject.BUFFER_EXTENSION_LIMIT;
      if (size > extension) {
        extension = size + 3;
      }

      if (LOGGING) {
        LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Expanding buffer by [{0}] bytes", new Integer( extension ) );
      }

      final ByteBuffer extended = ByteUtil.allocate( buffer.capacity()
              + extension );

      // Setting limit to position and flipping makes the readable range 0 to position, so the
      // fixed area and all appended data are copied and the new buffer's position ends at the same
      // offset, keeping stored offsets valid.
      buffer.limit( buffer.position() );
      buffer.flip();
      extended.put( buffer );
      
      // The old buffer is left flipped and is not used again; callers must keep the returned
      // buffer.
      buffer = extended;
      if (LOGGING) {
        LOGGER.log( com.bralevo.odbms.common.Level.FINEST, "Current position is [{0}]", new Integer( buffer.position() ) );
      }
    }

    if (LOGGING) {
      LOGGER.exiting( LOGNAME, "expand", new Integer( buffer.capacity() ) );
    }

    return buffer;
  }

  /**
   * <p>
   * Get the all bytes.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   * @return the Bytes as a <code>ByteBuffer</code> value.
   */
  ByteBuffer getBytes() {
    return _bytes;
  }
  
  /**
   * duplicate shares the content but has its own position and limit, so a caller can read it
   * without moving this object's append point or read position.
   */
  ByteBuffer getDuplicatedBytes() {
    return _bytes == null ? null : _bytes.duplicate();
  }

  /**
   * <p>
   * Set the Bytes.
   * </p>
   * <p>FOR VOD INTERNAL USE ONLY.</p>
   * @param buffer a <code>ByteBuffer</code> value.
   */
  void setBytes(ByteBuffer buffer) {
    // Replaces the buffer without changing _status; setReadable is a separate step.
    _bytes = buffer;
  }
}
