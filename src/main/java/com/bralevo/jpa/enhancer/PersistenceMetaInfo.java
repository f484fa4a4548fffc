/*
 * Supplies per-class enhancer metadata; JpaClassEnhancer calls only the three-argument
 * resolveClassMetaData, passing the raw class bytes and the name produced by
 * AsmUtils.getClassName.
 */
package com.bralevo.jpa.enhancer;

import com.bralevo.jpa.core.metadata.EnhancerClassMetaData;

public interface PersistenceMetaInfo {

	EnhancerClassMetaData getClassMetaData(String internalName);

	EnhancerClassMetaData resolveClassMetaData(ResourceLoader loader, String className, byte[] classBytes);

	EnhancerClassMetaData resolveClassMetaData(ResourceLoader loader, String className);

	EnhancerClassMetaData resolveClassMetaData(String internalName);

}
