/*
 * Command-line reader for an object datastore: it connects, opens a transaction, prints schema
 * classes and object contents as text and hex dumps, test-reads objects, or resets the header of
 * dynamic array fields. main turns the options into flags, builds a reader whose constructor
 * connects and begins a transaction, and then takes one of three paths: loids from a file, a
 * cursor scan over the instances of each selected class, or loids given with -o. Objects that fail
 * to read are recorded in a map keyed by loid, which main can summarize or export to a file after
 * the chosen path finishes. The datastore manager, schema editor and current query are shared by
 * all methods for the life of the reader.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.ConnectionProperties;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactoryImpl;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.GroupOperationResult;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaFieldImpl;
import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.SchemaClass;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.odbms.util.HexDump;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Each instance holds one open connection and one running transaction; all query, read and print
 * methods rely on connect having run first, which every constructor ensures.
 */
public class DBReader {
	
	private static String defaultSessionname = "DBReader";
	/**
	 * Passed to ConnectionInfo as its loid batch size and used as the cursor fetch size when -n is
	 * absent.
	 */
	private static int defaultLoidBatchsize = 200;
	private static String defaultHostname = "localhost";
	private static int defaultPort = Constants.DEFAULT_OSCSSD_PORT;
	private static String defaultUsername = System.getProperty("user.name");
	private static String defaultPassword = "";
	/**
	 * Used as the scan lock mode when -l is absent, and always used for the group read in
	 * readDatastoreObjects regardless of -l.
	 */
	private static DataStoreLockMode defaultDataStoreLockMode = DataStoreLockMode.NOLOCK;
	
	private ConnectionInfo con = null;
	private DatastoreManagerFactory dmf = null;
	private DatastoreManager dm = null;
	private DatastoreInfo info = null;
	private SchemaEditor editor = null;
	private String password;
	/**
	 * Overwritten by each query method; batchQueryDatastoreLoids reads it back to fetch later
	 * cursor batches.
	 */
	private DatastoreQuery qry = null;
	private String database;
	private String host;
	private int port;
	private String username;
	private boolean verbose = false;
	/**
	 * Keys are DatastoreLoid instances and values the exception caught while printing or testing
	 * that object; a second failure for the same key replaces the first entry.
	 */
	private Map exceptions = new HashMap();
	
	public DBReader(String database,String host,int port,String username) {
		this(database,host,port,username,defaultPassword);
	}

	public DBReader(String database,String host,int port) {
		this(database,host,port,defaultUsername,defaultPassword);
	}

	public DBReader(String database,String host) {
		this(database,host,defaultPort,defaultUsername,defaultPassword);
	}

	public DBReader(String database) {
		this(database,defaultHostname,defaultPort,defaultUsername,defaultPassword);
	}
	
	public DBReader(String database,String host,int port,String username,String password) {
		this(database,host,port,username,password,false);
	}

	/**
	 * A null host, username or password falls back to the class defaults, while database and port
	 * are taken as given. connect runs last, so an exception while connecting propagates and no
	 * reader is returned.
	 */
	public DBReader(String database,String host,int port,String username,String password,boolean verbose) {
		this.database = database;
		this.host = host == null ? defaultHostname : host;
		this.port = port;
		this.username = username == null ? defaultUsername : username;
		this.password = password == null ? defaultPassword : password;
		this.verbose = verbose;
		connect();
	}
		
	/**
	 * The steps run in dependency order: database handle, credentials with batch size, factory,
	 * manager, session name, primary datastore info and schema editor. The transaction is begun
	 * last so every later query and read runs inside it.
	 */
	public void connect() {
		Database db = new DatabaseFactoryImpl().newDatabaseInstance(this.database,this.host,this.port);
		con = new ConnectionInfo(db,username,password,defaultLoidBatchsize);
		dmf = new DatastoreManagerFactory(con,new ConnectionProperties());
		dm = dmf.getDatastoreManager();
		dm.setSessionName(defaultSessionname);
		info = dm.getPrimaryDatastoreInfo();
		editor = dm.getSchemaEditor();
		dm.beginTransaction();
	}
	
	/**
	 * Rolling back discards anything not yet committed; repairs survive only because
	 * repairDatastoreObject commits each object itself. The manager is closed before the factory
	 * that created it.
	 */
	public void disconnect() {
		dm.rollbackTransaction();
		dm.close();
		dmf.close();
	}
	
	/**
	 * The finally block makes the superclass finalizer run even when disconnect throws.
	 */
	protected void finalize() 
		throws Throwable {
		try {
	         disconnect();
		} finally {
	         super.finalize();
	    }
	}
	
	/**
	 * Called before option parsing, so the banner is printed even when help or a parse error
	 * follows.
	 */
	private static void printHeader() { 
		System.out.println("DBReader");
		System.out.println("");		
		System.out.println("The db2tty for Java");
		System.out.println("");
		System.out.println("Copyright by Example Corp. 2008");
		System.out.println("Author Alex Sample ( asample@mail.example )");
		System.out.println("");
	}
	
