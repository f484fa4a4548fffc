/*
 * Registers Locale and Locale[] with the string-based transcriber base and supplies the
 * transcribers for them: LocaleTranscriber for single values and LocaleObjectArrayTranscriber for
 * arrays, each given the null-marker flags it is asked for. No primitive-array factory is
 * overridden here.
 */
package com.bralevo.odbms.model.transcriber;

import java.util.Locale;

final class LocaleAdapter extends AbstractStringTranscriberAdapter {

    LocaleAdapter() {
        super(new Class[] { Locale.class, Locale[].class });
    }

    @Override
    public final Transcriber newObjectTranscriber(
            boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        return new LocaleTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    public final Transcriber newObjectArrayTranscriber(
            boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        return new LocaleObjectArrayTranscriber(hasNullSyntheticField,
                hasNullElementsSyntheticField, useDefaultAsNull);
    }
}
