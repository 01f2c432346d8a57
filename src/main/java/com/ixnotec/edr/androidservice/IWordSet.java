package com.ixnotec.edr.androidservice;

/**
 * Interface providing access to construct and work with word sets.
 */
public interface IWordSet {

    /**
     * Retrieve type identifier of the word set. For example "DEFAULT".
     * 
     * @return Wordset type
     */
    public String getId();

    /**
     * Clear all the words from the wordset.
     */
    public void clear();

    /**
     * Retrieve format options configured for the word set.
     * 
     * @return Wordset format options.
     * @see WordSetFactory#OPTIONS_BUILD_ON_SERVICE_STARTUP
     */
    public int getOptions();
}
