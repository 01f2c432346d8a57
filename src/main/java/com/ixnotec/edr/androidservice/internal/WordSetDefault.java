/*
 * A word set holding distinct string items in a HashSet, so adding an existing item has no effect
 * and iteration order does not follow insertion order.
 */
package com.ixnotec.edr.androidservice.internal;

import com.ixnotec.edr.androidservice.IWordSetDefault;

import java.util.HashSet;
import java.util.Iterator;

public class WordSetDefault extends WordSet implements IWordSetDefault {
    private static final long serialVersionUID = 2370272656088866902L;
    
    private HashSet<String>   mContent         = new HashSet<String>();
    
    public WordSetDefault(String id, int options) {
        super(id, options);
    }
    
    /**
     * Live iterator over the set; its remove deletes the item from this word set.
     */
    public Iterator<String> getContent() {
        return mContent.iterator();
    }
    
    public void clear() {
        mContent.clear();
    }
    
    public void addItem(String item) {
        mContent.add(item);
    }
}
