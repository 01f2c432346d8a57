/*
 * Maps the native integer results of every wrapper call to Java constants. Values follow
 * declaration order from SUCCESS at 0, so the order must match the native codes.
 */
package com.ixnotec.edr.jni;

public enum EDRReturnCode {
  /**
   * SUCCESS(0) sets the counter to 1, so FAILED=1, NOT_INITIALIZED=2, and so on up to
   * INVALID_FILE_FORMAT=17. Inserting a constant in the middle shifts every value after it.
   */
  EDRRETURNCODE_SUCCESS(0),
  EDRRETURNCODE_FAILED,
  EDRRETURNCODE_NOT_INITIALIZED,
  EDRRETURNCODE_INVALID_PARAMETER,
  EDRRETURNCODE_INVALID_IN_CURRENT_STATE,
  EDRRETURNCODE_AUDIO_DATA_DISCARDED,
  EDRRETURNCODE_NOT_IN_VALID_RANGE,
  EDRRETURNCODE_UNSUPPORTED_LANGUAGE,
  EDRRETURNCODE_INVALID_LANGUAGE_SETTINGS,
  EDRRETURNCODE_INVALID_KEY,
  EDRRETURNCODE_INVALID_VALUE,
  EDRRETURNCODE_INVALID_SETTING,
  EDRRETURNCODE_WORDSET_ALREADY_REGISTERED,
  EDRRETURNCODE_WORDSET_NOT_REGISTERED,
  EDRRETURNCODE_WORSETS_ALREADY_BUILT,
  EDRRETURNCODE_COULD_NOT_OPEN_FILE,
  EDRRETURNCODE_COULD_NOT_OPEN_FILE_WRITE,
  EDRRETURNCODE_INVALID_FILE_FORMAT;

  public final int enumToInt() { return swigValue; }
  private final int swigValue;

  private EDRReturnCode(int swigValue) {
    this.swigValue = swigValue;
    NextValue._nextValue = swigValue+1;
  }

  /**
   * A nested holder is used because an enum constructor may not read the enum's own non-constant
   * static fields.
   */
  private static class NextValue {
    private static int _nextValue = 0;
  }
  
  private int getIntValue() { return swigValue; }

  /**
   * Every wrapper passes its native result through here; a code outside 0 to 17 throws
   * IllegalArgumentException.
   */
  public static EDRReturnCode intToEnum(int swigValue) {
    for (EDRReturnCode swigEnum : EDRReturnCode.class.getEnumConstants())
      if (swigEnum.getIntValue() == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("Undefined enumeration value in " + EDRReturnCode.class + " for integer '" + swigValue + "'.");
  }

  private EDRReturnCode() {
    swigValue = NextValue._nextValue++;
  }
}
