/*
 * Models one user-defined class inside a schema model, keeping its superclass and subclass links,
 * its fields (split into declared and inherited lists), its indexes, an application-index field
 * table and the set of datastores it is synchronized with. init adds a timestamp field, links each
 * superclass, copies its plain fields and optionally its indexes, then registers the class in the
 * model. The newField, newAggregateField and newIndex variants build the member, attach synthetic
 * null fields and a transcriber, then push duplicates recursively down every subclass. The
 * datastore-facing methods look the class up by name through the manager's schema editor.
 * setSynchronized hooks an inner listener onto a datastore class, which keeps _synchronized in
 * step and relays events to registered UserSchemaClassListeners.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.transcriber.AggregateTranscriber;
import com.bralevo.odbms.model.transcriber.AssociationAdapter;
import com.bralevo.odbms.model.transcriber.SystemTranscriberAdapter;
import com.bralevo.odbms.model.transcriber.TranscriberAdapter;
import com.bralevo.odbms.model.transcriber.TranscriberAdapterFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * User schema object representing a class.
 * Can only be added to a single model.
 */
public final class UserSchemaClass extends AbstractSchemaClass implements SchemaClass {

    private static final Logger LOGGER = PackageHelper.getLogger();

    /**
     * Passed as the source class name on every entering, exiting and exception log call.
     */
    private static final String LOGNAME = UserSchemaClass.class.getName();

    /**
     * Direct subclasses of this class.
     */
    private final List _subClasses = new ArrayList();

    /**
     * Direct fields that belong to this class.
     */
    private final List _declaredFields = new ArrayList();

    /**
     * Copy of inherited fields.
     */
    private List _inheritedFields = new ArrayList();

    /**
     * Holds the DatastoreInfo of every datastore this class is synchronized with; isSynchronized()
     * is true whenever at least one is present.
     */
    private Set _synchronized = new HashSet();

    /**
     * Guarded by synchronizing on the set itself in addListener, removeListener and
     * triggerListeners.
     */
    private final Set _listeners = new HashSet();

    /**
     * A single instance is registered on each DatastoreSchemaClassImpl passed to setSynchronized,
     * so all datastore classes report back through the same object.
     */
    private ClassListener _listener = new ClassListener();

    /**
     * Stays null until setApplicationFieldCount runs; getFieldByApplicationIndex and
     * setApplicationFieldIndex dereference it directly.
     */
    private UserSchemaField[] _applicationFields;

    private UserSchemaModel _model;
    
    /**
     * Duplicates are judged by UserSchemaIndex equality, which newIndex and addIndexToSubClasses
     * rely on to skip repeats.
     */
    private Set indexes = new HashSet();

    /**
     * Skips init, so no timestamp field is added and _model stays null; newAggregateField, and
     * newField with a UserSchemaClass domain, read _model.
     */
    public UserSchemaClass(String name) {
        _name = name;
    }

    public UserSchemaClass(String name,
            UserSchemaClass[] superclasses,
            UserSchemaModel model) {
        // Defaults to adding the class to the model and not inheriting superclass indexes.
        init(name, superclasses, model, true, false);
    }

    public UserSchemaClass(String name,
            UserSchemaClass[] superclasses,
            UserSchemaModel model, boolean inheritsIndexesFromSuperclass) {
        init(name, superclasses, model, true, inheritsIndexesFromSuperclass);
    }

    public UserSchemaClass(String name, UserSchemaClass[] superclasses,
            UserSchemaModel model, boolean inheritsIndexesFromSuperclass, boolean addToModel) {
        // init takes addToModel before inheritsIndexesFromSuperclass, the reverse of this
        // constructor's parameter order, so the arguments are swapped on purpose.
        init(name, superclasses, model, addToModel, inheritsIndexesFromSuperclass);
    }

