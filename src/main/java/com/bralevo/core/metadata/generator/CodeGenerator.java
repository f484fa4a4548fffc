package com.bralevo.core.metadata.generator;

/**
 * Common interface of code generators for the metadata model.
 */
public interface CodeGenerator {
    /**
     * Store a code specification for a class.
     *
     * @param clazz class the specification belongs to
     * @param referred other classes referred to by the specification
     * @param data the specification data
     */
    void addCodeSpecification(Class clazz, Class [] referred, String data);
}
