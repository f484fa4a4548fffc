/*
 * Describes a schema change that adds a superclass to an existing datastore class and may also
 * name a current ancestor to pull up; it serializes to Properties under class, super-class and
 * pull-up-super-class. apply resolves the classes by name and rejects a superclass the class is
 * already assignable to. It checks that any pull-up class is an existing ancestor, then hands the
 * three classes to the shared editor, passing null when no pull-up was named.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Add a superclass to an existing class.
 */
public final class AddSuperClassEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = AddSuperClassEdit.class.getName();

    /** The name of the class used as the superclass. */
    private final String _superClassName;

    /** The name of an existing superclass to pull up, or null. */
    private final String _pullUpSuperClassName;

    /**
     * Create a new instance with the specified class name, superclass
     * name and pull-up superclass name.
     */
    public AddSuperClassEdit(String className, String superClassName,
            String pullUpSuperClassName) {
        _className = className;
        _superClassName = superClassName;
        _pullUpSuperClassName = pullUpSuperClassName;
    }

    /**
     * This one loads the edit from the properties.
     */
    public AddSuperClassEdit(Properties properties) {
        // Only class and super-class are required; pull-up-super-class may be absent, which leaves
        // _pullUpSuperClassName null.
        _className = properties.getProperty("class");
        _superClassName = properties.getProperty("super-class");
        _pullUpSuperClassName =
                properties.getProperty("pull-up-super-class");

        if (_className == null || _superClassName == null) {
            throw PackageHelper.logException(LOGNAME,
                    "AddSuperClassEdit",
                    new SchemaException(
                            "INVALID_SCHEMA_EDIT_PROPERTIES",
                            new Object[] { getType() }));
        }
    }

    public String getType() {
        return "add-super-class";
    }

    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("super-class", _superClassName);
        // The optional key is left out when null, matching the Properties constructor, which reads
        // an absent key as null.
        if (_pullUpSuperClassName != null) {
            properties.put("pull-up-super-class",
                    _pullUpSuperClassName);
        }
        return properties;
    }

    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply",
                new Object[] { _className, _superClassName });
        final DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        final DatastoreSchemaClass pSuperClass =
                getSchemaClass(pModel, _superClassName);

        // A superclass that pClass is already assignable to is refused, so the edit never asks the
        // editor for a link the hierarchy already has.
        if (pSuperClass.isAssignableFrom(pClass)) {
            // Superclass already exists for this class
            throw PackageHelper.logException(LOGNAME, "apply",
                    new SchemaException("SUPER_CLASS_ALREADY_EXISTS",
                            new Object[] { _className, _superClassName,
                            pModel.getDatastoreInfo().toString() }));
        }

        DatastoreSchemaClass pPullUpSuperClass = null;
        if (_pullUpSuperClassName != null) {
            pPullUpSuperClass = getSchemaClass(pModel, _pullUpSuperClassName);
            // The pull-up class must be one that pClass is already assignable to; otherwise
            // SUPER_CLASS_NOT_FOUND is raised before any change is made.
            if (!pPullUpSuperClass.isAssignableFrom(pClass))
            {
                // Superclass is not an existing base class
                throw PackageHelper.logException(LOGNAME, "apply",
                        new SchemaException("SUPER_CLASS_NOT_FOUND",
                                new Object[] { _className, _pullUpSuperClassName,
                                pModel.getDatastoreInfo().toString() }));
            }
        }

        // pPullUpSuperClass is null here when no pull-up name was given.
        _editor.addSuperClassToInheritanceHierarchy(pClass, pSuperClass,
                pPullUpSuperClass);
        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }

    @Override
    public int hashCode() {
        // The pull-up name is left out of the hash, so edits that differ only in it share a hash
        // but stay unequal, which is consistent with equals.
        return _className.hashCode() ^ _superClassName.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof AddSuperClassEdit) {
            final AddSuperClassEdit another = (AddSuperClassEdit) that;
            // Pull-up names match only when both are null or both are equal; for example, (A, B,
            // null) and (A, B, C) are unequal.
            return _className.equals(another._className) &&
                    _superClassName.equals(another._superClassName) &&
                    (_pullUpSuperClassName == null &&
                            another._pullUpSuperClassName == null ||
                            _pullUpSuperClassName != null &&
                    _pullUpSuperClassName.equals(another._pullUpSuperClassName));
        }
        else {
            return false;
        }
    }

    @Override
    protected int getOrdering() {
        // Rank 5, just below AddInheritedFieldEdit's 6 and above DefineClassEdit's 4.
        return 5;
    }
}
