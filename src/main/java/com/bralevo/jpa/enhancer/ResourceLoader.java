/*
 * Looks up a named resource as a stream; the enhancer passes one to metadata resolution for each
 * class.
 */
package com.bralevo.jpa.enhancer;

import java.io.InputStream;

public interface ResourceLoader {

	InputStream getResourceAsStream(String name);

}
