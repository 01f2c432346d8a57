/*
 * Callback set through edr.EDRRegisterLogCallback, which receives the source file, line and text
 * of each log entry.
 */
package com.ixnotec.edr.jni;

public interface ILogListener {
  public void log(String file, int line, String contents);
}
