/*
 * Looks up the converter used to transcribe a value, either by Java class or by schema primitive
 * domain. It keeps two static tables, both filled once in the static initializer. registerAdapter
 * fills the class table from each adapter's supported types, and getAdapter reads it with a
 * fallback up the superclass chain. getSystemAdapter reads the domain table, and
 * getSupportedFieldTypes exposes the class keys.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TranscriberAdapterFactory {
    /**
     * Maps each supported Java class to the adapter instance that handles it, keyed by every entry
     * of that adapter's getSupportedTypes.
     */
    private static final Map _adapters= new HashMap();
    /**
     * Maps a PrimitiveSchemaClass domain to an adapter; every value put here is cast to
     * SystemTranscriberAdapter on lookup, so each must implement it.
     */
    private static final Map _primitiveAdapters= new HashMap(31);

    static {
        registerAdapter(new BooleanAdapter());
        registerAdapter(new CharacterAdapter());
        registerAdapter(new DoubleAdapter());
        registerAdapter(new FloatAdapter());
        // The integral adapters registered by class get the signed domains; the unsigned and
        // date/time variants exist only in the domain table below.
        registerAdapter(new ByteAdapter(PrimitiveSchemaClass.O_1B));
        registerAdapter(new IntegerAdapter(PrimitiveSchemaClass.O_4B));
        registerAdapter(new LongAdapter(PrimitiveSchemaClass.O_8B));
        registerAdapter(new ShortAdapter(PrimitiveSchemaClass.O_2B));
        registerAdapter(new StringAdapter());
        registerAdapter(new EnumAdapter());
        registerAdapter(new Enum2Adapter());
        registerAdapter(new DateAdapter());
        registerAdapter(new SqlDateAdapter());
        registerAdapter(new SqlTimeAdapter());
        registerAdapter(new SqlTimestampAdapter());
        registerAdapter(new Enum2ObjectArrayTranscriberAdapter());
        registerAdapter(new EnumObjectArrayTranscriberAdapter());
        registerAdapter(new LocaleAdapter());
        registerAdapter(new BigIntegerAdapter());
        registerAdapter(new BigDecimalAdapter());

        _primitiveAdapters.put(PrimitiveSchemaClass.CHAR, new StringAdapter());
        _primitiveAdapters.put(PrimitiveSchemaClass.O_BOOL, new BooleanAdapter());
        _primitiveAdapters.put(PrimitiveSchemaClass.O_1B, new ByteAdapter(PrimitiveSchemaClass.O_1B));
        _primitiveAdapters.put(PrimitiveSchemaClass.O_U1B, new ByteAdapter(PrimitiveSchemaClass.O_U1B));
        _primitiveAdapters.put(PrimitiveSchemaClass.O_2B, new ShortAdapter(PrimitiveSchemaClass.O_2B));
        // The unsigned two-byte domain is served by CharacterAdapter, not a ShortAdapter.
        _primitiveAdapters.put(PrimitiveSchemaClass.O_U2B, new CharacterAdapter());
        _primitiveAdapters.put(PrimitiveSchemaClass.O_4B, new IntegerAdapter(PrimitiveSchemaClass.O_4B));
        _primitiveAdapters.put(PrimitiveSchemaClass.O_U4B, new IntegerAdapter(PrimitiveSchemaClass.O_U4B));
        _primitiveAdapters.put(PrimitiveSchemaClass.O_8B, new LongAdapter(PrimitiveSchemaClass.O_8B));
        _primitiveAdapters.put(PrimitiveSchemaClass.O_U8B, new LongAdapter(PrimitiveSchemaClass.O_U8B));
        _primitiveAdapters.put(PrimitiveSchemaClass.O_FLOAT, new FloatAdapter());
        _primitiveAdapters.put(PrimitiveSchemaClass.O_DOUBLE, new DoubleAdapter());

        // Date and time domains reuse the integer and long adapters, with the domain passed in to
        // tell them apart.
        _primitiveAdapters.put(PrimitiveSchemaClass.O_DATE, new IntegerAdapter(PrimitiveSchemaClass.O_DATE));
        _primitiveAdapters.put(PrimitiveSchemaClass.O_TIME, new IntegerAdapter(PrimitiveSchemaClass.O_TIME));
        _primitiveAdapters.put(PrimitiveSchemaClass.O_TIMESTAMP, new LongAdapter(PrimitiveSchemaClass.O_TIMESTAMP));
        _primitiveAdapters.put(PrimitiveSchemaClass.O_INTERVAL, new LongAdapter(PrimitiveSchemaClass.O_INTERVAL));

        // These domains resolve to an adapter rather than null, so callers get an
        // UnsupportedTypeAdapter instead of a missing entry.
        _primitiveAdapters.put(PrimitiveSchemaClass.O_BCD, new UnsupportedTypeAdapter());
        _primitiveAdapters.put(PrimitiveSchemaClass.O_PTR, new UnsupportedTypeAdapter());
    }

    /**
     * Null entries in the supported types are skipped; the same adapter class may re-register a
     * type and simply replaces the earlier instance, while a different class for the same type
     * throws after the put.
     */
    public static void registerAdapter(TranscriberAdapter adapter) {
        Class[] types= adapter.getSupportedTypes();
        synchronized (_adapters) {
            for (int i= 0; i < types.length; i++) {
                if (types[i] != null) {
                    Object old= _adapters.put(types[i], adapter);
                    if (old != null && old.getClass() != adapter.getClass()) {
                        throw new RuntimeException("Type '" + old.getClass().toString() +
                            "' was already registered as adapter for '" + types[i].toString() + "'.");
                    }
                }
            }
        }
    }

    /**
     * Tries the exact class, then walks getSuperclass until a match or Object's parent; interfaces
     * are not consulted, so a type reachable only through an interface yields null, and a null
     * type fails at getSuperclass.
     */
    public static TranscriberAdapter getAdapter(Class type) {
        TranscriberAdapter adapter= (TranscriberAdapter) _adapters.get(type);
        if (adapter == null) {
            Class superclass= type.getSuperclass();
            while (superclass != null && adapter == null) {
                adapter= (TranscriberAdapter) _adapters.get(superclass);
                superclass= superclass.getSuperclass();
            }
        }
        return adapter;
    }

    /**
     * Returns null for a domain with no entry, for example one not listed in the static block.
     */
    public static SystemTranscriberAdapter getSystemAdapter(PrimitiveSchemaClass domain) {
        Object adapter= _primitiveAdapters.get(domain);
        return (SystemTranscriberAdapter) adapter;
    }

    /**
     * The result is a read-only view over the live key set, so later registerAdapter calls show up
     * in it.
     */
    public static Set getSupportedFieldTypes() {
        return Collections.unmodifiableSet(_adapters.keySet());
    }

}
