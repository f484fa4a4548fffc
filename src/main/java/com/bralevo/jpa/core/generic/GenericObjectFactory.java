package com.bralevo.jpa.core.generic;

import com.bralevo.jpa.core.DatabaseClassImpl;
import com.bralevo.jpa.core.DatabaseObjectImpl;
import com.bralevo.jpa.core.ObjectFactory;
import com.bralevo.jpa.generic.DatabaseClass;

/**
 * This object factory is for non-annotated classes created using the
 * generic database api.
 *  
 */
public class GenericObjectFactory implements ObjectFactory {

    /**
     * Every object made by this factory belongs to this class.
     */
    final DatabaseClassImpl clazz;

    GenericObjectFactory(DatabaseClassImpl clazz) {
        this.clazz = clazz;
    }

    @Override
    public Object _vjpaCreate() {
        return new DatabaseObjectImpl(clazz);
    }

    public DatabaseClass getClazz() {
        return clazz;
    }

}