	/**
	 * Builds the option set, parses it, derives the connection settings and a set of boolean
	 * flags, then runs exactly one of the three processing paths before the optional error summary
	 * and error-loid export.
	 */
	public static void main(String[] args) {
		printHeader();
		
		CommandLine cli = null;
		HelpFormatter hlpFmt = new HelpFormatter();
		CommandLineParser pars = new BasicParser();
		
		Options opts = new Options();
		opts.addOption(new Option("h",false,"shows the help"));
		Option dbOpt = new Option("d",true,"database name");
		// A missing -d makes parse throw ParseException, which prints the help and the parser's
		// message.
		dbOpt.setRequired(true);
		dbOpt.setArgName("databaseName");
		opts.addOption(dbOpt);
		opts.addOption(new Option("i",false,"show instances"));
		opts.addOption(new Option("a",false,"show all classes"));
		Option userOpt = new Option("u",true,"user name");
		userOpt.setArgName("userName");
		opts.addOption(userOpt);	
		Option pwdOpt = new Option("p",true,"user password");
		pwdOpt.setArgName("userPassword");
		opts.addOption(pwdOpt);	
		opts.addOption(new Option("s",false,"show schema only"));
		opts.addOption(new Option("l",false,"use read locks ( default is NOLOCK )"));
		Option batchOpt = new Option("n",true,"number of objects per cursor fetch (default is 200 valid only with -i)"); 
		batchOpt.setArgName("batchsize");
		opts.addOption(batchOpt);
		// Putting -o and -c in one group makes the parser reject a command line that uses both.
		OptionGroup optGr = new OptionGroup();
		Option loidOpt = new Option("o",true,"loids");
		// With unlimited arguments and a space separator, each of these options collects every
		// following word until the next option, for example -c ClassA ClassB.
		loidOpt.setArgs(Integer.MAX_VALUE);
		loidOpt.setArgName("loids ...");
		loidOpt.setValueSeparator(' ');
		optGr.addOption(loidOpt);
		Option classOpt = new Option("c",true,"class names");
		classOpt.setArgs(Integer.MAX_VALUE);
		classOpt.setArgName("classnames ...");
		classOpt.setValueSeparator(' ');
		optGr.addOption(classOpt);
		opts.addOptionGroup(optGr);
		Option fieldOpt = new Option("f",true,"field used together with -c and other options like -rf");
		fieldOpt.setArgs(Integer.MAX_VALUE);
		fieldOpt.setArgName("fields ...");
		fieldOpt.setValueSeparator(' ');
		opts.addOption(fieldOpt);
		Option loidfileOpt = new Option("of",true,"loids from file");
		loidfileOpt.setArgName("loidfile");
		opts.addOption(loidfileOpt);
		opts.addOption(new Option("il",false,"show instance loid"));
		opts.addOption(new Option("if",false,"show instance fields"));
		opts.addOption(new Option("ib",false,"show instance buffer"));
		opts.addOption(new Option("ifb",false,"show instance field buffers ( constant & dynamic )"));
		opts.addOption(new Option("ifdb",false,"show instance field dynamic buffer part"));
		opts.addOption(new Option("ifcb",false,"show instance field constant buffer part"));
		opts.addOption(new Option("it",false,"test read instance ( like -i but doesn't print)"));
		opts.addOption(new Option("ibt",false,"test read instance buffer ( like -ib but doesn't print)"));
		opts.addOption(new Option("ift",false,"test read instance field ( like -if but doesn't print)"));
		opts.addOption(new Option("r",false,"repair object ( currently does only -rf ) ! dangerous not yet tested !"));
		opts.addOption(new Option("rf",false,"repair field by setting them to default ! dangerous not yet tested !"));
		opts.addOption(new Option("sd",false,"show detailed schema"));
		opts.addOption(new Option("e",false,"show detailed error/exception log summary"));
		Option errorfileOpt = new Option("ef",true,"write loids of broken objects to file");
		errorfileOpt.setArgName("errorloidfile");
		opts.addOption(errorfileOpt);
		opts.addOption(new Option("v",false,"be verbose"));
		
		try {
			cli = pars.parse(opts,args);
			// -h prints the help and exits before any connection is opened.
			if (cli.hasOption('h')) {
				hlpFmt.printHelp("DBReader",opts);
				return;
			}
			
		} catch (ParseException e) {
			hlpFmt.printHelp("DbReader",opts);
			System.out.println("");
			System.out.println(e.getMessage());
			return;
		}
	
		String databaseURL = cli.getOptionValue("d");
		String databaseName = null;
		String hostName = null;
		int port = defaultPort;
				
		// Accepts name, name@host or name@host:port. For example "orders@srv:5019" splits on '@'
		// into "orders" and "srv:5019", then on ':' into host "srv" and port 5019. Without '@' the
		// host stays null, so the constructor falls back to localhost.
		if (!databaseURL.contains("@")) {
			databaseName = databaseURL;
		} else if (!databaseURL.contains(":")) {
			String[] databaseNameAndHost = databaseURL.split("@");
			databaseName = databaseNameAndHost[0];
			hostName = databaseNameAndHost[1];
		} else {
			String[] databaseNameAndHostAndPort = databaseURL.split("@");
			databaseName = databaseNameAndHostAndPort[0];
			String[] hostNameAndPort = databaseNameAndHostAndPort[1].split(":");
			hostName = hostNameAndPort[0];
			port = Integer.parseInt(hostNameAndPort[1]);
		}
		
		String userName = cli.getOptionValue("u");
		String password = cli.getOptionValue("p");
		boolean verbose = cli.hasOption("v");
		
		// A non-numeric -n value makes parseInt throw NumberFormatException, which ends main
		// uncaught.
		final int batchsize = cli.hasOption("n") ? Integer.parseInt(cli.getOptionValue("n")) : defaultLoidBatchsize; 
		// -l switches the class scan to read locks; it does not change the lock mode used when
		// objects are read.
		final DataStoreLockMode mode = cli.hasOption("l") ? DataStoreLockMode.RLOCK : defaultDataStoreLockMode;
		
		final boolean classes = cli.hasOption("c");
		final String[] classNames = cli.getOptionValues("c");
		boolean fields = cli.hasOption("f");
		final String[] fieldNames = cli.getOptionValues("f");
		final boolean instances = cli.hasOption("i");	
		// Flags imply one another: -i turns on field printing, -ifb turns on both buffer parts,
		// and any output flag turns on the loid header. For example -ifb alone prints loid,
		// constant part and dynamic part, but not field values.
		final boolean instanceFields = cli.hasOption("if") || instances;
		final boolean instanceBuffer = cli.hasOption("ib");
		final boolean instanceFieldsBuffer = cli.hasOption("ifb");
		final boolean instanceFieldConstantBuffer = cli.hasOption("ifcb") || instanceFieldsBuffer;
		final boolean instanceFieldDynamicBuffer = cli.hasOption("ifdb") || instanceFieldsBuffer;		
		final boolean instanceLoids = cli.hasOption("il") || instances || instanceFields || instanceBuffer || instanceFieldsBuffer || instanceFieldConstantBuffer || instanceFieldDynamicBuffer;
		final boolean instanceTest = cli.hasOption("it");
		// -it turns on both read tests, and either test flag switches every path from printing to
		// testing.
		final boolean instanceFieldsTest = cli.hasOption("ift") || instanceTest;
		final boolean instanceBufferTest = cli.hasOption("ibt") || instanceTest;
		final boolean instanceRepair = cli.hasOption("r");
		// -r implies -rf; the repair flag is only consulted on the -o path.
		final boolean instanceFieldsRepair = cli.hasOption("rf") || instanceRepair;
		
		final boolean schemaDetails = cli.hasOption("sd");
		final boolean allClasses = cli.hasOption("a");
		final boolean loidFile = cli.hasOption("of");
		String loidFileName = cli.getOptionValue("of");
	
		final boolean objects = cli.hasOption("o");
		final String[] objectLoids = cli.getOptionValues("o");

		final boolean errorSummary = cli.hasOption("e");
		
		final boolean errorFile = cli.hasOption("ef");
				
		// Constructing the reader connects and begins the transaction that all following reads
		// share.
		final DBReader reader = new DBReader(databaseName,hostName,port,userName,password,verbose);
		
		// Loids from the file are turned into objects up front and handled in one pass, not in
		// cursor batches.
		if (loidFile) {
			if ( !instanceFieldsTest && !instanceBufferTest)			
				reader.printDatastoreObjects(reader.readDatastoreObjects(reader.queryDatastoreLoids(new File(loidFileName))),instanceLoids,instanceFields,instanceBuffer,instanceFieldConstantBuffer,instanceFieldDynamicBuffer,fieldNames);
			else
				reader.testDatastoreObjects(reader.readDatastoreObjects(reader.queryDatastoreLoids(new File(loidFileName))),instanceFieldsTest,instanceBufferTest);			
		} else if ( !objects ) {
			// With -c only the named classes are scanned; otherwise all classes are located, and
			// -a is passed on as the flag that also includes system classes.
			DatastoreSchemaClass[] scs = new DatastoreSchemaClass[0];
			
			if (classes) { // init classes according to cli
				scs = reader.queryDatastoreSchemaClasses(classNames);
			} else { // use all available classes
				scs = reader.queryDatastoreSchemaClasses(allClasses);
			}
					
			// main loop
			for (int i=0;i<scs.length;i++) {
				DatastoreSchemaClass sc = scs[i];
				reader.printDatastoreSchemaClass(sc,schemaDetails);
				// Without any instance or test flag the loop prints only the schema of each class.
				if (instanceLoids || instanceFields || instanceFieldConstantBuffer || instanceFieldDynamicBuffer || instanceBuffer || instanceFieldsTest || instanceBufferTest) {
					// The callback reads and prints or tests each cursor batch before the next
					// batch is fetched.
					reader.batchQueryDatastoreLoids(new ProcessBlock() {
						public void process (Object[] loids) {
							if ( !instanceFieldsTest && !instanceBufferTest)
								reader.printDatastoreObjects(reader.readDatastoreObjects(loids),instanceLoids,instanceFields,instanceBuffer,instanceFieldConstantBuffer,instanceFieldDynamicBuffer,fieldNames);				
							else
								reader.testDatastoreObjects(reader.readDatastoreObjects(loids),instanceFieldsTest,instanceBufferTest);	
						}						
					},sc,mode,batchsize);
				}				
			}
		} else {
			// Test flags take precedence over repair, and repair over printing, for loids given
			// with -o.
			if ( !instanceFieldsTest && !instanceBufferTest)
				if (instanceFieldsRepair)
					reader.repairDatastoreObjects(reader.readDatastoreObjects(reader.queryDatastoreLoids(objectLoids)),fieldNames);
				else
					reader.printDatastoreObjects(reader.readDatastoreObjects(reader.queryDatastoreLoids(objectLoids)),instanceLoids,instanceFields,instanceBuffer,instanceFieldConstantBuffer,instanceFieldDynamicBuffer,fieldNames);
			else
				reader.testDatastoreObjects(reader.readDatastoreObjects(reader.queryDatastoreLoids(objectLoids)),instanceFieldsTest,instanceBufferTest);
		}
		
		// Both the summary and the export use the exceptions collected by the print and test calls
		// above.
		if (errorSummary)
			reader.printExceptionSummary();
		
		if (errorFile)
			reader.exportErrorLoids(new File(cli.getOptionValue("ef")));
		
		System.out.println("done");
	}
	
