/*
 * An Event subtype that carries recognition results. It keeps its own handle while the Event base
 * gets the upcast handle from EventResults_SWIGUpcast.
 */
package com.ixnotec.edr.jni;

public class EventResults extends Event {
  private long swigCPtr;

  protected EventResults(long cPtr, boolean cMemoryOwn) {
    super(edrJNI.EventResults_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(EventResults obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Owned events throw UnsupportedOperationException once ownership is cleared, before
   * super.delete runs. Unowned ones zero the handle and release the base.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }

      swigCPtr = 0;
    }

    super.delete();
  }

  /**
   * Fills the given StringArray; read its entries with getSize and getStringAtIndex.
   */
  public EDRReturnCode getResults(StringArray results) {
    return EDRReturnCode.intToEnum(edrJNI.EventResults_getResults(swigCPtr, this, results));
  }

}
