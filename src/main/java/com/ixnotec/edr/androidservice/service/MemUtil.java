/*
 * Writes the current process's memory mapping tables from /proc/self/smaps or /proc/self/maps to
 * the debug log, one log call per line. Open and read errors are logged at error level and end the
 * dump early. The reader is closed in every case, and close failures are ignored.
 */
package com.ixnotec.edr.androidservice.service;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class MemUtil {

	private static final Logger mLogger = new Logger("MemUtil");
	
	/**
	 * Dump whole /proc/self/smaps.
	 **/
	public static void dumpSMaps() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/self/smaps"));

			String line = null;
			// readLine returns null at end of file, which both skips the log call and ends the
			// loop.
			do {
				line = reader.readLine();
				if (line != null) {
					mLogger.debug(line);
				}
			} while (line != null);
		} catch (FileNotFoundException e) {
			mLogger.error(e.getMessage());
		} catch (IOException e) {
			mLogger.error(e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	
	/**
	 * Dump whole /proc/self/maps.
	 **/
	public static void dumpMaps() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/self/maps"));

			String line = null;
			do {
				line = reader.readLine();
				if (line != null) {
					mLogger.debug(line);
				}
			} while (line != null);
		} catch (FileNotFoundException e) {
			mLogger.error(e.getMessage());
		} catch (IOException e) {
			mLogger.error(e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
