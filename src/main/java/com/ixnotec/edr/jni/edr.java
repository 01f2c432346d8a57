/*
 * Static entry points over edrJNI. The create functions are called by the wrapper constructors and
 * receive the Java wrapper itself, so the native side can install its handle. Other calls register
 * the log callback, turn return codes into text and push short audio. Each native int result goes
 * through EDRReturnCode.intToEnum, which throws on an unknown code.
 */
package com.ixnotec.edr.jni;

public class edr {

/**
 *   Register log callback for EDR logging
 *
 *   @param      callback    an ILogListener object
 */
  public static void EDRRegisterLogCallback(ILogListener callback) {
    // Only the listener object is passed; no return code is reported.
    edrJNI.EDRRegisterLogCallback(callback);
  }

/**
 *   createStringArray
 *   Create function for StringArray Objects
 *
 *   @param [in,out]   strarray    target StringArray object
 *
 *   @return   native return code
 */
  public static EDRReturnCode createStringArray(StringArray strarray) {
    // Called from the StringArray constructor, which discards this result.
    return EDRReturnCode.intToEnum(edrJNI.createStringArray(strarray));
  }

/**
 *   createStringMap
 *   Create function for StringMap Objects
 *
 *   @param [in,out]   map    target StringMap
 *
 *   @return   native return code
 */
  public static EDRReturnCode createStringMap(StringMap map) {
    // Called from the StringMap constructor, which discards this result.
    return EDRReturnCode.intToEnum(edrJNI.createStringMap(map));
  }

/**
 *   createDictationRecognizer
 *   Create function for DictationRecognizer Objects
 *
 *   @param [in,out]   recognizer    target DictationRecognizer object
 *
 *   @return   native return code
 */
  public static EDRReturnCode createDictationRecognizer(DictationRecognizer recognizer) {
    // Called from the DictationRecognizer constructor, which discards this result.
    return EDRReturnCode.intToEnum(edrJNI.createDictationRecognizer(recognizer));
  }

/**
 *   createWordSetContact
 *   Create function for WordSetContact Objects
 *
 *   @param [in,out]   wordSet    target WordSetContact object
 *
 *   @return   native return code
 */
  public static EDRReturnCode createWordSetContact(WordSetContact wordSet) {
    return EDRReturnCode.intToEnum(edrJNI.createWordSetContact(wordSet));
  }

/**
 *   createWordSetDefault
 *   Create Function for WordSetDefault Objects
 *
 *   @param [in,out]   wordSet    WordSetDefault object
 *
 *   @return   native return code
 */
  public static EDRReturnCode createWordSetDefault(WordSetDefault wordSet) {
    return EDRReturnCode.intToEnum(edrJNI.createWordSetDefault(wordSet));
  }

/**
 *   JNIEDRReturnCodeToString
 *   Function to retrieve string representation of EDR Return Code
 *
 *   @param [in]     code     EDR return code
 *   @param [in,out] string   receives the string value
 *
 *   @return   native return code
 */
  public static EDRReturnCode JNIEDRReturnCodeToString(EDRReturnCode code, StringBuffer string) {
    // The enum goes down as its int through enumToInt, so a null code throws NullPointerException.
    return EDRReturnCode.intToEnum(edrJNI.JNIEDRReturnCodeToString(code.enumToInt(), string));
  }

/**
 *   push short audio
 *   Provides the audio data as shorts
 *
 *   @param [in,out]   recognizer      target DictationRecognizer object
 *   @param [in]       audioBuffer     audio data
 *
 *   @return   native return code
 */
  public static EDRReturnCode JNIPushShortAudio(DictationRecognizer recognizer, short[] audioBuffer) {
    // A null recognizer is passed as handle 0 through DictationRecognizer.getCPtr.
    return EDRReturnCode.intToEnum(edrJNI.JNIPushShortAudio(DictationRecognizer.getCPtr(recognizer), recognizer, audioBuffer));
  }

}
