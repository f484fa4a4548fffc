/*
 * Carries a change notice about one schema class for DatastoreSchemaClassListener objects: the
 * class is the EventObject source, stored with the DatastoreInfo it concerns and an int type code.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;

import java.util.EventObject;

/**
 * Event sent to notify a change to a class schema.
 */
public final class DatastoreSchemaClassEvent extends EventObject {

    public static final int UNDO_EVENT      = 1;
    public static final int EVOLVED_EVENT   = 2;

    private final int _event;
    private final DatastoreInfo       _info;

    /**
     * The constructor is package-private, so only model code creates events; the event code is
     * stored unchecked, so values other than UNDO_EVENT and EVOLVED_EVENT pass through.
     */
    DatastoreSchemaClassEvent(DatastoreSchemaClassImpl cls,
                              DatastoreInfo info, int event) {
        super(cls);
        _info   = info;
        _event  = event;
    }

    public int getEventType() {
        return _event;
    }

    public DatastoreSchemaClassImpl getSchemaClass() {
        // The cast holds because the constructor accepts only a DatastoreSchemaClassImpl as the
        // source.
        return (DatastoreSchemaClassImpl) source;
    }

    public DatastoreInfo getDatastoreInfo() {
        return _info;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("source=").append(source);
        buffer.append(' ');
        buffer.append("event=").append(_event);

        return buffer.toString();
    }
}
