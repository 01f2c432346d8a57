/*
 * Wraps a native key/value string map used for recognizer settings, with the same handle and
 * ownership pattern as StringArray. The public constructor passes the object to
 * edr.createStringMap. Values are set as strings and read back into a caller's StringBuffer, with
 * each call reporting an EDRReturnCode.
 */
package com.ixnotec.edr.jni;

public class StringMap {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected StringMap(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringMap obj) {
    // Returns 0 for null, which is how DictationRecognizer.init and startRecognition pass a
    // missing map.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Destroys the native map only when owned; the handle is zeroed either way, so repeat calls are
   * no-ops.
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

  public StringMap() {
    // Starts empty and unowned before the native create runs.
    this(0,false); 
    edr.createStringMap(this);
  }
  
  protected synchronized void setCPtr(long objectPointer) {
    // Releases any owned map, then takes ownership of the new one unless it is 0.
    delete();
    if (objectPointer != 0) {
      swigCPtr = objectPointer;
      swigCMemOwn = true;  // we own this, so yes true.
    }
  }

  protected synchronized void setCPtrNotOwn(long objectPointer) {
    // Takes a map that stays owned by native code.
    delete();
    if (objectPointer != 0) {
      swigCPtr = objectPointer;
      swigCMemOwn = false; // C++ owns this, so not us. 
    }
  }
  
  protected void finalize() {
    delete();
  }

  private EDRReturnCode destroy() {
    return EDRReturnCode.intToEnum(edrJNI.StringMap_destroy(swigCPtr, this));
  }
  
  /**
   * The value is written into the StringBuffer.
   */
  public EDRReturnCode getValueForKey(String key, StringBuffer value) {
    return EDRReturnCode.intToEnum(edrJNI.StringMap_getValueForKey(swigCPtr, this, key, value));
  }

  /**
   * Both key and value are plain strings; INVALID_KEY and INVALID_VALUE are possible results.
   */
  public EDRReturnCode setValueForKey(String key, String value) {
    return EDRReturnCode.intToEnum(edrJNI.StringMap_setValueForKey(swigCPtr, this, key, value));
  }

}
