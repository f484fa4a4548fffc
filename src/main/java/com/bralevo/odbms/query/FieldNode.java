package com.bralevo.odbms.query;

import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaFieldConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Node representing a field.
 * </p>
 * 
 * <p>
 * This is <em>not</em> exposed through the public API. It is only used 
 * in the construction of a {@link Query Query}.
 * </p>
 */
final class FieldNode extends Node {
    
    private final Field _field;
    
    private List _path;
    
    private List _cast;
    
    private DatastoreSchemaField _root;
    
    private DatastoreSchemaField _last;
    
    private VariableNode _varNode;

    private String _castedType;
    
    /**
     * If this is set, it means this field points to a NULL value.
     */
    private DatastoreSchemaField _null;
        
    private FieldNode _expanded;
    /**
     * Constructs a new field that is represented by a <code>FieldNode</code>.
     * Leaves the <code>VariableNode</code> at null.
     * @param field <code>Field</code> object representing this component of
     *      the query.
     */
    public FieldNode(Field field) {
        // Node type 2 marks a field node; both constructors split the path at build time.
        super(FIELD_NODE);
        _field = field;
        _varNode = null;
        _castedType = null;
        _path = new ArrayList();
        _cast = new ArrayList();
        // _path and _cast are filled in parallel, one entry per component.
        field.getPathComponents(_path, _cast);
    }

    /**
     * Constructs a new field that is represented by a <code>FieldNode</code>.
     * If <code>var</code> is not null then the resulting path will
     * have <code>var</code> attached to the left most side of the
     * dot.
     * @param field <code>Field</code> object representing this component of
     *      the query.
     */
    public FieldNode(Field field, Variable var, String cType) {
        super(FIELD_NODE);
        _field = field;
        // The variable is wrapped in a new VariableNode, so the node owns it.
        _varNode = (var == null) ? null : new VariableNode(var);
        _castedType = cType;
        _path = new ArrayList();
        _cast = new ArrayList();
        field.getPathComponents(_path, _cast);
    }

    /**
     * Return a <code>Node</node> object which is an exact copy of this node.
     */
    public Node duplicate() {
        // Built from _field, so the variable and casted type must be copied in by hand below.
        final FieldNode retVal = new FieldNode(_field);
        // The schema fields are shared, not copied; _expanded is cleared so the copy does not
        // point at this node's expansion.
        retVal._root = _root;
        retVal._last = _last;
        retVal._null = _null;
        retVal._expanded = null;
        // The lists are copied because setRootOfPath, setPathType and aggregatePath change them in
        // place.
        retVal._path = new ArrayList(_path);
        retVal._cast = new ArrayList(_cast);

		if(_varNode != null) {
			VariableNode tmp = (VariableNode) _varNode.duplicate();
			retVal._varNode = tmp;
		}
        retVal._castedType = _castedType;
        
        super.duplicate(retVal);
        return retVal;
    }

    /**
     * Return the Field object for this node.
     */
    public Field getField() {
        return _field;
    }

    /**
     * Return the Variable object for this node or null if there is not one.
     */
    public Variable getVariable() {
        return (_varNode == null) ? null : _varNode.getVariable();
    }

    /**
     * Return the VariableNode for this node or null if there is not one.
     */
    public VariableNode getVariableNode() {
        return _varNode;
    }

    /**
     * Return the type name casted in or null if no type name casted in.
     */
    public String getCastedType() {
        return _castedType;
    }

    /**
     * Return the id of the Variable object from this node's VariableNode. 
     * Return 0 is there is not one.
     */
    public int getVarId() {
        // 0 stands for "no variable".
        return (_varNode == null) ? 0 : _varNode.getId();
    }

    /**
     * Get the path.
     */
    public String[] getPath() {
        return (String[])_path.toArray(new String[_path.size()]);
    }

    /**
     * Get the path cast.
     */
    public String[] getPathCast() {
        return (String[])_cast.toArray(new String[_cast.size()]);
    }

    public FieldNode getExpandedNode() {
        return _expanded;
    }

    public FieldNode expandNode(final DatastoreSchemaField expandedField) {
        // The expansion is a copy with its last component replaced; this node itself is left as it
        // is and returned.
        _expanded = (FieldNode) duplicate();
        _expanded.setPathType(expandedField);
        return this;
    }
    
    /**
     * Return the root of the path that this node points to.  Eg if
     * it points to x.y.l then it will return x.
     */
    public DatastoreSchemaField getRootOfPath() {
        // For a single-component path, a null field set on the node takes the place of the root.
        return (_path.size() == 1) && (_null != null) ? _null : _root;
    }

