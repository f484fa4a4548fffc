/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.bralevo.odbms;

class DefaultConnectionFactory$1 {
}
