/*
 * Collects field names after a fixed root and then produces a FieldPath from them.
 */
package com.bralevo.query.ast;

import java.util.ArrayList;
import java.util.List;

public class FieldPathBuilder {

    private final String root;
    private List<String> path;
    
    public FieldPathBuilder(String root) {
        this.root = root;
        path = new ArrayList<String>();
    }
    
    public void add(String field) {
        path.add(field);
    }
    
    /**
     * A bare root is rejected with IllegalStateException, so this builder never yields a root-only
     * path; the fields are copied, so later add calls don't change paths already built.
     */
    public FieldPath path() {
        if (path.isEmpty()) {
            throw new IllegalStateException("Empty field path");
        }
        return new FieldPath(root, path.toArray(new String[path.size()]));
    }
    
}
