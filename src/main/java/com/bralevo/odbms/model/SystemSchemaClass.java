/*
 * Defines the three built-in datastore system classes (a null placeholder, class and attribute) as
 * fixed singletons, and formats field domains, type codes and cardinalities as text. A static
 * block first creates the three SystemSchemaClass instances in CLASSES, then attaches each real
 * class's SystemSchemaField list through setFields. setFields gives each field a running storage
 * offset and indexes it by qualified name. Lookups then go through the shared field array by
 * simple name or through the map by qualified name. The string helpers join a domain name or
 * numeric type code with a cardinality suffix, so a dynamic reference to class prints as
 * "->class[]".
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Representation of a datastore system class.
 */
public final class SystemSchemaClass extends AbstractSystemSchemaClass implements DatastoreSchemaClass
{

    private static final Logger LOGGER = PackageHelper.getLogger();

    /* PREDEFINING THE CLASSES */

    static final SystemSchemaClass[] CLASSES;

    /**
     * A null domain and not and actual class.  This class is used for
     * placeholding null objects and classes which are not present.
     */
    public static final DatastoreSchemaClass NULL_DOMAIN;
    /**
     * The datastore system class class.
     */
    public static final DatastoreSchemaClass CLASS;
    /**
     * The datastore system class attribute.
     */
    public static final DatastoreSchemaClass ATTRIBUTE;


    /* FIELD SUPPORT METHODS */

    /**
     * Convenience method for returning string version of the system or user
     * field's type.
     *
     * @param field the field to return its type value.
     * @return a non null string representation of the passed datastore class.
     */
    public final static String getDomainAsString(SchemaField field)
    {
        // Delegates to the two-argument form, so a field and a bare domain/cardinality pair give
        // the same text.
        return getDomainAsString(field.getDomain(), field.getCardinality());
    }

    /**
     * Builds the text as optional "->" marker, domain name, then an optional cardinality suffix.
     * For example, domain CLASS with DYNAMIC_CARDINALITY gives "->class[]", and CLASS with
     * SINGLE_CARDINALITY gives just "->class".
     */
    public final static String getDomainAsString(SchemaClass domain, int cardinality)
    {
        StringBuffer buffer = new StringBuffer();

        // A missing domain is shown as a reference to the placeholder class, giving
        // "->NULL_DOMAIN" plus any suffix.
        if (domain == null)
        {
            buffer.append("->");
            buffer.append(NULL_DOMAIN.getName());
        }
        else if (!domain.isPrimitive())
        {
            // Non-primitive domains are references to other objects, so they get the "->" marker
            // in front of the class name.
            buffer.append("->");
            buffer.append(domain.getName());
        }
        else
        {
            // Primitive domains print their bare name with no marker.
            buffer.append(domain.getName());
        }
        // Single cardinality is the default and prints no suffix, so the "[1]" case of
        // getCardinalityAsString never appears in this output. Cardinality 0, as on the prevvsn
        // field, falls to the default branch and prints "[0]".
        if (cardinality != SchemaFieldConstants.SINGLE_CARDINALITY)
        {
            buffer.append(getCardinalityAsString(cardinality));
        }

        return buffer.toString();
    }

    /**
     * Same output shape as getDomainAsString, but starts from a raw byte type code instead of a
     * schema class. For example, code 6 with cardinality 4 gives "o_4b[4]".
     */
    public final static String getTypeAsString(byte type, int cardinality)
    {
        StringBuffer buffer = new StringBuffer();

        // Code 0 prints only the reference marker "->" with no class name, since the code carries
        // none. Code 10 and any other unlisted code fall to the default branch and print "?".
        switch (type)
        {
            case 1:
                buffer.append("char");
                break;
            case 2:
                buffer.append("o_1b");
                break;
            case 3:
                buffer.append("o_u1b");
                break;
            case 4:
                buffer.append("o_2b");
                break;
            case 5:
                buffer.append("o_u2b");
                break;
            case 6:
                buffer.append("o_4b");
                break;
            case 7:
                buffer.append("o_u4b");
                break;
            case 8:
                buffer.append("o_8b");
                break;
            case 9:
                buffer.append("o_u8b");
                break;
            case 11:
                buffer.append("o_bool");
                break;
            case 12:
                buffer.append("o_date");
                break;
            case 13:
                buffer.append("o_double");
                break;
            case 14:
                buffer.append("o_float");
                break;
            case 15:
                buffer.append("o_interval");
                break;
            case 16:
                buffer.append("o_time");
                break;
            case 17:
                buffer.append("o_timestamp");
                break;
            case 0:
                buffer.append("->");
                break;
            default:
                buffer.append("?");
                break;
        }
        // Same suffix rule as in getDomainAsString: single cardinality adds nothing.
        if (cardinality != SchemaFieldConstants.SINGLE_CARDINALITY)
        {
            buffer.append(getCardinalityAsString(cardinality));
        }

        return buffer.toString();
    }

