/*
 * Output holder for a float result, such as EventAudioSampleInfo.getPowerdBFS; it starts at 0.0.
 */
package com.ixnotec.edr.jni;

public class MutableFloat {
  public void setValue(float newValue) { _value = newValue; }
  public float getValue() { return _value; }

  private float _value = 0.0f;
}
