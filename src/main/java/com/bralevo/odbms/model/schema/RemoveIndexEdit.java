/*
 * Schema edit that drops one index from a class in the datastore schema, using the name, class,
 * field names and index type held by AbstractUpdateIndexEdit. apply finds the class, then the
 * index: by name, or by its single field and type when no name is given. It fails with a schema
 * exception if either cannot be found, and otherwise asks the editor to drop the index.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaIndex;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaIndexType;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Removes index from schema.
 */
public final class RemoveIndexEdit extends AbstractUpdateIndexEdit {
    private static final String LOGNAME = RemoveIndexEdit.class.getName();

    public RemoveIndexEdit(final String indexName,
                           final String className,
                           final String[] fieldNames,
                           final SchemaIndexType type) {
        super(indexName, className, fieldNames, type);
    }

    public RemoveIndexEdit(final Properties props) {
        super(props);
    }

    public String getType() {
        return "remove-index";
    }

    /**
     * Ordering 0, shared with PlaceholderSchemaEdit.
     */
    protected int getOrdering() {
        return 0;
    }

    /**
     * Name used when logging the exceptions thrown in apply.
     */
    public String getLogName() {
        return LOGNAME;
    }

    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        if (pClass == null) {
            throw PackageHelper.logException(getLogName(), "apply",
                    new SchemaException("CLASS_NOT_FOUND",
                    new Object[]{_className, pModel.getDatastoreInfo().toString()}));
        }

        DatastoreSchemaIndex pIndex = null;
        // A given index name takes precedence, and the field names and type are then not used for
        // the lookup.
        if (_indexName != null) {
            pIndex = pClass.getIndex(_indexName);
            if (pIndex == null) {
                throw PackageHelper.logException(getLogName(), "apply",
                        new SchemaException("INDEX_NOT_FOUND",
                        new Object[]{_indexName, pClass.toString(), _type,
                        pModel.getDatastoreInfo().toString()}));
            }
        } else {
            // index name missing
            if (_fieldNames.length > 1) {
                // Without a name, only a single-field index can be found. For example, field names
                // {"a", "b"} end here with MISSING_INDEX_NAME.
                throw PackageHelper.logException(getLogName(), "apply",
                        new SchemaException("MISSING_INDEX_NAME",
                        new Object[]{_type, pClass.toString(),
                        pModel.getDatastoreInfo().toString()}));
            }
            // user defined index only with one field. Get the index
            pIndex = pClass.getIndex(pClass.getField(_fieldNames[0]), _type);
            if (pIndex == null) {
                throw PackageHelper.logException(getLogName(), "apply",
                        new SchemaException("INDEX_NOT_FOUND",
                        new Object[]{_fieldNames[0], pClass.toString(), _type,
                        pModel.getDatastoreInfo().toString()}));
            }
        }
        //  drop the index
        _editor.dropIndex(pIndex);
    }
}
