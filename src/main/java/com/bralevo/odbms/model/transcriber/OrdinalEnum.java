package com.bralevo.odbms.model.transcriber;

/**
 * Marker interface for enums.
 */
public interface OrdinalEnum {
}
