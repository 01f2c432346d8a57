/*
 * An Event subtype for audio sample information. It keeps its own handle while the Event base gets
 * the upcast handle from EventAudioSampleInfo_SWIGUpcast.
 */
package com.ixnotec.edr.jni;

public class EventAudioSampleInfo extends Event {
  private long swigCPtr;

  protected EventAudioSampleInfo(long cPtr, boolean cMemoryOwn) {
    super(edrJNI.EventAudioSampleInfo_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(EventAudioSampleInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * An owned handle cannot be freed from Java: ownership is cleared and
   * UnsupportedOperationException is thrown, skipping super.delete. An unowned handle is zeroed
   * and the base is released.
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
   * The power value is written into dbfs; read it only after the returned code is checked.
   */
  public EDRReturnCode getPowerdBFS(MutableFloat dbfs) {
    return EDRReturnCode.intToEnum(edrJNI.EventAudioSampleInfo_getPowerdBFS(swigCPtr, this, dbfs));
  }

}
