/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.bralevo.core.jdoql;

class JDOQLVisitorImpl$1 {
}
