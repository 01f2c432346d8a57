/*
 * Translates a status code from the native recognizer binding into the service's ReturnCode, which
 * is the value reported to clients.
 */
package com.ixnotec.edr.androidservice.service;

import com.ixnotec.edr.androidservice.ReturnCode;
import com.ixnotec.edr.jni.EDRReturnCode;

public class ReturnCodeMapper {
	
	/**
	 * Each listed native code maps to the service code of the same name, except
	 * EDRRETURNCODE_SUCCESS, which becomes SUCCESSFUL. A native constant without its own case
	 * falls to the default and reaches clients as FAILED. The argument must be non-null, because a
	 * switch on a null enum reference throws NullPointerException.
	 */
	static ReturnCode EDRReturnCodeToServiceReturnCode(EDRReturnCode edrReturnCode) {
		ReturnCode serviceReturnCode = null;
		switch(edrReturnCode) {
		case EDRRETURNCODE_AUDIO_DATA_DISCARDED:
			serviceReturnCode = ReturnCode.AUDIO_DATA_DISCARDED;
			break;
		case EDRRETURNCODE_FAILED:
			serviceReturnCode = ReturnCode.FAILED;
			break;
		case EDRRETURNCODE_INVALID_IN_CURRENT_STATE:
			serviceReturnCode = ReturnCode.INVALID_IN_CURRENT_STATE;
			break;
		case EDRRETURNCODE_INVALID_KEY:
			serviceReturnCode = ReturnCode.INVALID_KEY;
			break;
		case EDRRETURNCODE_INVALID_LANGUAGE_SETTINGS:
			serviceReturnCode = ReturnCode.INVALID_LANGUAGE_SETTINGS;
			break;
		case EDRRETURNCODE_INVALID_PARAMETER:
			serviceReturnCode = ReturnCode.INVALID_PARAMETER;
			break;
		case EDRRETURNCODE_INVALID_SETTING:
			serviceReturnCode = ReturnCode.INVALID_SETTING;
			break;
		case EDRRETURNCODE_INVALID_VALUE:
			serviceReturnCode = ReturnCode.INVALID_VALUE;
			break;
		case EDRRETURNCODE_NOT_IN_VALID_RANGE:
			serviceReturnCode = ReturnCode.NOT_IN_VALID_RANGE;
			break;
		case EDRRETURNCODE_NOT_INITIALIZED:
			serviceReturnCode = ReturnCode.NOT_INITIALIZED;
			break;
		case EDRRETURNCODE_SUCCESS:
			serviceReturnCode = ReturnCode.SUCCESSFUL;
			break;
		case EDRRETURNCODE_UNSUPPORTED_LANGUAGE:
			serviceReturnCode = ReturnCode.UNSUPPORTED_LANGUAGE;
			break;
		case EDRRETURNCODE_WORDSET_ALREADY_REGISTERED:
			serviceReturnCode = ReturnCode.WORDSET_ALREADY_REGISTERED;
			break;
		case EDRRETURNCODE_WORDSET_NOT_REGISTERED:
			serviceReturnCode = ReturnCode.WORDSET_NOT_REGISTERED;
			break;
		case EDRRETURNCODE_WORSETS_ALREADY_BUILT:
			serviceReturnCode = ReturnCode.WORSETS_ALREADY_BUILT;
			break;
		case EDRRETURNCODE_COULD_NOT_OPEN_FILE:
			serviceReturnCode = ReturnCode.COULD_NOT_OPEN_FILE;
			break;
		case EDRRETURNCODE_COULD_NOT_OPEN_FILE_WRITE:
			serviceReturnCode = ReturnCode.COULD_NOT_OPEN_FILE_WRITE;
			break;
		case EDRRETURNCODE_INVALID_FILE_FORMAT:
			serviceReturnCode = ReturnCode.INVALID_FILE_FORMAT;
			break;
		default:
			serviceReturnCode = ReturnCode.FAILED;
			break;
		}
		return serviceReturnCode;
	}
}