	/**
	 * Repairs the objects one by one; each call commits its own changes before the next starts.
	 */
	public void repairDatastoreObjects(DatastoreObject[] dss,String[] fields) {
		for (int i=0;i<dss.length;i++) {
			repairDatastoreObject(dss[i],fields);
		}
	}
	
	/**
	 * The object's loid header is printed first, so the output shows which object the repair
	 * messages belong to.
	 */
	public void repairDatastoreObject(DatastoreObject ds,String[] fields) {		
		
		printDatastoreObjectLoid(ds);
		
		DatastoreSchemaField[] dfs = new DatastoreSchemaField[0];
		
		// No -f names means every field; named fields are looked up one by one, and an unknown
		// name throws before anything is locked or written. The HashSet drops duplicate lookups
		// and does not keep the given order.
		if (fields == null || fields.length == 0) {
			dfs = ds.getSchemaClass().getAllFields();
		} else {
			Set tdfs = new HashSet();
			for (int i = 0;i<fields.length;i++) {
				DatastoreSchemaField df = ds.getSchemaClass().findField(fields[i]);
				if (df == null) 
					throw new RuntimeException("Field: "+fields[i]+" is unknown for Class: "+ds.getSchemaClass().getName());
				tdfs.add(df);
			}
			dfs = (DatastoreSchemaField[])tdfs.toArray(dfs);
		}
		
		// The write lock is taken before any byte of the object is changed.
		dm.lockObject(ds,DataStoreLockMode.WLOCK,(short)2);
		
		for (int i=0;i<dfs.length;i++)	{
			DatastoreSchemaField df = dfs[i];
			// Only dynamic arrays (cardinality -1) are repaired. Their header at the storage
			// offset is an int size followed by an int offset, as
			// printDatastoreObjectFieldDynamicBuffer reads it; writing zero to both leaves the
			// field as an empty array with no dynamic part. Every other cardinality is reported
			// and left unchanged.
			if (df.getCardinality() == -1) {
				System.out.println("Field: "+df.getName()+" before repair");
				System.out.println("------------------------------------");
				// Each print is wrapped so that a field too broken to display does not stop the
				// repair.
				try { printDatastoreObjectField(ds,df); } catch (Exception e) { System.out.println(); }
				try { printDatastoreObjectFieldConstantBuffer(ds,df); } catch (Exception e) { System.out.println(); }
				try { printDatastoreObjectFieldDynamicBuffer(ds,df); } catch (Exception e) { System.out.println(); }
				ds.writeInt(df.getStorageOffset(),0);
				ds.writeInt(df.getStorageOffset()+4,0);
				System.out.println("------------------------------------");
				System.out.println("Field: "+df.getName()+" after repair");
				System.out.println();
				try { printDatastoreObjectField(ds,df); } catch (Exception e) { System.out.println(); }
				try { printDatastoreObjectFieldConstantBuffer(ds,df); } catch (Exception e ) { System.out.println(); }
				try { printDatastoreObjectFieldDynamicBuffer(ds,df); } catch (Exception e) { System.out.println(); }				
			} else {
				System.out.println("------------------------------------");				
				System.out.println("Skipping Field: "+df.getName()+" as no repair option exists !");
				System.out.println("------------------------------------");				
			}
		}
		
		// The write and commit happen per object, and a new transaction is started right after so
		// later reads and repairs still run inside one.
		// Only an allocated object is sent with its bytes, so the read bytes are copied into one.
		byte[] body = ds.readByteArray(0, ds.getSmLen());
		// The copy spans getSmLen bytes from offset zero, so the zeroed headers are part of what
		// is written back.
		ds.allocate(body.length, 0);
		ds.writeByteArray(0, body);
		dm.groupWriteObjects(new DatastoreObject[] { ds },(short)0);
		dm.commitTransaction();
		dm.beginTransaction();
		System.out.println();
		System.out.println("Repair done");
	}

	
	/**
	 * Runs a non-cursor query for the class itself, without subclasses, on the primary datastore
	 * only, and returns every matching loid in one array.
	 */
	public Object[] queryDatastoreLoids(SchemaClass dc) {
		// Bralevo query
		qry = new DatastoreQuery(dc.getName());
		qry.setSubClasses(false);
		qry.setDatastores(info);
		
		// query execution
		return dm.executeQuery(qry,DataStoreLockMode.WLOCK,DataStoreLockMode.NOLOCK,0);
	}
	
