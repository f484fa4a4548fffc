/*
 * Query tree node for a declared variable, whose id, schema class, transcriber and nullability are
 * filled in by resolve. resolve first looks the type name up as a schema class; failing that, it
 * maps Java classes and a few bare primitive names to primitive schema classes, and throws
 * QueryException when no transcriber results. getClassLoid and toBytes read the resolved schema,
 * so resolve must run before them, and duplicate carries the resolved state over to the new node.
 */
package com.bralevo.odbms.query;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.transcriber.AssociationAdapter;
import com.bralevo.odbms.model.transcriber.Transcriber;
import com.bralevo.odbms.model.transcriber.TranscriberAdapterFactory;
import com.bralevo.odbms.net.ByteUtil;
import com.bralevo.odbms.net.Constants;

import java.nio.ByteBuffer;
import java.util.Locale;

public class VariableNode extends Node {

    /**
     * Package-private and not final, because copy replaces it.
     */
    Variable _var;
    /**
     * Stays -1 until resolve assigns an id.
     */
    protected int _varId;
    protected DatastoreSchemaClass _schema;
    protected Transcriber _transcriber;
    protected DatastoreInfo _resolvedTo;
    /**
     * False until resolve, which sets it true and clears it only for bare primitive type names.
     */
    protected boolean _nullable;
    
    
    public VariableNode(Variable var) {
        super(VARIABLE_NODE);
        this._var = var;
        this._varId = -1;
    }


    public Variable getVariable() {
        return _var;
    }

    public int getQueryTypeCode() {
        return Constants.QUERY_EXPR_VARIABLE;
    }

    public DatastoreInfo isResolvedTo() {
        return _resolvedTo;
    }


    public boolean isNullable() {
      return _nullable;
    }
    
    public int getId()  {
        return _varId;
    }

    
    public DatastoreSchemaClass getDatastoreSchemaClass() {
        return _schema;
    }

    public Transcriber getDatastoreSchemaClassTranscriber() {
        return _transcriber;
    }

    public long getClassLoid() {
        // Needs a resolved schema class.
        return _schema.getLOID();
    }

    public void resolve(SchemaEditor editor, DatastoreInfo info, int varId) {
        resolve(editor, info, varId, null);
    }

