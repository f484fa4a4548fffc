/*
 * Persistent object that exposes its loid and its DatabaseClass type.
 */
package com.bralevo.jpa.generic;

public interface DatabaseObject {
  
  public abstract long getLoid();

  public DatabaseClass getType();
  

}
