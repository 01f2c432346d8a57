/*
 * Base for serializable word sets, holding a required non-null identifier and an int of options
 * that subclasses inherit unchanged. Both fields are final and set once in the constructor, and
 * the fixed serialVersionUID lets Util's byte-array round trip read objects written by this same
 * class.
 */
package com.ixnotec.edr.androidservice.internal;

import com.ixnotec.edr.androidservice.IWordSet;

import java.io.Serializable;

public abstract class WordSet implements Serializable, IWordSet {
    /**
     * Changing this value makes byte arrays written before the change fail to deserialize.
     */
    private static final long serialVersionUID = 8783249050295443894L;
    private final String      mId;
    private final int         mOptions;
    
    public WordSet(String id, int options) {
        super();
        // Only the id is validated; options are stored as given with no range check.
        if (id == null) {
            throw new IllegalArgumentException("Id cannot be null");
        }
        mId = id;
        mOptions = options;
    }
    
    /**
     * Returns WordSet identifier.
     * 
     * @return WordSet identifier.
     */
    public String getId() {
        return mId;
    };
    
    /**
     * Returns WordSet options.
     * 
     * @return WordSet options.
     */
    public int getOptions() {
        return mOptions;
    }
}
