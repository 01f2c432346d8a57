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
     * @param firstName
     *            First name.
     * @param lastName
     *            Last name.
     * @param company
     *            Company name.
     * @param prompt
     *            a phrase such as "Call John Smith".
     */
    public void addContact(String firstName, String lastName, String company, String prompt, String homeMobile);
}