    /**
     * Maps the three negative and unit sentinel values from SchemaFieldConstants to fixed text.
     * Any other value is treated as a fixed element count and printed in brackets.
     */
    static String getCardinalityAsString(int cardinality)
    {
        StringBuffer buffer = new StringBuffer();

        switch (cardinality)
        {
            case SchemaFieldConstants.SINGLE_CARDINALITY:
                buffer.append("[1]");
                break;
            case SchemaFieldConstants.DYNAMIC_CARDINALITY:
                buffer.append("[]");
                break;
            case SchemaFieldConstants.LIST_CARDINALITY:
                buffer.append("[list]");
                break;
            // A fixed count such as 16 prints "[16]". Zero or an unlisted negative number also
            // lands here, for example "[0]" or "[-3]".
            default:
                buffer.append('[');
                buffer.append(cardinality);
                buffer.append(']');
                break;
        }

        return buffer.toString();
    }


    /* STATIC CONSTRUCTOR */

    static
    {
        // All three classes must exist before any field is built, because the fields name
        // CLASSES[0], [1] and [2] as owners and domains. Index order is fixed: 0 is the null
        // domain, 1 is class, 2 is attribute. The storage length given here must equal the sum
        // that setFields computes. For class it is 8+8+8+4+8+4+8+8+4+4+4+4+4+8+8+8 = 100. Its
        // memory offsets step by 4 from 0 to 60, so its memory length is 60+4 = 64.
        CLASSES = new SystemSchemaClass[]{
                new SystemSchemaClass("NULL_DOMAIN", 0L, 0, 0, 0, 0),
                new SystemSchemaClass("class", 1L, 100, 64, 0, 7),
                new SystemSchemaClass("attribute", 2L, 76, 48, 0, 3)};

        // Fields are listed in storage order, because setFields derives each storage offset from
        // the fields before it. For example, name takes 0 to 8, supclses 8 to 16, subclses 16 to
        // 24, numattrs 24 to 28, and attrs starts at 28. The last constructor argument is the
        // memory offset, not the storage offset. prevvsn is given cardinality 0, so its
        // SystemSchemaField builds no transcriber.
        CLASSES[1].setFields(new SystemSchemaField[]{
                new SystemSchemaField("name",
                                      18L,
                                      CLASSES[1],
                                      PrimitiveSchemaClass.CHAR,
                                      SchemaFieldConstants.DYNAMIC_CARDINALITY,
                                      4, 8, 512, 0),
                new SystemSchemaField("supclses",
                                      19L,
                                      CLASSES[1], CLASSES[1],
                                      SchemaFieldConstants.DYNAMIC_CARDINALITY,
                                      4, 8, SchemaFieldConstants.NULL_NOT_ALLOWED, 4),
                new SystemSchemaField("subclses",
                                      20L,
                                      CLASSES[1], CLASSES[1],
                                      SchemaFieldConstants.DYNAMIC_CARDINALITY,
                                      4, 8, SchemaFieldConstants.NULL_NOT_ALLOWED, 8),
                new SystemSchemaField("numattrs",
                                      21L,
                                      CLASSES[1],
                                      PrimitiveSchemaClass.O_4B,
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 4, 512, 12),
                new SystemSchemaField("attrs",
                                      22L,
                                      CLASSES[1], CLASSES[2],
                                      SchemaFieldConstants.DYNAMIC_CARDINALITY,
                                      4, 8, SchemaFieldConstants.NULL_NOT_ALLOWED, 16),
                new SystemSchemaField("nummeths",
                                      23L,
                                      CLASSES[1],
                                      PrimitiveSchemaClass.O_4B,
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 4, 512, 20),
                new SystemSchemaField("meths",
                                      24L,
                                      CLASSES[1], CLASSES[0],
                                      SchemaFieldConstants.DYNAMIC_CARDINALITY,
                                      4, 8, SchemaFieldConstants.NULL_NOT_ALLOWED, 24),
                new SystemSchemaField("defaultval",
                                      25L,
                                      CLASSES[1],
                                      PrimitiveSchemaClass.CHAR,
                                      SchemaFieldConstants.DYNAMIC_CARDINALITY,
                                      4, 8, 512, 28),
                new SystemSchemaField("memlen",
                                      26L,
                                      CLASSES[1],
                                      PrimitiveSchemaClass.O_4B,
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 4, 512, 32),
                new SystemSchemaField("storlen",
                                      27L,
                                      CLASSES[1],
                                      PrimitiveSchemaClass.O_4B,
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 4, 512, 36),
                new SystemSchemaField("status",
                                      28L,
                                      CLASSES[1],
                                      PrimitiveSchemaClass.O_4B,
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 4, 512, 40),
                new SystemSchemaField("storseg",
                                      29L,
                                      CLASSES[1],
                                      PrimitiveSchemaClass.O_4B,
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 4, 512, 44),
                new SystemSchemaField("storcls",
                                      30L,
                                      CLASSES[1],
                                      PrimitiveSchemaClass.O_4B,
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 4, 512, 48),
                new SystemSchemaField("auxinfo",
                                      31L,
                                      CLASSES[1],
                                      PrimitiveSchemaClass.CHAR,
                                      SchemaFieldConstants.DYNAMIC_CARDINALITY,
                                      4, 8, 512, 52),
                new SystemSchemaField("auxobj",
                                      32L,
                                      CLASSES[1], CLASSES[0],
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 8, SchemaFieldConstants.NULL_NOT_ALLOWED, 56),
                new SystemSchemaField("prevvsn",
                                      33L,
                                      CLASSES[1],
                                      PrimitiveSchemaClass.O_U1B,
                                      0,
                                      4, 8, 512, 60)});
        
        // Attribute storage lengths sum to 8+8+8+8+4+4+4+8+4+4+8+8 = 76, and its memory offsets
        // step by 4 up to 44, giving a memory length of 48. Its three dynamic fields (name,
        // initval, auxinfo) match the count of 3 passed to its constructor.
        CLASSES[2].setFields(new SystemSchemaField[]{
                new SystemSchemaField("name",
                                      34L,
                                      CLASSES[2],
                                      PrimitiveSchemaClass.CHAR,
                                      SchemaFieldConstants.DYNAMIC_CARDINALITY,
                                      4, 8, 512, 0),
                new SystemSchemaField("attrid",
                                      35L,
                                      CLASSES[2], CLASSES[2],
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 8, SchemaFieldConstants.NULL_NOT_ALLOWED, 4),
                new SystemSchemaField("classid",
                                      36L,
                                      CLASSES[2], CLASSES[1],
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 8, SchemaFieldConstants.NULL_NOT_ALLOWED, 8),
                new SystemSchemaField("domain",
                                      37L,
                                      CLASSES[2], CLASSES[1],
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 8, SchemaFieldConstants.NULL_NOT_ALLOWED, 12),
                new SystemSchemaField("repfactor",
                                      38L,
                                      CLASSES[2],
                                      PrimitiveSchemaClass.O_4B,
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 4, 512, 16),
                new SystemSchemaField("memlen",
                                      39L,
                                      CLASSES[2],
                                      PrimitiveSchemaClass.O_4B,
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 4, 512, 20),
                new SystemSchemaField("storlen",
                                      40L,
                                      CLASSES[2],
                                      PrimitiveSchemaClass.O_4B,
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 4, 512, 24),
                new SystemSchemaField("initval",
                                      41L,
                                      CLASSES[2],
                                      PrimitiveSchemaClass.O_U1B,
                                      SchemaFieldConstants.DYNAMIC_CARDINALITY,
                                      4, 8, 512, 28),
                new SystemSchemaField("status",
                                      42L,
                                      CLASSES[2],
                                      PrimitiveSchemaClass.O_4B,
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 4, 512, 32),
                new SystemSchemaField("offset",
                                      43L,
                                      CLASSES[2],
                                      PrimitiveSchemaClass.O_4B,
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 4, 512, 36),
                new SystemSchemaField("auxinfo",
                                      44L,
                                      CLASSES[2],
                                      PrimitiveSchemaClass.O_U1B,
                                      SchemaFieldConstants.DYNAMIC_CARDINALITY,
                                      4, 8, 512, 40),
                new SystemSchemaField("auxobj",
                                      45L,
                                      CLASSES[2], CLASSES[0],
                                      SchemaFieldConstants.SINGLE_CARDINALITY,
                                      4, 8, SchemaFieldConstants.NULL_NOT_ALLOWED, 44)});

        // The public constants are assigned last, after both field lists are attached. Until this
        // point they are unset, which is why the field definitions above refer to CLASSES by
        // index. CLASSES[0] never receives setFields, so the placeholder's field array stays null.
        NULL_DOMAIN = CLASSES[0];
        CLASS = CLASSES[1];
        ATTRIBUTE = CLASSES[2];
    }


