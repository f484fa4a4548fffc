/*
 * Unchecked exception for an index that references an attribute missing from the entity class; the
 * constructor passes all five arguments to the message builder before calling the superclass.
 */
package com.bralevo.jpa.core.exceptions;

public class IndexedAttributeNotFoundException extends IndexException {
    private static final long serialVersionUID = -1902197640592446516L;


    public IndexedAttributeNotFoundException(final String className, final String indexName,
            final int indexPosition, final String attributeName, final String definingClassName) {
        super(getErrorMessage(className, indexName, indexPosition, attributeName,
                definingClassName));
    }

    /**
     * Prints the message for a null index name at position 1, which shows the unnamed form.
     */
    public static void main(String[] args) {
        System.out.println(getErrorMessage("MyClass", null, 1, "a", "MyClass"));
    }

    private static String getErrorMessage(String className, String indexName, int indexPosition,
            String attributeName, String definingclassName) {
        StringBuffer msg = new StringBuffer();
        // Same naming rule as the other index exceptions: the quoted name when it is non-empty,
        // otherwise the position.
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
        msg.append("specifies an index on attribute");
        msg.append(" ");
        // The missing attribute is quoted, so attribute a gives "specifies an index on attribute
        // 'a' which is not defined in that class."
        msg.append("'");
        msg.append(attributeName);
        msg.append("'");
        msg.append(" ");
        msg.append("which is not defined in that class.");
        return msg.toString();
    }

}
