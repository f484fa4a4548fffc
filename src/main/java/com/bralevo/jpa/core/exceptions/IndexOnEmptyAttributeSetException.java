/*
 * Unchecked exception for an index that names no attributes; the constructor builds the whole
 * message once from the class name, index name, position and defining class name.
 */
package com.bralevo.jpa.core.exceptions;

public class IndexOnEmptyAttributeSetException extends IndexException {
    private static final long serialVersionUID = -1218767173363961646L;

    public IndexOnEmptyAttributeSetException(final String className, final String indexName,
            final int indexPosition, final String definingClassName) {
        super(getErrorMessage(className, indexName, indexPosition, definingClassName));
    }

    /**
     * With a non-empty name the message reads "Index 'byDate' for entity class 'Order' defined in
     * Orders does not specify attributes to be indexed."; a null or empty name uses the position
     * instead, as in "Unnamed index #2".
     */
    private static String getErrorMessage(String className, String indexName, int indexPosition,
            String definingclassName) {
        StringBuffer msg = new StringBuffer();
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
        // Unlike the class name, the defining class name is appended without quotes.
        msg.append(definingclassName);
        msg.append(" ");
        msg.append("does not specify attributes to be indexed.");
        return msg.toString();
    }

}