    /* DATA */

    /**
     * The collection of all datastore system class fields.
     */
    private DatastoreSchemaField[] _fields;

    /**
     * The map of qualified field names to database fields.
     */
    private Map _fieldMap = new HashMap();

    /**
     * Number of dynamic fields for this datastore class.  Dynamic fields have
     * cardinalities that represent collections of fields.
     */
    private int _dynamicFieldCount;


    /* ACCESSORS */

    public DatastoreSchemaField[] getDeclaredFields()
    {
        // All three field accessors return the same internal array without copying it. A caller
        // that writes into the result changes this shared system class for everyone.
        return _fields;
    }

    public DatastoreSchemaField[] getFields()
    {
        return _fields;
    }

    public DatastoreSchemaField[] getAllFields()
    {
        return _fields;
    }

    /**
     * Keyed by the qualified "owner::name" form built in SystemSchemaField, for example
     * "class::name". A bare name such as "name" finds nothing here; use findField for that.
     */
    public DatastoreSchemaField getField(String qualifiedFieldname)
    {
        return (DatastoreSchemaField) _fieldMap.get(qualifiedFieldname);
    }

    public DatastoreSchemaField getDeclaredField(String fieldName)
    {
        return findField(fieldName);
    }

    /**
     * Linear scan by simple name that returns the first match, or null when none matches. This
     * needs a non-null field array, which only class and attribute have.
     */
    public DatastoreSchemaField findField(String fieldName)
    {
        for (int i = 0; i < _fields.length; i++)
        {
            if (_fields[i].getName().equals(fieldName))
            {
                return _fields[i];
            }
        }

        return null;
    }

