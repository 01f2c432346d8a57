/*
 * Maps native recognizer event codes to Java constants numbered by declaration order.
 */
package com.ixnotec.edr.jni;

public enum EDRRecognizerEvent {
  /**
   * No explicit values, so RESULTS=0, END_OF_RECOGNITION=1 and AUDIO_SAMPLE_INFORMATION=2;
   * reordering changes the mapping.
   */
  EDRRECOGNIZEREVENT_RESULTS,
  EDRRECOGNIZEREVENT_END_OF_RECOGNITION,
  EDRRECOGNIZEREVENT_AUDIO_SAMPLE_INFORMATION;

  public final int enumToInt() { return swigValue; }
  private final int swigValue;

  /**
   * Not used by any constant here, but it moves the counter so that a later constant would
   * continue from an explicit value.
   */
  private EDRRecognizerEvent(int swigValue) {
    this.swigValue = swigValue;
    NextValue._nextValue = swigValue+1;
  }

  private static class NextValue {
    private static int _nextValue = 0;
  }
  
  private int getIntValue() { return swigValue; }

  /**
   * Linear search over the three constants; any other int throws.
   */
  public static EDRRecognizerEvent intToEnum(int swigValue) {
    for (EDRRecognizerEvent swigEnum : EDRRecognizerEvent.class.getEnumConstants())
      if (swigEnum.getIntValue() == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("Undefined enumeration value in " + EDRRecognizerEvent.class + " for integer '" + swigValue + "'.");
  }

  private EDRRecognizerEvent() {
    swigValue = NextValue._nextValue++;
  }
}