    /**
     * Set the root of the path that this node points to.
     */
    public FieldNode setRootOfPath(final DatastoreSchemaField root) {
        // Renames the first component to the schema name and resets the last field to the root.
        _path.set(0, root.getName());
        _root = root;
        _last = root;
        return this;
    }
    
    /**
     * Return the type of the last field in the path.  Eg if
     * it points to x.y.l then getPathType() for this node
     * will return the type of l.
     */
    public DatastoreSchemaField getPathType() {
        return _null == null ? _last : _null;
    }

    /**
     * Set the type of the last field in the path.
     */
    public FieldNode setPathType(final DatastoreSchemaField lastNode) {
        // Renames the last component; with a single component it is also the root, so both stay in
        // step.
        _path.set(_path.size() - 1, lastNode.getName());
        _last = lastNode;
        if(_path.size() == 1) {
            _root = lastNode;
        }
        return this;
    }

    /**
     * Return the null field of this node, if there is one.
     */
    public DatastoreSchemaField getNullField() {
        return _null;
    }

    /**
     * Set the null field of this node.
     */
    public FieldNode setNullField(final DatastoreSchemaField isNull) {
        _null = isNull;
        return this;
    }
    
    public FieldNode aggregatePath(final String pathToRemove, final DatastoreSchemaField lastFieldMap) {
        // pathToRemove must be present and not first: it folds into the previous component, and
        // idx -1 or 0 would throw.
        int idx = _path.indexOf(pathToRemove);
        _path.set(idx-1, lastFieldMap.getName());
        if(idx - 1 == 0) {
            _root = lastFieldMap;
        }
        // Removes from both lists so indexes stay aligned.
        _path.remove(idx);
        _cast.remove(idx);
        return this;
    }
    
    /***
     * Return a <code>string</code> object representing this component of the path.
     * The path components are separated by tab characters, e.g.
     * <ul>
     * <li> field1
     * <li> field1\tfield2
     * <li> field1\tfield2\tfield3\tlastField
     * </ul>
     */
    public String getQueryPath() {
        final StringBuffer retVal = new StringBuffer();
        // Casts on the last component are never emitted; its name is replaced by the null field's
        // name when one is set.
        if(_cast.get(0) != null) {
            retVal.append("("+_cast.get(0)+")");
        }
        retVal.append(_path.get(0));
        for (int i = 1; i < _path.size(); i++) {
            retVal.append('\t');
            // Compared as a long with 1L; the result is the same as an int comparison.
            if(i < _path.size() - 1L) {
                if(_cast.get(i) != null) {
                    retVal.append("("+_cast.get(i)+")");
                }
                retVal.append(_path.get(i));
            } else {
                retVal.append(_null == null ? _path.get(i) : _null.getName());
            }
        }
        return retVal.toString();
    }
    
    StringBuffer print(final StringBuffer buffer) {
        if (_varNode != null) {
            buffer.append(_varNode.getVariable().getName());
            buffer.append(".");
        }
        if(_root == null) {
        	if(_cast.get(0) != null) {
            	buffer.append("("+_cast.get(0)+")");
        	}
            buffer.append(_path.get(0));
        } else {
            // Once resolved, the root is printed through the schema field's toString and its cast
            // is not shown.
            buffer.append(getRootOfPath());
        }
        for (int i = 1; i < _path.size(); i++) {
            buffer.append('.');
            if(i < _path.size() - 1L) {
                if(_cast.get(i) != null) {
                    buffer.append("("+_cast.get(i)+")");
                }
                buffer.append(_path.get(i));
            } else {
                buffer.append(_null == null ? _path.get(i) : _null.getName());
            }
        }
        if(_last != null) {
            buffer.append(':');
            final DatastoreSchemaField last = _null == null ? _last : _null;
            buffer.append(last.getDomain().getName());
            // Cardinality -1 prints as an array, -2 as a list, and values above 1 as a fixed size;
            // 0 and 1 add nothing.
            if (last.getCardinality() == SchemaFieldConstants.DYNAMIC_CARDINALITY) {
            	buffer.append("[]");
            } else if (last.getCardinality() == SchemaFieldConstants.LIST_CARDINALITY) {
            	buffer.append("[list]");
            } else if (last.getCardinality() > 1) {
            	buffer.append("["+last.getCardinality()+"]");
            }
        }
        return buffer;
    }

    /**
     * The hint goes to the expansion and the variable, never to this node's own path.
     */
    protected void pushHint(final String hint) {
        if (_expanded != null) {
            _expanded.setHint(hint);
        }
        if (_varNode != null) {
            _varNode.setHint(hint);
        }
    }

}
