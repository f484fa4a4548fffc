/*
 * Builds the runtime metadata for the generic API from the one datastore schema model held by the
 * factory's schema repository. buildGenericMetaData makes four passes over the schema classes
 * whose auxiliary info starts with "JPA". The first pass creates an empty ClassMetaData for each
 * such class. The second adds attributes: it maps field domains to Java types with mapType and
 * puts array transcribers on the datastore schema fields. The third links each class to its
 * superclass by name, and the fourth runs the MetaDataUtils initializers. A map attribute is
 * stored as two adjacent schema fields, a "$keys" field followed by a "$values" field, and the
 * fill pass reads them as one pair.
 */
package com.bralevo.jpa.core.generic;

import com.bralevo.jpa.core.Configuration;
import com.bralevo.jpa.core.DatabaseClassImpl;
import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.core.metadata.MetaData;
import com.bralevo.jpa.core.metadata.MetaDataUtils;
import com.bralevo.jpa.generic.DatabaseClass;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.SchemaClass;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.model.SchemaRepository;
import com.bralevo.odbms.model.SystemSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.transcriber.AbstractTranscriber;
import com.bralevo.odbms.model.transcriber.BooleanObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.BooleanPrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.ByteObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.BytePrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.CharacterObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.CharacterPrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.DoubleObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.DoublePrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.FloatObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.FloatPrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.IntegerObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.IntegerPrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.LongObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.LongPrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.ShortObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.ShortPrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.SqlTimestampObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.SqlTimestampTranscriber;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

/**
 * Builds MetaData for the GENERIC API.
 * <p/>
 * The datastore schema is used as the source of truth.
 * 
 */
public class GenericMetaDataBuilder {

