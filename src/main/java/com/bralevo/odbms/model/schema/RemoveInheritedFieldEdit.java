package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Remove field from a naked class which is not the declaring class.
 */
public final class RemoveInheritedFieldEdit extends AbstractSchemaEdit {

	private static final String LOGNAME = RemoveInheritedFieldEdit.class.getName();

	private final String _declaringClassName;

	private final String _fieldName;

	/**
	 * Names of classes at which removal stops. A set, so duplicate names from either constructor
	 * collapse to one entry.
	 */
	private final Set _stopAtClassNames = new HashSet();

	/**
	 * Create instance for specified class and field.
	 * 
	 * @param className   the name of the class.
	 * @param declaringClassName the name of the declaring class
	 * @param fieldName the name of the field to be removed.
	 * @param stopAtClass the name of the class which stops interation (can be null)
	 */
	public RemoveInheritedFieldEdit(String className, String declaringClassName, String fieldName, String[] stopAtClass) {
		_className = className;
		_declaringClassName = declaringClassName;
		_fieldName = fieldName;
		if (stopAtClass != null) {
			for (int i = 0; i < stopAtClass.length; i++) {
				_stopAtClassNames.add(stopAtClass[i]);
			}
		}
	}

	/**
	 * Create instance from parameters in <code>props</code>:
	 * <dl>
	 * <dt>class</dt>
	 * <dd>The value of this parameter is the name of the class.</dd>
	 * <dt>declaring-class</dt>
	 * <dd>The value of this parameter is the declaring name of the class.</dd>
	 * <dt>field </dt>
	 * <dd>The value of this parameter is the name of the field to be removed.</dd>
	 * <dt>stop-at </dt>
	 * <dd>The value of this parameter is a comma separated list of classes which stop the iteration.</dd>
	 * </dl>
	 * 
	 * @param props the properties
	 */
	public RemoveInheritedFieldEdit(Properties props) {
		_className = props.getProperty("class");
		_declaringClassName = props.getProperty("declaring-class");
		_fieldName = props.getProperty("field");
		String stopAt = props.getProperty("stop-at");
		if (stopAt != null) {
			// Tokens are split on commas only and kept as given, so surrounding spaces become part
			// of the class name. Empty tokens between consecutive commas are skipped by
			// StringTokenizer.
			StringTokenizer st = new StringTokenizer(stopAt, ",");
			while (st.hasMoreTokens()) {
				_stopAtClassNames.add(st.nextToken());
			}
		}
		// The stop-at list is optional, but class, declaring class and field are all required.
		if (_className == null || _declaringClassName == null || _fieldName == null) {
			throw PackageHelper.logException(LOGNAME, "RemoveFieldEdit",
					new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES", new Object[] { getType() }));
		}
	}

	/**
	 * Returns the type (remove-inherited-field).
	 */
	public String getType() {
		return "remove-inherited-field";
	}

	/**
	 * The name of the field to be removed.
	 * 
	 * @return name of the field
	 */
	public String getFieldName() {
		return _fieldName;
	}

	/**
	 * The name of the declaring class.
	 * 
	 * @return name of the declaring class
	 */
	public String getDeclaringClassName() {
		return _declaringClassName;
	}

	/**
	 * Add the name of a class which stops iteration.
	 * 
	 * @param stopAtClassName the name of the class
	 */
	public void addStopAtClassName(String stopAtClassName) {
		if (stopAtClassName != null) {
			_stopAtClassNames.add(stopAtClassName);
		}
	}

	/**
	 * Return the class name, fied name, declaring class name and stop at.
	 */
	public Properties getProperties() {
		Properties ret = new Properties();
		ret.put("class", _className);
		ret.put("declaring-class", _declaringClassName);
		ret.put("field", _fieldName);
		// Stop-at names are written sorted and comma-joined, for example {"B","A"} gives "A,B". An
		// empty set writes no key, which the Properties constructor reads back as no stop classes.
		if (_stopAtClassNames.size() != 0) {
			ArrayList list = new ArrayList();
			list.addAll(_stopAtClassNames);
			Collections.sort(list);
			String sval = "";
			for (int i = 0; i < list.size(); i++) {
				sval += list.get(i) + ",";
			}
			// Drops the trailing comma left by the loop. The set is non-empty here, so sval holds
			// at least one comma.
			ret.put("stop-at", sval.substring(0, sval.length() - 1));
		}

		return ret;
	}

	public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "apply", new Object[] { _className,_declaringClassName, _fieldName });
		}

		// The field is resolved through its declaring class first, and its qualified name is then
		// looked up on the target class.
		DatastoreSchemaClass pDeclaringClass = getSchemaClass(pModel, _declaringClassName);
		DatastoreSchemaField pInheritedField = getSchemaField(pModel, pDeclaringClass, _fieldName);
		
		DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
		DatastoreSchemaField pField = pClass.getField(pInheritedField.getQualifiedName());

		// The inherited field exists on the declaring class but is not present on the target
		// class.
		if (pField == null) {
			throw PackageHelper.logException(LOGNAME, "apply", new SchemaException("FIELD_NOT_FOUND", new Object[] {
					pInheritedField.toString(), pClass.toString(), pModel.getDatastoreInfo().toString() }));
		}

		_editor.removeFieldFromClass(pClass, pField, _stopAtClassNames);

		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "apply");
		}
	}

	public int hashCode() {
		// The stop-at set is left out of the hash but is compared in equals. Edits that differ
		// only in stop classes still hash alike, which is consistent.
		return _className.hashCode() ^ _fieldName.hashCode() ^ _declaringClassName.hashCode();
	}

	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}

		if (that instanceof RemoveInheritedFieldEdit) {
			RemoveInheritedFieldEdit another = (RemoveInheritedFieldEdit) that;
			boolean retval = _className.equals(another._className) && _declaringClassName.equals(another._declaringClassName)
					&& _fieldName.equals(another._fieldName) && _stopAtClassNames.equals(another._stopAtClassNames);
			return retval;
		} else {
			return false;
		}

	}

	/**
	 * Relative rank used by SchemaEditCollection.getOrderedEdits when the class and index rules
	 * leave a tie. Lower values run earlier.
	 */
	protected int getOrdering() {
		return 2;
	}

}
