package com.bralevo.odbms.util;

import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactory;
import com.bralevo.odbms.DatabaseFactoryImpl;
import com.bralevo.odbms.net.Constants;

public class DatabaseURLParser {

    public static final String BRALEVO_URL_PREFIX ="bralevo:";
	public static final String VDS_URL_PREFIX ="vds:";
	public static final String DEFAULT_HOST = "localhost";

    private static final DatabaseFactory cobraFactory = new DatabaseFactoryImpl();

    /**
     * Parse a url to get database, host name and port number
     *
     * @param url the database URL
     * @return must not be null
     */
    public static Database parseURL(String url) {
        return parseURL(url, cobraFactory);
    }    


	public static Database parseURL(String url, DatabaseFactory dbFactory) {

		// A port given after the host wins over one given after the database name, since the later
		// step only fills a port still below zero.
		String dbname = null;
		String host = null;
		int port = -1;

		String originalURL = url;

		//Ignore any username and password defined in URL
		int indexOfHash = url.indexOf("#");
		// The credentials part is cut off first so that "@" or ":" inside a password cannot be
		// taken for the host or port separator.
		if (indexOfHash >= 0)
			url = url.substring(0, indexOfHash);

		//Extract host and port
		int indexOfAt = url.indexOf("@");
		// Only the first "@" splits; everything after it is the host and port, everything before
		// is kept for the database part.
		if (indexOfAt >= 0) {
			String hostPortPair = url.substring(indexOfAt + 1, url.length()).trim();
			url = url.substring(0, indexOfAt).trim();
			int indexOfHostPortPairColonn = hostPortPair.indexOf(":");
			if (indexOfHostPortPairColonn >= 0) {
				host = hostPortPair.substring(0, indexOfHostPortPairColonn).trim();
				// A non-numeric port here fails the whole parse with a RuntimeException that
				// quotes the full URL.
				port = parsePort(hostPortPair.substring(indexOfHostPortPairColonn + 1, hostPortPair.length()), originalURL);
			} else if (hostPortPair.length() > 0) {
				host = hostPortPair;
			}
		}

		//Set default host
		if (host == null || host.length() == 0) 
			host = DEFAULT_HOST;

		//Extract database
		if (url.length() < 0) 
			throw new RuntimeException("URL " + originalURL + " does not specify a database.");
		
		// Only one prefix is stripped; a URL with neither prefix is read as starting directly with
		// the database name.
		if (url.startsWith(BRALEVO_URL_PREFIX))
			url = url.substring(BRALEVO_URL_PREFIX.length(), url.length()).trim();
		
		else if (url.startsWith(VDS_URL_PREFIX))
			url = url.substring(VDS_URL_PREFIX.length(), url.length()).trim();
		

		int indexOfPrefixDBNameColonn = url.indexOf(":");
		// With no port anywhere, 5019 is used; "db1" alone gives db1 on localhost port 5019.
		if (indexOfPrefixDBNameColonn < 0) {
			dbname = url;

			//If port not found set default port
			if (port < 0) 
				port = Constants.DEFAULT_OSCSSD_PORT;
		} else {
			dbname = url.substring(0, indexOfPrefixDBNameColonn).trim();
			// Anything after the second colon must be a port; "db1:abc" fails instead of being
			// ignored.
			url = url.substring(indexOfPrefixDBNameColonn + 1, url.length()).trim();

			//If port not found try to read it from URL
			if (port < 0) 
				port = parsePort(url, originalURL);			
		}

		// Catches URLs such as "bralevo:@srv" or ":5019" where the database name is empty after
		// trimming.
		if (dbname.length() == 0)
			throw new RuntimeException("URL " + originalURL + " does not specify a database.");

		return dbFactory.newDatabaseInstance(dbname, host, port);
	}

    private static int parsePort(String portAsString, String url) {
        try {
            return Integer.parseInt(portAsString);
        } catch (NumberFormatException e) {
            throw new RuntimeException(url + " specifies invalid port " + portAsString);
        }
    }

    /**
     * Parse a url to get username, password
     * 
     * @param urlString
     *            the database URL
     * @return must not be null
     */
    public static UsernamePasswordPair parseUsernamePasswordPairFromURL(
            String urlString) {

        // ignore db name, host name and port number
        int indexOfHash = urlString.indexOf("#");
        // parse username, password from url string
        UsernamePasswordPair obj = new UsernamePasswordPair();
        // Without a "#" both fields stay null; an empty pair after "#" does too.
        if (indexOfHash >= 0) {
            String usernamePasswordPair = urlString.substring(indexOfHash + 1,
                    urlString.length()).trim();
            if (usernamePasswordPair.length() <= 0)
                return obj;
            int indexOfUsernamePasswordColonn = usernamePasswordPair
                    .indexOf(":");
            String username = null;
            String password = null;
            // A user without ":" leaves the password null; empty strings after trimming are never
            // stored.
            if (indexOfUsernamePasswordColonn < 0) {
                username = usernamePasswordPair;
            } else {
                username = usernamePasswordPair.substring(0,
                        indexOfUsernamePasswordColonn).trim();
                password = usernamePasswordPair.substring(
                        indexOfUsernamePasswordColonn + 1,
                        usernamePasswordPair.length()).trim();
            }

            if (username.length() > 0)
                obj.username = username;
            if (password != null && password.length() > 0)
                obj.password = password;
        }
        return obj;
    }

    /**
     * Fields are null when the URL did not supply them.
     */
    public static class UsernamePasswordPair {
        public String username;
        public String password;
    }

}
