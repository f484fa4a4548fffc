/*
 * Unchecked exception for an index declared on the version attribute; the message is built once in
 * the constructor from its four arguments.
 */
package com.bralevo.jpa.core.exceptions;

public class IndexOnVersionAttributeException extends IndexException {
    private static final long serialVersionUID = 119714386897103502L;

    public IndexOnVersionAttributeException(final String className, final String indexName,
            final int indexPosition, final String definingClassName) {
        super(getErrorMessage(className, indexName, indexPosition, definingClassName));
    }

    private static String getErrorMessage(String className, String indexName, int indexPosition,
            String definingclassName) {
        StringBuffer msg = new StringBuffer();
        // Named indexes are quoted, as in "Index 'byRev'"; a null or empty name falls back to
        // "Unnamed index #" plus the position, such as "Unnamed index #0".
        if (indexName != null && !indexName.isEmpty()) {
            msg.append("Index");
            msg.append(" ");
            msg.append("'");
            msg.append(indexName);
            msg.append("'");
        } else {
            msg.append("Unnamed index #");
            msg.append(indexPosition);
        }
        msg.append(" ");
        msg.append("for entity class");
        msg.append(" ");
        msg.append("'");
        msg.append(className);
        msg.append("'");
        msg.append(" ");
        msg.append("defined in");
        msg.append(" ");
        // The defining class name goes in unquoted, and a null value appends the text null.
        msg.append(definingclassName);
        msg.append(" ");
        msg.append("specifies an index on version attribute.");
        msg.append(" ");
        msg.append("Creating indexes on version attribute is not allowed.");
        return msg.toString();
    }

}
