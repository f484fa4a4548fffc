/*
 * Manages a database's user access list from the command line. main reads an action flag (add,
 * delete or change password) plus user name, passwords, access mode and role, and takes the last
 * argument as the target. It then calls the matching server administration method. Only one action
 * runs even if several are given, chosen in the order add, delete, change password. With no action
 * flag, main ends after building the administration object without calling any user method.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactoryImpl;
import com.bralevo.odbms.DatastoreUserPrivileg;
import com.bralevo.odbms.DatastoreUserRole;
import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.net.Constants;

public class Dbuser {

	private static int defaultPort = System.getenv("BRALEVO_SERVICE_PORT")			
			!=null?Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")):Constants.DEFAULT_OSCSSD_PORT;

	
	private static void printHeader(){
		System.out.println("BRALEVO Utility dbuser for Java");
		System.out.println("Copyright by Bralevo Corp. 2011");
	}
	
	private static void printUsage(){
		System.out.println("Usage dbuser <command> [options] <databaseName>");
		System.out.println("command:");
		System.out.println("        -list           list database user access list ( not implemented )");				
		System.out.println("        -add            add user to database access list");
		System.out.println("                        '-n' or '-P' options required , '-passwd' , '-role DBA' options maybe specified");
		System.out.println("        -delete         delete user from access list");
		System.out.println("                        '-n' or '-P' options required , '-passwd'");
		System.out.println("        -chpasswd       change the password for an existing user");
		System.out.println("                        '-n' options required '-opasswd and '-passwd' options may be specified");				
		System.out.println("options:");
		System.out.println("        -n name         user name");
		System.out.println("        -passwd password password");
		System.out.println("        -opasswd old-password  old password");		
		System.out.println("        -P              public access");
		System.out.println("        -m r | rw       acess mode");
		System.out.println("        -role DBA       give the user DBA rights");		
	}

	public static void main(String[] args) {

		printHeader();
		
		// Only the target is mandatory; a lone target argument passes this check and reaches the
		// end without any user action.
		if (args.length<1){
		  printUsage();
		  System.exit(1);
	    }
		
	    int i;
	    String databaseURL = args[args.length-1];
	    boolean addUser=false;
	    boolean deleteUser=false;
	    boolean changeUserPassword=false;
	    String userName=null;
	    String userPassword=null;
	    String oldUserPassword=null;
	    // Used when -m or -role is omitted: read-write access and the normal role.
	    DatastoreUserPrivileg userPrivileg=DatastoreUserPrivileg.READ_WRITE;
	    DatastoreUserRole userRole=DatastoreUserRole.NORMAL;
	    
	    // Scans every argument before the target. A value-taking flag directly followed by the
	    // target is ignored and its field keeps its default, so "-add -n db" leaves userName null.
	    for( i=0; i<args.length-1; i++ ) {
	     if( args[i].equals( "-list" ) ) {
	      System.out.println("-list not implemented");
	      System.exit(-1);	      	      	       
	     } else if( args[i].equals( "-add" ) ) {
	      addUser = true;	           
	     } else if( args[i].equals( "-delete") ){
	      deleteUser=true;
	     } else if( args[i].equals( "-chpasswd") ){
	      changeUserPassword=true;	     	     
	     } else if( args[i].equals( "-n" ) ) {
	      if( i+1<args.length-1 ) {
	       userName=args[++i];
	      }
	     } else if( args[i].equals( "-passwd" ) ) {
	      if( i+1<args.length-1 ) {
	       userPassword=args[++i];
	      }
	     } else if( args[i].equals( "-opasswd" ) ) {
	      if( i+1<args.length-1 ) {
	       oldUserPassword=args[++i];
	      }
	     } else if( args[i].equals( "-m" ) ) {
	      // Only the exact strings r and rw are accepted; anything else, such as "RW", prints the
	      // mode and exits with status 1.
	      if( i+1<args.length-1 ) {
	       String mode=args[++i];
	       if (mode.equals("r"))
	        userPrivileg=DatastoreUserPrivileg.READ;
	       else if (mode.equals("rw"))
		    userPrivileg=DatastoreUserPrivileg.READ_WRITE;
		   else{
		       System.out.println("Invalid mode "+mode);
		       System.exit(1);
		   }
	      }
	     } else if( args[i].equals( "-role" ) ) {
		      if( i+1<args.length-1 ) {
		       String role=args[++i];
		       // Matching is case-sensitive, so "DBA" and "NORMAL" are the only accepted roles.
		       if (role.equals("DBA"))
		        userRole=DatastoreUserRole.DBA;
		       else if (role.equals("NORMAL"))
			    userRole=DatastoreUserRole.NORMAL;
			   else{
			       System.out.println("Invalid role "+role);
			       System.exit(1);
			   }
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
        		 // "hr@db2:6500" gives name hr, host db2 and port 6500; a non-numeric port throws
        		 // NumberFormatException.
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
		
		// Order matters when actions are combined: "-add -delete" adds and never deletes. The
		// delete call receives only the database and user names, so no password is sent with it.
		if (addUser)
			 admin.addDBUser(databaseName,userName,userPassword,userRole,userPrivileg);
		else if (deleteUser)
			 admin.removeDBUser(databaseName,userName);
		else if (changeUserPassword)
		     admin.changeDBUserPassword(databaseName,userName,oldUserPassword,userPassword);
	}

}
