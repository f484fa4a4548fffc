/*
 * Factory contract whose single method, _vjpaCreate, returns a new object.
 */
package com.bralevo.jpa.core;

public interface ObjectFactory {
	public Object _vjpaCreate();
}
