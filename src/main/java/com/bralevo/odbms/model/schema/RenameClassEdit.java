package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Rename class.
 */
public final class RenameClassEdit extends AbstractSchemaEdit {

	private static final String LOGNAME = RenameClassEdit.class.getName();

	private final String _newName;

	/**
	 * Create instance for rename of a class from <code>className</code> to
	 * <code>newName</code>.
	 * 
	 * @param className   the name of the class.
	 * @param newName the new name of the class
	 */
	public RenameClassEdit(String className, String newName) {
		_className = className;
		_newName = newName;
	}

	/**
	 * Create instance from parameters in <code>props</code>:
	 * <dl>
	 * <dt>class</dt>
	 * <dd>The value of this parameter is the name of the class.</dd>
	 * <dt>name</dt>
	 * <dd>The value of this parameter is the new name of the class.</dd>
	 * </dl>
	 * 
	 * @param props the properties
	 */
	public RenameClassEdit(Properties props) {
		_className = props.getProperty("class");
		_newName = props.getProperty("name");
		if (_className == null || _newName == null) {
			throw PackageHelper.logException(LOGNAME, "RenameClassEdit",
					new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES", new Object[] { getType() }));
		}
	}

	/**
	 * Returns the type (rename-class).
	 */
	public String getType() {
		return "rename-class";
	}

	public Properties getProperties() {
		Properties ret = new Properties();
		ret.put("class", _className);
		ret.put("name", _newName);
		return ret;
	}

	public void apply(UserSchemaModel aUserModel, DatastoreSchemaModel pModel) {
		DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
		// The new name is rejected if any class in the datastore already has it, not just one in
		// this model.
		DatastoreSchemaClass existingClass = _editor.findClass(_newName, pModel.getDatastoreInfo());
		if (existingClass != null) {
			throw PackageHelper.logException(LOGNAME, "apply", new SchemaException("CLASS_ALREADY_EXISTS",
					new Object[] { existingClass.toString(), pModel.getDatastoreInfo().toString() }));
		}
		_editor.renameClass(pClass, _newName);
	}

	public int hashCode() {
		return _className.hashCode() + _newName.hashCode();
	}

	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}

		if (that instanceof RenameClassEdit) {
			RenameClassEdit another = (RenameClassEdit) that;
			if (_className.equals(another._className) && _newName.equals(another._newName)) {
				return true;
			}
		}

		return false;
	}

	protected int getOrdering() {
		// Renames share the highest rank shown here, so they run after the removals.
		return 11;
	}

}
