package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * A rule that perfoms some obvious adjustements to a collection of
 * SchemaEdit objects.
 */
interface SchemaClassEditRule {

    /**
     * Implementations adjust edits for one mismatched class of the given datastore.
     */
    public void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int datastoreId,
            SchemaEditor editor);
     
}
