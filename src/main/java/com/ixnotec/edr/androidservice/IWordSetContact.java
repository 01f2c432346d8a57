package com.ixnotec.edr.androidservice;

/**
 * Interface providing access to construct and work with contact word sets.
 */
public interface IWordSetContact extends IWordSet {
    // The ID for the Contact List WordSet type.
    public final static String ID = "contacts";

    /**
     * Add contact to word set.
     * 
     * @param fullName
     *            Full name.
     * @param firstName
     *            First name.
     * @param lastName
     *            Last name.
     * @param middleName
     *            Middle name.
     * @param nickName
     *            Nickname.
     */
    public void addContact(String fullName, String firstName, String lastName, String middleName, String nickName);
}
