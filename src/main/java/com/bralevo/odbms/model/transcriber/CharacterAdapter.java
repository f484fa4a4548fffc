/*
 * Registers char, Character, char[] and Character[] against the O_U2B schema class and hands out
 * the matching transcriber for a single value, a primitive array or an object array. Each factory
 * method passes its null-handling flags unchanged to the new transcriber's constructor.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class CharacterAdapter extends AbstractTranscriberAdapter {
    /**
     * Empty DynamicType tagged with type code 5, the same element code that
     * CharacterObjectArrayTranscriber passes to its superclass.
     */
    static final DynamicType NULL = new DynamicType(null, (byte) 5);

    CharacterAdapter() {
        super(new Class[]{
            char.class,
            Character.class,
            char[].class,
            Character[].class
        }, PrimitiveSchemaClass.O_U2B);
    }

    @Override
    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        return new CharacterTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        return new CharacterPrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        return new CharacterObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
    }
}
