/*
 * Output holder for an int result, used by StringArray.getSize and WordSet.getOptions; it starts
 * at 0.
 */
package com.ixnotec.edr.jni;

public class MutableInteger {
  public void setValue(int newValue) { _value = newValue; }
  public int getValue() { return _value; }

  private int _value = 0;
}
