/*
 * Describes the creation of a named index of a given type over fields of one datastore class. The
 * name, class, field names and type are held by AbstractUpdateIndexEdit, and apply resolves the
 * class and each field before handing them to the shared editor.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaIndexType;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Create an index with the specified name and fields.
 */
public class CreateIndexEdit extends AbstractUpdateIndexEdit {

    private static final String LOGNAME = CreateIndexEdit.class.getName();

    /**
     * Create a new instance with the specified name, class name and set
     * of field names and type.
     */
    public CreateIndexEdit(String indexName, String className,
            String[] fieldNames, SchemaIndexType type) {
        super(indexName, className, fieldNames, type);
    }

    public CreateIndexEdit(Properties properties) {
        super(properties);
    }

    public String getType() {
        return "create-index";
    }

    @Override
    protected int getOrdering() {
        return 12;
    }

    @Override
    public String getLogName() {
        return LOGNAME;
    }

    public void apply(UserSchemaModel userModel,
            DatastoreSchemaModel datastoreModel) {
        final DatastoreSchemaClass pClass =
                getSchemaClass(datastoreModel, _className);
        final DatastoreSchemaField[] pFields =
                new DatastoreSchemaField[_fieldNames.length];
        // Fields are resolved in the order of _fieldNames, so pFields[i] pairs with
        // _fieldNames[i]; the first name that getField cannot find stops the edit with
        // FIELD_NOT_FOUND before the editor is called, so names [a, x, b] fail on x.
        for (int i = 0; i < _fieldNames.length; i++) {
            DatastoreSchemaField pField =
                    pClass.getField(_fieldNames[i]);
            if (pField == null) {
                throw PackageHelper.logException(getLogName(), "apply",
                        new SchemaException("FIELD_NOT_FOUND",
                                new Object [] {
                                    _fieldNames[i], pClass.toString(),
                                    datastoreModel.getDatastoreInfo().toString()
                                }));
            }
            pFields[i] = pField;
        }

        _editor.createIndex(_indexName, pClass, pFields, _type);
    }
}
