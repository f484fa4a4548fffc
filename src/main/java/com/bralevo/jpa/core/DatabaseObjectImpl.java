/*
 * A generic entity instance that keeps its attribute values in one array, indexed by each
 * attribute's absolute number, and reads its class metadata through the owning DatabaseClassImpl.
 * getValue and setValue ask the state manager, when one is attached, to load values on read and
 * mark attributes dirty on write; setValue also checks the type of the assigned value. The _vjpa
 * methods let the persistence core attach a state manager, set the id and intercept flag, and copy
 * values in and out through DataCollector and DataProvider by position. Equality and hash code
 * depend only on the loid.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.generic.DatabaseClass;
import com.bralevo.jpa.generic.DatabaseObject;
import com.bralevo.jpa.util.ClassUtils;
import com.bralevo.odbms.DatastoreLoid;

import java.lang.reflect.Type;
import java.util.Map;

import javax.persistence.PersistenceException;

/**
 * This is a low level implementation of the DatabaseObject.
 */

public final class DatabaseObjectImpl implements PersistenceCapable, DatabaseObject {

    /**
     * Null while the object is not managed; in that case getValue and setValue touch only the
     * value array.
     */
    private StateManager sm;

    /**
     * Used only for attributes with optimized interception: a value of 1 makes getValue load the
     * whole object first, and any non-zero value makes setValue mark the attribute dirty.
     */
    private byte intercept;

    private long id;

    private final DatabaseClassImpl clazz;

    /**
     * Sized in the constructor to the number of all attributes; slots are addressed by absolute
     * attribute number, not by position in the metadata array.
     */
    private final Object[] fieldValues;

    /**
     * With no state manager the stored slot is returned unchanged. With optimized interception,
     * the object is loaded as a whole only when intercept is 1, and the slot is then read
     * directly. Otherwise the state manager receives the current slot value, and its result is
     * written back before it is returned, so later reads see the loaded value.
     */
    public Object getValue(DatabaseFieldImpl field) {
        AttributeMetaData amd = field.getMetaData();
        int fieldId = amd.getAbsAttributeNo();
        if (sm == null) {
            return fieldValues[fieldId];
        }
        if (amd.isOptimizedInterception()) {
            if (intercept == 1) {
                sm.load();
            }
            return fieldValues[fieldId];
        }
        Object value = sm.load(amd.getAbsAttributeNo(), fieldValues[fieldId]);
        fieldValues[fieldId] = value;
        return value;
    }

    /**
     * Dirty marking happens before the type check, so a rejected value still leaves the attribute
     * marked dirty. A non-null value is stored only if the declared type is assignable from the
     * value's type, or if ClassUtils.isWrapperFor accepts the value's type against the declared
     * type. Null skips the check and is always stored.
     */
    public void setValue(DatabaseFieldImpl field, Object value) {
        AttributeMetaData amd = field.getMetaData();
        if (sm != null) {
            if (amd.isOptimizedInterception()) {
                if (intercept != 0) {
                    sm.markDirty(amd.getAbsAttributeNo());
                }
            } else {
                sm.markDirty(amd.getAbsAttributeNo());
            }
        }

        if (value != null) {
            // A generic object is checked by its DatabaseClass rather than its Java class, so it
            // can match reference attributes declared with a DatabaseClass.
            Type t = value instanceof DatabaseObjectImpl ?
                    ((DatabaseObject) value).getType() : value.getClass();
            if (!ClassUtils.isAssignableFrom(amd.getType(), t) &&
                    !ClassUtils.isWrapperFor(t, amd.getType())) {
                throw new PersistenceException("A value of type '"
                        + ClassUtils.getName(t) + "' can not be assigned to a "
                        + "field of type '"
                        + ClassUtils.getName(amd.getType()) + "'");
            }
        }
        fieldValues[amd.getAbsAttributeNo()] = value;
    }

    public long getLoid() {
        return id;
    }

    /**
     * Reads the metadata through clazz, so clazz must be non-null and carry metadata; every slot
     * starts as null.
     */
    public DatabaseObjectImpl(DatabaseClassImpl clazz) {
        this.clazz = clazz;
        fieldValues = new Object[cmd().getAllAttributes().length];
    }

    public DatabaseClass getType() {
        return clazz;
    }

    public ClassMetaData getClassMetaData() {
        return cmd();
    }

    public StateManager _vjpaGetStateManager() {
        return sm;
    }

    public void _vjpaSetStateManager(StateManager sm) {
        this.sm = sm;
    }

    public byte _vjpaGetIntercept() {
        return intercept;
    }

    public void _vjpaSetIntercept(byte intercept) {
        this.intercept = intercept;
    }

    public void _vjpaSetId(long loid) {
        id = loid;
    }

    public long _vjpaGetId() {
        return id;
    }

    /**
     * No version is kept: the setter discards its argument and the getter always returns 0.
     */
    public void _vjpaSetVersion(int version) {
    }

    public int _vjpaGetVersion() {
        return 0;
    }

    /**
     * Instances are built through the constructor with their DatabaseClassImpl, so this factory
     * hook always throws.
     */
    public PersistenceCapable _vjpaNewInstance() {
        throw new RuntimeException(
                "internal error, should not be called");
    }

