/*
 * A word set of contact names. It is created natively through edr.createWordSetContact and filled
 * one contact at a time with addContact.
 */
package com.ixnotec.edr.jni;

public class WordSetContact extends WordSet {
  public WordSetContact() {
    // Cleared before the native create so the setters' delete finds nothing to free.
    swigCMemOwn = false;
    swigCPtr = 0;
    edr.createWordSetContact(this);
  }

 protected synchronized void setCPtr(long objectPointer) {
    // The base delete releases any owned set before the new handle is stored.
    super.delete();
    if (objectPointer != 0) {
      swigCPtr = objectPointer;
      swigCMemOwn = true;  // we own this, so yes true.
    }
  }

  protected synchronized void setCPtrNotOwn(long objectPointer) {
    super.delete();
    if (objectPointer != 0) {
      swigCPtr = objectPointer;
      swigCMemOwn = false; // C++ owns this, so not us. 
    }
  }
  
  /**
   * Collection triggers delete.
   */
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    super.delete();
  }
  
  /**
   * Adds one contact given as up to five name forms.
   */
  public EDRReturnCode addContact(String fullName, String firstName, String lastName, String middleName, String nickName) {
    return EDRReturnCode.intToEnum(edrJNI.WordSetContact_addContact(swigCPtr, this, fullName, firstName, lastName, middleName, nickName));
  }
}
