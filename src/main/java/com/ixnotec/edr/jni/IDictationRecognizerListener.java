/*
 * Callback passed to DictationRecognizer.startRecognition; it receives an Event, such as
 * EventResults or EventAudioSampleInfo.
 */
package com.ixnotec.edr.jni;

public interface IDictationRecognizerListener {
  public void eventCallback(Event event);
}
