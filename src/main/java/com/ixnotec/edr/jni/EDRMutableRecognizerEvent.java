/*
 * Holds a recognizer event value as a plain int that can change after construction.
 */
package com.ixnotec.edr.jni;

public class EDRMutableRecognizerEvent {
  private int swigValue;

  public EDRRecognizerEvent toEDRRecognizerEvent() { return EDRRecognizerEvent.intToEnum(swigValue); }
  public EDRMutableRecognizerEvent() {
    // -1 matches no EDRRecognizerEvent constant, so toEDRRecognizerEvent throws
    // IllegalArgumentException while this value is unchanged.
    this.swigValue = -1;
  }
}
