/*
 * Static steps that fill ClassMetaData's derived attribute arrays and check mapping inputs.
 * setInheritedAttributes builds the combined attribute array and absolute numbers. The
 * eager-fetch, cascade and collection/map/date helpers read getAllAttributes, which it fills. The
 * remaining helpers apply orm.xml enum mappings, hand named queries to the Configuration, and
 * check index definitions before adding them, throwing a specific exception for each kind of bad
 * index.
 */
package com.bralevo.jpa.core.metadata;

import com.bralevo.jpa.core.Configuration;
import com.bralevo.jpa.core.QueryDefinition;
import com.bralevo.jpa.core.exceptions.Exceptions;
import com.bralevo.jpa.core.exceptions.IndexOnEmptyAttributeSetException;
import com.bralevo.jpa.core.exceptions.IndexOnIdAttributeException;
import com.bralevo.jpa.core.exceptions.IndexOnVersionAttributeException;
import com.bralevo.jpa.core.exceptions.IndexedAttributeNotFoundException;
import com.bralevo.jpa.enhancer.xml.OrmXmlParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EnumType;

public class MetaDataUtils {


    /**
     * Sets the allAttributes array on the ClassMetaData (inherited attributes of the
     * persistent super classes first, then the declared ones) and assigns the absolute
     * attribute numbers of the declared attributes.
     */

    public static void setInheritedAttributes(ClassMetaData cmd) {
        int inheritedAttributes = 0;
        int declaredAttributes = cmd.getDeclaredAttributes().length;
        ClassMetaData superCmd = cmd.getPersistentSuperClass();
        if (superCmd == null) {
            cmd.setAllAttributes(cmd.getDeclaredAttributes());
        } else {
            // Recurses up the chain first, so every ancestor's array and numbers are rebuilt on
            // each call.
            setInheritedAttributes(superCmd);
            inheritedAttributes = superCmd.getAllAttributes().length;
            AttributeMetaData[] allAttributes = new AttributeMetaData[inheritedAttributes + declaredAttributes];
            System.arraycopy(superCmd.getAllAttributes(), 0, allAttributes, 0, inheritedAttributes);
            System.arraycopy(cmd.getDeclaredAttributes(), 0, allAttributes, inheritedAttributes, declaredAttributes);
            cmd.setAllAttributes(allAttributes);
        }
        AttributeMetaData[] attributes = cmd.getDeclaredAttributes();
        // Example: A declares 2 attributes and B extends A declaring 3. B's combined array has 5
        // entries, and its declared attributes get numbers 2, 3 and 4.
        for (int i = 0; i < declaredAttributes; i++) {
            attributes[i].setAbsAttrNo(inheritedAttributes + i);
        }
    }

    /**
     * Keeps combined-array order, so inherited eager attributes come before declared ones.
     */
    public static void setEagerFetchAttributes(ClassMetaData cmd) {
        AttributeMetaData[] allAttributes = cmd.getAllAttributes();
        ArrayList<AttributeMetaData> eagerFetchList = new ArrayList<AttributeMetaData>();
        for (AttributeMetaData amd : allAttributes) {
            if (amd.isEagerFetch()) {
                eagerFetchList.add(amd);
            }
        }
        cmd.setEagerFetchAttributes(eagerFetchList.toArray(new AttributeMetaData[eagerFetchList.size()]));
    }

