/*
 * Persists the service's settings in a private SharedPreferences file: the last loaded datapack
 * language, the last sleep state, a sticky-service flag and a set of initial settings.
 * setInitialValues trims each key and value and, except for the sticky flag, prefixes the key with
 * "initialSettings:". getInitialValues strips that prefix again when reading the entries back.
 * getStickyServiceEnabled reads the flag as a string and parses it with getBooleanValue.
 */
package com.ixnotec.edr.androidservice.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Preferences {

	private static final Logger mLogger = new Logger(Preferences.class.getSimpleName());
	private static final String mSharedPreferencesFile = "com.ixnotec.edr.androidservice.service";
	private static final String LATEST_DATAPACK_LOADED_KEY = "latestDatapackLoaded";
	private static final String LAST_SLEEP_STATE_KEY = "startInSleepState";
	private static final String STICKY_SERVICE_ENABLED = "stickyServiceEnabled";
	private static final String EDR_INITIAL_SETTINGS_PREFIX = "initialSettings:";
	private SharedPreferences mPreferences = null;


	/**
	 * MODE_PRIVATE limits the file to this application. The context is used only for this lookup.
	 */
	Preferences(Context service){
		//accessing shared preferences file
		mPreferences = service.getSharedPreferences(mSharedPreferencesFile, Context.MODE_PRIVATE);
	}

	public String getLatestDatapackLanguageCode() {
		String datapackLanguage = null;
		if(mPreferences != null) {
			datapackLanguage = mPreferences.getString(LATEST_DATAPACK_LOADED_KEY, "");
			if(!datapackLanguage.contentEquals("")) {
				mLogger.info("Latest loaded language was '" +  datapackLanguage + "'.");
			}
			else {
				mLogger.info("No latest loaded language defined.");	
			}
			// The key is read twice. The first read uses an empty default only to choose the log
			// message. The second uses a null default, so callers get null rather than "" when no
			// language has been saved.
			datapackLanguage = mPreferences.getString(LATEST_DATAPACK_LOADED_KEY, null);
		}
		else {
			mLogger.info("No latest loaded language defined.");
		}
		return datapackLanguage;
	}

	/**
	 * The result is true only when a non-null code was committed. commit writes synchronously and
	 * its result is passed through, so a failed write also returns false.
	 */
	public boolean saveLatestDatapackLanguageCode(String languageCode) {
		boolean result = false;
		if((mPreferences != null) && (languageCode != null)) {
			Editor preferencesEditor = mPreferences.edit();
			preferencesEditor.putString(LATEST_DATAPACK_LOADED_KEY, languageCode);
			result = preferencesEditor.commit();
			if(result) {
				mLogger.info("Latest loaded language saved '" + languageCode + "'."); 
			}
		}
		return result;
	}

	/**
	 * If nothing has been saved yet, the result is true.
	 */
	public boolean getLastSleepState() {
		boolean state = true;
		if(mPreferences != null) {
			state = mPreferences.getBoolean(LAST_SLEEP_STATE_KEY, true);
		}
		return state;
	}


	public void setLastSleepState(boolean state) {
		if(mPreferences != null) {
			Editor preferencesEditor = mPreferences.edit();
			preferencesEditor.putBoolean(LAST_SLEEP_STATE_KEY, state);
			preferencesEditor.commit();
		}
	}
	
	/**
	 * The flag is stored as a string by setInitialValues, so it is parsed with getBooleanValue. An
	 * absent key leaves the result false. An unparsable value such as "yes" also leaves it false,
	 * after the error is logged.
	 */
	public boolean getStickyServiceEnabled() {
		boolean isEnabled = false;
		if(mPreferences != null) {
			Map<String, ?> settingsMap = mPreferences.getAll();
			Set<String> settingsKeySet = settingsMap.keySet();
			Iterator<String> settingsKeySetIterator = settingsKeySet.iterator();
			while(settingsKeySetIterator.hasNext()) {
				String key = settingsKeySetIterator.next();
				if(key.compareTo(STICKY_SERVICE_ENABLED) == 0) {
					String value = (String) settingsMap.get(key);
					try {
						isEnabled = Preferences.getBooleanValue(value);
					}
					catch(Exception e) {
						mLogger.error("Received invalid value for '" +STICKY_SERVICE_ENABLED+"'. Reason: "+e.getMessage());
					}
					break;
				}
			}
		}

		return isEnabled;
	}

	/**
	 * All entries go through one editor and a single commit. Entries whose value is null are
	 * skipped. For example, {" volume ":"5"} is stored as "initialSettings:volume"="5". "
	 * stickyServiceEnabled " is stored under its bare name, so getStickyServiceEnabled finds it
	 * and getInitialValues leaves it out.
	 */
	public void setInitialValues(Map<String, String> initialValues) {
		if((mPreferences != null)) {
			Editor preferencesEditor = mPreferences.edit();
			Set<String> settingsKeySet = initialValues.keySet();
			Iterator<String> settingsKeySetIterator = settingsKeySet.iterator();
			while(settingsKeySetIterator.hasNext()) {
				String rawKey = settingsKeySetIterator.next();
				String key = Preferences.normalizeString(rawKey);
				String value = Preferences.normalizeString(initialValues.get(rawKey));
				if(value != null) {
					if(key.compareTo(STICKY_SERVICE_ENABLED) == 0) {
						preferencesEditor.putString(key, value);						
					}
					else {
						String setting = EDR_INITIAL_SETTINGS_PREFIX+key;
						preferencesEditor.putString(setting, value);
					}
				}
			}
			preferencesEditor.commit();
		}
	}

	public Map<String, String> getInitialValues() {
		HashMap<String, String> initialValuesMap = new HashMap<String, String>();
		if(mPreferences != null) {
			Map<String, ?> settingsMap = mPreferences.getAll();
			Set<String> settingsKeySet = settingsMap.keySet();
			Iterator<String> settingsKeySetIterator = settingsKeySet.iterator();
			while(settingsKeySetIterator.hasNext()) {
				String setting = settingsKeySetIterator.next();
				// The group captures everything after the prefix, so "initialSettings:volume"
				// yields "volume". Values under a prefixed key that are not strings are left out.
				String patternString = "^"+EDR_INITIAL_SETTINGS_PREFIX+"(.*)";
				Pattern pattern = Pattern.compile(patternString);
				Matcher matcher = pattern.matcher(setting);
				boolean match = matcher.matches();
				if(match) {
					if(settingsMap.get(setting).getClass() == String.class) {
						String key = matcher.group(1);
						initialValuesMap.put(key, (String) settingsMap.get(setting));
					}
				}
			}
		}
		return initialValuesMap;
	}
	
	/**
	 * After trimming, this accepts true/false, on/off and 1/0 in any letter case, so "  ON " gives
	 * true. Null, empty or other text throws an Exception quoting the untrimmed input.
	 */
	public static boolean getBooleanValue(String value) throws Exception {
		boolean inputValid = false;
		boolean returnValue = false;
		String inputValue = Preferences.normalizeString(value);

		if (inputValue == null) {
			inputValid = false;
		} else if (inputValue.compareToIgnoreCase("false") == 0) {
			returnValue = false;
			inputValid = true;
		} else if (inputValue.compareToIgnoreCase("true") == 0) {
			returnValue = true;
			inputValid = true;
		} else if (inputValue.compareToIgnoreCase("off") == 0) {
			returnValue = false;
			inputValid = true;
		} else if (inputValue.compareToIgnoreCase("on") == 0) {
			returnValue = true;
			inputValid = true;
		} else if (inputValue.compareToIgnoreCase("0") == 0) {
			returnValue = false;
			inputValid = true;
		} else if (inputValue.compareToIgnoreCase("1") == 0) {
			returnValue = true;
			inputValid = true;
		} else {
			inputValid = false;
		}

		if (inputValid == false) {
			String msg = "Invalid boolean value. Received: '" + value + "'.";
			throw new Exception(msg);
		}
		return returnValue;
	}

	/**
	 * Only leading and trailing whitespace is removed, so " a b \t" becomes "a b". A null input is
	 * returned as null.
	 */
	public static String normalizeString(String value) {
		if (value != null) {
			value = value.replaceAll("^\\s+", ""); // Remove leading white
			// spaces in string
			value = value.replaceAll("\\s+$", ""); // Remove trailing white
			// spaces in string
		}
		return value;
	}
}