    private void init(String name,
            UserSchemaClass[] superclasses,
            UserSchemaModel model, boolean addToModel, boolean inheritsIndexesFromSuperclass) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "UserSchemaClass", name);
        }
        _name = name;
        _model = model;
        if (LOGGING) {
            LOGGER.log(Level.FINEST, "Adding timestamp field to class");
        }
        // The timestamp field goes through addField, which keeps it out of the declared and
        // inherited lists, so getFields and getField(int) never return it.
        addField(new UserSchemaField("o_ts_timestamp", PrimitiveSchemaClass.O_4B, 1));
        if (superclasses != null) {
            for (int i = 0; i < superclasses.length; i++) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Adding superclass [{0}]", superclasses[i]);
                }
                // A superclass is placed in the model before this class is linked to it, so the
                // model holds it before this class is added at the end of init.
                if (!_model.contains(superclasses[i])) {
                    _model.add(superclasses[i]);
                }
                _superClasses.add(superclasses[i]);
                // The back-link is what lets fields and indexes added to the superclass later
                // reach this class through addFieldToSubClasses and addIndexToSubClasses.
                superclasses[i]._subClasses.add(this);
                // add inherited fields to the model (do not add synthetic fields)
                for (Iterator iter = superclasses[i]._fields.iterator(); iter.hasNext();) {
                    UserSchemaField field = (UserSchemaField) iter.next();

                    // Synthetic, timestamp and aggregate fields are not copied here. The
                    // qualified-name check means a field reachable through two superclasses is
                    // copied only once. Each copy comes from duplicate, so the superclass keeps
                    // its own field object.
                    if (!field.isSyntheticField() && !field.isTimestampField() && !field.isAggregateField() &&
                            !_fieldMap.containsKey(field.getQualifiedName())) {
                        if (LOGGING) {
                            LOGGER.log(Level.FINEST, "Adding inherited field [{0}]", field);
                        }
                        addField(field.duplicate(null, true));
                    }
                }
                // This runs after each superclass is linked, and every run scans all superclasses
                // linked so far, relying on the indexes Set to absorb repeats. It must follow the
                // field copy above because createInheritedIndex looks up each indexed field here
                // by qualified name and throws FIELD_NOT_FOUND if it is missing.
                if (inheritsIndexesFromSuperclass) {
                    addIndexesFromSuperClasses();
                }
            }
        }

        // Done last so the class enters the model with its fields and superclass links already in
        // place.
        if (addToModel) {
            model.add(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "UserSchemaClass");
        }
    }

    /**
     * For every superclass, each of its indexes is rebuilt over this class's own copies of the
     * indexed fields and added to indexes. It throws if this class lacks a field with the same
     * qualified name.
     */
    public void addIndexesFromSuperClasses() {
        for (Iterator superClassIterator = _superClasses.iterator(); superClassIterator.hasNext();) {
            UserSchemaClass superclass = (UserSchemaClass) superClassIterator.next();
            Iterator indexIterator = superclass.indexes.iterator();
            UserSchemaIndex index;
            while (indexIterator.hasNext()) {
                index = (UserSchemaIndex) indexIterator.next();
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Adding inherited index [{0}]", index);
                }
                indexes.add(createInheritedIndex(index));
            }
        }            
    }
           
    /**
     * Get all superclasses of this class.
     */
    public UserSchemaClass[] getSuperClasses() {
        // Returns a fresh array built from the _superClasses list, which init fills with the
        // superclasses passed in; changing the array does not change the class.
        UserSchemaClass[] classes = (UserSchemaClass[]) _superClasses.toArray(new UserSchemaClass[_superClasses.size()]);
        return classes;
    }

    /**
     * Get all subclasses of this class. The result array reflect a snapshot of the current model state.
     */
    public UserSchemaClass[] getSubClasses() {
        UserSchemaClass[] classes = (UserSchemaClass[]) _subClasses.toArray(new UserSchemaClass[_subClasses.size()]);
        return classes;
    }

    public UserSchemaField[] getDeclaredFields() {
        UserSchemaField[] fields = (UserSchemaField[]) _declaredFields.toArray(new UserSchemaField[_declaredFields.size()]);
        return fields;
    }

    /**
     * Inherited fields come first, then declared ones; this is the same order getField(int)
     * indexes into. Synthetic, aggregate and timestamp fields are absent because addField never
     * puts them in either list.
     */
    public UserSchemaField[] getFields() {
        UserSchemaField[] fields = new UserSchemaField[_inheritedFields.size() + _declaredFields.size()];
        System.arraycopy(_inheritedFields.toArray(), 0, fields, 0, _inheritedFields.size());
        System.arraycopy(_declaredFields.toArray(), 0, fields, _inheritedFields.size(), _declaredFields.size());

        return fields;
    }

    /**
     * Example: with 2 inherited and 3 declared fields, x=3 skips the inherited list, becomes 1 and
     * returns the second declared field. x=5 becomes 3, which is not below 3, so the call throws.
     * Negative x also throws.
     */
    public UserSchemaField getField(int x) {
        if (x >= 0) {
            int sz = _inheritedFields.size();
            if (x < sz) {
                return (UserSchemaField) _inheritedFields.get(x);
            }
            x -= sz;
            sz = _declaredFields.size();
            if (x < sz) {
                return (UserSchemaField) _declaredFields.get(x);
            }
        }
        throw new IndexOutOfBoundsException("x");
    }

    /**
     * Reads the base class's _fields list, the same collection init walks when copying a
     * superclass's fields, rather than the two filtered lists.
     */
    public UserSchemaField[] getAllFields() {
        UserSchemaField[] fields = (UserSchemaField[]) _fields.toArray(new UserSchemaField[_fields.size()]);
        return fields;
    }

    public UserSchemaField getDeclaredField(String name) {
        // A '#' in the name switches the search to the synthetic fields hanging off each declared
        // field. Otherwise only the declared fields' simple names are compared. Inherited fields
        // are not searched, and null is returned when nothing matches.
        boolean synthetic = name.indexOf('#') != -1;

        for (Iterator iter = _declaredFields.iterator(); iter.hasNext();) {
            UserSchemaField field = (UserSchemaField) iter.next();

            if (synthetic) {
                for (int i = 0; i < field._syntheticFields.length; i++) {
                    if (field._syntheticFields[i] != null &&
                            name.equals(field._syntheticFields[i].getName())) {
                        return (UserSchemaField) field._syntheticFields[i];
                    }
                }
            } else {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * @see com.bralevo.odbms.model.SchemaClass#getField(String)
     */
    public UserSchemaField getField(String name) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getField", name);
        }
        // Resolves by qualified name through the base class lookup; the result is null if no field
        // has that name.
        UserSchemaField field = (UserSchemaField) getFieldByQualifiedName(name);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getField", field);
        }
        return field;
    }

    public UserSchemaField newField(String name, Class type) {
        // Uses a null treatment of 3 when none is given.
        return newField(name, type, 3);
    }

    public UserSchemaField newField(String name, Class type, int nulls) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "newField", new Object[]{name, type, new Integer(nulls)});
        }
        if (LOGGING) {
            LOGGER.log(Level.FINE, "Creating field [{0}] of type [{1}] for class [{2}]",
                    new Object[]{name, type.getName(), this});
        }

        /*
         * Types without a transcriber adapter are not supported.
         */
        UserSchemaField field = null;
        // The adapter is chosen by Java type. An unsupported type throws FIELD_UNSUPPORTED_DOMAIN,
        // while an adapter that returns a null field makes this method return null without
        // applying any null treatment.
        TranscriberAdapter adapter = TranscriberAdapterFactory.getAdapter(type);
        if (adapter != null) {
            // create the field
            field = adapter.newField(this, name, type, nulls);
            if (field != null) {
                // apply the null value treatment
                field.setNullValueTreatment(nulls);
            }
        } else {
            throw PackageHelper.logException(LOGNAME, "newField", new ModelException("FIELD_UNSUPPORTED_DOMAIN", new Object[]{name, type.getName()}));
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "newField", field);
        }
        return field;
    }

    public UserSchemaField newField(String name, SchemaClass domain) {
        // Uses a null treatment of 5 and cardinality 1 through the five-argument overload.
        return newField(name, domain, 5);
    }

    /**
     * Creates non-collection fields
     */
    public UserSchemaField newField(String name, SchemaClass domain, int nulls, SystemTranscriberAdapter adapter) {
        return newField(name, domain, 1, nulls, adapter);
    }

    /**
     * Create new fields
     */
    public UserSchemaField newField(String name, SchemaClass domain, int cardinality, int nulls, SystemTranscriberAdapter adapter) {
        return newField(name, domain, cardinality, nulls, adapter, null);
    }

    /**
     * Creates non-collection fields
     */
    public UserSchemaField newField(String name, SchemaClass domain, int nulls) {
        return newField(name, domain, 1, nulls, null);
    }

    /**
     * Creates a dynamic field
     */
    public UserSchemaField newDynamicField(String name, SchemaClass domain) {
        // Cardinality -1, null treatment 5 and no adapter; the system adapter is then picked for
        // primitive domains.
        return newField(name, domain, -1, 5, null);
    }

    public UserSchemaField newDynamicField(String name, SchemaClass domain, int nulls, String auxiliaryInfo) {
        return newField(name, domain, -1, nulls, null, auxiliaryInfo);
    }

    /**
     * Creates a dynamic field
     */
    public UserSchemaField newDynamicField(String name, SchemaClass domain, int nulls) {
        return newDynamicField(name, domain, nulls, null);
    }

    public UserSchemaField newListField(String name, SchemaClass domain) {
        // Cardinality -2, null treatment 5 and no adapter.
        return newField(name, domain, -2, 5, null);
    }

    public UserSchemaField newListField(String name, SchemaClass domain, int nulls, String auxiliaryInfo) {
        return newField(name, domain, -2, nulls, null, auxiliaryInfo);
    }

    /**
     * New field implementation that allows non-collection fields as well as collections
     * as well as lists
     */
    public UserSchemaField newField(String name, SchemaClass domain, int cardinality, int nulls,
            SystemTranscriberAdapter adapter, String auxiliaryInfo) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "newField", new Object[]{name, domain, new Integer(nulls)});
        }
        if (LOGGING) {
            LOGGER.log(Level.FINE, "Creating field [{0}] of type [{1}] and cardinality [{2}] for class [{3}]",
                    new Object[]{name, domain, new Integer(cardinality), this});
        }
        // A user-class domain is placed in the model so the field never refers to a class the
        // model lacks.
        if (domain instanceof UserSchemaClass) {
            UserSchemaClass userSchemaClass = (UserSchemaClass) domain;

            // add the class to the model if it is not already in it
            if (!_model.contains(userSchemaClass)) {
                _model.add(userSchemaClass);
            }
        }

        // create the new field
        UserSchemaField field = new UserSchemaField(name, domain, cardinality);

        // set any auxiliary info
        field.setAuxiliaryInfo(auxiliaryInfo);

        // add the field to the class
        addField(field);

        // create synthetic fields
        if (cardinality == SchemaFieldConstants.SINGLE_CARDINALITY) {
            // non-collection fields can only have a null indicator and only if set to extended policy and is a primitive
            if (domain.isPrimitive() && (nulls & SchemaFieldConstants.NULL_ALLOWED) != 0 &&
                    (nulls & SchemaFieldConstants.USE_DEFAULT_VALUE_AS_NULL) == 0) {
                // A single-valued field gets a null indicator only if its domain is primitive, the
                // NULL_ALLOWED bit of nulls is set and the USE_DEFAULT_VALUE_AS_NULL bit is clear.
                // A cardinality matching none of the three branches gets no synthetic fields.
                field.addSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD);
            }
            // Array fields (Collection fields of any type) have both a null indicator and a length field
            // except for char fields (since we persist them as strings) which only have a null indicator and use the string length
        } else if (cardinality == SchemaFieldConstants.DYNAMIC_CARDINALITY) {
            // create a null indicator if it is needed (only when we always have to distinguish 
            // between a null field and an empty collection)
            if ((nulls & SchemaFieldConstants.NULL_ALLOWED) != 0 &&
                    (nulls & SchemaFieldConstants.USE_DEFAULT_VALUE_AS_NULL) == 0) {
                // For this cardinality the null indicator does not depend on the domain, only on
                // the two null-treatment bits.
                field.addSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD);
            }
            if (domain.isPrimitive() &&
                    (domain != PrimitiveSchemaClass.CHAR || cardinality == SchemaFieldConstants.LIST_CARDINALITY) &&
                    (nulls & SchemaFieldConstants.NULL_ELEMENTS_ALLOWED) != 0) {
                field.addSyntheticField(SchemaFieldConstants.NULL_ELEMENTS_SYNTHETIC_FIELD);
            }
        } else if (cardinality == SchemaFieldConstants.LIST_CARDINALITY) {
            // create a null indicator if it is needed (only when we always have to distinguish 
            // between a null field and an empty collection)
            if ((nulls & SchemaFieldConstants.NULL_ALLOWED) != 0 &&
                    (nulls & SchemaFieldConstants.USE_DEFAULT_VALUE_AS_NULL) == 0) {
                field.addSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD);
            }
            // only primitive domain elements need a count field as we do not want to hide any other datastore 
            // behavior that is hidden behind the datastore oid reference (nulls)
            if (domain.isPrimitive() &&
                    (nulls & SchemaFieldConstants.NULL_ELEMENTS_ALLOWED) != 0) {
                // The null-elements field is added only for primitive domains with
                // NULL_ELEMENTS_ALLOWED set, whatever USE_DEFAULT_VALUE_AS_NULL says.
                field.addSyntheticField(SchemaFieldConstants.NULL_ELEMENTS_SYNTHETIC_FIELD);
            }
        }

        // This step must follow the synthetic-field step, because the transcriber is told whether
        // the null and null-elements synthetic fields exist by looking them up on the field.
        if (domain.isPrimitive()) {
            // the default adapter when not set
            if (adapter == null) {
                // A domain reporting isPrimitive is cast to PrimitiveSchemaClass here and below. A
                // caller-supplied adapter is used as is, and only a null one is replaced with the
                // system adapter for that primitive.
                adapter = TranscriberAdapterFactory.getSystemAdapter(
                        (PrimitiveSchemaClass) domain);
            }

            // create the transcriber
            field.setTranscriber(adapter.newTranscriber((PrimitiveSchemaClass) domain,
                    cardinality,
                    field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null,
                    field.getSyntheticField(SchemaFieldConstants.NULL_ELEMENTS_SYNTHETIC_FIELD) != null,
                    (nulls & SchemaFieldConstants.USE_DEFAULT_VALUE_AS_NULL) == 0));
        } else {
            // create the transcriber using the association adapter
            field.setTranscriber(AssociationAdapter.getAdapter().newTranscriber(SystemSchemaClass.NULL_DOMAIN,
                    cardinality,
                    field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null,
                    field.getSyntheticField(SchemaFieldConstants.NULL_ELEMENTS_SYNTHETIC_FIELD) != null,
                    true));
        }

        // Applied after the transcriber is set, with the same nulls value that chose the synthetic
        // fields.
        field.setNullValueTreatment(nulls);

        // propagate inherited field to all subclasses
        addFieldToSubClasses(this, field);
                
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "newField", field);
        }
        return field;
    }

    public UserSchemaField newAggregateField(String name, UserSchemaClass domain) {
        // Uses a null treatment of 3 when none is given.
        return newAggregateField(name, domain, 3);
    }

    public UserSchemaField newAggregateField(String name, UserSchemaClass domain, int nulls) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "newAggregateField", new Object[]{name, domain, new Integer(nulls)});
        }
        if (LOGGING) {
            LOGGER.log(Level.FINE, "Creating aggregated field [{0}] of type [{1}] for class [{2}]",
                    new Object[]{name, domain, this});
        }

        // add the class to the model if it is not already in it
        if (!_model.contains(domain)) {
            _model.add(domain);
        }

        // An aggregate field is single-valued, with cardinality 1.
        UserSchemaField field = new UserSchemaField(name, domain, 1);
        addField(field);

        // add a null indicator synthetic field if null values have to be distinguished
        if ((nulls & SchemaFieldConstants.NULL_ALLOWED) != 0 &&
                (nulls & SchemaFieldConstants.USE_DEFAULT_VALUE_AS_NULL) == 0) {
            field.addSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD);
        }
        // Takes a snapshot of the domain's inherited and declared fields, without its timestamp or
        // synthetic fields. Fields added to the domain after this call are not registered on this
        // aggregate here.
        UserSchemaField[] fields = domain.getFields();
        for (int i = 0; i < fields.length; i++) {
            field.addAggregateField(fields[i]);
        }

        // Unlike newField, no null-elements flag is passed. The transcriber only learns whether a
        // null indicator exists and whether default values stand for null.
        field.setTranscriber(new AggregateTranscriber(field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null,
                (nulls & SchemaFieldConstants.USE_DEFAULT_VALUE_AS_NULL) == 0));
        field.setNullValueTreatment(nulls);

        // propagate inherited field to all subclasses
        addFieldToSubClasses(this, field);
        
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "newAggregateField", field);
        }
        return field;
    }

    /**
     * Class index.
     * 
     * @param indexName Name of the index. A blank name is treated as <code>null</code>.
     * @param type The index type; must not be <code>null</code>.
     */
    public UserSchemaIndex newIndex(String indexName, UserSchemaField[] fields, 
            SchemaIndexType type, boolean addToSubClasses) {
        // An all-whitespace name is normalised to null, so it behaves like an unnamed index.
        if (indexName != null && indexName.trim().length() == 0) {
            indexName = null;
        }
        
        if (type == null) {
            // The error message uses fields[0] when the index is unnamed, so an empty fields array
            // with a null type fails with an array index error instead of the ModelException.
            String name = indexName != null ? indexName : fields[0].getName();
            throw PackageHelper.logException(LOGNAME, "newIndex", new ModelException(
                    "INDEX_UNSUPPORTED_INDEX_TYPE", new Object[] {type, name}));
        }
        
        if (LOGGING) {
            ArrayList logObj = new ArrayList();
            logObj.add(indexName);
            logObj.add(getName());
            for (int i = 0; i < fields.length; i++) {
                logObj.add(fields[i].getName());
            }
            logObj.add(type);
            
            LOGGER.entering(LOGNAME, "newIndex", logObj.toArray());
        }

        UserSchemaIndex index = new UserSchemaIndex(indexName, this, fields, type);
        // When an equal index already exists, the set keeps the old one and only a warning is
        // logged. The newly built index is still returned and still propagated below.
        if (!indexes.contains(index)) {
            indexes.add(index);
        } else {
            if (LOGGING) {
                LOGGER.log(Level.WARNING, new StringBuilder("Index ").
                        append(index.toString()).
                        append(" on class ").append(getName()).
                        append(" is already defined! Maybe it is already defined in a superclass by inheritance!").
                        toString());
            }
        }
        
        if (addToSubClasses) {
            // Subclasses get their own rebuilt copies; see addIndexToSubClasses.
            addIndexToSubClasses(this, index);
        }
        
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "newIndex", index);
        }
        return index;
    }

    /**
     * Walks the subclass tree depth first. Each subclass rebuilds the index over its own field
     * copies, and its grandchildren rebuild from that copy. A subclass reached through two parents
     * is visited twice, and the contains check skips the repeat.
     */
    public static void addIndexToSubClasses(UserSchemaClass cls, UserSchemaIndex index) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addIndexToSubClasses", new Object[]{cls, index});
        }
        for (Iterator iter = cls._subClasses.iterator(); iter.hasNext();) {
            // add the index for the subclass as well
            UserSchemaClass subclass = (UserSchemaClass) iter.next();

            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Adding index [{0}] to subclass [{1}]",
                        new Object[]{index, subclass});
            }
            // refer to the inherited fields on subclass
            UserSchemaIndex subIndex = subclass.createInheritedIndex(index);
            
            if (!subclass.indexes.contains(subIndex)) {
                subclass.indexes.add(subIndex);
            }
            
            // add to subclass' subclasses
            addIndexToSubClasses(subclass, subIndex);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addIndexToSubClasses");
        }
    }
    
    /**
     * Sets meta-information stored as a string on a stored class
     */
    public final UserSchemaClass setAuxiliaryInfo(String info) {
        // Returns this so setters can be chained.
        _auxiliaryInfo = info;
        return this;
    }

    /**
     * Sets meta-information stored as an LOID on a stored class
     */
    public final UserSchemaClass setAuxiliaryObject(long loid) {
        // Returns this so setters can be chained.
        _auxiliaryObject = loid;
        return this;
    }

    public UserSchemaField[] getApplicationFields() {
        return _applicationFields;
    }

    /**
     * Sets the number of application fields of the class (which includes all inherited fields as well).
     * This allocates an array of UserSchemaField objects onto which UserSchemaFields may be set.
     */
    public void setApplicationFieldCount(int count) {
        // Any earlier array is replaced, which drops every field assigned through
        // setApplicationFieldIndex. A count of 0 gives an empty but non-null array, and a negative
        // count throws NegativeArraySizeException.
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "setApplicationFieldCount", new Integer(count));
        }
        if (count == 0) {
            _applicationFields = new UserSchemaField[0];
        } else {
            _applicationFields = new UserSchemaField[count];
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "setApplicationFieldCount");
        }
    }

    public boolean isApplicationIndexSet() {
        // True once setApplicationFieldCount has run, even with a count of 0.
        if (_applicationFields != null) {
            return true;
        } else {
            return false;
        }
    }

    public void setApplicationFieldIndex(int idx, UserSchemaField field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "setApplicationFieldIndex", new Object[]{new Integer(idx), field});
        }
        // set the index on the field
        field.setApplicationFieldIndex(idx);

        // set a reference on the application fields array
        _applicationFields[idx] = field;
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "setApplicationFieldIndex");
        }
    }

    public UserSchemaField getFieldByApplicationIndex(int idx) {
        return _applicationFields[idx];
    }

    /**
     * Returns true if the specified SchemaClass is the same or a subclass
     * of the receiver.
     */
    public boolean isAssignableFrom(UserSchemaClass cls) {
        // The cast picks the base-class overload, so this call does not recurse into itself.
        return isAssignableFrom((AbstractSchemaClass) cls);
    }

    public boolean isSynchronized(DatastoreInfo id) {
        return _synchronized.contains(id);
    }

    public boolean isSynchronized() {
        return !_synchronized.isEmpty();
    }

    public void addListener(UserSchemaClassListener listener) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addListener");
        }
        // Backed by a Set, so a listener that is already registered is held only once.
        synchronized (_listeners) {
            _listeners.add(listener);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addListener", new Integer(_listeners.size()));
        }
    }

    public void removeListener(UserSchemaClassListener listener) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeListener");
        }
        synchronized (_listeners) {
            _listeners.remove(listener);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeListener", new Integer(_listeners.size()));
        }
    }

    void setSynchronized(DatastoreSchemaClassImpl cls) {
        // The inner listener is hooked up first, then the datastore is recorded, and only then are
        // user listeners notified with event type 1. They therefore already see isSynchronized(id)
        // as true.
        cls.addListener(_listener);
        _synchronized.add(cls.getSchemaModel().getDatastoreInfo());
        triggerListeners(1, cls);
    }

    /**
     * Resolve known user class to system class
     */
    public DatastoreSchemaClass resolve(DatastoreManager dm, DatastoreInfo id) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "resolve");
        }
        // The datastore class is looked up by this class's name in the given datastore. A missing
        // class throws CLASS_NOT_FOUND instead of returning null.
        DatastoreSchemaClass cls = dm.getSchemaEditor().findClass(_name, id);
        if (cls == null) {
            throw PackageHelper.logException(LOGNAME, "resolve", new ModelException("CLASS_NOT_FOUND", new Object[]{_name}));
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "resolve", cls);
        }
        return cls;
    }

    /**
     * Create an instance of the actual resolved DatastoreObject subclass.
     */
    public DatastoreObject newInstance(DatastoreManager dm, DatastoreInfo id) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "newInstance", id);
        }
        DatastoreSchemaClass cls = dm.getSchemaEditor().findClass(_name, id);
        if (cls == null) {
            throw PackageHelper.logException(LOGNAME, "newInstance", new ModelException("CLASS_NOT_FOUND", new Object[]{_name}));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "newInstance");
        }
        // Creation is delegated to the resolved datastore class.
        return cls.newInstance(dm);
    }

    public final DatastoreObject getInstance(DatastoreManager dm, DatastoreInfo dbid,
            long loid, boolean isNew) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getInstance");
        }
        DatastoreSchemaClass cls = dm.getSchemaEditor().findClass(_name, dbid);
        if (cls == null) {
            throw PackageHelper.logException(LOGNAME, "getInstance", new ModelException("CLASS_NOT_FOUND", new Object[]{_name}));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getInstance");
        }
        // The loid and isNew values are passed unchanged to the resolved datastore class.
        return cls.getInstance(dm, loid, isNew);
    }

    public final DatastoreObject newAggregateInstance(DatastoreManager dm, DatastoreInfo id) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "newInstance");
        }

        DatastoreSchemaClass cls = dm.getSchemaEditor().findClass(_name, id);
        if (cls == null) {
            throw PackageHelper.logException(LOGNAME, "resolve", new ModelException("CLASS_NOT_FOUND", new Object[]{_name}));
        }

        // Unlike newInstance, the object is built and allocated here directly from the resolved
        // class instead of through cls.newInstance. Its log entries use the names newInstance and
        // resolve.
        DatastoreObject obj = new DatastoreObject(cls);
        obj.allocate();
        
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "newInstance");
        }
        return obj;
    }

    @Override
    public final String toString() {
        return _name;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof UserSchemaClass) {
            // Identity is the class name alone, so two distinct objects with the same name are
            // treated as one by model.contains, the index and listener sets, and _subClasses
            // lookups. hashCode matches by hashing the name.
            return _name.equals(((UserSchemaClass) obj)._name);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return _name.hashCode();
    }

    // **************************************************************************
    // Protected implementation
    // **************************************************************************

    @Override
    protected boolean addField(AbstractSchemaField field) {
        boolean success = false;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addField", field);
        }
        // Returns true only when the base class accepts the field. The field is then filed under
        // declared or inherited fields according to isInherited, unless it is synthetic, aggregate
        // or timestamp, in which case it stays out of both lists.
        if (super.addField(field)) {
            // add the field to the correct collection
            if (field.isSyntheticField()) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Ignoring synthetic field [{0}]", field);
                }
            } else if (field.isAggregateField()) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Ignoring aggregate field [{0}]", field);
                }
            } else if (field.isTimestampField()) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Ignoring timestamp field [{0}]", field);
                }
            } else if (!field.isInherited()) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Adding [{0}] to owned fields", field);
                }
                _declaredFields.add(field);
            } else {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Adding [{0}] to inherited fields", field);
                }
                _inheritedFields.add(field);
            }
            success = true;
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addField", new Integer(_fields.size()));
        }
        return success;
    }

    /**
     * For each direct subclass, a duplicate is made, wired to its owner, added, and then pushed
     * further down, so the whole subtree gets its own copy.
     */
    static void addFieldToSubClasses(UserSchemaClass cls, UserSchemaField field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addFieldToSubClasses",
                    new Object[]{cls, field});
        }
        for (Iterator iter = cls._subClasses.iterator(); iter.hasNext();) {
            // add the new field to the subclass as well
            UserSchemaClass subclass = (UserSchemaClass) iter.next();

            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Adding field [{0}] to subclass [{1}]",
                        new Object[]{field, subclass});
            }

            // if the field is a synthetic field then synchronize the owner's synthetic field as well 
            UserSchemaField duplicate = field.duplicate(null, true);
            if (field.isSyntheticField()) {
                // The owning field must already exist in the subclass under the same qualified
                // name, as it does when the owner was propagated before its synthetic field. A
                // missing owner makes this lookup return null.
                UserSchemaField inherited = subclass.getField(field.getQualifiedNameOfSyntheticOwner());

                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Setting [{0}] as synthetic field of [{1}]",
                            new Object[]{duplicate, inherited});
                }
                inherited.setSyntheticField(duplicate);
            }


            if (field.isAggregateField()) {
                UserSchemaField inherited = subclass.getField(field.getQualifiedNameOfAggregateOwner());

                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Setting [{0}] as aggregate field of [{1}]",
                            new Object[]{duplicate, inherited});
                }
                // The duplicate's own synthetic fields are also registered as aggregate members of
                // the subclass's owning field.
                inherited.setAggregateField(duplicate);
                for (int i = 0; i < duplicate._syntheticFields.length; i++) {
                    if (duplicate._syntheticFields[i] != null) {
                        inherited.setAggregateField((UserSchemaField) duplicate._syntheticFields[i]);
                    }
                }
            }


            // The duplicate is added only after it has been attached to its owner. The recursion
            // then passes the duplicate, not the original, so each level copies from its parent's
            // version.
            subclass.addField(duplicate);

            // add to subclass' subclasses
            addFieldToSubClasses(subclass, duplicate);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addFieldToSubClasses");
        }
    }

    /**
     * Package-visible flag that is only set and read through setResolved and isResolved here.
     */
    boolean _isResolved = false;

    /**
     * Opaque value kept for callers; nothing in this class reads it.
     */
    private Object _userObject;

    public boolean isResolved() {
        return _isResolved;
    }

    public void setResolved(boolean flag) {
        _isResolved = flag;
    }

    public Object getUserObject() {
        return _userObject;
    }

    public void setUserObject(Object obj) {
        _userObject = obj;
    }

    public UserSchemaField getTimestampField() {
        // Casts the base class's timestamp field; init adds it as a UserSchemaField.
        return (UserSchemaField)_timestampField;
    }

    private void triggerListeners(int type, DatastoreSchemaClassImpl cls) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "triggerListeners", new Integer(type));
        }
        // The lock is held while listeners run, so another thread calling addListener or
        // removeListener waits until notification ends. One event object is shared by every
        // listener, and nothing happens when the set is empty.
        synchronized (_listeners) {
            if (!_listeners.isEmpty()) {
                UserSchemaClassEvent event = new UserSchemaClassEvent(this, cls, type);
                // iterate over a copy so listeners may (de)register while being notified
                Set listeners = new HashSet(_listeners);
                Iterator iter = listeners.iterator();
                while (iter.hasNext()) {
                    ((UserSchemaClassListener) iter.next()).actionPerformed(event);
                }
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "triggerListeners");
        }
    }

    private class ClassListener implements DatastoreSchemaClassListener {

        public void actionPerformed(DatastoreSchemaClassEvent event) {
            if (LOGGING) {
                LOGGER.entering(ClassListener.class.getName(), "actionPerformed", event);
            }
            // Event type 1 drops the datastore from _synchronized, unhooks this listener from that
            // datastore class and relays type 2 to user listeners. Event type 2 re-adds the
            // datastore and relays type 1. Any other type is ignored.
            switch (event.getEventType()) {
                case 1:
                    {
                        _synchronized.remove(event.getDatastoreInfo());
                        event.getSchemaClass().removeListener(this);
                        triggerListeners(2, event.getSchemaClass());
                        break;
                    }
                case 2:
                    {
                        _synchronized.add(event.getDatastoreInfo());
                        triggerListeners(1, event.getSchemaClass());
                        break;
                    }
                default:
                    {
                        break;
                    }
            }
            if (LOGGING) {
                LOGGER.exiting(ClassListener.class.getName(), "actionPerformed");
            }
        }
    }
    
    public Collection getClassIndexes() {
        // Returns a read-only view, not a copy, so indexes added later show through it.
        return Collections.unmodifiableCollection(indexes);
    }
    
    /**
     * Create index on the subclass
     */
    private UserSchemaIndex createInheritedIndex(UserSchemaIndex indexFromSuperclass) {
        // The array is sized from the superclass index's field collection and filled in that
        // collection's iteration order, so the field order is kept.
        UserSchemaField[] indexedFields = new UserSchemaField[indexFromSuperclass.getIndexedSchemaFields().size()];
        
        Iterator fieldIterator = indexFromSuperclass.getIndexedSchemaFields().iterator();
        
        int i = 0;
        while(fieldIterator.hasNext()) {
            UserSchemaField superField = (UserSchemaField) fieldIterator.next();
            // Each superclass field is matched to this class's copy by qualified name. If no copy
            // exists, FIELD_NOT_FOUND is thrown and logged under the addIndexToSubClasses name.
            UserSchemaField field = getField(superField.getQualifiedName());
            if (field == null) {
                throw PackageHelper.logException(LOGNAME, "addIndexToSubClasses", new ModelException(
                            "FIELD_NOT_FOUND", new Object[] {superField.getQualifiedName()}));
            }
            indexedFields[i] = field;
            i++;
        }
        
        // The name and type are kept, and only the owning class and the field references change.
        UserSchemaIndex duplicate = new UserSchemaIndex(indexFromSuperclass.getIndexName(), this, 
                indexedFields, indexFromSuperclass.getIndexType());
        return duplicate;
    }
    
    public UserSchemaModel getModel() {
        // Null for a class built with the name-only constructor.
        return _model;
    }
}