	/**
	 * The first batch comes from executeQuery and each later one from nextCursorQueryBatch, which
	 * is given the number of loids handled so far. For example, with batch size 200 and 450
	 * instances the block sees 200, 200 and 50 loids, then an empty result ends the loop. The
	 * block must not start another query through this reader, since the next fetch uses the qry
	 * field.
	 */
	public void batchQueryDatastoreLoids(ProcessBlock block,SchemaClass dc,DataStoreLockMode mode,int batchsize) {
		// Bralevo query
		qry = new DatastoreQuery(dc.getName());
		qry.setSubClasses(false);
		qry.setDatastores(info);
		qry.setCursorQuery(true);
		qry.setBatchSize(batchsize);
		
		Object[] res = dm.executeQuery(qry,mode,DataStoreLockMode.NOLOCK,0);
		int idx = 0;
		while (res != null && res.length != 0) {
			if (verbose) {
				System.out.println("Processing batch from "+idx+" to "+(idx+res.length));
				System.out.println("");			
			}
			block.process(res);
			idx += res.length;
			res = dm.nextCursorQueryBatch(qry,idx);		
		}		
	}
	
	/**
	 * Each line is taken as one loid string and collected in a HashSet, so duplicates are dropped
	 * and file order is lost. A missing file only prints a message and yields an empty array; an
	 * IOException keeps the lines read up to that point.
	 */
	public DatastoreLoid[] queryDatastoreLoids(File file) {
		Set loids = new HashSet();
		try {
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			DataInputStream dis = new DataInputStream(bis);
			
			while ( dis.available() != 0 ) {
				loids.add(dis.readLine());
			}		
		} catch (FileNotFoundException e) {
			System.out.println("File doesn't exist: "+file.getName());
		} catch (IOException e) {
			System.out.println("File "+file.getName()+" invalid ");
		}
		
		return queryDatastoreLoids((String[])loids.toArray(new String[loids.size()]));
	}
	
	/**
	 * Wraps raw loid values without contacting the datastore.
	 */
	public DatastoreLoid[] queryDatastoreLoids(long[] loids) {		
		DatastoreLoid[] dloids = new DatastoreLoid[loids.length];
		for (int i=0;i<loids.length;i++) {
			dloids[i] = new DatastoreLoid(loids[i]);
		}
		return dloids;
	}
	
	/**
	 * Parses each string with DatastoreLoid.asValue, locally; whether the objects exist is only
	 * checked later, in readDatastoreObjects.
	 */
	public DatastoreLoid[] queryDatastoreLoids(String[] loids) {
		DatastoreLoid[] dloids = new DatastoreLoid[loids.length];
		for (int i=0;i<loids.length;i++) {
			dloids[i] = new DatastoreLoid(DatastoreLoid.asValue(loids[i]));
		}
		return dloids;
	}

	/**
	 * Returns the first class found, or null when the name is unknown.
	 */
	public DatastoreSchemaClass queryDatastoreSchemaClass(String className) {
		DatastoreSchemaClass[] dcs = queryDatastoreSchemaClasses(new String[] {className});
		return dcs != null && dcs.length > 0 ? dcs[0] : null;
	}
	
	/**
	 * Classes that findClass fails to load are skipped without a message, so the result can be
	 * shorter than the located loid list.
	 */
	public DatastoreSchemaClass[] queryDatastoreSchemaClasses(boolean system) {
		Set dcs = new HashSet();
		long[] cloids = dm.locateAllClasses(dm.getPrimaryDatastoreInfo(),system);
		for (int i=0;i<cloids.length;i++) {
			try {
				DatastoreSchemaClass dc = editor.findClass(cloids[i],info);
				dcs.add(dc);				
			} catch ( Exception e ) {
				// continue
			}
		}		
		return (DatastoreSchemaClass[]) dcs.toArray(new DatastoreSchemaClass[dcs.size()]);
	}
	
	/**
	 * Unknown names are printed and skipped; results go through a HashSet, so their order need not
	 * follow the given names.
	 */
	public DatastoreSchemaClass[] queryDatastoreSchemaClasses(String[] classNames) {
		Set dcs = new HashSet();
		for (int i=0;i<classNames.length;i++) {
			DatastoreSchemaClass dc = editor.findClass(classNames[i], info);
			if (dc != null)				
				dcs.add(dc);
			else
				System.out.println("Class not found : "+classNames[i]);
		}
		return (DatastoreSchemaClass[]) dcs.toArray(new DatastoreSchemaClass[dcs.size()]);
	}
	
	public void printDatastoreSchemaClass(String className) {
		printDatastoreSchemaClasses(new String[] { className });
	}
	
	public void printDatastoreSchemaClass(String className,boolean detailed) {
		printDatastoreSchemaClasses(new String[] { className }, detailed);
	}

	public void printDatastoreSchemaClasses(String[] classNames) {
		printDatastoreSchemaClasses(queryDatastoreSchemaClasses(classNames));
	}
	
	public void printDatastoreSchemaClasses(String[] classNames,boolean detailed) {
		printDatastoreSchemaClasses(queryDatastoreSchemaClasses(classNames),detailed);
	}

	/**
	 * Delegates with detailed output turned off.
	 */
	public void printDatastoreSchemaClasses(DatastoreSchemaClass[] dcs) {
		printDatastoreSchemaClasses(dcs,false);
	}
	
	public void printDatastoreSchemaClasses(DatastoreSchemaClass[] dcs,boolean detailed) {
		for (int i=0;i<dcs.length;i++) {
			printDatastoreSchemaClass(dcs[i],detailed);
		}
	}
	
	public void printDatastoreSchemaClass(DatastoreSchemaClass dc) {
		printDatastoreSchemaClass(dc,false);
	}
	
