package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

/**
 * Abstract transcriber adapter for all transcribers that support
 * date/time types.
 */
abstract class AbstractDateTimeTranscriberAdapter extends AbstractObjectTranscriberAdapter {

    /**
     * Passes a PrimitiveSchemaClass as the domain, so date/time fields get a primitive domain, not
     * a user class.
     */
    AbstractDateTimeTranscriberAdapter(Class[] supported, PrimitiveSchemaClass domain) {
        super(supported, domain);
    }

}
