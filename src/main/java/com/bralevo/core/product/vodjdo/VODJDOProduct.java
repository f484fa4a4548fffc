/*
 * Concrete Product for the short name vodjdo, returning fixed descriptive values. Product's static
 * loader builds the class name com.bralevo.core.product.vodjdo.VODJDOProduct from that short name.
 * It then instantiates the class through the implicit public no-argument constructor. The package,
 * the class name and that constructor must stay as they are, or the product is silently skipped or
 * fails to load.
 */
package com.bralevo.core.product.vodjdo;

import com.bralevo.core.product.Product;

public class VODJDOProduct extends Product {
	public String getName() {
		return "Bralevo JDO Interface";
	}

	public String getShortName() {
		return "vodjdo";
	}

	/**
	 * Reports object-database support only. hasODBMSBackendSupport returns true and this method
	 * returns false.
	 */
	public boolean hasRDBMSBackendSupport() {
		return false;
	}

	public boolean hasODBMSBackendSupport() {
		return true;
	}

	public String getHomeDirectory() {
		// Falls back to the current directory when the BRALEVO_ROOT system property is unset.
		return System.getProperty("BRALEVO_ROOT", ".");
	}

	public String getProductForumURL() {
		return "http://www.bralevo.com/developer/forums";
	}

	public String getTemplateDirectoryPrefix() {
		return "sdk/lib/templates/";
	}

	public String getDocIndexHTML() {
		return "/doc/jdo/info.html";
	}

	public String getEclipsePluginIdPrefix() {
		return "com.bralevo";
	}

	public String getVendor() {
		return "Bralevo";
	}

	public String getLicKey() {
		return "310fg620qg1g75a34hjho0g0j10cs090g1v56gb78s4man8jevj7n24754rdgf2o5tnmbpkfb98g8uen1c5te07pln4d4fpmvcd0jongitk49jf6h6amda3cp2kdtogveedqp5obg4580iondrj1mjit8tep61rjbd896r4q6se650906f13hm9t9pt2et4d4jh8kfmoqjani8jo5kgqdci39679d2gjhn7hl0c5n3vbjr8bp0qdj5okjaooe3gg64dad1mh0kr21dp8bsuackg1k600280d4b9v3pj1u82uj44jgjvs4hvlbemg75ntfrf8ocee93igtd482aq4srh47j9vut59tdbv0csanqf5utq9svhpal0foo6i2ikk9t850";
	}


}
