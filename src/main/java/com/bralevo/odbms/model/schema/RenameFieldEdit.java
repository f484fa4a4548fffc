package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Rename field.
 */
public final class RenameFieldEdit extends AbstractSchemaEdit {

	private static final String LOGNAME = RenameFieldEdit.class.getName();

	private final String _fieldName;

	private final String _newName;

	/**
	 * Create instance for rename field.
	 * 
	 * @param className   the name of the class.
	 * @param fieldName the name of the field
	 * @param newName the new name of the field
	 */
	public RenameFieldEdit(String className, String fieldName, String newName) {
		_className = className;
		_fieldName = fieldName;
		_newName = newName;
	}

	/**
	 * Create instance from parameters in <code>props</code>:
	 * <dl>
	 * <dt>class</dt>
	 * <dd>The value of this parameter is the name of the class.</dd>
	 * <dt>field </dt>
	 * <dd>The value of this parameter is the name of the field.</dd>
	 * <dt>name </dt>
	 * <dd>The value of this parameter is the new name of the field.</dd>
	 * </dl>
	 * 
	 * @param props the properties
	 */
	public RenameFieldEdit(Properties props) {
		_className = props.getProperty("class");
		_fieldName = props.getProperty("field");
		_newName = props.getProperty("name");
		if (_className == null || _fieldName == null || _newName == null) {
			throw PackageHelper.logException(LOGNAME, "RenameFieldEdit",
					new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES", new Object[] { getType() }));
		}
	}

	/**
	 * Returns the type (rename-field).
	 */
	public String getType() {
		return "rename-field";
	}

	/**
	 * Return the class name, field name and new field name.
	 */
	public Properties getProperties() {
		Properties ret = new Properties();
		ret.put("class", _className);
		ret.put("field", _fieldName);
		ret.put("name", _newName);
		return ret;
	}

	public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
		DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
		DatastoreSchemaField pField = getSchemaField(pModel, pClass, _fieldName);
		// Only fields declared on this class are checked, so an inherited field with the same name
		// does not block the rename.
		DatastoreSchemaField existingField = pClass.getDeclaredField(_newName);
		if (existingField  != null) {
			throw PackageHelper.logException(LOGNAME, "apply", new SchemaException("FIELD_ALREADY_EXISTS",
					new Object[] { existingField .toString(), pClass.toString(),
							pModel.getDatastoreInfo().toString() }));
		}
		
		_editor.renameField(pClass, pField, _newName);
	}

	public int hashCode() {
		return _className.hashCode() + _fieldName.hashCode() + _newName.hashCode();
	}

	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}

		if (that instanceof RenameFieldEdit) {
			RenameFieldEdit another = (RenameFieldEdit) that;
			if (_className.equals(another._className) && _fieldName.equals(another._fieldName)
					&& _newName.equals(another._newName)) {
				return true;
			}
		}

		return false;
	}

	protected int getOrdering() {
		// Same rank as RenameClassEdit. The relative order of the two then depends on the class
		// sort or on where each edit was added.
		return 11;
	}

}
