/*
 * Builds schema edits in two ways. getSchemaEdit maps an edit-type string and its Properties to a
 * single edit object. getSchemaEdits derives compensating edits from a collection of user-schema
 * mismatches: each class entry goes through the class-rule chain, then each of that class's field
 * entries goes through the field-rule chain. A chain stops once every mismatch of its entry
 * reports itself compensated. Mismatches still uncompensated afterwards are added to the caller's
 * collection, and placeholders are stripped from the result at the end. All members are static and
 * share only the rule arrays and the logging settings.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

import java.util.Iterator;
import java.util.Properties;

public class SchemaEditFactory {

    /** Is logging enabled? */
    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    /**
     * Entry and exit log records are filed under AbstractSchemaEdit's class name, not under this
     * class's name.
     */
    private static final String LOGNAME = AbstractSchemaEdit.class.getName();

    // Compensation options:

    public static final int NO_OPTIONS = 0x00;
    /**
     * Option values are distinct bits, so they can be combined with bitwise OR; the combined int
     * is handed unchanged to every rule's apply method.
     */
    public static final int RENAME_FIELDS_OPTION = 0x02;
    public static final int DROP_INDEXES_OPTION = 0x08;

    // Supported Edits:

    public static final String DEFINE_CLASS = "define-class";
    public static final String DROP_CLASS = "drop-class";
    public static final String RENAME_CLASS = "rename-class";
    public static final String ADD_FIELD = "add-field";
    public static final String ADD_INHERITED_FIELD = "add-inherited-field";
    public static final String RENAME_FIELD = "rename-field";
    public static final String REMOVE_FIELD = "remove-field";
    public static final String REMOVE_INHERITED_FIELD = "remove-inherited-field";
    public static final String ADD_SYNTHETIC_FIELD = "add-synthetic-field";
    public static final String REMOVE_SYNTHETIC_FIELD = "remove-synthetic-field";
    public static final String ADD_SUPER_CLASS = "add-super-class";
    public static final String REMOVE_SUPER_CLASS = "remove-super-class";
    public static final String UPDATE_CLASS_AUX_INFO = "update-class-aux-info";
    public static final String UPDATE_REORDER_FIELDS = "update-reorder-fields";
    public static final String UPDATE_FIELD_AUX_INFO = "update-field-aux-info";
    public static final String UPDATE_FIELD_ATTR_ID = "update-field-attr-id";
    public static final String UPDATE_FIELD_INIT_VAL = "update-field-init-val";
    public static final String UPDATE_FIELD_DOMAIN = "update-field-domain";
    public static final String PUSH_DOWN_FIELD = "push-down-field";
    public static final String PULL_UP_FIELD = "pull-up-field";
    public static final String CREATE_INDEX = "create-index";
    public static final String REMOVE_INDEX = "remove-index";

    // Supported Edit Properties:

    public static final String CLASS_PROPERTY = "class";
    public static final String SUPER_CLASS_PROPERTY = "super-class";
    public static final String PULL_UP_SUPER_CLASS_PROPERTY = "pull-up-super-class";
    public static final String PUSH_DOWN_SUPER_CLASS_PROPERTY = "push-down-super-class";
    public static final String DECLARING_CLASS_PROPERTY = "declaring-class";
    public static final String FIELD_PROPERTY = "field";
    public static final String SYNTHETIC_FIELD_PROPERTY = "synthetic-field";
    public static final String AUX_INFO_PROPERTY = "aux-info";
    public static final String INIT_VAL_PROPERTY = "init-val";
    public static final String NAME_PROPERTY = "name";
    public static final String DOMAIN_PROPERTY = "domain";
    public static final String INDEX_PROPERTY = "index";
    public static final String INDEXED_FIELDS_PROPERTY = "indexed-fields";
    public static final String INDEX_TYPE_PROPERTY = "index-type";
    public static final String DROP_FIELD_INDEX_PROPERTY = "drop-index";
    public static final String KEEP_IN_BASE_CLASS_PROPERTY = "keep-in-base-class";
    public static final String CUT_OLD_SUPERCLASS_FROM_BASECLASS = "cut-old-superclass-from-baseclass";
    public static final String STOP_AT = "stop-at";

    /**
     * Order matters: rules run first to last and the chain stops as soon as all of a class's
     * mismatches are compensated, so a rule placed later is skipped whenever earlier rules already
     * covered everything.
     */
    private static final SchemaClassEditRule[] CLASS_RULES = new SchemaClassEditRule[]{
       new DatastoreClassInconsistentFieldOrderMismatchRule(),
       new SuppressSecondaryClassMismatchRule(),
       new AuxInfoClassMismatchRule(),
       new SuperClassMismatchRule(),
       new UserClassMissingFieldRule(),
       new DatastoreClassMissingFieldRule(),
       new SuppressMissingFieldMismatchRule(),
       new IndexMismatchRule()
    };

    /**
     * Same stop-early order as CLASS_RULES. Field rules get only the field details, the edits and
     * the options, never the SchemaEditor.
     */
    private static final SchemaFieldEditRule[] FIELD_RULES = new SchemaFieldEditRule[]{
       new SuppressSecondaryFieldMismatchRule(),
       new AuxInfoFieldMismatchRule(),
       new DomainMismatchFieldRule(),
       new InitValFieldMismatchRule(),
       new SyntheticFieldMismatchFieldRule()
    };

    /**
     * Return a SchemaEdit for editType, or null if the edit type is unknown.
     *
     * @param editType   one of the edit type constants of this class.
     * @param properties a Properties object containing the properties associated with the edit type.
     */
    public static SchemaEdit getSchemaEdit(String editType, Properties properties) {
        if(LOGGING) LOGGER.entering(LOGNAME, "getSchemaEdit", editType);
        SchemaEdit e = null;
        // Matching is exact and case-sensitive. A null or unrecognised editType matches no branch,
        // so e stays null and null is returned.
        if (DEFINE_CLASS.equals(editType)) {
            e = new DefineClassEdit(properties);
        }
        else if (DROP_CLASS.equals(editType)) {
            e = new DropClassEdit(properties);
        }
        else if (RENAME_CLASS.equals(editType)) {
            e = new RenameClassEdit(properties);
        }
        else if (RENAME_FIELD.equals(editType)) {
            e = new RenameFieldEdit(properties);
        }
        else if (ADD_FIELD.equals(editType)) {
            e = new AddFieldEdit(properties);
        }
        else if (ADD_INHERITED_FIELD.equals(editType)) {
            e = new AddInheritedFieldEdit(properties);
        }
        else if (ADD_SYNTHETIC_FIELD.equals(editType)) {
            e = new AddSyntheticFieldEdit(properties);
        }
        else if (REMOVE_FIELD.equals(editType)) {
            e = new RemoveFieldEdit(properties);
        }
        else if (REMOVE_INHERITED_FIELD.equals(editType)) {
            e = new RemoveInheritedFieldEdit(properties);
        }
        else if (REMOVE_SYNTHETIC_FIELD.equals(editType)) {
            e = new RemoveSyntheticFieldEdit(properties);
        }
        else if (ADD_SUPER_CLASS.equals(editType)) {
            e = new AddSuperClassEdit(properties);
        }
        else if (REMOVE_SUPER_CLASS.equals(editType)) {
            e = new RemoveSuperClassEdit(properties);
        }
        else if (UPDATE_CLASS_AUX_INFO.equals(editType)) {
            e = new UpdateAuxInfoClassEdit(properties);
        }
        else if (UPDATE_REORDER_FIELDS.equals(editType)) {
            // Unlike the other branches, this reads the class name from properties here, so a null
            // properties argument throws NullPointerException on this line.
            e = new ReorderFieldsClassEdit(properties.getProperty(CLASS_PROPERTY));
        }
        else if (UPDATE_FIELD_AUX_INFO.equals(editType)) {
            e = new UpdateAuxInfoFieldEdit(properties);
        }
        else if (UPDATE_FIELD_INIT_VAL.equals(editType)) {
            e = new UpdateInitValFieldEdit(properties);
        }
        else if (UPDATE_FIELD_DOMAIN.equals(editType)) {
            e = new UpdateDomainFieldEdit(properties);
        }
        else if (UPDATE_FIELD_ATTR_ID.equals(editType)) {
            e = new UpdateAttrIdFieldEdit(properties);
        }
        else if (PUSH_DOWN_FIELD.equals(editType)) {
            e = new PushDownFieldEdit(properties);
        }
        else if (PULL_UP_FIELD.equals(editType)) {
            e = new PullUpFieldEdit(properties);
        }
        else if (CREATE_INDEX.equals(editType)) {
            e = new CreateIndexEdit(properties);
        }
        else if (REMOVE_INDEX.equals(editType)) {
            e = new RemoveIndexEdit(properties);
        }
        // The exit record is logged even when no edit type matched and e is null.
        if(LOGGING) LOGGER.exiting(LOGNAME, "getSchemaEdit", e);
        return e;
    }

    /**
     * Return a SchemaEditCollection for the given UserSchemaMismatchCollection.
     *
     * @param mismatches                  the mismatches to compensate for.
     * @param uncompensatedMismatches     collects mismatches that cannot be compensated for.
     * @param options                     Compensation options.
     * @param schemaEditor                editor passed to the class rules.
     * @return a SchemaEditCollection containing all of the compensating schema edits.
     */
    public static SchemaEditCollection getSchemaEdits(
            UserSchemaMismatchCollection mismatches,
            UserSchemaMismatchCollection uncompensatedMismatches,
             int options, SchemaEditor schemaEditor) {
        // Every edit produced by the rules is accumulated in this one collection, which is built
        // from the same mismatches being iterated.
        SchemaEditCollection edits = new SchemaEditCollection(mismatches);
        for (Iterator it = mismatches.iterator(); it.hasNext();) {
            UserSchemaMismatchCollection.ClassDetails details
                    = (UserSchemaMismatchCollection.ClassDetails) it.next();
            // Class-level rules run before the field-level rules of the same class, so field rules
            // can see the edits the class rules already added.
            addEdits(edits, details, uncompensatedMismatches, options,
                    schemaEditor);
            for (Iterator it2 = details.iterator(); it2.hasNext();) {
                addEdits(edits,
                        (UserSchemaMismatchCollection.ClassDetails
                                .FieldDetails) it2.next(),
                        uncompensatedMismatches, options);
            }
        }
        // Runs only after every class and field entry has been processed, so placeholders stay
        // available to all rules during the pass.
        edits.removePlaceholders();
        return edits;
    }

    /** Add edits to fix the class mismatches. */
    private static void addEdits(SchemaEditCollection edits,
            UserSchemaMismatchCollection.ClassDetails details,
            UserSchemaMismatchCollection uncompensatedMismatches, int options,
            SchemaEditor schemaEditor) {
        // The array is fetched once. Rules make progress visible only by changing the
        // isCompensated state of these same mismatch objects; if no rule marks them, every rule in
        // CLASS_RULES runs.
        UserSchemaClassMismatch[] mismatches = details.getMismatches();
        int i;
        // An empty array counts as fully compensated, so no rule runs at all. Example: with
        // mismatches [A compensated, B not], if the first rule marks B compensated, the check
        // fails at i = 1 and the remaining rules are skipped.
        for (i = 0; i < CLASS_RULES.length && !isFullyCompensated(mismatches);
                ++i) {
            CLASS_RULES[i].apply(details, edits, options, schemaEditor);
        }
        // Only entries still not compensated are added, so a partially handled class contributes
        // just its leftover mismatches to uncompensatedMismatches.
        if (!isFullyCompensated(mismatches)) {
            for (i = 0; i < mismatches.length; ++i) {
                if (!mismatches[i].isCompensated()) {
                    uncompensatedMismatches.add(mismatches[i]);
                }
            }
        }
    }

    /** Add edits to fix the field mismatches. */
    private static void addEdits(SchemaEditCollection edits,
            UserSchemaMismatchCollection.ClassDetails.FieldDetails details,
            UserSchemaMismatchCollection uncompensatedMismatches, int options) {
        // Same procedure as the class overload, applied to one field's mismatches with
        // FIELD_RULES.
        UserSchemaFieldMismatch[] mismatches = details.getMismatches();
        int i;
        for (i = 0; i < FIELD_RULES.length && !isFullyCompensated(mismatches);
                ++i) {
            FIELD_RULES[i].apply(details, edits, options);
        }
        // Leftover field mismatches go into the same uncompensatedMismatches collection as the
        // leftover class mismatches.
        if (!isFullyCompensated(mismatches)) {
            for (i = 0; i < mismatches.length; ++i) {
                if (!mismatches[i].isCompensated()) {
                    uncompensatedMismatches.add(mismatches[i]);
                }
            }
        }
    }

    /**
     * Returns false at the first uncompensated entry. An empty array yields true.
     */
    private static boolean isFullyCompensated(UserSchemaClassMismatch[] mismatches) {
        for (int j = 0; j < mismatches.length; ++j) {
            if (!mismatches[j].isCompensated()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Field-mismatch twin of the class version, with the same rule: an empty array counts as fully
     * compensated.
     */
    private static boolean isFullyCompensated(UserSchemaFieldMismatch[] mismatches) {
        for (int j = 0; j < mismatches.length; ++j) {
            if (!mismatches[j].isCompensated()) {
                return false;
            }
        }
        return true;
    }
}