    /**
     * Build the meta data for the generic API.
     */
    public static MetaData buildGenericMetaData(
            DatastoreManagerFactory dmf, Configuration config,
            EntityManagerFactory emf) {

        SchemaRepository repository = dmf.getSchemaRepository();
        DatastoreSchemaModel[] models = repository.getAll();
        // Exactly one model is accepted: an empty repository counts as an internal error, and more
        // than one model is rejected as unsupported.
        if (models.length == 0) {
            throw new PersistenceException(
                    "internal error, no datastore schema model found");
        }
        if (models.length > 1) {
            throw new PersistenceException(
                    "access to multiple databases not supported by generic API");
        }

        // The length checks above leave exactly one element, so index 0 is the whole repository.
        DatastoreSchemaModel model = models[0]; // the first model found in repository

        // get all class names
        String[] classes = model.getClassNames();

        // create the empty meta data structures
        MetaData metaData = new MetaData(config);
        // First pass: every JPA class gets its shell entry before any attribute is built. The fill
        // pass can then look up each class with getClassByQualifiedName, and the superclass pass
        // can find a parent whatever its position in the class-name array.
        for (int i = 0; i < classes.length; i++) {
            DatastoreSchemaClass datastoreClass = model.getSchemaClass(classes[i]);
            // Classes with no auxiliary info, or info not starting with "JPA", are skipped. The
            // fill pass repeats the same test, so both passes see the same set of classes.
            if (datastoreClass.getAuxiliaryInfo() == null
                    || !datastoreClass.getAuxiliaryInfo().startsWith("JPA")) {
                // this DatastoreSchemaClass is not used by the generic JPA API
                continue;
            }

            // The qualified name and the entity name are both the schema class name. That is why
            // the superclass pass can find a parent by entity name using the schema superclass
            // name.
            ClassMetaData cmd = new ClassMetaData(classes[i]);
            // The DatabaseClassImpl and the ClassMetaData point at each other through
            // setRuntimeInfo. The factory on the metadata creates DatabaseObjectImpl instances
            // bound to this same class object.
            DatabaseClassImpl clazz = new DatabaseClassImpl(emf, cmd);
            cmd.setFactory(new GenericObjectFactory(clazz));
            cmd.setEntityName(classes[i]);
            cmd.setRuntimeInfo(metaData, clazz);

            // Multiple inheritance is rejected. A single superclass is stored only as a name here
            // and is resolved to its metadata once all classes exist.
            if (datastoreClass.getSuperClasses().length > 1) {
                throw new RuntimeException("not supported");
            } else if (datastoreClass.getSuperClasses().length == 1) {
                cmd.setSuperClassName(datastoreClass.getSuperClasses()[0].getName()); // fully qualified name of super klass
            }

            // set the userSchemaClass
            cmd.setUserSchemaClass(new UserSchemaClass(cmd.getEntityName()));
            // The user-side schema class carries the same "JPA…" auxiliary info as the datastore
            // class it mirrors.
            cmd.getUserSchemaClass().setAuxiliaryInfo(datastoreClass.getAuxiliaryInfo());

            metaData.addClass(cmd);
        }

        // fill meta data structures
        for (int i = 0; i < classes.length; i++) {
            // Second pass, with the same filter as the first pass.
            DatastoreSchemaClass datastoreClass = model.getSchemaClass(classes[i]);
            if (datastoreClass.getAuxiliaryInfo() == null
                    || !datastoreClass.getAuxiliaryInfo().startsWith("JPA")) {
                // this DatastoreSchemaClass is not used by the generic JPA API
                continue;
            }
            // This is never null, because the first pass added every class that gets past the
            // filter above.
            ClassMetaData cmd = metaData.getClassByQualifiedName(classes[i]);

            // Only declared fields are read here; attributes of superclasses are not added in this
            // loop.
            DatastoreSchemaField[] fields = datastoreClass.getDeclaredFields();
            for (int j = 0; j < fields.length; j++) {
                // map types
                boolean hasNullSyntheticField = fields[j].hasNullSyntheticField();
                boolean hasNullElementsSyntheticField = fields[j].hasNullElementsSyntheticField();
                // A "$keys" suffix marks the first field of a map pair; the matching values field
                // must come next.
                boolean isMap = fields[j].getName().endsWith(KEYS_SUFFIX);

                AttributeMetaData amd = new AttributeMetaData(fields[j].getName());
                amd.setDeclaringClass(cmd); // set owner only
                // A field is multi-valued if it is a dynamic-cardinality field of any domain but
                // CHAR, or a list-cardinality CHAR field (a list of strings). For example, a
                // dynamic O_4B field without the nulls-elements flag maps to int and becomes
                // int[]. With that flag it maps to Integer and becomes a List.
                if (fields[j].getCardinality() == SchemaFieldConstants.DYNAMIC_CARDINALITY && fields[j].getDomain() != PrimitiveSchemaClass.CHAR
                        || fields[j].getCardinality() == SchemaFieldConstants.LIST_CARDINALITY && fields[j].getDomain() == PrimitiveSchemaClass.CHAR) {
                    // For a map this is the key type; otherwise it is the element type. Either way
                    // it uses the nulls-elements flag, not the null flag.
                    amd.setValueOrKeyType(mapType(fields[j].getDomain(), hasNullElementsSyntheticField, emf));
                    if (isMap) {
                        // The values field must come right after the keys field. For example,
                        // "scores$keys" followed by "scores$values" gives one attribute "scores"
                        // of type Map, with its key type from the first field and its value type
                        // from the second.
                        if (j + 1 < fields.length && fields[j + 1].getName().endsWith(VALUES_SUFFIX)) {
                            amd.setValueType(mapType(fields[j + 1].getDomain(), fields[j + 1].hasNullElementsSyntheticField(), emf));
                            // The name is cut at the first "$keys", so "scores$keys" becomes
                            // "scores".
                            amd.setName(amd.getName().substring(0, amd.getName().indexOf(KEYS_SUFFIX)));
                            // map type
                            amd.setType(Map.class);
                        } else {
                            throw new RuntimeException("internal error, no values field found");
                        }
                    } else {
                        // A primitive element type gives an array type:
                        // Array.newInstance(long.class, 0).getClass() is long[]. Wrapper, String,
                        // Timestamp and entity element types give List instead.
                        if (amd.getValueOrKeyType() instanceof Class
                                && ((Class) amd.getValueOrKeyType()).isPrimitive()) {
                            amd.setType(Array.newInstance((Class) amd.getValueOrKeyType(), 0).getClass());
                        } else {
                            // list type
                            amd.setType(List.class);
                        }
                    }
                } else if (fields[j].getCardinality() == SchemaFieldConstants.SINGLE_CARDINALITY
                        || fields[j].getCardinality() == SchemaFieldConstants.DYNAMIC_CARDINALITY && fields[j].getDomain() == PrimitiveSchemaClass.CHAR) {
                    // A single value, including a dynamic-cardinality CHAR field (one String),
                    // gets its type from the field's null flag.
                    amd.setType(mapType(fields[j].getDomain(), hasNullSyntheticField, emf));
                } else {
                    // Any other combination of cardinality and domain is rejected.
                    throw new RuntimeException("not impl");
                }

                // set userSchemaField
                amd.setUserSchemaField(createUserSchemaField(model.getDatastoreInfo(), fields[j]));
                // A map attribute also holds a user schema field for its values field, taken from
                // the next datastore field.
                if (isMap) {
                    amd.setValuesUserSchemaField(createUserSchemaField(model.getDatastoreInfo(), fields[j + 1]));
                }

                // init amd and transcriber
                amd.init();
                amd.initInterceptOptimized();
                // The transcribers chosen below are set on the datastore schema fields, not on the
                // attribute. The attribute's category and date flags decide which transcriber is
                // used.
                cmd.addAttribute(amd);

                // timestamp attributes get their transcriber chosen by the attribute's java type
                if (amd.isDate()) {
                    // A single Timestamp value gets a scalar timestamp transcriber. A collection
                    // of timestamps, or map keys of that type, get the object-array variant built
                    // from the field's two null flags. Any other category with a date type is
                    // rejected.
                    if (amd.getCategory() == AttributeMetaData.Category.PRIMITIVE) {
                        fields[j].setTranscriber(new SqlTimestampTranscriber(false, true));
                    } else if (amd.getCategory() == AttributeMetaData.Category.COLLECTION_PRIMITIVES
                            || amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE
                            || amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE) {
                        fields[j].setTranscriber(new SqlTimestampObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, false));
                    } else {
                        throw new RuntimeException("internal error");
                    }
                }
                // Timestamp map values are transcribed on the paired values field at j + 1, using
                // that field's own null flags.
                if (amd.isMapValueDate()) {
                    if (amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE
                            || amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE) {
                        fields[j + 1].setTranscriber(new SqlTimestampObjectArrayTranscriber(fields[j + 1].hasNullSyntheticField(), fields[j + 1].hasNullElementsSyntheticField(), false));
                    } else {
                        throw new RuntimeException("internal error");
                    }
                }

                // Primitive arrays get the transcriber that matches their element type. There is
                // no else branch, so any other element type keeps the transcriber the field
                // already has.
                if (amd.getCategory() == AttributeMetaData.Category.ARRAY_PRIMITIVES) {
                    if (amd.getValueOrKeyType() == byte.class) {
                        fields[j].setTranscriber(new BytePrimitiveArrayTranscriber(hasNullSyntheticField, false));
                    } else if (amd.getValueOrKeyType() == short.class) {
                        fields[j].setTranscriber(new ShortPrimitiveArrayTranscriber(hasNullSyntheticField, false));
                    } else if (amd.getValueOrKeyType() == int.class) {
                        fields[j].setTranscriber(new IntegerPrimitiveArrayTranscriber(hasNullSyntheticField, false));
                    } else if (amd.getValueOrKeyType() == long.class) {
                        fields[j].setTranscriber(new LongPrimitiveArrayTranscriber(hasNullSyntheticField, false));
                    } else if (amd.getValueOrKeyType() == boolean.class) {
                        fields[j].setTranscriber(new BooleanPrimitiveArrayTranscriber(hasNullSyntheticField, false));
                    } else if (amd.getValueOrKeyType() == char.class) {
                        fields[j].setTranscriber(new CharacterPrimitiveArrayTranscriber(hasNullSyntheticField, false));
                    } else if (amd.getValueOrKeyType() == float.class) {
                        fields[j].setTranscriber(new FloatPrimitiveArrayTranscriber(hasNullSyntheticField, false));
                    } else if (amd.getValueOrKeyType() == double.class) {
                        fields[j].setTranscriber(new DoublePrimitiveArrayTranscriber(hasNullSyntheticField, false));
                    }
                }

                // Wrapper collections and wrapper map keys get object-array transcribers. String
                // and Timestamp are left out: timestamps were handled above, and strings keep
                // their existing transcriber. Any other element type in these categories throws.
                if ((amd.getCategory() == AttributeMetaData.Category.COLLECTION_PRIMITIVES
                        || amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE
                        || amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE)
                        && amd.getValueOrKeyType() != String.class
                        && amd.getValueOrKeyType() != Timestamp.class) {

                    if (amd.getValueOrKeyType() == Byte.class) {
                        fields[j].setTranscriber(new ByteObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, false));
                    } else if (amd.getValueOrKeyType() == Short.class) {
                        fields[j].setTranscriber(new ShortObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, false));
                    } else if (amd.getValueOrKeyType() == Integer.class) {
                        fields[j].setTranscriber(new IntegerObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, false));
                    } else if (amd.getValueOrKeyType() == Long.class) {
                        fields[j].setTranscriber(new LongObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, false));
                    } else if (amd.getValueOrKeyType() == Boolean.class) {
                        fields[j].setTranscriber(new BooleanObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, false));
                    } else if (amd.getValueOrKeyType() == Character.class) {
                        fields[j].setTranscriber(new CharacterObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, false));
                    } else if (amd.getValueOrKeyType() == Float.class) {
                        fields[j].setTranscriber(new FloatObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, false));
                    } else if (amd.getValueOrKeyType() == Double.class) {
                        fields[j].setTranscriber(new DoubleObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, false));
                    } else {
                        throw new RuntimeException("not impl: " + amd.getValueOrKeyType());
                    }
                }

                // The same choice is made for map values, on the values field at j + 1, driven by
                // the value type instead of the key type.
                if ((amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE
                        || amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE)
                        && amd.getValueType() != String.class
                        && amd.getValueType() != Timestamp.class) {

                    if (amd.getValueType() == Byte.class) {
                        fields[j + 1].setTranscriber(new ByteObjectArrayTranscriber(fields[j + 1].hasNullSyntheticField(), fields[j + 1].hasNullElementsSyntheticField(), false));
                    } else if (amd.getValueType() == Short.class) {
                        fields[j + 1].setTranscriber(new ShortObjectArrayTranscriber(fields[j + 1].hasNullSyntheticField(), fields[j + 1].hasNullElementsSyntheticField(), false));
                    } else if (amd.getValueType() == Integer.class) {
                        fields[j + 1].setTranscriber(new IntegerObjectArrayTranscriber(fields[j + 1].hasNullSyntheticField(), fields[j + 1].hasNullElementsSyntheticField(), false));
                    } else if (amd.getValueType() == Long.class) {
                        fields[j + 1].setTranscriber(new LongObjectArrayTranscriber(fields[j + 1].hasNullSyntheticField(), fields[j + 1].hasNullElementsSyntheticField(), false));
                    } else if (amd.getValueType() == Boolean.class) {
                        fields[j + 1].setTranscriber(new BooleanObjectArrayTranscriber(fields[j + 1].hasNullSyntheticField(), fields[j + 1].hasNullElementsSyntheticField(), false));
                    } else if (amd.getValueType() == Character.class) {
                        fields[j + 1].setTranscriber(new CharacterObjectArrayTranscriber(fields[j + 1].hasNullSyntheticField(), fields[j + 1].hasNullElementsSyntheticField(), false));
                    } else if (amd.getValueType() == Float.class) {
                        fields[j + 1].setTranscriber(new FloatObjectArrayTranscriber(fields[j + 1].hasNullSyntheticField(), fields[j + 1].hasNullElementsSyntheticField(), false));
                    } else if (amd.getValueType() == Double.class) {
                        fields[j + 1].setTranscriber(new DoubleObjectArrayTranscriber(fields[j + 1].hasNullSyntheticField(), fields[j + 1].hasNullElementsSyntheticField(), false));
                    } else {
                        throw new RuntimeException("not impl: " + amd.getValueOrKeyType());
                    }
                }

                // Whatever transcriber the field ends up with, whether set here or already
                // present, an AbstractTranscriber must carry the same two null flags as the schema
                // field. A mismatch throws.
                if (fields[j].getTranscriber() instanceof AbstractTranscriber) {
                    if (((AbstractTranscriber) fields[j].getTranscriber())._hasNullSyntheticField != hasNullSyntheticField) {
                        throw new RuntimeException("internal error: null-Field");
                    }
                    if (((AbstractTranscriber) fields[j].getTranscriber())._hasNullElementsSyntheticField != hasNullElementsSyntheticField) {
                        throw new RuntimeException("internal error: nulls-Field");
                    }
                }
                // The values field of a map was used together with its keys field, so it is
                // skipped here. The loop's own increment then moves past the pair.
                if (isMap) {
                    j++;
                }
            }
        }

        // set superclass meta data
        for (ClassMetaData cmd : metaData.getAllClassesUnsorted()) {
            // Third pass: a superclass name is resolved by entity name. A parent whose schema
            // class was skipped for lacking "JPA" auxiliary info is not in the metadata, so it
            // fails here.
            if (cmd.getSuperClassName() != null) {
                ClassMetaData superCls = metaData.getClassByEntityName(cmd.getSuperClassName());
                if (superCls == null) {
                    throw new PersistenceException("internal error"); //NOI18N
                }
                cmd.setPersistentSuperClass(superCls);
            }
        }

        // init structures
        for (ClassMetaData cmd : metaData.getAllClassesUnsorted()) {
            // This runs only after the pass above has set every persistent superclass link, so
            // each initializer sees the full chain of parents.
            MetaDataUtils.setInheritedAttributes(cmd);
            MetaDataUtils.setCascadeAttributes(cmd);
            MetaDataUtils.setCollectionMapAndDateAttributes(cmd);
            MetaDataUtils.setEagerFetchAttributes(cmd);
        }

        return metaData;
    }

    /**
     * Maps a schema class to a java type depending on the nullable values.
     */
    private static Type mapType(SchemaClass schemaClass, boolean hasNullSyntheticField, EntityManagerFactory emf) {
        // Each fixed-size primitive domain maps to its wrapper when the flag is set and to its
        // primitive otherwise. For example, O_8B gives Long with the flag and long without it.
        // CHAR and O_TIMESTAMP always map to String and Timestamp, whatever the flag.
        if (schemaClass == PrimitiveSchemaClass.O_8B) {
            return hasNullSyntheticField ? Long.class : Long.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.O_4B) {
            return hasNullSyntheticField ? Integer.class : Integer.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.O_2B) {
            return hasNullSyntheticField ? Short.class : Short.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.O_1B) {
            return hasNullSyntheticField ? Byte.class : Byte.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.O_DOUBLE) {
            return hasNullSyntheticField ? Double.class : Double.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.O_FLOAT) {
            return hasNullSyntheticField ? Float.class : Float.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.O_BOOL) {
            return hasNullSyntheticField ? Boolean.class : Boolean.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.O_U2B) {
            return hasNullSyntheticField ? Character.class : Character.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.CHAR) {
            return String.class;
        } else if (schemaClass == PrimitiveSchemaClass.O_TIMESTAMP) {
            return Timestamp.class;
        } else if (schemaClass instanceof DatastoreSchemaClass) {
            // NULL_DOMAIN maps to Object. Any other datastore class is looked up as a
            // DatabaseClass through the entity manager factory, and it throws if none is found.
            // Schema classes of any other kind are rejected.
            if (schemaClass == SystemSchemaClass.NULL_DOMAIN) {
                return Object.class;
            }
            Type retval = DatabaseClass.forName(schemaClass.getName(), emf);
            if (retval != null) {
                return retval;
            }
            throw new RuntimeException("could not find: " + schemaClass.getName());
        }
        throw new RuntimeException("not impl " + schemaClass.getName());
    }

    /**
     * Creates a new UserSchemaField and resolves it to the datstoreField.
     */
    private static UserSchemaField createUserSchemaField(DatastoreInfo datastoreInfo, DatastoreSchemaField datastoreField) {
        // The user field copies the name, domain and cardinality of the datastore field, then is
        // resolved against the datastore info and that field.
        UserSchemaField field = new UserSchemaField(datastoreField.getName(), datastoreField.getDomain(), datastoreField.getCardinality());
        field.resolve(datastoreInfo, datastoreField);
        return field;
    }

    /**
     * These suffixes mark the two datastore fields that together store one map attribute; the
     * builder removes "$keys" to get the attribute name.
     */
    public static final String KEYS_SUFFIX = "$keys";
    public static final String VALUES_SUFFIX = "$values";

}
