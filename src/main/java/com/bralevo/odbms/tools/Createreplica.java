/*
 * Sets up a replica of a database from the command line. main reads copy options and takes the
 * last two arguments as the source and replica targets. Host and port for the connection come from
 * the source target only. Both raw target strings and every option go to the server administration
 * object in a single call. Unknown flags print a message and exit with status 1 before connecting.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactoryImpl;
import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.net.Constants;

public class Createreplica {

	private static int defaultPort = System.getenv("BRALEVO_SERVICE_PORT")			
			!=null?Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")):Constants.DEFAULT_OSCSSD_PORT;

	
	private static void printHeader(){
		System.out.println("BRALEVO Utility createreplica for Java");
		System.out.println("Copyright by Bralevo Corp. 2011");
	}
	
	private static void printUsage(){		
		System.out.println("Usage createreplica [options] <databaseName> <replicaDatabaseName>");
		System.out.println("options:");
		System.out.println("        -i              pre-allocate and initialize the database");		
		System.out.println("        -nocreate       copy to existing database");
		System.out.println("        -nocopy         setup replica information only");	
	    System.out.println("        -threads N      fork N threads for copying");		
	    System.out.println("        -batchsize M    copy M objects per transaction (default = 1000)");	    	    
	}

	public static void main(String[] args) {

		printHeader();
		
		// Source and replica targets are both required, so fewer than two arguments prints usage
		// and exits with status 1.
		if (args.length<2){
		  printUsage();
		  System.exit(1);
	    }
		
	    int i;	    
	    
	    String databaseURL = args[args.length-2];
	    String replicaDatabaseURL = args[args.length-1];	       
	    boolean initDatabase=false;
	    boolean optimizeCopy=false;
	    boolean noLocking=false;
	    // threads and batchsize stay null unless their flag is given together with a value.
	    Integer threads=null;
	    Integer batchsize=null;	
	    boolean dontCreateTargetDatabase=false;
	    boolean dontCopyToTargetDatabase=false;	    	    	  
	    
		
	    // Options end two arguments before the end. A -threads or -batchsize whose value would
	    // fall on a target is ignored, so "-threads src dst" leaves threads null rather than
	    // reading src.
	    for( i=0; i<args.length-2; i++ ) {
	     if( args[i].equals( "-i" ) ) {
	      initDatabase=true;
	     } else if (args[i].equals( "-nocreate" ) ){
	      dontCreateTargetDatabase=true;	      
	     } else if (args[i].equals( "-nocopy" ) ){
	      dontCopyToTargetDatabase=true;	      
	     } else if (args[i].equals( "-threads" ) ){
		      if( i+1<args.length-2 ) {
		       // A non-numeric count makes Integer.valueOf throw NumberFormatException and ends
		       // the tool.
		       threads=Integer.valueOf(args[++i]);
		      }	      
	     } else if (args[i].equals( "-batchsize" ) ){
		      if( i+1<args.length-2 ) {
		       batchsize=Integer.valueOf(args[++i]);
		      }	      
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
        		 // "prod@hostA:6000" splits into name prod, host hostA and port 6000; a source
        		 // without a colon keeps the default port.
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
		admin.createDBReplication(databaseURL,replicaDatabaseURL,initDatabase,optimizeCopy,noLocking,threads,batchsize,dontCreateTargetDatabase,dontCopyToTargetDatabase);
	}

}
