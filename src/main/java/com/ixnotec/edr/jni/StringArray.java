/*
 * Wraps a native string list behind a handle and an ownership flag that delete, finalize and the
 * two setters share. The public constructor starts empty and passes the object to
 * edr.createStringArray. Reads fill caller-supplied holders, and every result comes back as an
 * EDRReturnCode. Other wrappers pass it on through getCPtr when the native side must fill or read
 * it.
 */
package com.ixnotec.edr.jni;

public class StringArray {
  /**
   * Native address of the list; 0 means empty, and getCPtr also returns 0 for a null wrapper.
   */
  private long swigCPtr;
  /**
   * Set only by setCPtr; delete destroys the native list only while this is true.
   */
  protected boolean swigCMemOwn;

  protected StringArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Idempotent: after the first call swigCPtr is 0, so a later finalize does nothing.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        destroy();
        swigCMemOwn = false;
      }

      swigCPtr = 0;
    }
  }

  public StringArray() {
    // Empty and unowned at first, so the setters' delete has nothing to free.
    this(0,false); 
    edr.createStringArray(this);
  }
  
  protected synchronized void setCPtr(long objectPointer) {
    // Frees any owned list before taking the new handle; 0 leaves it empty.
    delete();
    if (objectPointer != 0) {
      swigCPtr = objectPointer;
      swigCMemOwn = true;  // we own this, so yes true.
    }
  }

  protected synchronized void setCPtrNotOwn(long objectPointer) {
    // Same swap, but the new list is left for native code to free.
    delete();
    if (objectPointer != 0) {
      swigCPtr = objectPointer;
      swigCMemOwn = false; // C++ owns this, so not us. 
    }
  }
  
  /**
   * Falls back to delete when the wrapper is collected.
   */
  protected void finalize() {
    delete();
  }

  private EDRReturnCode destroy() {
    return EDRReturnCode.intToEnum(edrJNI.StringArray_destroy(swigCPtr, this));
  }
  
  /**
   * Writes the element count into size; valid indexes run from 0 to count-1.
   */
  public EDRReturnCode getSize(MutableInteger size) {
    return EDRReturnCode.intToEnum(edrJNI.StringArray_getSize(swigCPtr, this, size));
  }

  /**
   * The text is written into the given StringBuffer, not returned.
   */
  public EDRReturnCode getStringAtIndex(int index, StringBuffer string) {
    return EDRReturnCode.intToEnum(edrJNI.StringArray_getStringAtIndex(swigCPtr, this, index, string));
  }

  public EDRReturnCode push(String string) {
    return EDRReturnCode.intToEnum(edrJNI.StringArray_push(swigCPtr, this, string));
  }

  public EDRReturnCode clear() {
    return EDRReturnCode.intToEnum(edrJNI.StringArray_clear(swigCPtr, this));
  }

}