	/**
	 * Prints the class header, its superclasses and one line per field, then checks the field
	 * layout against the first superclass. Detailed mode adds lengths, offsets, cardinality and
	 * transcriber for the class and each field.
	 */
	public void printDatastoreSchemaClass(DatastoreSchemaClass dc,boolean detailed) {
		// print class info
		System.out.println();
		System.out.println("====== Class: '"+dc.getName()+"' ======");
		
		if (detailed) {
			System.out.println(" * storage length: " + dc.getStorageLength());
			System.out.println(" * memory length: " + dc.getMemoryLength());
			System.out.println();
		}
		
		// print superclasses
		if (dc.getSuperClasses().length != 0) {
			System.out.println("superclasses:");
			for (int i = 0;i<dc.getSuperClasses().length;i++) {
				System.out.println("    '"+dc.getSuperClasses()[i].getName()+"'");
			} 
		} else {
			System.out.println("[no superclasses]");
		}
		
		// print attributes
		System.out.println("attributes:");
		DatastoreSchemaField[] dfs = dc.getAllFields();

		// Only the first superclass is compared; a class without superclasses gets an empty array,
		// so the check below finds nothing.
		DatastoreSchemaField[] inheritedFields = 
			(dc.getSuperClasses().length != 0) ?
					dc.getSuperClasses()[0].getAllFields() :
					new DatastoreSchemaField[] {};

		for (int i=0;i<dfs.length;i++) {
			DatastoreSchemaField df = dfs[i];
			StringBuilder sb = new StringBuilder();
			sb.append("  ");
			sb.append(dfs[i].getName());
			// Pads the name to 38 columns; a 10-character name gets 28 spaces, and names of 38 or
			// more characters get none.
			for (int j=0;j<38-df.getName().length();j++) {
				sb.append(" ");
			}
			// ':' marks a primitive domain and '->' a reference to another class.
			if (df.getDomain().isPrimitive())
				sb.append(":  ");
			else
				sb.append("-> ");
			sb.append(df.getDomain().getName());
			if (df.getCardinality() == -1)
				sb.append("[]");
			else
				if (df.getCardinality() == -2)
					sb.append("[list]");
				else if (df.getCardinality() > 1)
					sb.append("["+df.getCardinality()+"]");
			
			// Bit 0x10 is tested first; the 0x50 branch is reached only when 0x10 is clear, so
			// there it depends on bit 0x40. For example 0x30 prints "(B-Tree Indexed and Hash
			// Indexed)" and 0x40 prints "(Unique B-Tree Indexed)". Because 0x20 is tested before
			// 0xa0, the unique hash text appears only when 0x80 is set and 0x20 is clear.
			int index = df.getIndex();		
			if ((index & 0x10) != 0) {
				/* range indexes ( tree classes ) */ 
				sb.append("\t(B-Tree Indexed");
				if ((index & 0x20) != 0) {
					/* hybrid index */
					sb.append(" and Hash Indexed");
				}else if ((index & 0xa0) != 0) {
					/* hybrid index */
					sb.append(" and Unique Hash Indexed");
				}
				sb.append(")");				
			}else if ((index & 0x50) !=0) {					
				sb.append("\t(Unique B-Tree Indexed");
				if ((index & 0x20) != 0) {
					/* hybrid index */
					sb.append(" and Hash Indexed");
				}else if ((index & 0xa0) != 0) {
					/* hybrid index */
					sb.append(" and Unique Hash Indexed"); 
				}
				sb.append(")");				
			}else if ((index & 0x20) != 0){
				/* hash index */ 
				sb.append("\t(Hash Indexed)");
			}else if ((index & 0xa0) != 0){
				/* hash index */
				sb.append("\t(Unique Hash Indexed)");
			}
			System.out.println(sb.toString());
			
			if (detailed) {
				System.out.println("   * storage length: " + df.getStorageLength());
				System.out.println("   * storage offset: " + df.getStorageOffset());
				System.out.println("   * memory length: " + df.getMemoryLength());
				System.out.println("   * memory offset: " + df.getMemoryOffset());
				// Cardinalities other than -1, -2 and 1 print no cardinality line.
				switch (df.getCardinality()) {
					case -1 :
						System.out.println("   * cardinality: dynamic");
						break;
					case -2 :
						System.out.println("   * cardinality: " + df.getCardinality());
						break;
					case 1 :
						System.out.println("   * cardinality: single");
						break;
				}
				System.out.println("   * transcriber: " + df.getTranscriber().getClass().getName());
				System.out.println();
			}
			
		}
		checkFieldOrderConsistency(dc, dfs, inheritedFields);
		System.out.println("");
	}
	
	

	/**
	 * Walks the superclass's fields position by position and requires the subclass's field at the
	 * same index to match in name, base field loid, cardinality, domain, storage length and
	 * storage offset. The base field loid check is skipped for a field named o_ts_timestamp. Only
	 * the first mismatch is reported.
	 */
	private static void checkFieldOrderConsistency(DatastoreSchemaClass dc,
			DatastoreSchemaField[] dfs,
			DatastoreSchemaField[] inheritedFields) {

		String fieldOrderError = null;
		for (int i = 0; i < inheritedFields.length; i++) {
			// A subclass with fewer fields than its superclass, or a null entry, is reported as a
			// field number error.
			if ((dfs.length-1) < i || dfs[i] == null) {
				fieldOrderError = "field number error, field: " + i;
				break;
			}
			// The cast requires every field of the subclass to be a DatastoreSchemaFieldImpl; any
			// other implementation throws ClassCastException.
			DatastoreSchemaFieldImpl dsf = (DatastoreSchemaFieldImpl)dfs[i];
			
			if (!inheritedFields[i].getName().equals(dsf.getName())) {
				fieldOrderError = "name error, field: " + i;
				break;
			}
			
			if (	 (inheritedFields[i].getDatastoreBaseField().getLOID() != dsf.getDatastoreBaseField().getLOID())
					&& !dsf.getName().equals("o_ts_timestamp")) {
				fieldOrderError = "field attrid error, field: " + i;
				break;
			}
			
			if (inheritedFields[i].getCardinality() != dsf.getCardinality()) {
				fieldOrderError = "cardinality error, field: " + i;
				break;
			}
			
			if (!inheritedFields[i].getDomain().equals(dsf.getDomain())) {
				fieldOrderError = "domain error, field: " + i;
				break;
			}

			if (inheritedFields[i].getStorageLength() != dsf.getStorageLength()) {
				fieldOrderError = "storage length error, field: " + i;
				break;
			}
			
			if (inheritedFields[i].getStorageOffset() != dsf.getStorageOffset()) {
				fieldOrderError = "storage offset error, field: " + i;
				break;
			}
			
		}

		if (fieldOrderError != null) {
			System.out.println("\nFound field order inconsistency! First error: " + fieldOrderError + "\n");
			// Subclass loids are printed as raw long values.
			long[] subclasses = dc.getSubClasses();
			if (subclasses != null && subclasses.length > 0) {
				System.out.println("Also look at subclasses: ");
				for (int i = 0; i < subclasses.length; i++) {
					System.out.println("   " + subclasses[i]);
				}
			} else {
				return;
			}
		}
		
	}

	/**
	 * Turns loids into objects, reads them in one group call and returns only those found, keeping
	 * their order. For example, 5 loids with 2 not found give an array of 3 and two "Object not
	 * found" lines. The size is computed from objectsNotFound while filtering uses
	 * objectsNotFoundAsSet, so both must list the same loids for the array to fill exactly.
	 */
	public DatastoreObject[] readDatastoreObjects(Object[] loids) {
		DatastoreObject[] dss = dm.getLoidsAsDSO(loids);		
		GroupOperationResult gor = dm.groupReadObjects(dss,defaultDataStoreLockMode,(short)0);
		int count = dss.length;
		if (gor != null && gor.objectsNotFound != null) 
			count = dss.length - gor.objectsNotFound.length;
		DatastoreObject[] dssr = new DatastoreObject[count];
		for (int i=0,j=0;i<dss.length;i++) {
			DatastoreObject ds = dss[i];
			if (gor == null || gor.objectsNotFoundAsSet == null || !gor.objectsNotFoundAsSet.contains(new Long(dss[i].getLOID())))  {
				dssr[j++] = ds;			
			} else
				System.out.println("Object not found: "+DatastoreLoid.asString(ds.getLOID()));
		}
		return dssr;
	}
	
