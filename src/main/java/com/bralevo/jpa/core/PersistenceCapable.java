package com.bralevo.jpa.core;

/**
 * Interface implemented by enhancer.
 */
public interface PersistenceCapable
{

  /**
   * Values used with _vjpaSetIntercept and _vjpaGetIntercept.
   */
  public final static byte DONT_INTERCEPT = 0;
  public final static byte INTERCEPT_WRITE = -1;
  public final static byte INTERCEPT_READ_WRITE = 1;

  StateManager _vjpaGetStateManager();

  void _vjpaSetStateManager(StateManager sm);

  /**
   * Get the current intercept mode of the PersistenceCapable.
   * 
   * @see #DONT_INTERCEPT
   * @see #INTERCEPT_WRITE
   * @see #INTERCEPT_READ_WRITE
   */
  byte _vjpaGetIntercept();

  void _vjpaSetIntercept(byte intercept);

  void _vjpaSetId(long l);

  long _vjpaGetId();

  void _vjpaSetVersion(int version);

  int _vjpaGetVersion();
  
  /**
   * ObjectFactoryImpl calls this on one cached prototype for every creation, so the reflective
   * constructor runs only once per factory.
   */
  PersistenceCapable _vjpaNewInstance();
  
  void _vjpaMarshal(DataCollector dc);
  
  void _vjpaUnmarshal(DataProvider dp);
  
  /**
   * @param absAttributeNo Attribute number is index in ClassMetaData.getAttributes() which includes base-classes fields
   */
  void _vjpaSetAttribute(int absAttributeNo, Object value);
  
  /**
   * @param absAttributeNo Attribute number is index in ClassMetaData.getAttributes() which includes base-classes fields
   */
  Object _vjpaGetAttribute(int absAttributeNo);
  
}
