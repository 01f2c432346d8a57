/*
 * Stand-in for the native engine (libmrec, libtextproc, libserver and libedrjni), which can't be
 * had here: pure Java in the package of the SWIG wrappers, with the members that they call. The
 * create functions install a handle in each wrapper, as the native side does, and every other call
 * finds its object by that handle; a handle that is 0 or unknown gives INVALID_PARAMETER. String
 * arrays, maps and word sets are kept for real. A recognizer checks its state on each call, collects
 * pushed 16-bit PCM (raising AUDIO_SAMPLE_INFORMATION with its dBFS power) or reads the WAV file
 * named by recognition.filePath, and hands the audio on to Sphinx4 (its US English model, for
 * eng-USA), raising RESULTS with the words heard and then END_OF_RECOGNITION.
 */
package com.ixnotec.edr.jni;

import edu.cmu.sphinx.api.Configuration;
import edu.cmu.sphinx.api.SpeechResult;
import edu.cmu.sphinx.api.StreamSpeechRecognizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class edrJNI {
  private static final int SUCCESS = EDRReturnCode.EDRRETURNCODE_SUCCESS.enumToInt();
  private static final int FAILED = EDRReturnCode.EDRRETURNCODE_FAILED.enumToInt();
  private static final int NOT_INITIALIZED = EDRReturnCode.EDRRETURNCODE_NOT_INITIALIZED.enumToInt();
  private static final int INVALID_PARAMETER = EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER.enumToInt();
  private static final int INVALID_IN_CURRENT_STATE = EDRReturnCode.EDRRETURNCODE_INVALID_IN_CURRENT_STATE.enumToInt();
  private static final int NOT_IN_VALID_RANGE = EDRReturnCode.EDRRETURNCODE_NOT_IN_VALID_RANGE.enumToInt();
  private static final int UNSUPPORTED_LANGUAGE = EDRReturnCode.EDRRETURNCODE_UNSUPPORTED_LANGUAGE.enumToInt();
  private static final int INVALID_LANGUAGE_SETTINGS = EDRReturnCode.EDRRETURNCODE_INVALID_LANGUAGE_SETTINGS.enumToInt();
  private static final int INVALID_KEY = EDRReturnCode.EDRRETURNCODE_INVALID_KEY.enumToInt();
  private static final int INVALID_VALUE = EDRReturnCode.EDRRETURNCODE_INVALID_VALUE.enumToInt();
  private static final int WORDSET_ALREADY_REGISTERED = EDRReturnCode.EDRRETURNCODE_WORDSET_ALREADY_REGISTERED.enumToInt();
  private static final int WORDSET_NOT_REGISTERED = EDRReturnCode.EDRRETURNCODE_WORDSET_NOT_REGISTERED.enumToInt();
  private static final int WORSETS_ALREADY_BUILT = EDRReturnCode.EDRRETURNCODE_WORSETS_ALREADY_BUILT.enumToInt();
  private static final int COULD_NOT_OPEN_FILE = EDRReturnCode.EDRRETURNCODE_COULD_NOT_OPEN_FILE.enumToInt();
  private static final int INVALID_FILE_FORMAT = EDRReturnCode.EDRRETURNCODE_INVALID_FILE_FORMAT.enumToInt();

  /**
   * The only language that the Sphinx4 model in the class path recognises.
   */
  private static final String SUPPORTED_LANGUAGE = "eng-USA";
  private static final String SPHINX_MODELS = "resource:/edu/cmu/sphinx/models/en-us/";

  // Recognizer states
  private static final int IDLE = 0;
  private static final int RECOGNIZING = 1;
  private static final int SLEEPING = 2;

  private static final Map<Long, Object> sObjects = new HashMap<Long, Object>();
  private static long sLastHandle = 0;
  private static ILogListener sLogListener = null;

  private static final Object sSphinxLock = new Object();
  private static StreamSpeechRecognizer sSphinx = null;

  private static class Recognizer {
    boolean initialized = false;
    int state = IDLE;
    boolean audioSampleInformation = false;
    String profilesPath = null;
    IDictationRecognizerListener listener = null;
    // Pushed audio while recognizing from the microphone; null for a file.
    ByteArrayOutputStream audio = null;
    // Raised by every cancel, finish and destroy, so a file decoding still running raises nothing.
    int session = 0;
    final Map<String, WordSetData> registered = new LinkedHashMap<String, WordSetData>();
    final Set<String> built = new HashSet<String>();
  }

  private static class WordSetData {
    final boolean contacts;
    String id = null;
    long options = 0;
    final List<String[]> content = new ArrayList<String[]>();

    WordSetData(boolean contacts) {
      this.contacts = contacts;
    }
  }

  private static class EventData {
    final EDRRecognizerEvent type;
    String[] results = null;
    float powerdBFS = 0.0f;

    EventData(EDRRecognizerEvent type) {
      this.type = type;
    }
  }

  // Handles
  // -----------------------------------------------------------------------------------------------

  private static synchronized long newHandle(Object object) {
    sObjects.put(++sLastHandle, object);
    return sLastHandle;
  }

  private static synchronized <T> T get(long handle, Class<T> type) {
    Object object = sObjects.get(handle);
    return type.isInstance(object) ? type.cast(object) : null;
  }

  private static synchronized int release(long handle, Class<?> type) {
    if (get(handle, type) == null) {
      return INVALID_PARAMETER;
    }
    sObjects.remove(handle);
    return SUCCESS;
  }

  public static synchronized int createStringArray(StringArray strarray) {
    strarray.setCPtr(newHandle(new ArrayList<String>()));
    return SUCCESS;
  }

  public static synchronized int createStringMap(StringMap map) {
    map.setCPtr(newHandle(new HashMap<String, String>()));
    return SUCCESS;
  }

  public static synchronized int createDictationRecognizer(DictationRecognizer recognizer) {
    recognizer.setCPtr(newHandle(new Recognizer()));
    return SUCCESS;
  }

  public static synchronized int createWordSetContact(WordSetContact wordSet) {
    wordSet.setCPtr(newHandle(new WordSetData(true)));
    return SUCCESS;
  }

  public static synchronized int createWordSetDefault(WordSetDefault wordSet) {
    wordSet.setCPtr(newHandle(new WordSetData(false)));
    return SUCCESS;
  }

  // Logging and return codes
  // -----------------------------------------------------------------------------------------------

  public static synchronized void EDRRegisterLogCallback(ILogListener callback) {
    sLogListener = callback;
  }

  private static synchronized void log(EDRLogLevel level, String message) {
    if (sLogListener != null) {
      sLogListener.log("edrJNI", level.enumToInt(), message);
    }
  }

  public static int JNIEDRReturnCodeToString(int code, StringBuffer string) {
    for (EDRReturnCode returnCode : EDRReturnCode.values()) {
      if (returnCode.enumToInt() == code && string != null) {
        string.setLength(0);
        string.append(returnCode.name());
        return SUCCESS;
      }
    }
    return INVALID_PARAMETER;
  }

  // StringArray and StringMap
  // -----------------------------------------------------------------------------------------------

  public static int StringArray_destroy(long cPtr, StringArray self) {
    return release(cPtr, ArrayList.class);
  }

  public static synchronized int StringArray_getSize(long cPtr, StringArray self, MutableInteger size) {
    List<String> array = get(cPtr, ArrayList.class);
    if (array == null || size == null) {
      return INVALID_PARAMETER;
    }
    size.setValue(array.size());
    return SUCCESS;
  }

  public static synchronized int StringArray_getStringAtIndex(long cPtr, StringArray self, int index, StringBuffer string) {
    List<String> array = get(cPtr, ArrayList.class);
    if (array == null || string == null) {
      return INVALID_PARAMETER;
    }
    if (index < 0 || index >= array.size()) {
      return NOT_IN_VALID_RANGE;
    }
    string.setLength(0);
    string.append(array.get(index));
    return SUCCESS;
  }

  public static synchronized int StringArray_push(long cPtr, StringArray self, String string) {
    List<String> array = get(cPtr, ArrayList.class);
    if (array == null) {
      return INVALID_PARAMETER;
    }
    if (string == null) {
      return INVALID_VALUE;
    }
    array.add(string);
    return SUCCESS;
  }

  public static synchronized int StringArray_clear(long cPtr, StringArray self) {
    List<String> array = get(cPtr, ArrayList.class);
    if (array == null) {
      return INVALID_PARAMETER;
    }
    array.clear();
    return SUCCESS;
  }

  public static int StringMap_destroy(long cPtr, StringMap self) {
    return release(cPtr, HashMap.class);
  }

  public static synchronized int StringMap_getValueForKey(long cPtr, StringMap self, String key, StringBuffer value) {
    Map<String, String> map = get(cPtr, HashMap.class);
    if (map == null || value == null) {
      return INVALID_PARAMETER;
    }
    if (!map.containsKey(key)) {
      return INVALID_KEY;
    }
    value.setLength(0);
    value.append(map.get(key));
    return SUCCESS;
  }

  public static synchronized int StringMap_setValueForKey(long cPtr, StringMap self, String key, String value) {
    Map<String, String> map = get(cPtr, HashMap.class);
    if (map == null) {
      return INVALID_PARAMETER;
    }
    if (key == null || key.isEmpty()) {
      return INVALID_KEY;
    }
    if (value == null) {
      return INVALID_VALUE;
    }
    map.put(key, value);
    return SUCCESS;
  }

  // Word sets
  // -----------------------------------------------------------------------------------------------

  public static int WordSet_destroy(long cPtr, WordSet self) {
    return release(cPtr, WordSetData.class);
  }

  public static synchronized int WordSet_init(long cPtr, WordSet self, String id, long options) {
    WordSetData wordSet = get(cPtr, WordSetData.class);
    if (wordSet == null || id == null) {
      return INVALID_PARAMETER;
    }
    wordSet.id = id;
    wordSet.options = options;
    return SUCCESS;
  }

  public static synchronized int WordSet_getId(long cPtr, WordSet self, StringBuffer id) {
    WordSetData wordSet = get(cPtr, WordSetData.class);
    if (wordSet == null || id == null) {
      return INVALID_PARAMETER;
    }
    if (wordSet.id == null) {
      return NOT_INITIALIZED;
    }
    id.setLength(0);
    id.append(wordSet.id);
    return SUCCESS;
  }

  public static synchronized int WordSet_getOptions(long cPtr, WordSet self, MutableInteger option) {
    WordSetData wordSet = get(cPtr, WordSetData.class);
    if (wordSet == null || option == null) {
      return INVALID_PARAMETER;
    }
    option.setValue((int) wordSet.options);
    return SUCCESS;
  }

  public static synchronized int WordSet_clear(long cPtr, WordSet self) {
    WordSetData wordSet = get(cPtr, WordSetData.class);
    if (wordSet == null) {
      return INVALID_PARAMETER;
    }
    wordSet.content.clear();
    return SUCCESS;
  }

  public static synchronized int WordSetContact_addContact(long cPtr, WordSetContact self, String fullName, String firstName, String lastName, String middleName, String nickName) {
    WordSetData wordSet = get(cPtr, WordSetData.class);
    if (wordSet == null || !wordSet.contacts) {
      return INVALID_PARAMETER;
    }
    wordSet.content.add(new String[] { fullName, firstName, lastName, middleName, nickName });
    return SUCCESS;
  }

  public static synchronized int WordSetDefault_addItem(long cPtr, WordSetDefault self, String item) {
    WordSetData wordSet = get(cPtr, WordSetData.class);
    if (wordSet == null || wordSet.contacts || item == null) {
      return INVALID_PARAMETER;
    }
    wordSet.content.add(new String[] { item });
    return SUCCESS;
  }

  // Events
  // -----------------------------------------------------------------------------------------------

  public static long EventResults_SWIGUpcast(long cPtr) {
    return cPtr;
  }

  public static long EventAudioSampleInfo_SWIGUpcast(long cPtr) {
    return cPtr;
  }

  public static synchronized int Event_getType(long cPtr, Event self, EDRMutableRecognizerEvent type) {
    EventData event = get(cPtr, EventData.class);
    if (event == null || type == null) {
      return INVALID_PARAMETER;
    }
    try {
      // Written straight into the private field, as the native side does.
      Field value = EDRMutableRecognizerEvent.class.getDeclaredField("swigValue");
      value.setAccessible(true);
      value.setInt(type, event.type.enumToInt());
    } catch (ReflectiveOperationException e) {
      return FAILED;
    }
    return SUCCESS;
  }

  public static synchronized int EventResults_getResults(long cPtr, EventResults self, StringArray results) {
    EventData event = get(cPtr, EventData.class);
    List<String> array = get(StringArray.getCPtr(results), ArrayList.class);
    if (event == null || event.results == null || array == null) {
      return INVALID_PARAMETER;
    }
    array.clear();
    for (String result : event.results) {
      array.add(result);
    }
    return SUCCESS;
  }

  public static synchronized int EventAudioSampleInfo_getPowerdBFS(long cPtr, EventAudioSampleInfo self, MutableFloat dbfs) {
    EventData event = get(cPtr, EventData.class);
    if (event == null || dbfs == null) {
      return INVALID_PARAMETER;
    }
    dbfs.setValue(event.powerdBFS);
    return SUCCESS;
  }

  /**
   * Hands the listener an event over a handle that the engine owns and releases once the callback
   * returns.
   */
  private static synchronized void raise(IDictationRecognizerListener listener, EventData data) {
    long handle = newHandle(data);
    Event event;
    if (data.type == EDRRecognizerEvent.EDRRECOGNIZEREVENT_RESULTS) {
      event = new EventResults(handle, false);
    } else if (data.type == EDRRecognizerEvent.EDRRECOGNIZEREVENT_AUDIO_SAMPLE_INFORMATION) {
      event = new EventAudioSampleInfo(handle, false);
    } else {
      event = new Event(handle, false);
    }
    try {
      listener.eventCallback(event);
    } finally {
      release(handle, EventData.class);
    }
  }

  // Dictation recognizer
  // -----------------------------------------------------------------------------------------------

  private static boolean isTrue(String value) {
    return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "1".equals(value);
  }

  /**
   * SUCCESS when the recognizer is initialised and in the given state, otherwise the code that
   * tells why not.
   */
  private static int check(Recognizer recognizer, int state) {
    if (recognizer == null) {
      return INVALID_PARAMETER;
    }
    if (!recognizer.initialized) {
      return NOT_INITIALIZED;
    }
    return recognizer.state == state ? SUCCESS : INVALID_IN_CURRENT_STATE;
  }

  public static synchronized int DictationRecognizer_destroy(long cPtr, DictationRecognizer self) {
    Recognizer recognizer = get(cPtr, Recognizer.class);
    if (recognizer != null) {
      recognizer.session++;
    }
    return release(cPtr, Recognizer.class);
  }

  public static synchronized int DictationRecognizer_init(long cPtr, DictationRecognizer self, long initialSettings, StringMap settingsObject) {
    Recognizer recognizer = get(cPtr, Recognizer.class);
    Map<String, String> settings = get(initialSettings, HashMap.class);
    if (recognizer == null || settings == null) {
      return INVALID_PARAMETER;
    }
    if (recognizer.initialized) {
      return INVALID_IN_CURRENT_STATE;
    }
    String language = settings.get("recognizer.languageCode");
    String datapackPath = settings.get("recognizer.datapackPath");
    if (!SUPPORTED_LANGUAGE.equals(language)) {
      log(EDRLogLevel.EDRLOGLEVEL_ERROR, "Unsupported language '" + language + "'.");
      return UNSUPPORTED_LANGUAGE;
    }
    if (datapackPath == null || !new File(datapackPath).isDirectory()) {
      log(EDRLogLevel.EDRLOGLEVEL_ERROR, "No datapack at '" + datapackPath + "'.");
      return INVALID_LANGUAGE_SETTINGS;
    }
    recognizer.profilesPath = settings.get("recognizer.profilesPath");
    recognizer.audioSampleInformation = isTrue(settings.get("event.audioSampleInformation.enabled"));
    recognizer.state = isTrue(settings.get("recognizer.sleepState.onStartup")) ? SLEEPING : IDLE;
    recognizer.initialized = true;
    log(EDRLogLevel.EDRLOGLEVEL_INFO, "Initialised '" + language + "' from '" + datapackPath + "'.");
    return SUCCESS;
  }

  public static synchronized int DictationRecognizer_finish(long cPtr, DictationRecognizer self) {
    Recognizer recognizer = get(cPtr, Recognizer.class);
    if (recognizer == null) {
      return INVALID_PARAMETER;
    }
    if (!recognizer.initialized) {
      return NOT_INITIALIZED;
    }
    recognizer.session++;
    recognizer.initialized = false;
    recognizer.state = IDLE;
    recognizer.audio = null;
    recognizer.registered.clear();
    recognizer.built.clear();
    return SUCCESS;
  }

  public static int DictationRecognizer_startRecognition__SWIG_0(long cPtr, DictationRecognizer self, IDictationRecognizerListener callback) {
    return DictationRecognizer_startRecognition__SWIG_1(cPtr, self, 0, null, callback);
  }

  public static synchronized int DictationRecognizer_startRecognition__SWIG_1(long cPtr, DictationRecognizer self, long recognitionSettings, StringMap settingsObject, IDictationRecognizerListener callback) {
    final Recognizer recognizer = get(cPtr, Recognizer.class);
    int ret = check(recognizer, IDLE);
    if (ret != SUCCESS) {
      return ret;
    }
    Map<String, String> settings = recognitionSettings == 0 ? new HashMap<String, String>() : get(recognitionSettings, HashMap.class);
    if (settings == null || callback == null) {
      return INVALID_PARAMETER;
    }
    String filePath = settings.get("recognition.filePath");
    recognizer.listener = callback;
    if (filePath == null) {
      recognizer.audio = new ByteArrayOutputStream();
      recognizer.state = RECOGNIZING;
      return SUCCESS;
    }
    final byte[] pcm;
    try {
      pcm = readWav(filePath);
    } catch (IOException e) {
      log(EDRLogLevel.EDRLOGLEVEL_ERROR, "Can't open '" + filePath + "'.");
      return COULD_NOT_OPEN_FILE;
    }
    if (pcm == null) {
      return INVALID_FILE_FORMAT;
    }
    recognizer.state = RECOGNIZING;
    final int session = ++recognizer.session;
    Thread fileThread = new Thread() {
      @Override
      public void run() {
        endRecognition(recognizer, session, decode(pcm));
      }
    };
    fileThread.setDaemon(true);
    fileThread.start();
    return SUCCESS;
  }

  public static synchronized int DictationRecognizer_stopRecognition(long cPtr, DictationRecognizer self) {
    Recognizer recognizer = get(cPtr, Recognizer.class);
    int ret = check(recognizer, RECOGNIZING);
    if (ret != SUCCESS) {
      return ret;
    }
    // A file recognition ends by itself.
    if (recognizer.audio == null) {
      return INVALID_IN_CURRENT_STATE;
    }
    byte[] pcm = recognizer.audio.toByteArray();
    recognizer.audio = null;
    endRecognition(recognizer, recognizer.session, decode(pcm));
    return SUCCESS;
  }

  public static synchronized int DictationRecognizer_cancelRecognition(long cPtr, DictationRecognizer self) {
    Recognizer recognizer = get(cPtr, Recognizer.class);
    int ret = check(recognizer, RECOGNIZING);
    if (ret == SUCCESS) {
      recognizer.session++;
      recognizer.state = IDLE;
      recognizer.audio = null;
    }
    return ret;
  }

  /**
   * Raises the results, when decoding gave any, then the end of recognition, unless the
   * recognition was cancelled or finished meanwhile.
   */
  private static synchronized void endRecognition(Recognizer recognizer, int session, String[] words) {
    if (recognizer.session == session && recognizer.state == RECOGNIZING) {
      recognizer.state = IDLE;
      if (words != null) {
        EventData results = new EventData(EDRRecognizerEvent.EDRRECOGNIZEREVENT_RESULTS);
        results.results = words;
        raise(recognizer.listener, results);
      }
      raise(recognizer.listener, new EventData(EDRRecognizerEvent.EDRRECOGNIZEREVENT_END_OF_RECOGNITION));
    }
  }

  public static synchronized int DictationRecognizer_pushAudio(long cPtr, DictationRecognizer self, byte[] audioBuffer) {
    Recognizer recognizer = get(cPtr, Recognizer.class);
    int ret = check(recognizer, RECOGNIZING);
    if (ret != SUCCESS) {
      return ret;
    }
    if (recognizer.audio == null) {
      return INVALID_IN_CURRENT_STATE;
    }
    if (audioBuffer == null) {
      return INVALID_PARAMETER;
    }
    recognizer.audio.write(audioBuffer, 0, audioBuffer.length);
    if (recognizer.audioSampleInformation) {
      EventData info = new EventData(EDRRecognizerEvent.EDRRECOGNIZEREVENT_AUDIO_SAMPLE_INFORMATION);
      info.powerdBFS = powerdBFS(audioBuffer);
      raise(recognizer.listener, info);
    }
    return SUCCESS;
  }

  public static int JNIPushShortAudio(long cPtr, DictationRecognizer recognizer, short[] audioBuffer) {
    if (audioBuffer == null) {
      return INVALID_PARAMETER;
    }
    ByteBuffer bytes = ByteBuffer.allocate(audioBuffer.length * 2).order(ByteOrder.LITTLE_ENDIAN);
    bytes.asShortBuffer().put(audioBuffer);
    return DictationRecognizer_pushAudio(cPtr, recognizer, bytes.array());
  }

  public static synchronized int DictationRecognizer_resetSpeakerProfile(long cPtr, DictationRecognizer self) {
    Recognizer recognizer = get(cPtr, Recognizer.class);
    int ret = check(recognizer, IDLE);
    if (ret != SUCCESS) {
      return ret;
    }
    File[] profiles = recognizer.profilesPath == null ? null : new File(recognizer.profilesPath).listFiles();
    if (profiles != null) {
      for (File profile : profiles) {
        if (!profile.delete()) {
          return FAILED;
        }
      }
    }
    return SUCCESS;
  }

  public static synchronized int DictationRecognizer_registerWordSet(long cPtr, DictationRecognizer self, long content, WordSet contentObject) {
    Recognizer recognizer = get(cPtr, Recognizer.class);
    int ret = check(recognizer, IDLE);
    if (ret != SUCCESS) {
      return ret;
    }
    WordSetData wordSet = get(content, WordSetData.class);
    if (wordSet == null || wordSet.id == null) {
      return INVALID_PARAMETER;
    }
    if (recognizer.registered.containsKey(wordSet.id)) {
      return WORDSET_ALREADY_REGISTERED;
    }
    WordSetData copy = new WordSetData(wordSet.contacts);
    copy.id = wordSet.id;
    copy.options = wordSet.options;
    copy.content.addAll(wordSet.content);
    recognizer.registered.put(copy.id, copy);
    return SUCCESS;
  }

  public static synchronized int DictationRecognizer_unregisterWordSet(long cPtr, DictationRecognizer self, String id) {
    Recognizer recognizer = get(cPtr, Recognizer.class);
    int ret = check(recognizer, IDLE);
    if (ret != SUCCESS) {
      return ret;
    }
    if (recognizer.registered.remove(id) == null) {
      return WORDSET_NOT_REGISTERED;
    }
    recognizer.built.remove(id);
    return SUCCESS;
  }

  public static synchronized int DictationRecognizer_getRegisteredWordSets(long cPtr, DictationRecognizer self, long ids, StringArray idsObject) {
    Recognizer recognizer = get(cPtr, Recognizer.class);
    List<String> array = get(ids, ArrayList.class);
    int ret = check(recognizer, recognizer == null ? IDLE : recognizer.state);
    if (ret != SUCCESS) {
      return ret;
    }
    if (array == null) {
      return INVALID_PARAMETER;
    }
    array.clear();
    array.addAll(recognizer.registered.keySet());
    return SUCCESS;
  }

  public static synchronized int DictationRecognizer_buildWordSets(long cPtr, DictationRecognizer self, long ids, StringArray idsObject) {
    Recognizer recognizer = get(cPtr, Recognizer.class);
    int ret = check(recognizer, IDLE);
    if (ret != SUCCESS) {
      return ret;
    }
    List<String> array = get(ids, ArrayList.class);
    if (array == null) {
      return INVALID_PARAMETER;
    }
    for (String id : array) {
      if (!recognizer.registered.containsKey(id)) {
        return WORDSET_NOT_REGISTERED;
      }
      if (recognizer.built.contains(id)) {
        return WORSETS_ALREADY_BUILT;
      }
    }
    recognizer.built.addAll(array);
    return SUCCESS;
  }

  public static synchronized int DictationRecognizer_unbuildWordSets(long cPtr, DictationRecognizer self) {
    Recognizer recognizer = get(cPtr, Recognizer.class);
    int ret = check(recognizer, IDLE);
    if (ret == SUCCESS) {
      recognizer.built.clear();
    }
    return ret;
  }

  public static synchronized int DictationRecognizer_sleep(long cPtr, DictationRecognizer self) {
    Recognizer recognizer = get(cPtr, Recognizer.class);
    int ret = check(recognizer, IDLE);
    if (ret == SUCCESS) {
      recognizer.state = SLEEPING;
    }
    return ret;
  }

  public static synchronized int DictationRecognizer_wake(long cPtr, DictationRecognizer self) {
    Recognizer recognizer = get(cPtr, Recognizer.class);
    int ret = check(recognizer, SLEEPING);
    if (ret == SUCCESS) {
      recognizer.state = IDLE;
    }
    return ret;
  }

  // Audio
  // -----------------------------------------------------------------------------------------------

  /**
   * RMS power of 16-bit little-endian samples relative to full scale, floored at -90 dBFS.
   */
  private static float powerdBFS(byte[] pcm) {
    ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
    int count = pcm.length / 2;
    double sum = 0;
    for (int i = 0; i < count; i++) {
      double sample = samples.getShort(i * 2) / 32768.0;
      sum += sample * sample;
    }
    double power = count == 0 ? 0 : 10 * Math.log10(sum / count);
    return (float) Math.max(-90.0, power);
  }

  /**
   * The PCM data of a 16 kHz mono 16-bit WAV file, or null when the file is of another format.
   */
  private static byte[] readWav(String path) throws IOException {
    byte[] file = Files.readAllBytes(Paths.get(path));
    ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
    if (file.length < 12 || !new String(file, 0, 4, "US-ASCII").equals("RIFF") || !new String(file, 8, 4, "US-ASCII").equals("WAVE")) {
      return null;
    }
    boolean format = false;
    for (int chunk = 12; chunk + 8 <= file.length; chunk += 8 + ((wav.getInt(chunk + 4) + 1) & ~1)) {
      String id = new String(file, chunk, 4, "US-ASCII");
      int size = wav.getInt(chunk + 4);
      if (id.equals("fmt ") && size >= 16) {
        format = wav.getShort(chunk + 8) == 1 && wav.getShort(chunk + 10) == 1 && wav.getInt(chunk + 12) == 16000
            && wav.getShort(chunk + 22) == 16;
      } else if (id.equals("data") && format) {
        int end = size < 0 ? file.length : Math.min(file.length, chunk + 8 + size);
        byte[] pcm = new byte[end - chunk - 8];
        System.arraycopy(file, chunk + 8, pcm, 0, pcm.length);
        return pcm;
      }
    }
    return null;
  }

  /**
   * Decodes the audio with Sphinx4; the words heard make one result, and silence none. Null when
   * the decoder fails.
   */
  private static String[] decode(byte[] pcm) {
    Exception failure;
    synchronized (sSphinxLock) {
      try {
        if (sSphinx == null) {
          Configuration configuration = new Configuration();
          configuration.setAcousticModelPath(SPHINX_MODELS + "en-us");
          configuration.setDictionaryPath(SPHINX_MODELS + "cmudict-en-us.dict");
          configuration.setLanguageModelPath(SPHINX_MODELS + "en-us.lm.bin");
          sSphinx = new StreamSpeechRecognizer(configuration);
        }
        StringBuilder words = new StringBuilder();
        sSphinx.startRecognition(new ByteArrayInputStream(pcm));
        SpeechResult result;
        while ((result = sSphinx.getResult()) != null) {
          String hypothesis = result.getHypothesis().trim();
          if (!hypothesis.isEmpty()) {
            words.append(words.length() == 0 ? "" : " ").append(hypothesis);
          }
        }
        sSphinx.stopRecognition();
        return words.length() == 0 ? new String[0] : new String[] { words.toString() };
      } catch (IOException | RuntimeException e) {
        failure = e;
      }
    }
    // Logged outside the decoder's lock, as logging takes the engine's.
    log(EDRLogLevel.EDRLOGLEVEL_ERROR, "Decoding failed: " + failure);
    return null;
  }
}
