package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Objects that implement SchemaFieldEditRule (SchemaFieldEditRules) create
 * SchemaFieldEdits from a UserSchemaMismatchCollection.ClassDetails.FieldDetails
 * instance.  They are implemented as a series of rules that are tried in
 * a predetermined sequence until all mismatches in the FieldDetails
 * collection are compensated.
 */
interface SchemaFieldEditRule {
    /**
     * Applies the rule on details and adds schema edits to edits as
     * appropriate.  options contains any additional parameters passed to
     * the SchemaEditFactory.
     */
    void apply(UserSchemaMismatchCollection.ClassDetails.FieldDetails details,
               SchemaEditCollection edits,
               int options);

}
