package com.bralevo.odbms.query;

import java.util.List;

/**
 * <p>
 * A component of the query expression that is a data member of a class.
 * A field may be a single name or a path of names separated by
 * <code>PATH_SEPERATOR</code>, where each component may be preceded by a
 * typecast in parentheses, e.g. <code>a</code>, <code>b.aa</code>,
 * <code>c.(MyType)aa.zzz</code>.
 * </p>
 */
public final class Field {
    /**
     * <p>
     * The string used to seperate field components.
     * An example, <code>myStringField.zzz</code>.
     * is a field composed of field <code>zzz</code> inside
     * field <code>myStringField</code>.
     * </p>
     * 
     */
    public static final String PATH_SEPERATOR = ".";

    /**
     * <p>
     * The string used to identify the class qualifier in a field.
     * The field name will have the format: <em>classQualifier::fieldName</em>
     * </p>
     * 
     */
    public static final String CLASS_QUALIFIER = "::";

    /** The name of the field */
    private final String _path;
    
    /** The typecasting modifier of the field */
    private final String _cast;

    /**
     * Create a <code>Field</code> component with the given field name.
     * @param path The field name. This should be the name, embedded field
     *      structure or class qualified field followed by the name.  
     */
    public Field(String path) {
        _cast = null;
        _path = path;
    }

    /**
     * Create a <code>Field</code> component with the given field path
     * and casting modifier.
     * @param path The field path. This should be the name or the
     *      embedded field structure path, separated by "."
     * @param cast The casting modifier
     */
    public Field(String path, String cast) {
        _cast = cast;
        _path = path;
    }

    /**
     * Get the field name of this Field node.  The field name will be the same
     * format used to create this node.  The name will be the field name,
     * embedded field path, or class qualified field name.
     */
    public String getPath() {
        return _path;
    }

    /**
     * Returns true if this is a field path (rather than a single attribute).
     */
    public boolean isPath() {
        // Any "." marks a path, including one inside a cast such as "(a.B)x".
        return _path.indexOf(PATH_SEPERATOR) == -1 ? false : true;
    }

    /**
     * Fills pathList with attributes and typecasting modifiers of this path.
     */
    public void getPathComponents(final List pathList, final List castList) {
    	// The index moves past each cast and separator, so the loop ends once the text is used up.
    	for (int i = 0; i < _path.length(); ) {
    		String cast = null;
    		// A cast is recognised only at the start of a component, right after a separator or at
    		// the beginning.
    		if (_path.charAt(i) == '(') {
    			int castbeg = i + 1;
    			int castend = _path.indexOf(')', i);
    			if (castend == -1) {
    				// An opening parenthesis with no closing one is rejected.
    				throw new RuntimeException("Syntax error in casting.");
    			}
    			cast = _path.substring(castbeg, castend);
    			i = castend + 1;
    		}
    		int pathbeg = i;
    		// Searches from after the cast, so a "." inside a cast is not taken as a separator.
    		int pathend = _path.indexOf(PATH_SEPERATOR, pathbeg);
    		if (pathend == -1) {
    			pathend = _path.length();
    		}
    		// Example: "c.(T)aa.zzz" gives paths [c, aa, zzz] and casts [null, T, null]. A
    		// trailing "." adds no empty component, but "a..b" gives an empty one.
    		String path = _path.substring(pathbeg, pathend);
            pathList.add(path);
    		// Both lists always grow together, so index i of one matches index i of the other.
    		castList.add(cast);
    		i = pathend + 1;
    	}
    }

    /**
     * Return true if the field name is a class qualified field name.
     * The <code>name</code> was created to be class qualified if it has
     * <code>Field.CLASS_QUALIFIER</code> within it.
     */
    public static boolean isQualified(String name) {
        return (name.indexOf(CLASS_QUALIFIER) == -1) ? false : true;
    }

    /**
     * Return the class qualifier from the class qualifed field name.
     * The <code>name</code> is created to be a class qualified name if it has
     * <code>Field.CLASS_QUALIFIER</code> within it.
     */
    public static String getClassQualifier(String name) {
        int idx = name.indexOf(CLASS_QUALIFIER);
        // Example: "Cls::f" gives "Cls"; returns null when there is no qualifier.
        return (idx == -1) ? null : name.substring(0, idx);
    }

    /**
     * Return the field name from the class qualifed field name.
     * The <code>name</code> is created to be a class qualified name if it has
     * <code>Field.CLASS_QUALIFIER</code> within it.
     */
    public static String getFieldName(String name) {
        int idx = name.indexOf(CLASS_QUALIFIER);
        // Example: "Cls::f" gives "f"; an unqualified name comes back unchanged.
        return (idx == -1) ? name : name.substring(idx+CLASS_QUALIFIER.length());
    }

    /**
     * Returns the name of the <code>Field</code> component.
     */
    public String toString() {
        return (_cast != null) ? "(" + _cast + ")" + _path : _path;
    }

    StringBuffer print(final StringBuffer buffer) {
        if (_cast != null) {
            buffer.append("(");
            buffer.append(_cast);
            buffer.append(")");
        }
        return buffer.append(_path);
    }
}
