package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Remove synthetic field from a class.
 */
public final class RemoveSyntheticFieldEdit extends AbstractSchemaEdit {

	private static final String LOGNAME = RemoveSyntheticFieldEdit.class.getName();

	private final String _fieldName;
	
	private final String _syntheticFieldName;

	/**
	 * Create instance for specified class and field.
	 * 
	 * @param className   the name of the class.
	 * @param fieldName the name of the field to be removed.
	 * @param syntheticFieldName the name of synthetic field
	 */
	public RemoveSyntheticFieldEdit(String className, String fieldName, String syntheticFieldName) {
		_className = className;
		_fieldName = fieldName;
		_syntheticFieldName = syntheticFieldName;
	}

	/**
	 * Create instance from parameters in <code>props</code>:
	 * <dl>
	 * <dt>class</dt>
	 * <dd>The value of this parameter is the name of the class.</dd>
	 * <dt>field </dt>
	 * <dd>The value of this parameter is the name of the field to be removed.</dd>
	 * </dl>
	 * 
	 * @param props the properties
	 */
	public RemoveSyntheticFieldEdit(Properties props) {
		_className = props.getProperty("class");
		_fieldName = props.getProperty("field");
		_syntheticFieldName = props.getProperty("synthetic-field");
		// The synthetic field name is not checked here, yet hashCode, equals and apply all use it.
		if (_className == null || _fieldName == null) {
			throw PackageHelper.logException(LOGNAME, "RemoveSyntheticFieldEdit",
					new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES", new Object[] { getType() }));
		}
	}

	/**
	 * Returns the type (remove-synthetic-field).
	 */
	public String getType() {
		return "remove-synthetic-field";
	}

	/**
	 * Return the class name, field name and synthetic field name.
	 */
	public Properties getProperties() {
		Properties ret = new Properties();
		ret.put("class", _className);
		ret.put("field", _fieldName);
		// Properties.put throws on a null value, so this call needs a non-null synthetic field
		// name.
		ret.put("synthetic-field", _syntheticFieldName);
		return ret;
	}

	public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
		DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
		DatastoreSchemaField pOwnerField = getSchemaField(pModel, pClass, _fieldName);
		DatastoreSchemaField pSyntheticField = getSchemaField(pModel, pClass, _syntheticFieldName);
		_editor.removeSyntheticFieldFromClass(pClass, pOwnerField, pSyntheticField);
	}

	public int hashCode() {
		// Hash and equality depend on all three names, so every name must be non-null.
		return _className.hashCode() + _fieldName.hashCode() + _syntheticFieldName.hashCode();
	}

	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}

		if (that instanceof RemoveSyntheticFieldEdit) {
			RemoveSyntheticFieldEdit another = (RemoveSyntheticFieldEdit) that;
			if (_className.equals(another._className) && _fieldName.equals(another._fieldName) &&
					_syntheticFieldName.equals(another._syntheticFieldName)) {
				return true;
			}
		}

		return false;
	}

	protected int getOrdering() {
		// Synthetic fields are removed before inherited fields, which return 2, when the sort
		// falls back to getOrdering.
		return 1;
	}

}
