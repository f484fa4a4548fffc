/*
 * Records the rpcs a transaction runs so they can either be replayed on a socket channel or packed
 * into a new o_repobj datastore object. The rpcs are held as two parallel lists: rpc indexes and
 * argument arrays. Callers add entries in order with add, test isEmpty, and then call replay or
 * getNetObject; clear empties both lists for reuse. getNetObject needs setDatastoreInfo to have
 * been called first, because dInfo is used to find the o_repobj class and to draw the new object's
 * LOID. The packed lists use the REP_ACT_* byte codes and 8-byte big-endian LOIDs, built through
 * the private growable ByteBuffer.
 */
package com.bralevo.odbms.fts;

import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.net.FTSRequest;
import com.bralevo.odbms.net.IndexDescription;
import com.bralevo.odbms.net.NetObject;
import com.bralevo.odbms.net.RPC;
import com.bralevo.odbms.net.RPC_CREATE_INDEX;
import com.bralevo.odbms.net.RPC_DELETE_INDEX;
import com.bralevo.odbms.net.RPC_SCH_CRTIDX;
import com.bralevo.odbms.net.RPC_SCH_DELCLS;
import com.bralevo.odbms.net.RPC_SCH_INSCLS;
import com.bralevo.odbms.net.RPC_SCH_REMIDX;
import com.bralevo.odbms.net.StreamedRPC;

import java.lang.reflect.Method;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

/**
 * Collects rpcs of a transaction for replication and stores them in an
 * o_repobj datastore object; the collected rpcs can also be replayed.
 * <br>
 *<code>
 * o_repobj:
 *        // id of the transaction which caused this repobj to be created
 *        rep_trId;
 *
 *        rep_repId;
 *
 *        // byte array, one action byte per entry
 *        rep_actionList;
 *
 *        // REP_ACT_CREATE/REP_ACT_WRITE/REP_ACT_DELETE> NetObject LOIDs
 *        // REP_ACT_CREATEINDEX> class LOIDs
 *        // REP_ACT_REMOVEINDEX> class LOIDs
 *        rep_objList;
 *
 *        // REP_ACT_CREATEINDEX> index or attribute LOID
 *        // REP_ACT_REMOVEINDEX> index or attribute LOID
 *        rep_indexAttrList;
 *
 *        // REP_ACT_CREATEINDEX> index mask
 *        // REP_ACT_REMOVEINDEX> index mask
 *        rep_indexTypeList;
 * </code>
 */
public class ORepObj {

    /**
     * Action codes that getNetObject stores, one byte per entry, in rep_actionList.
     */
    private static final byte REP_ACT_CREATE =0;
    private static final byte REP_ACT_WRITE=1;
    private static final byte REP_ACT_DELETE=2;
    private static final byte REP_ACT_CREATEINDEX=4;
    private static final byte REP_ACT_REMOVEINDEX=5;

    /** keeps the info about the datastore */
    DatastoreInfo dInfo;
    
    /**
     * Field initializers have already created both lists when this runs, so clear() only empties
     * them.
     */
    public ORepObj () {
        clear();
    }
    
    /**
     * rpc holds Integer rpc indexes and rpcParams the matching Object[] argument arrays; add and
     * clear change both together, so entry i of one belongs to entry i of the other.
     */
    ArrayList rpc = new ArrayList();
    ArrayList rpcParams = new ArrayList();
    
    public void setDatastoreInfo (DatastoreInfo info) {
        this.dInfo = info;
    }
    
    public void clear () {
        rpc.clear();
        rpcParams.clear();
    }
    
    /**
     * Tests whether this object holds actions to be replicated.
     * @return true if there are no rpcs stored, false otherwise
     */
    public boolean isEmpty () {
        if (rpc.size() == 0) {
            return true;
        } 
        return false;
    }
    