    /**
     * Counts only fields with DYNAMIC_CARDINALITY. For class this is 7 (name, supclses, subclses,
     * attrs, meths, defaultval, auxinfo). prevvsn, with cardinality 0, is not counted.
     */
    public int getDynamicFieldCount()
    {
        return _dynamicFieldCount;
    }


    /* SCHEMA MODEL METHODS */

    public DatastoreObject getInstance(DatastoreManager dsmgr, long loid, boolean isNew)
    {
        // Ignores isNew and always builds a new DatastoreObject bound to the manager's primary
        // datastore, whatever node is asked.
        return new DatastoreObject(loid, dsmgr.getPrimaryDatastoreInfo());
    }
    
    public boolean isSystem()
    {
        return true;
    }

    public int getQueryTypeCode()
    {
        return 10;
    }


    /* UTILITY METHODS */

    /**
     * Set the field objects used by this class.
     */
    private void setFields(SystemSchemaField[] fields)
    {
        // Stores the array itself, not a copy, so the caller's array becomes this class's field
        // list.
        _fields = fields;
        // Running total of storage lengths. Each field's offset is the sum of the lengths of all
        // fields before it.
        int storageLength = 0;
        for (int i = 0; i < fields.length; i++)
        {
            // Written straight to the package-private field, which replaces the -1 that
            // SystemSchemaField starts with. A field shared by two classes would end up with the
            // offset of the last class it was added to.
            fields[i]._storageOffset = storageLength;
            if (LOGGING) LOGGER.log(Level.FINEST, "Storage offset for field is [{0}]", new Integer(fields[i].getStorageOffset()));
            // After the loop this total equals the sum of all field lengths, 100 for class. It is
            // not kept, so the storageLength given to the constructor must be kept equal to it by
            // hand.
            storageLength += fields[i]._storageLength;
            // A duplicate qualified name would overwrite the earlier map entry. The array,
            // however, would still hold both fields.
            _fieldMap.put(fields[i].getQualifiedName(), fields[i]);
        }
    }

    /**
     * Obtain an instance of the class.
     */
    private SystemSchemaClass(String name, long loid, int storageLength, int memoryLength, int status, int dynamicFieldCount)
    {
        // The dynamic field count is kept here rather than derived from the fields, because
        // setFields runs only after construction. It must match the DYNAMIC_CARDINALITY fields
        // later attached.
        super(name, loid, storageLength, memoryLength, status);
        _dynamicFieldCount = dynamicFieldCount;
    }

}
