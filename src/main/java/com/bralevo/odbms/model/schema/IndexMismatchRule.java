/*
 * Converts a class's index mismatches into index edits. Mismatches of code 13 are always passed to
 * createEdits. Those of code 14 are passed only when option flag 8 is set; otherwise the first of
 * them aborts the run with INDEX_NAME_MISMATCH. createEdits reads the datastore index and the user
 * index from mismatch values 0 and 1. It queues a removal of the datastore index when flag 8
 * allows it and a creation for the user index, and rejects changes it cannot express.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaIndex;
import com.bralevo.odbms.model.DatastoreSchemaIndexImpl;
import com.bralevo.odbms.model.SchemaIndexType;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaIndex;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Adds an <code>Edit</code> to the collection if there is an index mismatch.
 * Creates a pair of delete and add edits for an incompatible modified index.
 * Adds an add edit for user model indexes that are not defined in the datastore schema.
 */
final class IndexMismatchRule extends AbstractSchemaEditRule
        implements SchemaClassEditRule {
    private static final String LOGNAME =
            IndexMismatchRule.class.getName();

    public void apply(UserSchemaMismatchCollection.ClassDetails classDetails,
                      SchemaEditCollection editsToAddTo,
                      int schemaEditOptions) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply",
                classDetails.getSchemaClass());
        UserSchemaClassMismatch[] ms;

        //  find differing indexes
        //  drop and add index with new definition
        ms = getMismatches(classDetails.getMismatches(), 13);
        for (int i = 0; i < ms.length; i++) {
            UserSchemaClassMismatch m = ms[i];
            createEdits(m, classDetails, editsToAddTo, schemaEditOptions);
        }

        //  handle mis-named indexes, only allowed with option flag 8
        ms = getMismatches(classDetails.getMismatches(), 14);
        // With flag 8 clear, no code-14 mismatch is compensated. The exception reports only the
        // first mismatch's class, user index name and datastore index name.
        if (ms.length > 0) {
            if ((schemaEditOptions & 8) != 0) {
                for (int i = 0; i < ms.length; i++) {
                    createEdits(ms[i], classDetails, editsToAddTo, schemaEditOptions);
                }
            } else {
                DatastoreSchemaIndex pIndex =
                        (DatastoreSchemaIndex) ms[0].getValues()[0];
                UserSchemaIndex uIndex =
                        (UserSchemaIndex) ms[0].getValues()[1];
                throw PackageHelper.logException(LOGNAME, "apply", new
                        SchemaException("INDEX_NAME_MISMATCH",
                        new Object[]{
                                classDetails.getSchemaClass(),
                                uIndex.getIndexName(),
                                pIndex.getIndexName()}));
            }
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }

    private void createEdits(UserSchemaClassMismatch mismatch,
                             UserSchemaMismatchCollection.ClassDetails classDetails,
                             SchemaEditCollection editsToAddTo, int schemaEditOptions) {
        // Compensated first, so the mismatch counts as handled even when an exception follows.
        mismatch.setCompensated(true);
        boolean editCreated = false;
        DatastoreSchemaIndex pIndex =
                (DatastoreSchemaIndex) mismatch.getValues()[0];
        UserSchemaIndex uIndex =
                (UserSchemaIndex) mismatch.getValues()[1];
        //  index types that differ only in the 0xc0 flag bits cannot be changed
        if (pIndex != null && uIndex != null &&
            pIndex.getIndexType() != uIndex.getIndexType() &&
            ((SchemaIndexType.encodeIndexFlags(pIndex.getIndexType()) & ~0xc0) ==
             (SchemaIndexType.encodeIndexFlags(uIndex.getIndexType()) & ~0xc0))) {
            // Worked example: encoded flags 0x41 and 0x81 differ, yet both become 0x01 after
            // masking with ~0xc0. Such a change is rejected here, before any edit is queued.
            throw PackageHelper.logException(LOGNAME, "apply", new
                    SchemaException("INVALID INDEX CHANGE",
                    new Object[]{
                            classDetails.getUserSchemaClass(), uIndex.toString()
                    }));
        }

        // Removing an existing datastore index needs flag 8. Without it, replacing the index with
        // a user index is refused, while a datastore index with no user counterpart falls through
        // with no edit.
        if (pIndex != null) {
            if ((schemaEditOptions & 8) != 0) {
                editCreated = true;
                editsToAddTo.addIndexEdit(new RemoveIndexEdit
                    (pIndex.getIndexName(),
                            pIndex.getIndexedSchemaClass().getName(),
                            pIndex.getQualifiedFieldNames(),
                            pIndex.getIndexType()));
            }else if (uIndex != null) {
                throw PackageHelper.logException(LOGNAME, "apply", new
                        SchemaException("INVALID INDEX CHANGE",
                        new Object[]{
                                classDetails.getUserSchemaClass(), uIndex.toString()
                        }));
             }
        }

        // A user index is always created when present. With flag 8, a differing index therefore
        // becomes a removal followed by a creation, and a user index with no datastore counterpart
        // becomes a creation alone.
        if (uIndex != null) {
            editCreated = true;
            editsToAddTo.addIndexEdit
                    (new CreateIndexEdit(uIndex.getIndexName(),
                            uIndex.getIndexedSchemaClass().getName(),
                            uIndex.getQualifiedFieldNames(),
                            uIndex.getIndexType()));
        }

        // Reached when neither edit was queued, such as a datastore index with no user index while
        // flag 8 is clear. The mark set here stays on the datastore index object.
        if (!editCreated)
            //  make sure the indexes not declared by the user are not considered
            //  in any future SchemaEditor runs
            ((DatastoreSchemaIndexImpl) pIndex).setNotDefinedInUserSchemaModel
                    (true);

    }

}
