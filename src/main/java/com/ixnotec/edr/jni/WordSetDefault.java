/*
 * A word set of plain items. It is created natively through edr.createWordSetDefault and filled
 * with addItem.
 */
package com.ixnotec.edr.jni;

public class WordSetDefault extends WordSet {

  public WordSetDefault() {
    // Empty and unowned before the native create, so the setters' delete is a no-op.
    swigCMemOwn = false;
    swigCPtr = 0;
    edr.createWordSetDefault(this);
  }

  protected synchronized void setCPtr(long objectPointer) {
    // An owned set is released before the handle is replaced.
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
   * Adds one item string to the set.
   */
  public EDRReturnCode addItem(String item) {
    return EDRReturnCode.intToEnum(edrJNI.WordSetDefault_addItem(swigCPtr, this, item));
  }
}