    /**
     * Adds an rpc with its arguments for later replication.
     */
    public void add (int rpcIdx, Object[] args) {
        rpc.add(new Integer(rpcIdx));
        rpcParams.add(args);
    }
    /**
     * As the name suggests, this method replays all actions contained in
     * this object.
     */
    public void replay (StreamedRPC[] rpcs, SocketChannel sc) {
        int err =0;
        try {
    	    // Entries run in the order they were added. Indexes 19/20 and -3/-4 build new rpc
    	    // objects here, while any other index reuses the rpc at that position in rpcs, so it
    	    // must be a valid index into that array.
    	    for (int i = 0; i < rpc.size(); i++) {
                int rpcIndex = ((Integer)rpc.get(i)).intValue();
                Object[] args = (Object[]) rpcParams.get(i);
                
                if (rpcIndex == 19 || rpcIndex == 20) {
                    // 19 creates, 20 removes an index
                	IndexDescription index = (IndexDescription) args[0];
                	boolean isCompoundIndexSupported = ((Boolean) args[1]);
                	RPC theRpc;
                	// With compound index support the whole IndexDescription is sent; otherwise
                	// only the first field's name, the class LOID and the mask go to the schema
                	// index rpcs.
                	if (isCompoundIndexSupported) {
                    			if(rpcIndex == 19) {
                        			theRpc = new RPC_CREATE_INDEX(sc);
                        			((RPC_CREATE_INDEX)theRpc).initialize(index, null);
                    			}
                    			else {
                        			theRpc = new RPC_DELETE_INDEX(sc);
                        			((RPC_DELETE_INDEX)theRpc).initialize(index, null);
                    			}
                	}
                	else {
                		String firstFieldName = index.getFieldDescriptions()[0].getFieldName();
                		long classLoid = index.getIndexedClassLoid();
                		int indexMask = index.getIndexMask();
                		if (rpcIndex == 19) {
                			theRpc = new RPC_SCH_CRTIDX(sc, firstFieldName, classLoid, indexMask, null);
                		}
                		else { //rpcIndex == 20
                			theRpc = new RPC_SCH_REMIDX(sc, firstFieldName, classLoid, indexMask, null);
                		}
                	}    			
    	            err = theRpc.execute();
    	            // A non-zero result stops the replay at this entry and returns normally, so
    	            // the later entries are not run.
    	            if (err != 0) {
    	                return ;
    	            }
                }
                else if (rpcIndex == -3) {
                	RPC theRpc = new RPC_SCH_INSCLS(sc, (String)args[0], ((Long)args[1]).longValue(), null);
    	            err = theRpc.execute();
    	            if (err != 0) {
    	                return ;
    	            }
                }
                else if (rpcIndex == -4) {
                	RPC theRpc = new RPC_SCH_DELCLS(sc, (String)args[0], ((Long)args[1]).longValue(), null);
    	            err = theRpc.execute();
    	            if (err != 0) {
    	                return ;
    	            }
                }
                else {
                    RPC theRpc = rpcs[rpcIndex];
	                Method m = getInitializeMethod(theRpc.getClass());
	                // the last parameter is left null
	                Object[] params = new Object[args.length + 1];
	                System.arraycopy(args, 0, params, 0, args.length);
	                
	                m.invoke(theRpc, params);
	                
                    err = theRpc.execute();
                }
            }
        }  catch (Exception exc) {
            if (FTSRequest.DEBUG_FTS) {
		System.err.println("in replay: " + exc.getClass().getName() 
                               + ": " + exc.getMessage());
		exc.printStackTrace(System.err);
            }
            // Any failure, including reflection errors and a DatastoreException from
            // getInitializeMethod, is rethrown wrapped in a RuntimeException; the stack trace is
            // printed first only when FTSRequest.DEBUG_FTS is set.
            throw new RuntimeException("temp", exc) ;
        }
    }
    
    /**
     * Finds the single public initialize method of the given class.
     */
    private static Method getInitializeMethod(Class clazz) throws Exception {
        // getMethods returns only public methods, inherited ones included, so an inherited
        // initialize also counts and any overload makes the lookup fail.
        Method [] mtds = clazz.getMethods();
        Method retval = null;
        
        for (int i = 0; i < mtds.length; i++) {
            if (mtds[i].getName().equals("initialize")) {
                if (retval != null) {
                    throw new DatastoreException("assertion error: multiple initialize methods found in: " 
                            + clazz.getName());
                }
                retval = mtds[i];
            }
        }
        if (retval == null) {
            throw new DatastoreException("assertion error: no initialize method found in: " 
                    + clazz.getName());
        }
        
        return retval;
    }
    
