/*
 * Unchecked exception for an index declared on the id attribute; its message is composed by the
 * private builder during construction and passed up to IndexException.
 */
package com.bralevo.jpa.core.exceptions;

public class IndexOnIdAttributeException extends IndexException {
    private static final long serialVersionUID = -1366094036420352864L;

    public IndexOnIdAttributeException(final String className, final String indexName,
            final int indexPosition, final String definingClassName) {
        super(getErrorMessage(className, indexName, indexPosition, definingClassName));
    }

    /**
     * Prints to standard output the message for index 'MyIndex' at position 1, which shows the
     * named-index form.
     */
    public static void main(String[] args) {
        System.out.println(getErrorMessage("Myclass", "MyIndex", 1, "MyClass"));
    }

    private static String getErrorMessage(String className, String indexName, int indexPosition,
            String definingclassName) {
        StringBuffer msg = new StringBuffer();
        // A null or empty name selects the unnamed form, keyed by position, so position 3 gives
        // "Unnamed index #3".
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
        msg.append(definingclassName);
        msg.append(" ");
        // The message ends with two sentences, the first stating the fault and the second the
        // rule.
        msg.append("specifies an index on id attribute.");
        msg.append(" ");
        msg.append("Creating indexes on id attribute is not allowed.");
        return msg.toString();
    }

}
