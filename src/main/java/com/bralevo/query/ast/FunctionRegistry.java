/*
 * Static table from upper-cased function names to definitions. The static block registers eight
 * built-ins, and function-node constructors fetch their definitions through get, which matches
 * names regardless of case and returns null for an unknown name.
 */
package com.bralevo.query.ast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class FunctionRegistry {

    /**
     * Has no initializer and is created on first registration by ensureFunctionsInitialized.
     */
    private static Map<String, FunctionDefinition<?>> functions;

    public static <T> void register(String name, Class<T> returnType,
            Class<?> ... paramTypes) {
        ensureFunctionsInitialized();
        // A second registration under the same normalized name replaces the first.
        functions.put(normalizeName(name),
                      new FunctionDefinition<T>(name, returnType, false, paramTypes));
    }

	/**
	 * Takes a single parameter type and marks the definition as varargs, as CONCAT uses it.
	 */
	public static <T> void registerVarArgs(String name, Class<T> returnType,
			Class<?> paramTypes) {
        ensureFunctionsInitialized();
        functions.put(normalizeName(name), 
                      new FunctionDefinition<T>(name, returnType, true, paramTypes));
    }
	
    @SuppressWarnings("unchecked")
    public static <T> FunctionDefinition<T> get(String name) {
        // The cast is unchecked; T is whatever the caller asks for, and a mismatch with the stored
        // return type is not detected here.
        return (FunctionDefinition<T>) functions.get(normalizeName(name));
    }
    
    private static String normalizeName(String name) {
        // String.toUpperCase without an argument follows the default locale.
        return name.toUpperCase();
    }
    
    private static void ensureFunctionsInitialized() {
        if (functions == null) {
            functions = new HashMap<String, FunctionDefinition<?>>();
        }
    }

    static {
        register("UPPER", String.class, String.class);
        register("LOWER", String.class, String.class);
        registerVarArgs("CONCAT", String.class, String.class);
        register("MOD", Integer.class, Integer.class, Integer.class);
        register("ABS", Integer.class, Integer.class);
        register("CURRENT_DATE", Date.class);
        register("CURRENT_TIME", Date.class);
        register("CURRENT_TIMESTAMP", Date.class);
    }

    private FunctionRegistry() {}
}
