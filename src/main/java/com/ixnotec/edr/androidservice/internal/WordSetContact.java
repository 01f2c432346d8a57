/*
 * A word set whose content is a list of contacts, each stored as a map from short field keys to
 * name parts. Each addContact call builds one map from its non-null arguments, and the list keeps
 * insertion order and allows duplicate contacts. Because the list and maps are ArrayList, HashMap
 * and String, the object passes Util's class filter when read back.
 */
package com.ixnotec.edr.androidservice.internal;

import com.ixnotec.edr.androidservice.IWordSetContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WordSetContact extends WordSet implements IWordSetContact {
    private static final long                 serialVersionUID   = 222064389562179674L;
    
    /**
     * Map keys used by addContact; readers of getContent must look up name parts by these keys.
     */
    public static final String                CONTACT_FULLNAME   = "fu";
    public static final String                CONTACT_FIRSTNAME  = "fn";
    public static final String                CONTACT_LASTNAME   = "ln";
    public static final String                CONTACT_MIDDLENAME = "mn";
    public static final String                CONTACT_NICKNAME   = "nn";
    
    private ArrayList<HashMap<String, String>> mContent           = new ArrayList<HashMap<String, String>>();
    
    public WordSetContact(String id, int options) {
        super(id, options);
    }
    
    /**
     * Returns a live iterator over the internal list, so its remove changes this word set, and
     * adding a contact during iteration makes the iterator throw ConcurrentModificationException.
     */
    public Iterator<HashMap<String, String>> getContent() {
        return mContent.iterator();
    }
    
    public void addContact(String fullName, String firstName, String lastName, String middleName, String nickName) {
        HashMap<String, String> contact = new HashMap<String, String>();
        if (fullName != null) {
            contact.put(CONTACT_FULLNAME, fullName);
        }
        if (firstName != null) {
            contact.put(CONTACT_FIRSTNAME, firstName);
        }
        if (lastName != null) {
            contact.put(CONTACT_LASTNAME, lastName);
        }
        if (middleName != null) {
            contact.put(CONTACT_MIDDLENAME, middleName);
        }
        if (nickName != null) {
            contact.put(CONTACT_NICKNAME, nickName);
        }
        // A call with all five names null adds nothing; for example addContact(null, "Ann", null,
        // null, null) adds the single map {fn=Ann}.
        if (contact.size() > 0) {
            mContent.add(contact);
        }
    }
    
    public void clear() {
        mContent.clear();
    }
}
