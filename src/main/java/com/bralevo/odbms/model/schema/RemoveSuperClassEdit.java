package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Remove one superclass from a naked class. The table corresponding
 * to its superclass must still exist. When removing a superclass,
 * there are two possibilities:
 * 
 * <ol>
 * <li>Changing the superclass to any of the superclass of the direct superclass of 
 * 	   the naked class. E.g. If E extends D extends C extends B ext A, then E can 
 * 	   have A, B or C as its superclass.
 * 
 * <li>If the superclass is not directly above the naked class, then we must remove
 *     all the fields in this naked class of this superclass and add it to the given 
 *     push down superclass. We need to do this as we can have only one mapping 
 *     between a column and field in a class
 * </ol>
 */
public final class RemoveSuperClassEdit extends AbstractSchemaEdit {

	private static final String LOGNAME = RemoveSuperClassEdit.class.getName();

	private final String _superClassName;

	private final String _pushDownSuperClassName;

	private boolean _cutOldSuperClassFromBaseClass;

	/**
	 * Create instance for specified class and superclass.
	 * 
	 * @param className      the name of the class.
	 * @param superClassName the name of the super class.
	 */
	public RemoveSuperClassEdit(String className, String superClassName, String pushDownSuperClassName) {
		// By default the old superclass is not cut from the base class.
		this(className, superClassName, pushDownSuperClassName, false);
	}
	
	

	/**
	 * Create instance for specified class and superclass.
	 * 
	 * @param className      the name of the class.
	 * @param superClassName the name of the super class.
	 * @param pushDownSuperClassName the name of the new superclass for this type
	 *            of fields
	 * @param cutOldSuperClassFromBaseClass true if the hierarchy is cut by
	 *            removing the old superclass or at the class which typically
	 *            has no fields of this type. (Typically the root class)
	 */
	public RemoveSuperClassEdit(String className, String superClassName, String pushDownSuperClassName,
			boolean cutOldSuperClassFromBaseClass) {
		_className = className;
		_superClassName = superClassName;
		_pushDownSuperClassName = pushDownSuperClassName;
		_cutOldSuperClassFromBaseClass = cutOldSuperClassFromBaseClass;
	}
	
	/**
	 * Create instance from parameters in <code>props</code>:
	 * <dl>
	 * <dt>class</dt>
	 * <dd>The value of this parameter is the name of the class.</dd>
	 * <dt>super-class</dt>
	 * <dd>The value of this parameter is the name of the super class.</dd>
	 * <dt>push-down-super-class</dt>
	 * <dd>The value of this parameter is the name of the new superclass for this
	 * particular type of fields. This is additional parameter. If not this case,
	 * then this attribute will be null.</dd>
	 * </dl>
	 * 
	 * @param props the properties
	 */
	public RemoveSuperClassEdit(Properties props) {
		_className = props.getProperty("class");
		_superClassName = props.getProperty("super-class");
		_pushDownSuperClassName = props.getProperty("push-down-super-class");
		// Any value other than exactly "true", including a missing one, gives false.
		_cutOldSuperClassFromBaseClass = "true".equals(props.getProperty("cut-old-superclass-from-baseclass"));
		// The push-down superclass is optional. A null value means no push-down target is resolved
		// in apply.
		if (_className == null || _superClassName == null) {
			throw PackageHelper.logException(LOGNAME, "RemoveSuperClassEdit",
					new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES", new Object[] { getType() }));
		}
	}

	/**
	 * Returns the type (remove-super-class).
	 */
	public String getType() {
		return "remove-super-class";
	}

	/**
	 * The name of the superclass.
	 * 
	 * @return name of the type
	 */
	public String getSuperClassName() {
		return _superClassName;
	}

	/**
	 * The name of the superclass for this particular set of fields
	 * 
	 * @return name of the pushDownSuperClass
	 */
	public String getPushDownSuperClassName() {
		return _pushDownSuperClassName;
	}

	/**
	 * If we only want to cut the hierarchy by removing this class, then we have
	 * to explicitly mention this.
	 */
	public void setCutOldSuperClassFromBaseClass() {
		_cutOldSuperClassFromBaseClass = true;
	}

	/**
	 * Return the class name, superclass name and the pushDownSuperclass name  
	 */
	public Properties getProperties() {
		// The cut flag is written only when true; a missing value reads back as false in the
		// Properties constructor.
		Properties ret = new Properties();
		ret.put("class", _className);
		ret.put("super-class", _superClassName);
		// Write property for push down superclass only when its not null
		if (_pushDownSuperClassName != null) {
			ret.put("push-down-super-class", _pushDownSuperClassName);
		}
		if (_cutOldSuperClassFromBaseClass) {
			ret.put("cut-old-superclass-from-baseclass", "true");
		}

		return ret;
	}

	public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "apply", new Object[] { _className, _superClassName });
		}

		DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
		DatastoreSchemaClass pSuperClass = getSchemaClass(pModel, _superClassName);

		// Only a direct superclass of the class may be removed.
		if (!pClass.isDirectSubclass(pSuperClass)) {
			throw PackageHelper.logException(LOGNAME, "apply", new SchemaException("SUPER_CLASS_NOT_FOUND", new Object[] {
					_className, _superClassName, pModel.getDatastoreInfo().toString() }));
		}
		
		DatastoreSchemaClass pPushDownSuperClass = null;
		if(_pushDownSuperClassName != null) {
			pPushDownSuperClass = getSchemaClass(pModel, _pushDownSuperClassName);	
		}

		_editor.removeSuperClassFromInheritanceHierarchy(pClass, pSuperClass, pPushDownSuperClass,
				_cutOldSuperClassFromBaseClass, uModel);

		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "apply");
		}
	}

	/**
	 * The push-down name and cut flag are compared in equals but left out of the hash.
	 */
	public int hashCode() {
		return _className.hashCode() ^ _superClassName.hashCode();
	}

	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}

		if (that instanceof RemoveSuperClassEdit) {
			RemoveSuperClassEdit another = (RemoveSuperClassEdit) that;
			// The push-down names are equal when both are null or both are equal strings.
			if (_className.equals(another._className) && _superClassName.equals(another._superClassName)
					&& ((_pushDownSuperClassName == null && another._pushDownSuperClassName == null) ||
							(_pushDownSuperClassName != null && _pushDownSuperClassName.equals(another._pushDownSuperClassName)))
					&& (_cutOldSuperClassFromBaseClass == another._cutOldSuperClassFromBaseClass)) {
				return true;
			}
		}

		return false;
	}

	protected int getOrdering() {
		// Ordered after the field edits, which return 1 and 2, when the sort falls back to
		// getOrdering.
		return 5;
	}

}
