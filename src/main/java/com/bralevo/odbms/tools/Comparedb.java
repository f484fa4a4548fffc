/*
 * Compares two databases from the command line. main collects comparison flags and an optional
 * class list and takes the last two arguments as the two database targets. Host and port for the
 * connection come from the first target only, using name@host:port splitting with the environment
 * or library default port. Both target strings then go unchanged to the server administration
 * object.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactoryImpl;
import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.net.Constants;

import java.util.HashSet;
import java.util.Set;

public class Comparedb {

	private static int defaultPort = System.getenv("BRALEVO_SERVICE_PORT")			
			!=null?Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")):Constants.DEFAULT_OSCSSD_PORT;

	
	private static void printHeader(){
		System.out.println("BRALEVO Utility comparedb for Java");		
		System.out.println("Copyright by Bralevo Corp. 2011");
	}
	
	private static void printUsage(){
        System.out.println("Usage comparedb [options] <databaseName> <otherDatabaseName>");
		System.out.println("options:");
        System.out.println("        -value          compare object values");        
        System.out.println("        -advanced -classes <class1> <class2> compare only the listed classes");              
        System.out.println("        -classes <class1> <class2> compare only the listed classes");        
        System.out.println("        -fullcompare    list all the differences");		
	}

	public static void main(String[] args) {

		printHeader();
		
		// Both targets are mandatory; with no flags at all every comparison switch stays false and
		// the class set stays empty.
		if (args.length<2){
		  printUsage();
		  System.exit(1);
	    }		
		
	    int i;
	    String databaseURL = args[args.length-2];
	    String otherDatabaseURL = args[args.length-1];
	    boolean compareObjectValues = false;
	    boolean fullCompare = false;
	    boolean advancedClassCompare=false;
	    Set classes=new HashSet();
		
		
	    // Only arguments before the two targets are treated as options, in any order, and
	    // repeating a flag has no further effect.
	    for( i=0; i<args.length-2; i++ ) {
	     if( args[i].equals( "-value" ) ) {
	     	compareObjectValues = true;
	     } else if( args[i].equals( "-fullcompare" ) ) {
	      fullCompare=true;
	     } else if (args[i].equals( "-advanced" ) ) {
		      advancedClassCompare=true;
		 } else if (args[i].equals("-classes" ) ) {
			     // Moves past "-classes" and collects names until an argument starting with a dash
			     // or the first target, so "-classes A B -value x y" gathers A and B and still
			     // handles -value.
			     i++;		      	      
			     while(i<args.length-2 && !args[i].startsWith("-"))
		          classes.add(args[i++]);
			     // step back so the loop increment lands on the next option
			     i--;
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
		// compareDB receives the raw target strings, including any host and port part, rather than
		// the parsed name.
		admin.compareDB(databaseURL,otherDatabaseURL,compareObjectValues,fullCompare,advancedClassCompare,classes);
	}

}