    /**
     * cascBits ORs every attribute's bitmap into a summary of the cascade kinds present. One
     * attribute may land in several lists.
     */
    public static void setCascadeAttributes(ClassMetaData cmd) {
        int cascBits = 0;
        AttributeMetaData[] allAttributes = cmd.getAllAttributes();
        ArrayList<AttributeMetaData> persistList = new ArrayList<AttributeMetaData>();
        ArrayList<AttributeMetaData> removeList = new ArrayList<AttributeMetaData>();
        ArrayList<AttributeMetaData> detachList = new ArrayList<AttributeMetaData>();
        ArrayList<AttributeMetaData> refreshList = new ArrayList<AttributeMetaData>();
        ArrayList<AttributeMetaData> mergeList = new ArrayList<AttributeMetaData>();
        for (AttributeMetaData amd : allAttributes) {
            cascBits |= amd.getCascadeBitmap();
            if (amd.isCascade(AttributeMapping.CASCADE_PERSIST)) persistList.add(amd);
            if (amd.isCascade(AttributeMapping.CASCADE_REMOVE)) removeList.add(amd);
            if (amd.isCascade(AttributeMapping.CASCADE_DETACH)) detachList.add(amd);
            if (amd.isCascade(AttributeMapping.CASCADE_REFRESH)) refreshList.add(amd);
            if (amd.isCascade(AttributeMapping.CASCADE_MERGE)) mergeList.add(amd);
        }
        cmd.setExistingCascadeTypes(cascBits);
        cmd.setCascadePersistAttributes(persistList.toArray(new AttributeMetaData[persistList.size()]));
        cmd.setCascadeRemoveAttributes(removeList.toArray(new AttributeMetaData[removeList.size()]));
        cmd.setCascadeDetachAttributes(detachList.toArray(new AttributeMetaData[detachList.size()]));
        cmd.setCascadeRefreshAttributes(refreshList.toArray(new AttributeMetaData[refreshList.size()]));
        cmd.setCascadeMergeAttributes(mergeList.toArray(new AttributeMetaData[mergeList.size()]));
    }

