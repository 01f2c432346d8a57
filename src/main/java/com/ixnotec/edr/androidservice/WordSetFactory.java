/*
 * Public entry point that builds word sets from the internal package and returns them through the
 * IWordSetContact and IWordSetDefault interfaces. The options value is a bit mask that the word
 * set keeps and reports through getOptions.
 */
package com.ixnotec.edr.androidservice;

import com.ixnotec.edr.androidservice.internal.WordSetContact;
import com.ixnotec.edr.androidservice.internal.WordSetDefault;

/**
 * Factory for creating WordSet objects
 */
public class WordSetFactory {

    /**
     * Build the wordset only when the service starts.
     */
    public final static int OPTIONS_BUILD_ON_SERVICE_STARTUP = 0x01;

    /**
     * Create a contact word set.
     * 
     * @return WordSet object.
     */
    public static IWordSetContact createWordSetContact(String id, int options) {
        // The id and options are passed through unchanged; for example, options 0x01 sets
        // OPTIONS_BUILD_ON_SERVICE_STARTUP.
        return new WordSetContact(id, options);
    }

    /**
     * Create a default word set.
     * 
     * @return WordSet object.
     */
    public static IWordSetDefault createWordSetDefault(String id, int options) {
        return new WordSetDefault(id, options);
    }
}
