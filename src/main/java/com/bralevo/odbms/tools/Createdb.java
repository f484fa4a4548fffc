/*
 * Creates a database from the command line. main accepts only the -i and -il switches before the
 * final target argument and splits that target into database name, host and port. It then calls
 * the server administration create method with the name and both switches. Any other argument
 * prints a message and exits with status 1.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactoryImpl;
import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.net.Constants;

public class Createdb {

	/**
	 * Read once when the class loads; a set but non-numeric environment value stops class
	 * initialisation with a NumberFormatException.
	 */
	private static int defaultPort = System.getenv("BRALEVO_SERVICE_PORT")			
			!=null?Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")):Constants.DEFAULT_OSCSSD_PORT;

	
	private static void printHeader(){
		System.out.println("BRALEVO Utility createdb for Java");
		System.out.println("Copyright by Bralevo Corp. 2011");
	}
	
	private static void printUsage(){
		System.out.println("Usage createdb [options] <databaseName>");
		System.out.println("options:");
		System.out.println("        [ -i | -il ]");
		System.out.println("        -i              pre-allocate and initialize the database");		
		System.out.println("        -il             pre-initialize the physical and logocal logs to logvolmaxsize");		
	}

	public static void main(String[] args) {

		printHeader();
		
		if (args.length<1){
		  printUsage();
		  System.exit(1);
	    }
		
	    int i;	    
	    
	    String databaseURL = args[args.length-1];
		boolean initDatabase=false;
		boolean initLogVolumes=false;
		
	    // Both switches may be given together, and repeating one changes nothing; the last
	    // argument is never examined as an option.
	    for( i=0; i<args.length-1; i++ ) {
	     if( args[i].equals( "-i" ) ) {
	      initDatabase=true;
	     } else if (args[i].equals( "-il" ) ){
	      initLogVolumes=true;	      
	     } else {
	      System.out.println("Invalid Parameter "+args[i]);
		   System.exit(1); 	    	 
	     }
	    }
		   
        
        String databaseName=null;
        String hostName=null;
        int port = defaultPort;
        
         // Without "@" the host stays null and the default port from BRALEVO_SERVICE_PORT, or
         // 5019, applies.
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
        		 // For "db1@server:7000" the split gives name db1, host server and port 7000; a
        		 // non-numeric port part throws NumberFormatException.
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
		admin.createDB(databaseName,initDatabase,initLogVolumes);
	}

}
