/*
 * Registers a new data volume on a database from the command line. main reads flags for the volume
 * name, path, size, extent size and initialisation, and takes the last argument as the target in
 * the form name, name@host or name@host:port. It then passes everything to the server
 * administration object in one call. An unrecognised flag or size suffix prints a message and
 * exits with status 1 before any connection is made.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactoryImpl;
import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.net.Constants;

public class Addvol {

	/**
	 * Evaluated once when the class loads; a set but non-numeric environment value makes parseInt
	 * throw there, so the tool fails before main runs.
	 */
	private static int defaultPort = System.getenv("BRALEVO_SERVICE_PORT")			
			!=null?Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")):Constants.DEFAULT_OSCSSD_PORT;

	
	private static void printHeader(){
		System.out.println("BRALEVO Utility addvol for Java");
		System.out.println("Copyright by Bralevo Corp. 2011");
	}
	
	private static void printUsage(){
		System.out.println("Usage addvol parameters [options] <databaseName>");
		System.out.println("parameters:");
		System.out.println("        -n volName      logical name for volume");
		System.out.println("        -p volPath      path of volume device/file");		
		System.out.println("options:");
		System.out.println("        -s volSize      volume size, default to 128M");
		System.out.println("        -e extSize      extent size, default to use backend profile");
		System.out.println("        -i              pre-allocate and initialize volume");		
	}


	public static void main(String[] args) {

		printHeader();
		
		// Three arguments is the smallest count that holds one flag-value pair plus the target, so
		// fewer prints usage and exits with status 1.
		if (args.length<3){
		  printUsage();
		  System.exit(1);
	    }
		
	    int i;
	    String volName=null;
	    String volPath=null;	    
	    Long volSize=null;
	    Integer extentSize=null;
	    
	    String databaseURL = args[args.length-1];
		boolean initVolume=false;
		
	    // Scans every argument except the last, which is the target. A value-taking flag only
	    // consumes its value when that value lies before the target; otherwise the flag is ignored
	    // and its field stays null.
	    for( i=0; i<args.length-1; i++ ) {
	     if( args[i].equals( "-i" ) ) {
	      initVolume=true;	           
	     } else if( args[i].equals( "-volName" ) || args[i].equals( "-n" ) ) {
	      if( i+1<args.length-1 ) {
	       volName=args[++i];
	      }
	     } else if( args[i].equals( "-volPath" ) || args[i].equals( "-p" ) ) {
	      if( i+1<args.length-1 ) {
	       volPath=args[++i];
	      }
	     } else if( args[i].equals( "-volSize" ) || args[i].equals( "-s" ) ) {
	      if( i+1<args.length-1 ) {
	       String size=args[++i];
	       int multilper=1;
	       // The number before the suffix is scaled to megabytes: "2G" gives 2 × 1024 = 2048, "1T"
	       // gives 1024 × 1024 = 1048576, and "128M" stays 128.
	       if (size.endsWith("T"))
	    	  multilper=1024*1024;
	       else if (size.endsWith("G"))
		      multilper=1024;
		   else if (size.endsWith("M"))
		      multilper=1;
		   else{		    	  
		       System.out.println("Invalid Size "+size);
		       System.exit(1);
		   }
	       volSize=Long.valueOf(size.substring(0, size.length()-1))*multilper;
	      }
	     } else if (args[i].equals( "-extSize" ) || args[i].equals( "-e" ) ) {
		      if( i+1<args.length-1 ) {
		       extentSize=Integer.valueOf(args[++i]);
		      }
	     } else {
	      System.out.println("Invalid Parameter "+args[i]);
		   System.exit(1); 	    	 
	     } 
	    }		   
        
        String databaseName=null;
        String hostName=null;
        int port = defaultPort;
        
         // Splits the target: "sales@dbhost:6000" gives name sales, host dbhost and port 6000;
         // "sales@dbhost" keeps the default port; plain "sales" leaves the host null.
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
		admin.addDBDataVolume(databaseName,volName,volPath,volSize,extentSize,initVolume);
	}
}