    /**
     * Creates a new o_repobj datastore object holding the collected actions.
     */
    public NetObject getNetObject (DatastoreManager dm, long txnId) {
        SchemaEditor editor = dm.getSchemaEditor();
        
        // dInfo must already be set, since it selects the schema for this lookup and for the new
        // LOID drawn below.
        DatastoreSchemaClass dsc = editor.findClass("o_repobj", dInfo);
        DatastoreSchemaField rep_trId = dsc.findField("rep_trId");
        dsc.findField("rep_repId");
        DatastoreSchemaField rep_actionList = dsc.findField("rep_actionList");
        DatastoreSchemaField rep_objList = dsc.findField("rep_objList");
        DatastoreSchemaField rep_indexAttrList = dsc.findField("rep_indexAttrList");
        DatastoreSchemaField rep_indexTypeList = dsc.findField("rep_indexTypeList");
                    
        DatastoreObject dos = new DatastoreObject(dm.getNewLoid(dInfo), dsc, dInfo);
        dos.allocate();
        dos.setIsNew(true);
        
        // Write the transaction id that is associated with this repobj.
        byte[] barr = new byte[ 8 ];
        // txnId is written as 8 big-endian bytes; for example, 258 gives 00 00 00 00 00 00 01 02.
        putLong(barr, 0, txnId);
        dos.writeByteArray(rep_trId, barr);
        
        // Replayable info... 
        ByteBuffer actionList = new ByteBuffer(100);
        // objList takes one 8-byte LOID per action, so it starts at 800 bytes, room for the same
        // 100 actions that actionList starts with; all buffers grow by doubling.
        ByteBuffer objList = new ByteBuffer(800);
        ByteBuffer indexAttrList = new ByteBuffer(8);
        ByteBuffer indexTypeList = new ByteBuffer(1);

        // Example: an rpc 3 entry with operation 1 and two objects, the first of them new,
        // followed by an rpc 19 entry, gives actionList bytes 0,1,4 and an objList holding the two
        // object LOIDs and then the class LOID (24 bytes). It also puts one 8-byte entry in
        // indexAttrList and one byte in indexTypeList. Entries with any other rpc index add
        // nothing.
        for (int i = 0; i < rpc.size(); i++) {
            int rpcIndex = ((Integer)rpc.get(i)).intValue();
            Object[] args = (Object[]) rpcParams.get(i);
            
            byte action ;
            switch (rpcIndex) {
            	case  0:
            		// NetObject obj;
            		actionList.put(REP_ACT_DELETE);
            		objList.put(((NetObject) args[0]).getLOID());
            		break;
            	case  3:
            	    // NetObject[] objs; short operation
            		NetObject[] objs = (NetObject[]) args[0];
            		short operation = ((Short) args[1]).shortValue();
	                // Operation 3 skips the whole entry; continue applies to the outer for loop,
	                // not to the switch.
	                if (operation == 3) continue;
	                
                    for (int j = 0; j < objs.length; j++) {
                        // Operation 2 records a delete for every object; operation 1 records a
                        // create or a write per object, chosen by its isNew flag; any other value
                        // aborts with a DatastoreException.
                        if (operation == 2) {
                            actionList.put(REP_ACT_DELETE);
                        }
                        else if (operation == 1) {
                            if (objs[j].isNew()) {
                                actionList.put(REP_ACT_CREATE);
                            }
                            else {
                                actionList.put(REP_ACT_WRITE);
                            }
                        } else {
                            throw new DatastoreException("illegal op found in ORepObj::getNetObject");
                        }
                        objList.put(objs[j].getLOID());
                    }
            		break;
            	case  19:
            	case  20:
            	    // IndexDescription index; boolean isCompoundIndexSupported
            		IndexDescription index = (IndexDescription) args[0];
            		long clsLoid =index.getIndexedClassLoid();
            		int indexMask = index.getIndexMask();
            		long loid ;
            		// A named index is identified by its own LOID, an unnamed one by its first
            		// field's LOID.
            		if (index.getIndexName() != null) {
            			loid = index.getIndexLoid();
            		}
            		else {
            			long firstFieldLoid = index.getFieldDescriptions()[0].getFieldLoid();
            			loid = firstFieldLoid;
            		}
            		
            		action = (rpcIndex == 19 ? REP_ACT_CREATEINDEX : REP_ACT_REMOVEINDEX);
            		
            		actionList.put(action);
            		objList.put(clsLoid);
            		// indexAttrList and indexTypeList gain entries only for index actions, so the
            		// n-th index action in actionList matches their n-th entry. objList has an
            		// entry for every action.
            		indexAttrList.put(loid);
            		// The cast keeps only the mask's low 8 bits; for example, 0x103 is stored as
            		// 0x03.
            		indexTypeList.put((byte)indexMask);
            		break;
            }
        }

        // getBytes trims each buffer to what was written, so a list with no entries is stored as a
        // zero-length array.
        dos.writeDynamicType(rep_actionList, actionList.getBytes());
        dos.writeDynamicType(rep_objList, objList.getBytes());
        dos.writeDynamicType(rep_indexAttrList, indexAttrList.getBytes());
        dos.writeDynamicType(rep_indexTypeList, indexTypeList.getBytes());
        return dos;
    }
    
    /** Writes the long big-endian into 8 bytes starting at pos. */
    private static void putLong (byte[] arr, int pos, long l) {
        for (int i= 7; i >= 0; i--) {
            arr[pos + i] = (byte) (l & 0xff);
            // The loop writes the low byte at pos+7 first. The mask clears the top 8 bits after
            // the arithmetic shift, so the shift acts as an unsigned one for negative values.
            l = (l>>8) & (Long.MAX_VALUE >> 7) ;
        }
	}

    /**
     * Growable byte array that packs single bytes and 8-byte big-endian longs; pos is both the
     * next write position and the count of valid bytes.
     */
    private static class ByteBuffer {
                
        private byte arr[];
        int pos;
        
        ByteBuffer (int capacity)  {
            arr = new byte[capacity];
        }
        
        byte[] getBytes () {
            byte[] retval = new byte[pos];
            System.arraycopy(arr, 0, retval, 0, pos);
            return retval;
        }
        
        void put (byte b) {
            checkSize(1);
            arr[pos] = b;
            pos++;
        }
        
        void put (long l) {
            checkSize(8);
            ORepObj.putLong(arr, pos, l);
            pos += 8;
        }
        
        private void checkSize (int size) {
            // One doubling is enough whenever the current capacity is at least size. That holds
            // here, because only 1- and 8-byte puts are made and the 8-byte ones go only to
            // buffers created with capacity 8 or more.
            if (arr.length - pos < size) {
                byte[] newArr = new byte[arr.length*2];
                System.arraycopy(arr, 0, newArr, 0, arr.length);
                arr = newArr;
            }
        }
    }
}
