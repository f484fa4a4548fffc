/*
 * A Throwable that carries the array of exceptions it was given in a public field.
 */
package com.bralevo.core.oql;

class QueryExceptionHelper extends Throwable {

	public QueryExceptionHelper(Exception[] exceptions) {
		this.exceptions = exceptions;
	}
	public Exception[] exceptions;

}
