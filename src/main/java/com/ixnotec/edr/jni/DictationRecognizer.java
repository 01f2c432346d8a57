/*
 * Wraps a native dictation recognizer behind a long handle and an ownership flag that delete,
 * finalize, setCPtr and setCPtrNotOwn all read and change. The public constructor starts with an
 * empty handle and passes the object to edr.createDictationRecognizer. Each operation passes
 * swigCPtr and this to a matching edrJNI function and turns the int result into an EDRReturnCode.
 * Settings, word sets and id lists go in as their own wrappers through their getCPtr handles.
 */
package com.ixnotec.edr.jni;

public class DictationRecognizer {
  /**
   * Native address of the recognizer; 0 means this wrapper holds no object.
   */
  private long swigCPtr;
  /**
   * True only when delete must destroy the native object; false for empty wrappers and for handles
   * set through setCPtrNotOwn.
   */
  protected boolean swigCMemOwn;

  protected DictationRecognizer(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DictationRecognizer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Safe to repeat: once swigCPtr is 0, later calls, such as finalize after an explicit delete, do
   * nothing. The EDRReturnCode from destroy is discarded.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        destroy();
        swigCMemOwn = false;
      }

      swigCPtr = 0;
    }
  }

  public DictationRecognizer() {
    // Starts empty and unowned, so the delete inside setCPtr or setCPtrNotOwn has nothing to free
    // when a handle is installed.
    this(0,false); 
    edr.createDictationRecognizer(this);
  }
  
  protected synchronized void setCPtr(long objectPointer) {
    // Releases any owned object first so a replaced handle is not leaked; passing 0 leaves the
    // wrapper empty.
    delete();
    if (objectPointer != 0) {
      swigCPtr = objectPointer;
      swigCMemOwn = true;  // we own this, so yes true.
    }
  }

  protected synchronized void setCPtrNotOwn(long objectPointer) {
    delete();
    if (objectPointer != 0) {
      swigCPtr = objectPointer;
      swigCMemOwn = false; // C++ owns this, so not us. 
    }
  }
  
  protected void finalize() {
    delete();
  }

  private EDRReturnCode destroy() {
    // Reached only from delete, while swigCPtr is still nonzero.
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_destroy(swigCPtr, this));
  }
  
  public EDRReturnCode init(StringMap initialSettings) {
    // A null initialSettings is passed as handle 0 through StringMap.getCPtr.
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_init(swigCPtr, this, StringMap.getCPtr(initialSettings), initialSettings));
  }

  public EDRReturnCode finish() {
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_finish(swigCPtr, this));
  }
  
  public EDRReturnCode startRecognition(IDictationRecognizerListener callback) {
    // Like every call here, intToEnum throws IllegalArgumentException if the native side returns a
    // code that no EDRReturnCode constant holds.
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_startRecognition__SWIG_0(swigCPtr, this, callback));
  }

  public EDRReturnCode startRecognition(StringMap recognitionSettings, IDictationRecognizerListener callback) {
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_startRecognition__SWIG_1(swigCPtr, this, StringMap.getCPtr(recognitionSettings), recognitionSettings, callback));
  }

  public EDRReturnCode stopRecognition() {
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_stopRecognition(swigCPtr, this));
  }

  public EDRReturnCode cancelRecognition() {
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_cancelRecognition(swigCPtr, this));
  }

  /**
   * Takes raw bytes; edr.JNIPushShortAudio is the variant that takes short samples.
   */
  public EDRReturnCode pushAudio(byte[] audioBuffer) {
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_pushAudio(swigCPtr, this, audioBuffer));
  }

  public EDRReturnCode resetSpeakerProfile() {
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_resetSpeakerProfile(swigCPtr, this));
  }

  public EDRReturnCode registerWordSet(WordSet content) {
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_registerWordSet(swigCPtr, this, WordSet.getCPtr(content), content));
  }

  public EDRReturnCode unregisterWordSet(String id) {
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_unregisterWordSet(swigCPtr, this, id));
  }

  public EDRReturnCode getRegisteredWordSets(StringArray ids) {
    // The ids array is an output: its handle is passed so the native side can fill it.
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_getRegisteredWordSets(swigCPtr, this, StringArray.getCPtr(ids), ids));
  }

  public EDRReturnCode buildWordSets(StringArray ids) {
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_buildWordSets(swigCPtr, this, StringArray.getCPtr(ids), ids));
  }

  public EDRReturnCode unbuildWordSets() {
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_unbuildWordSets(swigCPtr, this));
  }

  public EDRReturnCode sleep() {
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_sleep(swigCPtr, this));
  }

  public EDRReturnCode wake() {
    return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_wake(swigCPtr, this));
  }

}