	/**
	 * Defaults to the loid header and field values, without buffers, for all fields.
	 */
	public void printDatastoreObjects(DatastoreObject[] dss) {
		printDatastoreObjects(dss,true,true,false,false,false,null);
	}
	
	public void printDatastoreObjects(DatastoreObject[] dss,boolean instanceLoid,boolean instanceFields,boolean instanceBuffer,boolean fieldConstantBuffer,boolean fieldDynamicBuffer,String[] fields) {
		for (int i=0;i<dss.length;i++) {
			printDatastoreObject(dss[i],instanceLoid,instanceFields,instanceBuffer,fieldConstantBuffer,fieldDynamicBuffer,fields);
		}
	}
	
	public void printDatastoreObject(DatastoreObject ds) {
		printDatastoreObjects(new DatastoreObject[] {ds});
	}
	
	/**
	 * Each object is tested on its own, so one broken object does not stop the rest.
	 */
	public void testDatastoreObjects(DatastoreObject[] dss,boolean fields,boolean buffer) {
		for (int i=0;i<dss.length;i++) {
			testDatastoreObject(dss[i],fields,buffer);
		}
	}
	
	public void testDatastoreObjects(DatastoreObject[] dss) {
		testDatastoreObjects(dss,true,true);
		
	}
	
	public void testDatastoreObject(DatastoreObject ds) {
		testDatastoreObjects(new DatastoreObject[] {ds});
	}
	
	/**
	 * Any exception from either test is recorded under the object's loid and printed with its
	 * stack trace, and the run goes on.
	 */
	public void testDatastoreObject(DatastoreObject ds,boolean fields,boolean buffer) {
		try {
			if (fields)
				testDatastoreObjectFields(ds);
			if (buffer)
				testDatastoreObjectBuffer(ds);
		} catch ( Exception e ) {
			exceptions.put(new DatastoreLoid(ds.getLOID()),e);
			System.out.println("["+DatastoreLoid.asString(ds.getLOID())+":] seems to be broken and can't be read");
			e.printStackTrace(System.out);
			System.out.println("========================");
		} 
		
	}	

	/**
	 * Reads every field and discards the values; only an exception matters. A schema class that is
	 * not a DatastoreSchemaClass is not checked.
	 */
	public void testDatastoreObjectFields(DatastoreObject ds) {
		SchemaClass dc = ds.getSchemaClass();
		if ( dc instanceof DatastoreSchemaClass) {
			DatastoreSchemaField[] dfs = ((DatastoreSchemaClass)dc).getAllFields();
			for (int i=0;i<dfs.length;i++)
				ds.readObject(dfs[i]);
		}		
	}
	
	/**
	 * clear resets position to zero and limit to capacity, so the get copies the whole backing
	 * buffer and throws if it cannot.
	 */
	public void testDatastoreObjectBuffer(DatastoreObject ds) {
		ByteBuffer bbuf = ds.getByteBuffer();
		bbuf.clear();
		byte[] buf = new byte[bbuf.capacity()];
		bbuf.get(buf,0,buf.length);			
	}	
	
	/**
	 * Output is printed as it is produced, so when an exception is recorded the lines before it
	 * remain on screen.
	 */
	public void printDatastoreObject(DatastoreObject ds,boolean instanceLoid,boolean instanceFields,boolean instanceBuffer,boolean fieldConstantBuffer,boolean fieldDynamicBuffer,String[] fields) {
		try {		
			if (instanceLoid)							
				printDatastoreObjectLoid(ds);											
			if (instanceFields || fieldConstantBuffer || fieldDynamicBuffer)
				printDatastoreObjectFields(ds,instanceFields,fieldConstantBuffer,fieldDynamicBuffer,fields);
			if (instanceBuffer)
				printDatastoreObjectBuffer(ds);			
		} catch ( Exception e ) {
			exceptions.put(new DatastoreLoid(ds.getLOID()),e);
			System.out.println("["+DatastoreLoid.asString(ds.getLOID())+":] seems to be broken and can't be read");
			e.printStackTrace(System.out);
			System.out.println("");			
		}
	}

	public void printDatastoreObjectLoid(DatastoreObject ds) {
		System.out.println("##  ["+DatastoreLoid.asString(ds.getLOID())+" : "+ds.getSchemaClass().getName()+"] ");
		System.out.println(""); 		
	}	
	