    /**
     * Writes each attribute to the collector at its position i in the metadata array, taking the
     * value from the slot at its absolute number. A primitive attribute with a null slot is
     * written as zero or false, e.g. an unset int field becomes 0. Strings are passed as they are,
     * and every other type goes to setObject.
     */
    public void _vjpaMarshal(DataCollector dataCollector) {
        AttributeMetaData[] amds = cmd().getAllAttributes();
        for (int i = 0; i < amds.length; i++) {
            AttributeMetaData amd = amds[i];
            Object val = fieldValues[amd.getAbsAttributeNo()];
            Type type = amd.getType();
            if (type == byte.class) {
                dataCollector.setByte(i, val == null ? 0 : ((Byte) val).byteValue());
            } else if (type == short.class) {
                dataCollector.setShort(i, val == null ? 0 : ((Short) val).shortValue());
            } else if (type == int.class) {
                dataCollector.setInt(i, val == null ? 0 : ((Integer) val).intValue());
            } else if (type == long.class) {
                dataCollector.setLong(i, val == null ? 0 : ((Long) val).longValue());
            } else if (type == char.class) {
                dataCollector.setChar(i, val == null ? 0 : ((Character) val).charValue());
            } else if (type == boolean.class) {
                dataCollector.setBoolean(i, val == null ? false : ((Boolean) val).booleanValue());
            } else if (type == float.class) {
                dataCollector.setFloat(i, val == null ? 0 : ((Float) val).floatValue());
            } else if (type == double.class) {
                dataCollector.setDouble(i, val == null ? 0 : ((Double) val).doubleValue());
            } else if (type == String.class) {
                dataCollector.setString(i, (String) val);
            } else {
                dataCollector.setObject(i, val);
            }
        }
    }

    /**
     * Mirror of _vjpaMarshal: position i in the provider fills the slot at the attribute's
     * absolute number, and primitives are boxed when stored. Both methods must walk
     * getAllAttributes in the same order.
     */
    public void _vjpaUnmarshal(DataProvider dataProvider) {
        AttributeMetaData[] amds = cmd().getAllAttributes();
        for (int i = 0; i < amds.length; i++) {
            AttributeMetaData amd = amds[i];
            Type type = amd.getType();
            int index = amd.getAbsAttributeNo();
            if (type == byte.class) {
                fieldValues[index] = dataProvider.getByte(i);
            } else if (type == short.class) {
                fieldValues[index] = dataProvider.getShort(i);
            } else if (type == int.class) {
                fieldValues[index] = dataProvider.getInt(i);
            } else if (type == long.class) {
                fieldValues[index] = dataProvider.getLong(i);
            } else if (type == char.class) {
                fieldValues[index] = dataProvider.getChar(i);
            } else if (type == boolean.class) {
                fieldValues[index] = dataProvider.getBoolean(i);
            } else if (type == float.class) {
                fieldValues[index] = dataProvider.getFloat(i);
            } else if (type == double.class) {
                fieldValues[index] = dataProvider.getDouble(i);
            } else if (type == String.class) {
                fieldValues[index] = dataProvider.getString(i);
            } else {
                fieldValues[index] = dataProvider.getObject(i);
            }
        }
    }

    /**
     * Direct slot access with no state manager call, no dirty marking and no type check.
     */
    public void _vjpaSetAttribute(int absAttrNo, Object value) {
        fieldValues[absAttrNo] = value;
    }

    public Object _vjpaGetAttribute(int absAttrNo) {
        return fieldValues[absAttrNo];
    }

    /**
     * Compares only loids, so the class is ignored and two instances whose id is still 0 compare
     * equal.
     */
    public boolean equals(Object other) {
        if (other instanceof DatabaseObjectImpl) {
            if (((DatabaseObjectImpl) other).id == id) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The int cast keeps only the low 32 bits of the loid; equal loids therefore still give equal
     * hashes.
     */
    public int hashCode() {
        return (int) id;
    }

    /**
     * Prints the entity name and loid, then each attribute as name: value. A null reference prints
     * null. A single reference prints the entity name of the attribute's declaring class with the
     * target's loid. A multi-valued reference prints only its element types, with key=value for
     * maps, and never its elements. A non-reference attribute prints its slot.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(cmd().getEntityName() + " ["
                + DatastoreLoid.asString(id) + "] {");
        AttributeMetaData[] amds = cmd().getAllAttributes();
        for (int i = 0; i < amds.length; i++) {
            AttributeMetaData amd = amds[i];
            sb.append(amd.getName());
            sb.append(": ");
            if (amd.getCategory().isReference) {
                Object fieldValue = fieldValues[amd.getAbsAttributeNo()];
                if (fieldValue == null) {
                    sb.append("null");
                } else if (amd.getCategory().isSingleValued) {
                    sb.append(amd.getDeclaringClass().getEntityName() + " ["
                            + DatastoreLoid.asString(((DatabaseObjectImpl) fieldValue).id) + "]");
                } else {
                    Object keyT = amd.getValueOrKeyType();
                    sb.append("{");
                    if (keyT instanceof DatabaseClass) {
                        sb.append(amd.getDeclaringClass()
                                .getEntityName());
                    } else {
                        sb.append(keyT);
                    }
                    if (amd.getType() == Map.class) {
                        sb.append("=");
                        Object valueT = amd.getValueType();
                        if (valueT instanceof DatabaseClass) {
                            sb.append(amd.getDeclaringClass()
                                    .getEntityName());
                        } else {
                            sb.append(valueT);
                        }
                    }
                    sb.append("}");
                }
            } else {
                sb.append(fieldValues[amd.getAbsAttributeNo()]);
            }
            sb.append("; ");
        }
        sb.append("}");
        return sb.toString();
    }

    public DatabaseClass getDatabaseClass() {
        return clazz;
    }

    /**
     * The metadata is fetched from clazz on each call and is not cached in this object.
     */
    private ClassMetaData cmd() {
        return clazz.getMetaData();
    }
}
