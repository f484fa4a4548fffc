package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Common base class of all the classes that implement operations for modifying
 * the datastore schema. Provides common utility methods to be shared by all the
 * edits.
 */
public abstract class AbstractSchemaEdit implements SchemaEdit {

    static final boolean LOGGING = PackageHelper.isLogging();
    static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = AbstractSchemaEdit.class.getName();

    /**
     * Apply ordering constants; edits are applied in ascending order, so removals of indexes,
     * fields and superclasses run before classes are defined and fields added, and index creation
     * runs last once the indexed fields exist.
     */
    static final int REORDER_FIELDS_ORDERING = -1;
    static final int REMOVE_INDEX_EDIT_ORDERING = 0;
    static final int REMOVE_SYNTHETIC_FIELD_EDIT_ORDERING = 1;
    static final int REMOVE_FIELD_EDIT_ORDERING = 2;
    static final int REMOVE_SUPER_CLASS_EDIT_ORDERING = 3;
    static final int DEFINE_CLASS_EDIT_ORDERING = 4;
    static final int ADD_SUPER_CLASS_EDIT_ORDERING = 5;
    static final int ADD_FIELD_EDIT_ORDERING = 6;
    static final int ADD_SYNTHETIC_FIELD_EDIT_ORDERING = 7;
    static final int DROP_CLASS_EDIT_ORDERING = 8;
    static final int UPDATE_AUX_INFO_CLASS_EDIT_ORDERING = 9;
    static final int UPDATE_DOMAIN_FIELD_EDIT_ORDERING = 10;
    static final int IRRELEVANT_EDIT_ORDERING = 11;
    static final int CREATE_INDEX_EDIT_ORDERING = 12;

    /**
     * Set through setEditor before any lookup; getSchemaClass for the datastore model dereferences
     * it directly.
     */
    SchemaEditor _editor;
    String _className;

    /**
     * @see SchemaEdit#setEditor
     */
    public final void setEditor(SchemaEditor editor) {
        _editor = editor;
    }

    /**
     * @see SchemaEdit#getClassName
     */
    public final String getClassName() {
        return _className;
    }

    /**
     * Final so every edit prints as its type followed by its serialized properties, e.g.
     * add-field{class=A,field=f}; property order follows the Properties hash iteration, not
     * insertion.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer(getType());

        buffer.append('{');
        Properties properties = getProperties();
        for (Iterator iter = properties.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();

            buffer.append(entry.getKey());
            buffer.append('=');
            buffer.append(entry.getValue());
            if (iter.hasNext()) {
                buffer.append(',');
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Returns the apply ordering of this edit.
     * 
     * @return the apply ordering.
     */
    protected abstract int getOrdering();

    /**
     * @param pModel DatastoreSchemaModel to search.
     * @param name name to search for.
     * @return DatastoreSchemaClass found.
     * @throws SchemaException if not found.
     */
    protected final DatastoreSchemaClass getSchemaClass(
            DatastoreSchemaModel pModel, String name) {
        // Lookup goes through the editor, scoped by the model's datastore info, rather than
        // through the model itself.
        DatastoreSchemaClass pClass = _editor.findClass(name, pModel
                .getDatastoreInfo());
        if (pClass == null) {
            throw PackageHelper
                    .logException(LOGNAME, "getSchemaClass", new SchemaException("CLASS_NOT_FOUND",
                            new Object[] { name,
                                    pModel.getDatastoreInfo().toString() }));
        }
        return pClass;
    }

    /**
     * @param uModel UserSchemaModel to search.
     * @param name name to search for.
     * @return UserSchemaClass found.
     * @throws SchemaException if not found.
     */
    protected final UserSchemaClass getSchemaClass(UserSchemaModel uModel,
            String name) {
        UserSchemaClass uClass = uModel.getSchemaClass(name);
        if (uClass == null) {
            throw PackageHelper.logException(LOGNAME, "getSchemaClass",
                    new SchemaException("USER_CLASS_NOT_FOUND", new Object[] { name }));
        }
        return uClass;
    }

