package com.ixnotec.edr.androidservice;

/**
 * Interface providing access to default word sets.
 */
public interface IWordSetDefault extends IWordSet {

    /**
     * Add word to word set.
     * 
     * @param words
     *            Word(s) comprising the item to be added.
     */
    public void addItem(String words);
}
