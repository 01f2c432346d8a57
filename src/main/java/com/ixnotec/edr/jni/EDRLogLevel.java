/*
 * Maps native log levels to Java constants; FATAL is pinned at 1 and each later constant takes the
 * next integer.
 */
package com.ixnotec.edr.jni;

public enum EDRLogLevel {
  EDRLOGLEVEL_FATAL(1),
  EDRLOGLEVEL_ERROR(),
  EDRLOGLEVEL_WARNING(),
  EDRLOGLEVEL_INFO(),
  EDRLOGLEVEL_DEBUG(),
  EDRLOGLEVEL_TRACE();

  public final int enumToInt() { return swigValue; }
  private final int swigValue;

  private EDRLogLevel(int swigValue) {
    this.swigValue = swigValue;
    // FATAL(1) sets the counter to 2, so ERROR=2, WARNING=3, INFO=4, DEBUG=5, TRACE=6.
    NextValue._nextValue = swigValue+1;
  }

  /**
   * A nested class holds the counter because an enum constructor may not read the enum's own
   * non-constant static fields.
   */
  private static class NextValue {
    private static int _nextValue = 0;
  }
  
  private int getIntValue() { return swigValue; }

  /**
   * Linear search; an unknown value such as 0 or 7 throws instead of returning null.
   */
  public static EDRLogLevel intToEnum(int swigValue) {
    for (EDRLogLevel swigEnum : EDRLogLevel.class.getEnumConstants())
      if (swigEnum.getIntValue() == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("Undefined enumeration value in " + EDRLogLevel.class + " for integer '" + swigValue + "'.");
  }

  private EDRLogLevel() {
    swigValue = NextValue._nextValue++;
  }
}
