/*
 * Marker for primaries that are literals; it adds no members to Primary.
 */
package com.bralevo.query.ast;

public interface LiteralPrimary extends Primary {
}