	/**
	 * Prints one field as a single line, or as one line per item for lists. readObject is tried
	 * first; if it throws and the field is a primitive dynamic array or list, the stored header
	 * and elements are decoded by hand. A decoding problem is remembered, the partial value is
	 * still printed, and the error is thrown only at the end.
	 */
	public void printDatastoreObjectField(DatastoreObject ds,DatastoreSchemaField df) {
		StringBuilder sb = new StringBuilder();
		sb.append("##   ");
		sb.append(df.getName());
		// The padded name is printed before the value is read, so it appears even when reading
		// fails.
		for (int j=0;j<35-df.getName().length();j++)
			sb.append(" ");
		System.out.print(sb.toString());
		sb = new StringBuilder();
		
		// read object
		Exception error = null;
		// Both lengths start at 1 so a scalar value prints as one element.
		int actualLength = 1;
		int originalLength = 1;
		Object val = null;
		boolean array = false;
		try {
			val = ds.readObject(df);
			
			// analyze value
			array = val != null ? val.getClass().isArray() : false;
			if (array)	{
				actualLength = Array.getLength(val);
				originalLength = actualLength;
			} else {
				// Wrapping a scalar lets the printing loop use Array.get for scalars and arrays
				// alike.
				val = new Object[] {val};
			}
		} catch (Exception e) {
			// not able to read attribute, may be a list which is too big
			if (df.getDomain().isPrimitive() && (df.getCardinality() == -2 || df.getCardinality() == -1)) {
				array = true;
				
				// read list length and offsets
				if (df.getStorageOffset() + PrimitiveSchemaClass.O_4B.getStorageLength() > ds.getSmLen())
					throw new RuntimeException("size can't be read");
				int listSize = ds.readInt(df.getStorageOffset());		
				if (listSize < 0)
						throw new RuntimeException("size can't be negative "+listSize);				
				if ((df.getStorageOffset()+PrimitiveSchemaClass.O_4B.getStorageLength()+PrimitiveSchemaClass.O_4B.getStorageLength()) > ds.getSmLen())
					throw new RuntimeException("offset can't be read");
				int listOffset = ds.readInt(df.getStorageOffset()+PrimitiveSchemaClass.O_4B.getStorageLength());
				if ( listOffset < 0 )
					throw new RuntimeException("offset can't be negative "+listOffset);
				int listLength = 0;
				int elementOffset = listOffset;
			
				// read list
				if (df.getCardinality() == -2) {
					// read actual length from list
					if ((listOffset+PrimitiveSchemaClass.O_4B.getStorageLength()) > ds.getSmLen())
						throw new RuntimeException("length can't be read");
					listLength = ds.readInt(listOffset);
					if ( listLength < 0 )
						throw new RuntimeException("length can't be negative "+listLength);
					elementOffset += PrimitiveSchemaClass.O_4B.getStorageLength();
				} else {
					// calculate length
					listLength = listSize / df.getDomain().getStorageLength();
				}
				originalLength = listLength;
				
				List ls = new ArrayList(); // get inner values
				
				// get all elements from list
				for (int i=0;i<listLength;i++) {				
					// start lists in lists				
					if (df.getCardinality() == -2) {
						// start only char[] = string
						if (df.getDomain() == PrimitiveSchemaClass.CHAR) {
							// read element
							if ((elementOffset+PrimitiveSchemaClass.O_4B.getStorageLength()) > ds.getSmLen()) {
								// Stops at the first bad item but keeps the items already decoded,
								// so they are still printed before the error is thrown.
								error = new RuntimeException("element "+i+" size can't be read");
								break;
							}
							int elementSize = ds.readInt(elementOffset);
							if (elementSize < 0) {
								error = new RuntimeException("element "+i+" size is negative "+elementSize);
								break;
							}
							if (elementOffset+PrimitiveSchemaClass.O_4B.getStorageLength()+elementSize > ds.getSmLen()) {
								error = new RuntimeException("element "+i+" content can't be read");
								break;
							}
							byte[] buf = ds.readByteArray(elementOffset+PrimitiveSchemaClass.O_4B.getStorageLength(),elementSize-1);
							String str = new String(buf);
							ls.add(str);
							// set actual value
							val = ls.toArray(new String[] {});
							elementOffset += elementSize+PrimitiveSchemaClass.O_4B.getStorageLength();
							// align to 4 bytes
							elementOffset +=	 elementOffset%4 == 0 ? 0 : 4 - elementOffset%4;
						}
					} 
					// start arrays
					else if (df.getCardinality() == -1) {
						// read element
						if (elementOffset+df.getDomain().getStorageLength() > ds.getSmLen()) {
							error = new RuntimeException("element "+i+" content can't be read");
							break;
						}
						if (df.getDomain() == PrimitiveSchemaClass.O_BOOL) {
							ls.add(ds.readBoolean(elementOffset));					
							val = ls.toArray(new Boolean[] {});
						} else if (df.getDomain() == PrimitiveSchemaClass.O_1B || df.getDomain() == PrimitiveSchemaClass.O_U1B) {
							ls.add(ds.readByte(elementOffset));					
							val = ls.toArray(new Byte[] {});
						} else if (df.getDomain() == PrimitiveSchemaClass.O_2B || df.getDomain() == PrimitiveSchemaClass.O_U2B) {
							ls.add(ds.readShort(elementOffset));					
							val = ls.toArray(new Short[] {});
						} else if (df.getDomain() == PrimitiveSchemaClass.O_4B || df.getDomain() == PrimitiveSchemaClass.O_U4B) {
							ls.add(ds.readInt(elementOffset));					
							val = ls.toArray(new Integer[] {});
						} else if (df.getDomain() == PrimitiveSchemaClass.O_8B || df.getDomain() == PrimitiveSchemaClass.O_U8B) {
							ls.add(ds.readLong(elementOffset));					
							val = ls.toArray(new Long[] {});
						} else if (df.getDomain() == PrimitiveSchemaClass.O_FLOAT) {	
							ls.add(ds.readFloat(elementOffset));					
							val = ls.toArray(new Float[] {});
						} else if (df.getDomain() == PrimitiveSchemaClass.O_DOUBLE) {	
							// Doubles are read as their raw long bits and converted, giving the
							// stored value exactly.
							ls.add(Double.valueOf(Double.longBitsToDouble(ds.readLong(elementOffset))));
							val = ls.toArray(new Double[] {});
						} else if (df.getDomain() == PrimitiveSchemaClass.CHAR) {
							// TODO check this !
							ls.add((char)ds.readByte(elementOffset));
							StringBuffer lsb = new StringBuffer();
							for (int j=0;j<ls.size();j++) {
								lsb.append(ls.get(j));
							}
							val = new String[] { new String(lsb) };							
						} 
						// set actual element offset
						elementOffset += df.getDomain().getStorageLength();
					} 					
				}
				// actualLength is the number of items decoded while originalLength is the count
				// from the header; a list claiming 5 items that breaks at the fourth prints
				// "number of items = 5" followed by 3 items.
				actualLength = ls.size(); // set actual list length
			}
		}
		
		// Lists print their item count and then each item on its own "item:" line; arrays print as
		// count=(a b c).
		if (array) 	{				
			if (df.getCardinality() == -2)
				sb.append("<list> number of items = "+originalLength);
			else
				sb.append(originalLength+"=(");
			if ( actualLength > 0 ) { 
				if (df.getCardinality() == -2)
					sb.append("\n##                                       item: ");		
			}	
		}	
		for (int i=0;i<actualLength;i++) {
			Object obj = Array.get(val,i);
			// For reference domains a Long is a loid: 0 prints as NIL and any other value as a
			// bracketed loid string.
			if ( !df.getDomain().isPrimitive() && obj instanceof Long) {
				if (((Long)obj).longValue() == 0)
					sb.append("NIL");
				else
					sb.append("["+DatastoreLoid.asString(((Long)obj).longValue())+":]");
			}	else if ( obj instanceof String) {
				// Prints length+1, which for strings decoded above equals the stored item size,
				// since one byte was left unread.
				sb.append((((String)obj).length()+1)+"=\""+obj+"\"");
			}	else {			
				if (df.getDomain().isPrimitive() && obj == null ) {}
				sb.append(obj);
			}
			if ( i < actualLength - 1 ) {
				if (df.getCardinality() == -2)
					sb.append("\n##                                       item: ");
				else
					sb.append(" ");
			}
		}
		
		if (array) {		
			if (df.getCardinality() == -2)
					sb.append("");
			else
				sb.append(")");		
		}
		System.out.println(sb.toString());
		// The error carries the decoding cause and reaches printDatastoreObject, which records it
		// for the object.
		if (error != null)
			throw new RuntimeException("Field: "+df.getName()+" is broken",error);
	} 
	
