package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds DatastoreSchemaModels in a single VM.
 */
public final class SchemaRepository
{

    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = SchemaRepository.class.getName();

    /**
     * Keyed by DatastoreInfo. Writes to the map happen only under its own monitor, in
     * allocateModel and releaseModel.
     */
    private final Map _models = new HashMap(5);


    /**
     * Return an instance that is an interface that directly modifies the state of
     * a datstore schema.
     *
     * @param dm        the datastore manager associated with the node whose schema will be
     *                  altered.
     * @return a non null SchemaEditor.
     */
    public SchemaEditor getSchemaEditor(DatastoreManager dm)
    {
        return new SchemaEditor(dm, this);
    }

    /**
     * Returns the model for the datastore identified by the specified handle.
     */
    public DatastoreSchemaModel get(DatastoreInfo dsinfo)
    {
        synchronized (_models) {
            return (DatastoreSchemaModel) _models.get(dsinfo);
        }
    }

    /**
     * Collection of DatastoreSchemaModel models associated with this repository.
     *
     * @return A non null array of models.
     */
    public DatastoreSchemaModel[] getAll()
    {
        // Returns a snapshot, so later allocations or releases do not change the returned array.
        synchronized (_models) {
            return (DatastoreSchemaModel[]) _models.values().toArray(new DatastoreSchemaModel[_models.size()]);
        }
    }

    /* MODELS MANAGEMENT */

    /**
     * Increments reference count on model for requested datastore info and creates the model if not yet there.
     */
    public void allocateModel(DatastoreInfo info)
    {
        if (LOGGING) LOGGER.entering(LOGNAME, "allocateModel", info);
        // Lookup, creation and the increment share one lock, so two concurrent callers for the
        // same datastore cannot each create a model.
        synchronized (_models) {
            DatastoreSchemaModel model = (DatastoreSchemaModel) _models.get(info);
            if (model == null) {
                if (LOGGING) LOGGER.log(Level.INFO, "Creating model for [{0}]", info);
                model = new DatastoreSchemaModel(info);
                _models.put(info, model);
            }
            model.incrementReferenceCount();
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "allocateModel");
    }

    /**
     * Decrements reference count for model and removes the model from repository if needed.
     */
    public void releaseModel(DatastoreSchemaModel model)
    {
        if (LOGGING) LOGGER.entering(LOGNAME, "releaseModel");
        synchronized (_models) {
            // The model is dropped only when decrementReferenceCount reports true, so each
            // allocateModel call needs exactly one matching release.
            if (model.decrementReferenceCount()) {
                if (LOGGING) LOGGER.log(Level.INFO, "Removing model for [{0}]", model.getDatastoreInfo());
                _models.remove(model.getDatastoreInfo());
            }
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "releaseModel");
    }

}
