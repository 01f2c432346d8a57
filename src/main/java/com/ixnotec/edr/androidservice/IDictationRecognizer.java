package com.ixnotec.edr.androidservice;

import java.util.Map;

/**
 * <p>
 * Defines an interface providing access to Dragon Dictation Recognizer
 * engine/services running in an external process (i.e. Dragon Dictation
 * Recognizer service) or in the context of the hosting application.
 * </p>
 * <p>
 * The default implementation is decoupled from application's process and
 * dispatches connect/disconnect, engine control requests/responses and server
 * state updates using asynchronous mechanism.
 * </p>
 * <p>
 * Each method corresponding to the asynchronous request returns request ID that
 * can be used for correlation with the result from {@code onResponse()} method
 * call as well as for result event.
 * </p>
 * <p>
 * Service has its life cycle.
 * </p>
 * <ul>
 * <li>After service instance is created it should be bound using
 * {@code bindToService()} method.
 * <li>Since that moment all requests to the service can be passed for
 * processing.
 * <li>Request is delivered to the service immediately if it is connected and
 * response posted to the
 * {@code {@link IDictationRecognizerListener#onResponse(int, RequestState, ReturnCode)}}
 * listener.<br>
 * Or it queued for later delivery if service is not available.
 * </ul>
 */
public interface IDictationRecognizer {

	/**
	 * Instruct service to create itself. New connection to service is created.
	 * 
	 * @return {@code true} if need to start service call was dispatched
	 *         successfully, otherwise {@code false}.
	 * 
	 * @see IDictationRecognizer
	 */
	public boolean bindToService();

	/**
	 * Instruct service disconnect/close connection created by instance of this
	 * class.
	 */
	public void unbindFromService();

	/**
	 * Triggers the retrieval of the current ServerState. The result is reported
	 * via {@code IDictationRecognizerListener.onServiceState()}.
	 * 
	 * @return the ID of the request.
	 */
	public int getServerState();

	/**
	 * Performs asynchronous operation on the server to recognize dictated
	 * speech.
	 * <p>
	 * Response updates are reported via
	 * {@code IDictationRecognizerListener.onEvent()} and
	 * {@code IDictationRecognizerListener.onResponse()}.
	 * 
	 * @param settings
	 *            Map containing application-defined recognizer settings.
	 * @return the ID of the request.
	 */
	public int startListening(Map<String, String> settings);

	/**
	 * Signal the end of utterance. New results event posted to
	 * IDictationRecognizerListener.onEvent().
	 * 
	 * @return the ID of the request.
	 */
	public int stopListening();

	/**
	 * Cancels the current recognition.
	 * 
	 * @return the ID of the request.
	 */
	public int cancelRecognition();

	/**
	 * Resets speaker profile.
	 * 
	 * @return the ID of the request.
	 */
	public int resetSpeakerProfile();

	/**
	 * Retrieves list of languages supported by the server.
	 * 
	 * @return the ID of the request.
	 */
	public int queryLanguages();

	/**
	 * Switches active recognition engine language.
	 * 
	 * @param language
	 *            Language to switch to.
	 * @return the ID of the request.
	 */
	public int switchLanguage(String language);

	/**
	 * Registers the designated wordset with the recognizer engine. Registration
	 * does not cause the recognized to rebuild word sets. For that
	 * buildWordSets() should be called.
	 * 
	 * @param wordset
	 *            Wordset that is to be registered.
	 * @return the ID of the request.
	 */
	public int registerWordSet(IWordSet wordset);

	/**
	 * Unregisters the designated wordset from the recognizer engine.
	 * 
	 * @param wordsetId
	 *            Identity of the wordset being unregistered.
	 * @return the ID of the request.
	 */
	public int unregisterWordSet(String wordsetId);

	/**
	 * Instructs framework to builds the designated wordsets. Build does not
	 * cause the engine to change its state, but any subsequent recognition
	 * requests will be performed using these word sets.
	 * 
	 * @param wordsetIds
	 *            Array of wordset IDs.
	 * @return the ID of the request.
	 */
	public int buildWordSets(String[] wordsetIds);

	/**
	 * Instructs framework to remove built wordsets from the recognizer engine.
	 * 
	 * @return the ID of the request.
	 */
	public int unbuildWordSets();

	/**
	 * Put the server to sleep.
	 * 
	 * @return the ID of the request.
	 */
	public int sleep();

	/**
	 * Wake the server.
	 * 
	 * @return the ID of the request.
	 */
	public int wake();

	/**
	 * Updates settings directly in the framework (NOT the application).
	 * 
	 * @param settingsToUpdate
	 *            Key-value pairs specifying the settings to be updated and
	 *            their new values.
	 * @return the ID of the request.
	 */
	public int setInitialSettings(Map<String, String> settingsToUpdate);

	/**
	 * Request a restart of the service.
	 * 
	 * @return the ID of the request.
	 */
	public int restart();
}
