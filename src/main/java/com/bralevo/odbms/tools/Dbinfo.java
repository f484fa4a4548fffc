/*
 * Switches a database into one operating mode from the command line. main maps each flag to a
 * datastore mode value, takes the last argument as the target and splits it into name, host and
 * port. It then asks the server administration object to apply the mode. The -p and -c flags only
 * report that they are unimplemented and exit with status -1, while unknown flags exit with status
 * 1.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactoryImpl;
import com.bralevo.odbms.DatastoreMode;
import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.net.Constants;

public class Dbinfo {

	private static int defaultPort = System.getenv("BRALEVO_SERVICE_PORT")			
			!=null?Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")):Constants.DEFAULT_OSCSSD_PORT;

	
	private static void printHeader(){
		System.out.println("BRALEVO Utility dbinfo for Java");
		System.out.println("Copyright by Bralevo Corp. 2011");
	}
	
	private static void printUsage(){
		System.out.println("Usage dbinfo <options> <databaseName>");
		System.out.println("options:");
		System.out.println("        [ -m | -0 | -1 | -d ]");
		System.out.println("        -m              set multi-user mode");
		System.out.println("        -0              set unstartable mode");
		System.out.println("        -1              set DBA-only single-connection mode");
		System.out.println("        -d              set DBA-only multi-connection mode");
		System.out.println("        -p              print existing database mode ( not implemented )");		
		System.out.println("        -c              create a new .lock file ( not implemented )");
		System.out.println("        -r              set read-only mode");
		
	}

	public static void main(String[] args) {

		printHeader();
		
		// At least one flag is required. With the loop below, this ensures mode is set when
		// changeDBMode is reached, because each loop branch either assigns it or exits.
		if (args.length<2){
		  printUsage();
		  System.exit(1);
	    }
		
	    int i;
	    String databaseURL = args[args.length-1];
	    DatastoreMode mode = null;
		
	    // When several mode flags are given the last one wins: "-m -r db" ends in read-only mode.
	    for( i=0; i<args.length-1; i++ ) {
	     if( args[i].equals( "-m" ) ) {
	      mode = DatastoreMode.MULTIUSER;	           
	     } else if( args[i].equals( "-0" ) ) {
	      mode=DatastoreMode.UNSTARTABLE;
	     } else if( args[i].equals( "-1" ) ) {
	      mode=DatastoreMode.DBAONLY_SINGLE;
	     } else if( args[i].equals( "-d" ) ) {
	      mode=DatastoreMode.DBAONLY_MULTI;
	     } else if( args[i].equals( "-p" ) ) {
	      System.out.println("-p not implemented");
	      System.exit(-1);
	     } else if( args[i].equals( "-c" ) ) {
	      System.out.println("-c not implemented");
	      System.exit(-1);	      	    	 
	     } else if( args[i].equals( "-r" ) ) {
		  mode=DatastoreMode.READ_ONLY;
	     } else {
	      System.out.println("Invalid Parameter "+args[i]);
		   System.exit(1); 	    	 
	     }
	    }
		   
        
        String databaseName=null;
        String hostName=null;
        int port = defaultPort;
        
         if (!databaseURL.contains("@")){
       	  databaseName=databaseURL;
         }
         else{
        	 if (!databaseURL.contains(":")){
        	  String[] databaseNameAndHost = databaseURL.split("@");
        	  databaseName = databaseNameAndHost[0];
        	  hostName = databaseNameAndHost[1];
        	 }
        	 else{
        		 // "db1@host1:7000" gives name db1, host host1 and port 7000; without a colon the
        		 // default port is kept.
        		 String[] databaseNameAndHostAndPort = databaseURL.split("@");
          	     databaseName = databaseNameAndHostAndPort[0];
        		 String[] hostNameAndPort =           	  
          		  databaseNameAndHostAndPort[1].split(":");
			     hostName = hostNameAndPort[0];
			     port = Integer.parseInt(hostNameAndPort[1]);
        	 }
         }   		 		         		 		 		 
		
		Database db = new DatabaseFactoryImpl().newDatabaseInstance("", hostName, port);
		ConnectionInfo info = new ConnectionInfo(db,
				System.getProperty("user.name"), "");
		ServerAdministration admin = new ServerAdministration(info);
		
		admin.changeDBMode(databaseName,mode);
	}

}
