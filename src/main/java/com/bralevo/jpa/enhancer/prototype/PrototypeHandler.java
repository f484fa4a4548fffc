package com.bralevo.jpa.enhancer.prototype;

/**
 * Returned by Transformer.addPrototype to set up value replacements.
 */
public interface PrototypeHandler {

    /**
     * Replaces every LDC instruction with the value target with the value replacement
     */
    <T> void addLDCReplacement(T target, T replacement);

}
