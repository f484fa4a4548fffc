package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Interface for edits that can be applied to a reverse engineered model to
 * make it compatible with a user model.
 */
public interface SchemaEdit {

    /**
     * Sets the <code>SchemaEditor</code> used to apply this edit to the
     * reverse engineered classes.
     *
     * @param editor the editor to use to apply the edits
     */
    void setEditor(SchemaEditor editor);

    /**
     * @return the name of the class that is the target of this edit
     */
    String getClassName();

    /**
     * Applies the edit to <code>uModel</code> and
     * <code>pModel</code>.
     *
     * @param uModel the user schema model
     * @param pModel the reverse engineered schema model
     * @throws SchemaException if the edit cannot be applied
     */
    void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel);

    /**
     * Gets the type of this edit.
     *
     * @return the edit type
     */
    String getType();

    /**
     * @return the properties describing this edit
     */
    Properties getProperties();
}
