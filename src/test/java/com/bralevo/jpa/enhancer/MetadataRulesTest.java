/*
 * Resolves enhancer metadata for nested classes of Entities by name through a resource loader over
 * the test class loader. It checks the category and flags given to each field kind and to property
 * access, and the exceptions thrown while resolving entities that break a rule.
 */
package com.bralevo.jpa.enhancer;

import static org.junit.Assert.*;

import com.bralevo.jpa.core.metadata.AttributeMetaData.Category;
import com.bralevo.jpa.core.metadata.EnhancerClassMetaData;
import com.bralevo.jpa.enhancer.asm.JpaPersistenceMetaInfo;

import org.junit.Test;

/**
 * The rules the enhancer's jobs rest on: the category of each kind of field, and the errors for
 * duplicate ids and versions and for a missing default constructor.
 */
public class MetadataRulesTest {

    /**
     * The prefix ends with $, so E + "Kinds" is the binary name of the nested class.
     */
    static final String E = "com.bralevo.jpa.enhancer.entities.Entities$";

    static EnhancerClassMetaData read(String simpleName) {
        ResourceLoader rl = new RuntimeResourceLoader(MetadataRulesTest.class.getClassLoader());
        return new JpaPersistenceMetaInfo(rl, null).resolveClassMetaData(rl, E + simpleName);
    }

    @Test
    public void categoryOfEachFieldKind() {
        EnhancerClassMetaData cmd = read("Kinds");
        // Each pair holds a field name and a Category constant name. Category.valueOf throws
        // IllegalArgumentException on a misspelled constant, so such a typo fails the test too.
        String[][] expected = {
                {"number", "PRIMITIVE"}, {"text", "PRIMITIVE"}, {"date", "PRIMITIVE"},
                {"person", "SINGLE_REFERENCE"},
                {"strings", "COLLECTION_PRIMITIVES"}, {"persons", "COLLECTION_REFERENCES"},
                {"ints", "ARRAY_PRIMITIVES"}, {"personArray", "ARRAY_REFERENCES"},
                {"ss", "MAP_PRIMITIVE_PRIMITIVE"}, {"sp", "MAP_PRIMITIVE_REFERENCE"},
                {"ps", "MAP_REFERENCE_PRIMITIVE"}, {"pp", "MAP_REFERENCE_REFERENCE"}};
        for (String[] e : expected) {
            // The field name is the assertion message, so a failure says which field got the wrong
            // category.
            assertEquals(e[0], Category.valueOf(e[1]), cmd.getAttribute(e[0]).getCategory());
        }
        // entity-valued single fields and arrays are loaded lazily, so their reads are intercepted
        assertFalse(cmd.getAttribute("person").isOptimizedInterception());
        assertFalse(cmd.getAttribute("personArray").isOptimizedInterception());
        // A collection of entities keeps optimized interception, unlike a single reference or an
        // array of entities.
        assertTrue(cmd.getAttribute("persons").isOptimizedInterception());
        assertTrue(cmd.getAttribute("id").isId());
    }

    @Test
    public void propertyAccessUsesTheGetters() {
        EnhancerClassMetaData cmd = read("Bean");
        assertTrue(cmd.getAttribute("title").isProperty());
        assertEquals("getTitle", cmd.getAttribute("title").getOriginalGetter().getName());
        // The id name comes from the annotated getter: getKey gives key, just as getTitle gives
        // title.
        assertEquals("key", cmd.getIdAttribute().getName());
    }

    /**
     * Each of the following tests fails while the metadata is being resolved, before any class is
     * loaded.
     */
    @Test(expected = DuplicateIdException.class)
    public void twoIdsFail() {
        read("TwoIds");
    }

    @Test(expected = DuplicateVersionException.class)
    public void twoVersionsFail() {
        read("TwoVersions");
    }

    @Test(expected = DefaultConstructorNotFoundException.class)
    public void missingDefaultConstructorFails() {
        read("NoDefaultConstructor");
    }
}
