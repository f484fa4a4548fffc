package com.bralevo.jpa.core;

import java.lang.reflect.Constructor;

/**
 * Instances of this class are used to generate enhanced entity instances which will contain
 * another protoType idiom. This class is thread save.
 * 
 */
public class ObjectFactoryImpl
  implements ObjectFactory
{
  Class<?> clazz;
  /**
   * Volatile is required for the double-checked locking below; without it another thread could see
   * a non-null prototype that is not fully constructed.
   */
  volatile PersistenceCapable protoType;

  ObjectFactoryImpl(Class<?> clazz)
  {
    this.clazz = clazz;
  }

  public Object _vjpaCreate()
  {
    if (protoType == null)
    {
      synchronized (this) // so multiple threads are supposed to find a cached protoType
      {
        try
        {
          // Checked again under the lock so that threads racing past the first check build only
          // one prototype.
          if (protoType == null)
          {
            Constructor<?> cons = clazz.getDeclaredConstructor();
            cons.setAccessible(true);
            protoType = (PersistenceCapable) cons.newInstance();
          }
        }
        catch (Exception exc)
        {
          // TODO textualization
          throw new RuntimeException(exc);
        }
      }
    }

    return protoType._vjpaNewInstance();
  }
}
