/*
 * Builds a schema edit that looks up the named class in the datastore model and has the editor
 * reorder its inherited fields. Its ordering value of -1 is below that of the other edits here, so
 * getOrderedEdits places it first when the index and depth checks tie. getProperties returns only
 * a message, not keys a constructor reads back.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * This edit reorders the inherited fields of a class so that they are
 * consistent with the ordering of the base class.
 */
public final class ReorderFieldsClassEdit extends AbstractSchemaEdit {

	public ReorderFieldsClassEdit(String className) {
		_className = className;
	}

	protected int getOrdering() {
		return -1;
	}

	public void apply(UserSchemaModel userModel, DatastoreSchemaModel datastoreModel) {
		DatastoreSchemaClass pClass = getSchemaClass(datastoreModel, _className);
		_editor.reorderInheritedFields(pClass);
	}

	public Properties getProperties() {
		Properties props = new Properties();
		props.put("MSG", "The ordering of inherited fields is inconsistent wrt. the base class, a schema evolve step is necessary to adjust the ordering. The following class is affected: " + _className);
		return props;
	}

	/**
	 * Returns the type (update-reorder-fields).
	 */
	public String getType() {
		return "update-reorder-fields";
	}

	public int hashCode() {
		return _className.hashCode();
	}

	/**
	 * Equality, like hashCode, depends only on the class name, so an edit set holds at most one
	 * reorder edit per class.
	 */
	public boolean equals(Object that) {
		if (that instanceof ReorderFieldsClassEdit) {
			ReorderFieldsClassEdit another = (ReorderFieldsClassEdit) that;
			return _className.equals(another._className);
		}
		return false;
	}

}
