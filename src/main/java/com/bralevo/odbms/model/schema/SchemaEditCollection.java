package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.InsertionOrderHashSet;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;
import com.bralevo.odbms.model.UserSchemaModel;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helper class for storing SchemaEdit objects. This also records additional
 * information such as dropped/undefined classes, etc.
 */
public final class SchemaEditCollection {

	/**
	 * A set that keeps insertion order, so iteration and getEdits follow the order edits were
	 * added. Equal edits are stored once.
	 */
	private final Set/* <SchemaEdit> */_edits = new InsertionOrderHashSet();

	private final UserSchemaMismatchCollection _mismatches;

	private final Set/* <String> */_undefinedClasses = new HashSet();

	private final Set/* <String> */_droppedClasses = new HashSet();
	
	private boolean _evolutionRequired;
	
	private boolean _indexesModified;

	public SchemaEditCollection() {
		_mismatches = null;
	}

	public SchemaEditCollection(UserSchemaMismatchCollection mismatches) {
		_mismatches = mismatches;
	}

	public boolean addUndefinedClass(String name) {
		if (name == null) {
			return false;
		}
		if (_undefinedClasses.add(name)) {
			// A define edit is queued only the first time the name is added.
			_edits.add(new DefineClassEdit(name));
			return true;
		} else {
			return false;
		}
	}

	public boolean addDroppedClass(String name) {
		if (name == null) {
			return false;
		}
		if (_droppedClasses.add(name)) {
			_edits.add(new DropClassEdit(name));
			return true;
		} else {
			return false;
		}
	}

	public boolean add(SchemaEdit edit) {
		if (edit == null) {
			return false;
		}
		// Set even when the edit is a duplicate and the set is left unchanged.
		_evolutionRequired = true;
		return _edits.add(edit);
	}

	/**
	 * Unlike add, this does not mark evolution as required.
	 */
	public void addIndexEdit(SchemaEdit edit) {
		if (!_edits.contains(edit)) {
			_indexesModified = true;
			_edits.add(edit);
		}
	}
	
	public void remove(SchemaEdit edit) {
		_edits.remove(edit);
	}

	/**
	 * As the name suggests, remove all instance of PlaceholderSchemaEdit 
	 * from _edits
	 */
	public void removePlaceholders() {
		Iterator iter = _edits.iterator();
		while(iter.hasNext()) {
			Object o = iter.next();
			if(o instanceof PlaceholderSchemaEdit) {
				iter.remove();
			}
		}
	}
	
	public boolean addAll(SchemaEditCollection edits) {
		if (edits == null) {
			return false;
		}
		// Set even when the other collection has no edits.
		_evolutionRequired = true;
		Iterator i = edits._edits.iterator();
		while (i.hasNext()) {
			add((SchemaEdit) i.next());
		}

		return true;
	}
	
	public boolean isEvolutionRequired() {
		return _evolutionRequired;
	}

	public boolean hasModifiedIndexes() {
		return _indexesModified;
	}
	
	public Iterator iterator() {
		return _edits.iterator();
	}

	public SchemaEdit[] getEdits() {
		ArrayList al = new ArrayList();
		al.addAll(_edits); 
		return (SchemaEdit[]) al.toArray(new SchemaEdit[al.size()]);
	}

	/**
	 * 
	 * @param model The model for which the schema edits are fetched.
	 * The model is used to determine the depth of the hierarchy the class belongs to. 
	 * A model must be provided in order to sort class acording to inheritance. If null 
	 * is passed the default ordering will be used.
	 */
	public SchemaEdit[] getOrderedEdits(final UserSchemaModel model) {
		List edits = new ArrayList(_edits);
		
		Comparator comparator = new Comparator() {

			public int compare(Object lhs, Object rhs) {
				if (lhs == rhs){
					return 0;
				}
				AbstractSchemaEdit lhsEdit = (AbstractSchemaEdit)lhs;
				AbstractSchemaEdit rhsEdit = (AbstractSchemaEdit) rhs;
				
				if(model != null){
					UserSchemaClass lhsClass = model.getSchemaClass(lhsEdit.getClassName());
					UserSchemaClass rhsClass = model.getSchemaClass(rhsEdit.getClassName());
					// Put remove-index before anything else so that other edits can use the
					// space previously occupied by the index.
					if(lhsEdit.getType().equals(("remove-index"))&&!rhsEdit.getType().equals(("remove-index"))) 
						return -1;
					if(rhsEdit.getType().equals(("remove-index"))&&!lhsEdit.getType().equals(("remove-index")))
						return 1;
					// Put create-index last so that other edits don't have to worry about making space for our index.
					if(lhsEdit.getType().equals(("create-index"))&&!rhsEdit.getType().equals(("create-index"))) 
						return 1;
					if (rhsEdit.getType().equals(("create-index"))&&!lhsEdit.getType().equals(("create-index"))) 
						return -1;
					// When neither class is in the model, edits are ordered by class name and
					// getOrdering is not consulted.
					if(lhsClass == null && rhsClass == null){
						return lhsEdit.getClassName().compareTo(rhsEdit.getClassName());
					}else{
						// edits of classes unknown to the model come first, the others are sorted by inheritance depth
						if(lhsClass == rhsClass){
							// continue with regular sorting...
						}else{
							if(lhsClass == null || rhsClass == null){
								if(rhsClass == null){
									return 1;
								} else {
									return -1;		
								}
							} else{
								// Shallower classes come first. For example, a depth of 1 versus 3
								// gives -2, so the superclass edit sorts first.
								int depthDiff = lhsClass.getInheritanceDepth() - rhsClass.getInheritanceDepth();
								if (depthDiff != 0) {
									return depthDiff;
								}
							}
						}						
					}
				}
				return lhsEdit.getOrdering() - rhsEdit.getOrdering();
			}
		};
		// Collections.sort is stable, so edits that compare equal keep their insertion order.
		Collections.sort(edits, comparator);
		return  (SchemaEdit[]) edits.toArray(new SchemaEdit[edits.size()]);
	}

	public String[] getUndefinedClasses() {
		return (String[]) _undefinedClasses.toArray(new String[_undefinedClasses.size()]);
	}

	public String[] getDroppedClasses() {
		return (String[]) _droppedClasses.toArray(new String[_droppedClasses.size()]);
	}

	public int size() {
		return _edits.size();
	}

	public UserSchemaMismatchCollection getMismatches() {
		return _mismatches;
	}

	public void print(PrintStream out) {
		Iterator iter = _edits.iterator();
		while (iter.hasNext()) {
			out.println(iter.next());
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		Iterator iter = _undefinedClasses.iterator();
		buffer.append("undefined={");
		while (iter.hasNext()) {
			buffer.append(iter.next());
			if (iter.hasNext()) {
				buffer.append(',');
			}
		}

		iter = _droppedClasses.iterator();
		buffer.append("}, dropped={");
		while (iter.hasNext()) {
			buffer.append(iter.next());
			if (iter.hasNext()) {
				buffer.append(',');
			}
		}

		buffer.append("}, edits={");
		iter = _edits.iterator();
		while (iter.hasNext()) {
			buffer.append('[');
			buffer.append(iter.next());
			buffer.append(']');
		}
		buffer.append('}');

		return buffer.toString();
	}
}