    /**
     * @param uClass UserSchemaClass to get field from.
     * @param name field to search for.
     * @return field found.
     * @throws SchemaException if not found.
     */
    protected final UserSchemaField getSchemaField(UserSchemaClass uClass,
            String name) {
        UserSchemaField uField = uClass.getDeclaredField(name);
        if (uField == null) {
            throw PackageHelper.logException(LOGNAME, "getSchemaField",
                    new SchemaException("USER_FIELD_NOT_FOUND", new Object[] {
                            uClass.getName(), name }));
        }
        return uField;
    }

    /**
     * @param pModel DatastoreSchemaModel to search.
     * @param pClass DatastoreSchemaClass to search.
     * @param fieldName name to search for.
     * @return DatastoreSchemaField found.
     * @throws SchemaException if not found.
     */
    protected final DatastoreSchemaField getSchemaField(
            DatastoreSchemaModel pModel, DatastoreSchemaClass pClass,
            String fieldName) {
        DatastoreSchemaField pField = pClass.getDeclaredField(fieldName);
        if (pField == null) {
            throw PackageHelper
                    .logException(LOGNAME, "getSchemaField", new SchemaException("FIELD_NOT_FOUND",
                            new Object[] {
                                    pClass,
                                    fieldName,
                                    pModel.getDatastoreInfo().toString() }));
        }
        return pField;
    }

    /**
     * @param pModel DatastoreSchemaModel to search.
     * @param pClass DatastoreSchemaClass to search.
     * @param name name to search for.
     * @return DatastoreSchemaClass found.
     * @throws SchemaException if not found.
     */
    protected final DatastoreSchemaClass getSuperClass(
            DatastoreSchemaModel pModel, DatastoreSchemaClass pClass,
            String name) {
        // Only direct superclasses are searched; the first one whose name matches is returned.
        DatastoreSchemaClass[] superClasses = pClass.getSuperClasses();
        for (int i = 0; i < superClasses.length; i++) {
            if (superClasses[i].getName().equals(name)) {
                return superClasses[i];
            }
        }
        throw PackageHelper
                .logException(LOGNAME, "getSuperClass", new SchemaException("SUPER_CLASS_NOT_FOUND", new Object[] {
                        pClass, name,
                        pModel.getDatastoreInfo().toString() }));
    }

    /**
     * Convert a hex string representation of a byte array to a byte array.
     * 
     * @param str String to convert.
     * @return byte[]
     */
    protected static byte[] toBytes(String str) {
        // Counts the '#' markers first so the array is sized once; each '#' starts one byte value.
        if (str == null)
            return null;
        int n = 0;
        for (int i = str.indexOf('#'); i != -1; i = str.indexOf('#', i + 1)) {
            ++n;
        }
        byte[] b = new byte[n];
        int i = str.indexOf('#');
        while (i >= 0) {
            int j = str.indexOf('#', i + 1);
            // Each token keeps its leading '#', which Long.decode reads as a hex prefix, e.g.
            // "#ff" decodes to 255.
            long v = Long.decode(
                    str.substring(i, j < 0 ? str.length() : j)).longValue();
            // Index b.length - n fills slots in order while n counts down; values 128 to 255 are
            // folded to signed bytes, so 255 becomes -1.
            b[b.length - n--] = (byte) (v < 128 ? v : v - 256);
            i = j;
        }
        return b;
    }

    /**
     * Convert a byte array to a hex string representation.
     * 
     * @param b byte array to convert.
     * @return String
     */
    protected static String toString(byte[] b) {
        // A null array gives null, an empty array gives "", mirroring toBytes.
        StringBuffer buffer = new StringBuffer();
        if (b == null) {
            return null;
        }
        for (int i = 0; i < b.length; i++) {
            buffer.append('#');
            // Negative bytes are lifted into 0 to 255 before formatting, so -1 prints as "#ff"
            // with no sign; single digits are not padded, e.g. 5 prints as "#5".
            buffer.append(Long.toHexString(b[i] >= 0 ? b[i] : b[i] + 256));
        }
        return buffer.toString();
    }

}
