package com.bralevo.core.metadata.annotation;

/**
 * @.doc Elaborates type of index.
 * @.keywords index
 */
public enum IndexType {
    /**
     * Unspecified is the default of VODIndex.type(), so it stands for no explicit index type being
     * chosen.
     */
    Unique, Hash, HashUnique, Unspecified
}
