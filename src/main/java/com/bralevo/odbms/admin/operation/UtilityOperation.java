/*
 * The shown operations each render themselves as a single command-line string.
 */
package com.bralevo.odbms.admin.operation;

public interface UtilityOperation {

  public String getCommand();
}
