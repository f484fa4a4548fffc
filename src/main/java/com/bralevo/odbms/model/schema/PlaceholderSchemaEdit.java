/*
 * Stands in for another schema edit: it reports that edit's type, applies nothing, carries no
 * properties and has ordering 0. Equality is delegated to the wrapped edit.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * <code>PlaceholderSchemaEdit</code> is a placeholder for a <code>SchemaEdit</code>.
 * Two such placeholders are equal when their target <code>SchemaEdit</code>s are equal.
 */
public class PlaceholderSchemaEdit extends AbstractSchemaEdit {
    private final AbstractSchemaEdit edit;

    PlaceholderSchemaEdit(AbstractSchemaEdit edit) {
        this.edit = edit;
    }

    public AbstractSchemaEdit getEdit() {
        return edit;
    }

    protected int getOrdering() {
        return 0;
    }

    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        //NOOP
    }

    public Properties getProperties() {
        return new Properties();
    }

    public String getType() {
        return edit.getType();
    }

    /**
     * A constant hash keeps placeholders with equal wrapped edits in the same bucket, since equals
     * looks only at the wrapped edit.
     */
    public int hashCode() {
        return 0;
    }

    public boolean equals(final Object other) {
        if (other == this) return true;
        else if (other instanceof PlaceholderSchemaEdit) {
            return edit.equals(((PlaceholderSchemaEdit) other).getEdit());
        } else return false;
    }
}
