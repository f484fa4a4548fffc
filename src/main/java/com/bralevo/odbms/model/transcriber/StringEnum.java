/*
 * An interface with no members; implementing it adds no methods.
 */
package com.bralevo.odbms.model.transcriber;

public interface StringEnum {
}
