package com.bralevo.jpa.enhancer;

import java.io.InputStream;

public class RuntimeResourceLoader implements ResourceLoader {

	private final ClassLoader classLoader;

	/**
	 * The loader must be non-null; a null one fails on the first lookup.
	 */
	public RuntimeResourceLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public InputStream getResourceAsStream(String name) {
		return classLoader.getResourceAsStream(name);
	}

	/**
	 * Constructs a resolver that resolves resources based on the current context class loader
	 */
	public static ResourceLoader newUsingContextClassLoader() {
		// The loader is captured at construction time, not at each lookup.
		return new RuntimeResourceLoader(Thread.currentThread().getContextClassLoader());
	}

}
