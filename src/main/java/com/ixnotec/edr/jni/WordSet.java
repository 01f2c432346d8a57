/*
 * Base for native word sets. Its handle and ownership fields are protected so that the subclasses'
 * constructors and setters can fill them. It has no finalize of its own; WordSetContact and
 * WordSetDefault add one that calls delete.
 */
package com.ixnotec.edr.jni;

public class WordSet {
  protected long swigCPtr;
  protected boolean swigCMemOwn;

  /**
   * Java defaults leave swigCPtr at 0 and unowned until a subclass sets them.
   */
  protected WordSet() {
  }
  
  /**
   * Public, unlike the other wrappers, so DictationRecognizer.registerWordSet can pass any
   * subclass's handle.
   */
  public static long getCPtr(WordSet obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Frees the native set only when owned, then zeroes the handle; repeat calls do nothing.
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

  private EDRReturnCode destroy() {
    return EDRReturnCode.intToEnum(edrJNI.WordSet_destroy(swigCPtr, this));
  }

  /**
   * Gives the set the id later used by unregisterWordSet and buildWordSets.
   */
  public EDRReturnCode init(String id, long options) {
    return EDRReturnCode.intToEnum(edrJNI.WordSet_init(swigCPtr, this, id, options));
  }

  public EDRReturnCode getId(StringBuffer id) {
    return EDRReturnCode.intToEnum(edrJNI.WordSet_getId(swigCPtr, this, id));
  }

  public EDRReturnCode getOptions(MutableInteger option) {
    return EDRReturnCode.intToEnum(edrJNI.WordSet_getOptions(swigCPtr, this, option));
  }

  public EDRReturnCode clear() {
    return EDRReturnCode.intToEnum(edrJNI.WordSet_clear(swigCPtr, this));
  }

}
