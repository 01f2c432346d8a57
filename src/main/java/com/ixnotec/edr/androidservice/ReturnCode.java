/*
 * Completion codes that the client listener receives with a response. The service sends each code
 * as a string, and DictationRecognizer turns it back into a constant with ReturnCode.valueOf.
 */
package com.ixnotec.edr.androidservice;

/**
 * Constant names form part of that exchange: a string that matches no name makes valueOf throw
 * IllegalArgumentException, so renaming a constant breaks parsing of the service's replies. A
 * response with no code string reaches the client as null, not as one of these values.
 */
public enum ReturnCode {

    // The request was completed successfully.
    SUCCESSFUL,

    // The engine could not fulfill the request.
    FAILED,

    // The engine has not been initialized.
    NOT_INITIALIZED,

    // A parameter in the request had invalid value for the request.
    INVALID_PARAMETER,

    // The request is invalid in the current engine state.
    INVALID_IN_CURRENT_STATE,

    // An endpoint could not be detected in the audio data that was passed to
    // the engine.
    AUDIO_DATA_DISCARDED,

    // A provided value is not in an expected range.
    NOT_IN_VALID_RANGE,

    // The Language requested is not supported by the server.
    UNSUPPORTED_LANGUAGE,

    // The language settings are invalid
    INVALID_LANGUAGE_SETTINGS,

    // Could not find the given key
    INVALID_KEY,

    // Could not find the given value for the key
    INVALID_VALUE,

    // The setting is not one of the strings allowed (e.g. Cancel Recognition
    // can have values of DISABLED or ENABLED
    INVALID_SETTING,

    // A wordset of the given type was already registered
    WORDSET_ALREADY_REGISTERED,

    // A wordset of the given type was not registered
    WORDSET_NOT_REGISTERED,

    // One or more worsets already exist
    WORSETS_ALREADY_BUILT,

    // Could not open file
    COULD_NOT_OPEN_FILE,

    // Could not open file for write
    COULD_NOT_OPEN_FILE_WRITE,

    // invalid file format
    INVALID_FILE_FORMAT,
}
