/*
 * Database class variant that passes true to the DatabaseClassImpl constructor and always reports
 * itself as an array.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.metadata.ClassMetaData;

import javax.persistence.EntityManagerFactory;

class ArrayDatabaseClassImpl extends DatabaseClassImpl {

  ArrayDatabaseClassImpl(EntityManagerFactory emf, ClassMetaData cmd) {
    super(emf, cmd, true);
  }

  @Override
  public boolean isArray() {
    return true;
  }
}
