/*
 * Describes one query variable: its name, its kind (entity, collection or simple), the node it is
 * bound to and its resolved class or field metadata. Flags record whether it has been added to the
 * where clause and whether it is the candidate variable. calcFmd resolves the field metadata
 * lazily by visiting the bound node and caches the result.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.FieldNode;
import com.bralevo.core.jdo.query.Node;
import com.bralevo.core.metadata.ClassMetaData;
import com.bralevo.core.metadata.FieldMetaData;

public class VarStruct {

    /**
     * Kind codes stored in type and changeable later through setType.
     */
    public static final int TYPE_ENTITY = 1;
    public static final int TYPE_COLLECTION = 2;
    public static final int TYPE_SIMPLE = 3;
    private int type;
    private String name;
    private JDOQLNode node;
    private FieldMetaData fmd;
    private ClassMetaData cmd;
    /**
     * Set through addedToWhere and read through isAddedToWhere.
     */
    private boolean addedToWhere;
    private String stringType;
	private boolean candidateVar;
    private Class cls;


    public VarStruct(int type, String name, JDOQLNode node) {
        this.type = type;
        this.name = name;
        this.node = node;
    }
    
    public boolean isCandidateVar() {
    	return candidateVar;
    }
    
    public void setCandidateVar(boolean candidate){
    	this.candidateVar = candidate;
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public VarStruct(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public JDOQLNode getNode() {
        return node;
    }

    public void setNode(JDOQLNode node) {
        this.node = node;
    }

    public String getName() {
        return name;
    }

    public ClassMetaData getCmd() {
        return cmd;
    }

    public void setCmd(ClassMetaData cmd) {
        this.cmd = cmd;
    }

    public void setFmd(FieldMetaData fmd) {
        this.fmd = fmd;
    }

    public FieldMetaData getFmd(){
        return fmd;
    }

    public void addedToWhere(boolean added) {
        this.addedToWhere = added;
    }

    public boolean isAddedToWhere() {
        return addedToWhere;
    }

    /**
     * Returns null whenever class metadata is set; otherwise a cached fmd is returned as is, and
     * with no fmd and no node the result is null.
     */
    public FieldMetaData calcFmd(JDOQLVisitor visitor) {
        if (cmd != null) return null;
        if (fmd == null && getNode() != null) {

            // Visits the bound node, follows childList to the last link, and caches the field
            // metadata from that link's FieldNode so later calls skip the visit.
            Node chain = getNode().visit(visitor);
            while (chain.childList != null) {
                chain = chain.childList;
            }

            fmd = ((FieldNode) chain).fmd;
        }
        return fmd;
    }

    public String getStringType() {
        return stringType;
    }

    public void setStringType(String stringType) {
        this.stringType = stringType;
    }

    public Class getCls() {
        return cls;
    }

    public void setCls(Class cls) {
        this.cls = cls;
    }
}