	/**
	 * Copies the whole object buffer and dumps only the field's fixed slot, from its storage
	 * offset for its storage length.
	 */
	public void printDatastoreObjectFieldConstantBuffer(DatastoreObject ds,DatastoreSchemaField df) {
		ByteBuffer bbuf = ds.getByteBuffer();
		bbuf.clear();
		byte[] buf = new byte[bbuf.capacity()];
		bbuf.get(buf,0,buf.length);							
		System.out.println(HexDump.toHex(buf,df.getStorageOffset(),df.getStorageOffset()+df.getStorageLength()));		
	}

	/**
	 * The header names the field, its type (o_loid for references), cardinality suffix and fixed
	 * size; the dynamic part is dumped only for dynamic arrays and lists.
	 */
	public void printDatastoreObjectFieldBuffer(DatastoreObject ds,DatastoreSchemaField df,boolean fieldConstantBuffer,boolean fieldDynamicBuffer) {		
		StringBuilder sb = new StringBuilder();
		sb.append("## field buffer (name="+df.getName());
		if (df.getDomain().isPrimitive())
			sb.append(",type="+df.getDomain().getName());
		else
			sb.append(",type=o_loid");
		if (df.getCardinality() == -1)
			sb.append("[]");
		else
			if (df.getCardinality() == -2)
				sb.append("[list]");
			else if (df.getCardinality() > 1)
				sb.append("["+df.getCardinality()+"]");		
		sb.append(",size="+df.getStorageLength()+")");
		System.out.println(sb.toString());
		if (fieldConstantBuffer)
			printDatastoreObjectFieldConstantBuffer(ds,df);
		if (fieldDynamicBuffer && (df.getCardinality() == -1 || df.getCardinality() == -2))
			printDatastoreObjectFieldDynamicBuffer(ds,df);
	}
	
	/**
	 * Reads the size at the storage offset and the offset four bytes later, then dumps that range
	 * of the object buffer. Ranges that do not fit are reported instead; for example with a
	 * 256-byte buffer, offset 200 and size 80 give 280 and print the second error banner.
	 */
	public void printDatastoreObjectFieldDynamicBuffer(DatastoreObject ds,DatastoreSchemaField df) {
		ByteBuffer bbuf = ds.getByteBuffer();
		bbuf.clear();
		byte[] buf = new byte[bbuf.capacity()];
		bbuf.get(buf,0,buf.length);							
		int size = ds.readInt(df.getStorageOffset());
		int offset  = ds.readInt(df.getStorageOffset()+4);					
		System.out.println("----------- dynamic field buffer (offset="+offset+",size="+size+") -----------");
		if (offset > buf.length) {
			System.out.println("*!*!*!*!*!*!*!*!*!* Dynamic Field Buffer Error *!*!*!*!*!*!*!*!*!*");
			System.out.println("  The offset: "+offset+" is larger than total buffer size: "+buf.length);
			System.out.println("*!*!*!*!*!*!*!*!*!* Dynamic Field Buffer Error *!*!*!*!*!*!*!*!*!*");
			System.out.println();						
		} else if ((offset+size) > buf.length) {
			System.out.println("*!*!*!*!*!*!*!*!*!* Dynamic Field Buffer Error *!*!*!*!*!*!*!*!*!*");
			System.out.println("  The offset+size: "+(offset+size)+" is larger than total buffer size: "+buf.length);
			System.out.println("*!*!*!*!*!*!*!*!*!* Dynamic Field Buffer Error *!*!*!*!*!*!*!*!*!*");
			System.out.println();			
		} else {
			System.out.println(HexDump.toHex(buf,offset,offset+size));
		}		
	}
	
	public void printDatastoreObjectFields(DatastoreObject ds) {
		printDatastoreObjectFields(ds,true,false,false,null);
	}	
	
	/**
	 * Field selection works as in repairDatastoreObject: no names means all fields, and an unknown
	 * name throws, which printDatastoreObject then records for the object. For each field the
	 * value line comes before its buffer dumps.
	 */
	public void printDatastoreObjectFields(DatastoreObject ds,boolean instanceFields,boolean fieldConstantBuffer,boolean fieldDynamicBuffer,String[] fields) {
		SchemaClass dc = ds.getSchemaClass();
		if (dc instanceof DatastoreSchemaClass) {
			DatastoreSchemaField[] dfs = new DatastoreSchemaField[0];
			
			if (fields == null || fields.length == 0) {
				dfs = ds.getSchemaClass().getAllFields();
			} else {
				Set tdfs = new HashSet();
				for (int i = 0;i<fields.length;i++) {
					DatastoreSchemaField df = ds.getSchemaClass().findField(fields[i]);
					if (df == null) 
						throw new RuntimeException("Field: "+fields[i]+" is unknown for Class: "+ds.getSchemaClass().getName());
					tdfs.add(df);
				}
				dfs = (DatastoreSchemaField[])tdfs.toArray(dfs);
			}
			
			for (int i=0;i<dfs.length;i++) {
				if (instanceFields)
					printDatastoreObjectField(ds,dfs[i]);
				if (fieldConstantBuffer || fieldDynamicBuffer)
					printDatastoreObjectFieldBuffer(ds,dfs[i],fieldConstantBuffer,fieldDynamicBuffer);
			}
		}
		System.out.println("");
	}
	
	/**
	 * Dumps the entire backing buffer, its size taken from the buffer's capacity.
	 */
	public void printDatastoreObjectBuffer(DatastoreObject ds) {
		ByteBuffer bbuf = ds.getByteBuffer();
		bbuf.clear();		
		System.out.println("## object buffer (size="+bbuf.capacity()+")");
		byte[] buf = new byte[bbuf.capacity()];
		bbuf.get(buf,0,buf.length);										
		System.out.println(HexDump.toHex(buf));
		System.out.println();
	}
	
	/**
	 * Prints nothing when no object failed; otherwise each loid with its stack trace, followed by
	 * the total count.
	 */
	public void printExceptionSummary() {
		if (exceptions.size() != 0) {
			System.out.println("-----------------------");
			System.out.println("Corrupted Objects detected !");
			for (Iterator iterator = exceptions.entrySet().iterator();iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				System.out.println("Object: "+entry.getKey());
				System.out.println("Exception: ");
				((Exception)entry.getValue()).printStackTrace(System.out);
			}
			System.out.println("-----------------------");			
			System.out.println("Corrupted count: "+exceptions.size());
			System.out.println("-----------------------");
		}		
	}
	
	/**
	 * Writes one map key per line using its toString; an empty map gives an empty file, and an
	 * IOException is printed without stopping main.
	 */
	public void exportErrorLoids(File file) {
		try {
			FileWriter fw = new FileWriter(file);
			for (Iterator iterator = exceptions.entrySet().iterator();iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				fw.append(entry.getKey().toString());
				fw.append('\n');
			}			
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Callback that batchQueryDatastoreLoids invokes once per non-empty cursor batch, passing that
	 * batch's loids.
	 */
	private interface ProcessBlock {
		public void process(Object[] loids);		
	}
	
}