    /**
     * Only PRIMITIVE and ARRAY_PRIMITIVES attributes are tested with isDate. Categories not named
     * here are ignored.
     */
    public static void setCollectionMapAndDateAttributes(ClassMetaData cmd) {
        AttributeMetaData[] allAttributes = cmd.getAllAttributes();
        ArrayList<AttributeMetaData> collectionAttributes = new ArrayList<AttributeMetaData>();
        ArrayList<AttributeMetaData> mapAttributes = new ArrayList<AttributeMetaData>();
        ArrayList<AttributeMetaData> dateAttributes = new ArrayList<AttributeMetaData>();
        for (AttributeMetaData amd : allAttributes) {
            if (amd.getCategory() == AttributeMetaData.Category.COLLECTION_REFERENCES ||
                amd.getCategory() == AttributeMetaData.Category.COLLECTION_PRIMITIVES) {
                collectionAttributes.add(amd);
            } else if (amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE ||
                amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE ||
                amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE ||
                amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {
                mapAttributes.add(amd);
            } else if (amd.getCategory() == AttributeMetaData.Category.PRIMITIVE ||
                amd.getCategory() == AttributeMetaData.Category.ARRAY_PRIMITIVES) {
                if (amd.isDate())
                    dateAttributes.add(amd);
            }
        }
        cmd.setCollectionAttributes(collectionAttributes.toArray(new AttributeMetaData[collectionAttributes.size()]));
        cmd.setMapAttributes(mapAttributes.toArray(new AttributeMetaData[mapAttributes.size()]));
        cmd.setDateAttributes(dateAttributes.toArray(new AttributeMetaData[dateAttributes.size()]));
    }

    /**
     * Null mappings do nothing. An unknown attribute name goes to
     * Exceptions.throwMappedAttributeNotFound.
     */
    public static void setEnumMappingTypes(ClassMetaData cmd, Map<String, OrmXmlParser.EnumMappingType> mappings) {
        if (mappings == null) return;
        Set<String> attributeNames = mappings.keySet();
        for (String attributeName : attributeNames) {
            AttributeMetaData attribute = cmd.getAttribute(attributeName);
            if (attribute == null) {
                Exceptions.throwMappedAttributeNotFound(cmd.getQualifiedName(), attributeName);
            } else {
                OrmXmlParser.EnumMappingType type = mappings.get(attributeName);
                // KEY_ and VALUE_ cases set one side only. The paired cases set the key from the
                // first word and the value from the second, e.g. ORDINAL_STRING gives key ORDINAL
                // and value STRING.
                switch (type) {
                    case VALUE_STRING:
                        attribute.setValueEnumType(EnumType.STRING);
                        break;
                    case VALUE_ORDINAL:
                        attribute.setValueEnumType(EnumType.ORDINAL);
                        break;
                    case KEY_STRING:
                        attribute.setKeyEnumType(EnumType.STRING);
                        break;
                    case KEY_ORDINAL:
                        attribute.setKeyEnumType(EnumType.ORDINAL);
                        break;
                    case ORDINAL_ORDINAL:
                        attribute.setKeyEnumType(EnumType.ORDINAL);
                        attribute.setValueEnumType(EnumType.ORDINAL);
                        break;
                    case ORDINAL_STRING:
                        attribute.setKeyEnumType(EnumType.ORDINAL);
                        attribute.setValueEnumType(EnumType.STRING);
                        break;
                    case STRING_ORDINAL:
                        attribute.setKeyEnumType(EnumType.STRING);
                        attribute.setValueEnumType(EnumType.ORDINAL);
                        break;
                    case STRING_STRING:
                        attribute.setKeyEnumType(EnumType.STRING);
                        attribute.setValueEnumType(EnumType.STRING);
                        break;
                }
            }
        }
    }

    /**
     * The whole map goes to the Configuration in one call; null means nothing is registered.
     */
    public static void registerNamedQueries(ClassMetaData cmd, Configuration config) {
        Map<String, QueryDefinition> namedQueries = cmd.getNamedQueries();
        if (namedQueries == null) return;

        config.addNamedQueries(namedQueries);
    }

    /**
     * Every index is checked before any is added, so a bad one leaves cmd unchanged. Null indexes
     * do nothing.
     */
    public static void addIndexesFromIndexesDefinitionFile(ClassMetaData cmd,
                                                           List<IndexMetaData> indexes,
                                                           String indexesDefinitionFile) {
        if (indexes != null) {
            checkIndexes(cmd, indexes, indexesDefinitionFile);
            cmd.addIndexes(indexes);
        }
    }

    /**
     * indexNumber is the zero-based list position used in error reports, e.g. the third index is
     * reported as 2.
     */
    public static void checkIndexes(ClassMetaData cmd, List<IndexMetaData> indexes, String source) {
        int indexNumber = 0;
        for (IndexMetaData index : indexes) {
            checkIndex(index, indexNumber, cmd, source);
            indexNumber++;
        }
    }

    /**
     * A null or empty name list throws first. Names are then checked in order for id, version and
     * existence, and the first failure throws. Example: ["name","id"] with id as the id attribute
     * passes "name" and throws IndexOnIdAttributeException at "id".
     */
    private static void checkIndex(IndexMetaData index, int indexNumber, ClassMetaData ci, String source) {
        String name = index.getName();
        String[] attributes = index.getAttributeNames();
        if (attributes == null || attributes.length == 0) {
            throw new IndexOnEmptyAttributeSetException(ci.getQualifiedName(), name, indexNumber, source);
        }
        AttributeMetaData eamd = null ;
        AttributeMetaData idmd = ci.getIdAttribute();
        AttributeMetaData vamd = ci.getVersionAttribute();
        boolean isIdAttribute = false;
        boolean isVersionAttribute = false;
        boolean attributeExists = false;
        for (int i = 0; i < attributes.length; i++) {
            String attribute = attributes[i];
            eamd = ci.getAttribute(attribute);
            isIdAttribute = (idmd != null && idmd.getName().equals(attribute));
            isVersionAttribute = (vamd != null && vamd.getName().equals(attribute));
            attributeExists = (eamd != null);
            if (isIdAttribute) throw new IndexOnIdAttributeException(ci.getQualifiedName(), name, indexNumber, source);

            if (isVersionAttribute) throw new IndexOnVersionAttributeException(ci.getQualifiedName(), name, indexNumber, source);

            if (!attributeExists) throw new IndexedAttributeNotFoundException(ci.getQualifiedName(), name, indexNumber, attribute, source);
        }
    }

}
