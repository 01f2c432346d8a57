/*
 * Base of the events that the native recognizer raises, such as EventResults and
 * EventAudioSampleInfo. It holds the upcast native handle and its ownership flag. getType writes
 * the event's kind into a caller's EDRMutableRecognizerEvent, which tells the subclass apart.
 */
package com.ixnotec.edr.jni;

public class Event {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected Event(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Event obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Events belong to the native side: an owned handle cannot be freed from Java, so ownership is
   * cleared and UnsupportedOperationException is thrown. An unowned handle is zeroed.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }

      swigCPtr = 0;
    }
  }

  /**
   * The kind is written into type; read it only after the returned code is checked.
   */
  public EDRReturnCode getType(EDRMutableRecognizerEvent type) {
    return EDRReturnCode.intToEnum(edrJNI.Event_getType(swigCPtr, this, type));
  }

}