    public void resolve(SchemaEditor editor, DatastoreInfo info, int varId, String castedType) {

        // Resolving again against the same non-null info does nothing, so a different varId or
        // cast on that call is ignored; a null info always resolves again.
        if (_resolvedTo == info && info != null) return;

        final String type;
        // A cast type replaces the declared type for the lookup.
        if (castedType != null) {
            type = castedType;
        } else {
            type = _var.getType();
        }
        _nullable = true;

        _varId = varId;
        // Schema classes take precedence; a match gets an association transcriber with cardinality
        // 1 and stays nullable.
        _schema = editor.findClass(type, info);
        if (_schema != null) {
          _transcriber = AssociationAdapter.getAdapter().newTranscriber(_schema, 1, false, false, true);
          if (_transcriber == null){
              throw new QueryException("UNSUPPORTED_VARIABLE_TYPE", new Object[] {_var.getName(), _var.getType()});
          }
          _resolvedTo = info;
          return;
        }

        // Scalar cardinality by default; only String and Locale switch it to -1.
        int card = 1;
        Class cls;
        try {
            // Class.forName needs a qualified name, so "java.lang.Integer" loads and stays
            // nullable while a bare "int" reaches the catch and clears _nullable, though both map
            // to O_4B.
            cls = Class.forName(type);
        } catch (ClassNotFoundException e) {
            if (type.compareTo("int") == 0) {
                cls = int.class;
                _nullable = false;
            } else if (type.compareTo("short") == 0) {
            	cls = short.class;
            	_nullable = false;
            } else if (type.compareTo("long") == 0) {
              cls = long.class;
              _nullable = false;
            } else if (type.compareTo("double") == 0) {
              cls = double.class;
              _nullable = false;
            } else if (type.compareTo("float") == 0) {
              cls = float.class;
              _nullable = false;
            } else if (type.compareTo("boolean") == 0) {
                cls = boolean.class;
                _nullable = false;
            } else if (type.compareTo("String") == 0) {
              // A bare "String" resolves like java.lang.String and stays nullable.
              cls = String.class;
            } else {
                throw new QueryException("UNSUPPORTED_VARIABLE_TYPE", new Object[] {_var.getName(), type});
            }
        }

        // Only these classes map to a primitive schema class; any other loaded class leaves
        // _schema null and needs the Locale case below to avoid the exception.
        if (cls == String.class) {
          _schema = PrimitiveSchemaClass.CHAR;
          card = -1;
        } else if (cls == Integer.class || cls == int.class) {
            _schema = PrimitiveSchemaClass.O_4B;
        } else if (cls == Boolean.class || cls == boolean.class) {
            _schema = PrimitiveSchemaClass.O_BOOL;
        } else if (cls == Short.class || cls == short.class) {
            _schema = PrimitiveSchemaClass.O_2B;
        } else if (cls == Long.class || cls == long.class) {
            _schema = PrimitiveSchemaClass.O_8B;
        } else if (cls == Double.class || cls == double.class) {
            _schema = PrimitiveSchemaClass.O_DOUBLE;
        } else if (cls == Float.class || cls == float.class) {
            _schema = PrimitiveSchemaClass.O_FLOAT;
        }
        
        // Primitive schema classes get their transcriber from the system adapter, with the
        // cardinality chosen above.
        if (_schema != null) {
            _transcriber = TranscriberAdapterFactory.getSystemAdapter((PrimitiveSchemaClass)_schema)
              .newTranscriber((PrimitiveSchemaClass)_schema, card, false, false, true);
        } else {
          // Locale is stored with the CHAR schema and cardinality -1, but its transcriber comes
          // from the adapter registered for Locale itself.
          if (cls == Locale.class) {
            _schema = PrimitiveSchemaClass.CHAR;
            card = -1;
            _transcriber = TranscriberAdapterFactory.getAdapter(cls).newTranscriber(cls, false, false, false);
          }
        }
        // The message reports the declared type even when a cast type was the one tried.
        if (_transcriber == null) {
            throw new QueryException("UNSUPPORTED_VARIABLE_TYPE", new Object[] {_var.getName(), _var.getType()});
        }
        // Set last, so a resolve that throws leaves the early-return check unmet and the next call
        // tries again.
        _resolvedTo = info;
    }


    /**
     * Copies references, so the duplicate shares the schema class and transcriber objects with the
     * source.
     */
    void copy(VariableNode var) {
      _nullable = var._nullable;
        _schema = var._schema;
        _transcriber = var._transcriber;
        _varId = var._varId;
        _resolvedTo = var._resolvedTo;
        _var = var._var;
    }
    
    /**
     * Eight bytes: the variable id, then the schema's query type code, each written as an int in
     * the buffer's byte order; needs a resolved schema.
     */
    public byte[] toBytes() {
    	ByteBuffer buffer = ByteUtil.allocate(8);
    	buffer.position(0);
        buffer.putInt(_varId);
        buffer.putInt(_schema.getQueryTypeCode());
        return buffer.array();
    }
    
    /**
     * Duplicates the <tt>this</tt>
     * @return A new <tt>VariableNode</tt> being a copy of <tt>this</tt>.
     */
    public Node duplicate() {
        // The constructor resets the id to -1, but copy then restores every resolved field.
        VariableNode vn = new VariableNode(getVariable());
        vn.copy(this);
        super.duplicate(vn);
        return vn;
    }

    StringBuffer print(StringBuffer buffer) {
        _var.print(buffer);
        return buffer;
    }

    /**
     * Variables take no hints, so a hint pushed here is dropped.
     */
    protected void pushHint(String hint) {
      //nothing
    }

}
