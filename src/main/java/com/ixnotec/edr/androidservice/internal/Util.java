/*
 * Converts string maps, arrays of string maps and WordSet objects to and from byte arrays stored
 * in a Bundle using Java serialization, and checks that a call is made on the main thread. Each
 * writer serializes the object into a byte array, puts it under the given key in the supplied
 * Bundle and returns that same Bundle. Each reader takes the byte array back from that key and
 * deserializes it through a stream that accepts only a fixed list of classes. Serialization and
 * deserialization failures are swallowed: writers then do not put the key, and readers return
 * null, so callers must check for null.
 */
package com.ixnotec.edr.androidservice.internal;

import android.os.Bundle;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public abstract class Util {
    /**
     * Example: a map {a=b} stored under key m leaves bundle.getByteArray(m) holding its serialized
     * bytes, and the same Bundle object is returned so calls can be chained.
     */
    public static Bundle hashMapToBundle(HashMap<String, String> map, String key, Bundle bundle) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream objectOut = null;
        try {
            objectOut = new ObjectOutputStream(byteOut);
            objectOut.writeObject(map);
            bundle.putByteArray(key, byteOut.toByteArray());
        } catch (IOException e) {
        } finally {
            // Closing is best effort; an IOException here is ignored and does not change the
            // returned Bundle.
            try {
                if (objectOut != null) {
                    objectOut.close();
                }
                if (byteOut != null) {
                    byteOut.close();
                }
            } catch (IOException e) {
            }
        }
        return bundle;
    }
    
    public static HashMap<String, String> bundleToHashMap(Bundle bundle, String key) {
        HashMap<String, String> tmpHashMap = null;
        // Built outside the try block, so the key must hold a byte array written by
        // hashMapToBundle; only errors in the reading steps below turn into a null result.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(bundle.getByteArray(key));
        ObjectInputStream objectIn = null;
        try {
            objectIn = newObjectInputStream(byteIn);
            // An InvalidClassException from the class filter is an IOException, so a stream naming
            // any unlisted class yields null rather than an exception.
            tmpHashMap = (HashMap<String, String>)objectIn.readObject();
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        } finally {
            try {
                if (objectIn != null) {
                    objectIn.close();
                }
                if (byteIn != null) {
                    byteIn.close();
                }
            } catch (IOException e) {
            }
        }
        return tmpHashMap;
    }
    
    public static Bundle hashMapArrayToBundle(HashMap<String, String>[] map, String key, Bundle bundle) {
        ArrayList<HashMap<String, String>> temp = new ArrayList<HashMap<String, String>>(map.length);
        
        // Copied into an ArrayList because the reader's class filter accepts ArrayList but no
        // array type, so the list form is what bundleToHashMapArray can read back.
        for (HashMap<String, String> item : map) {
            temp.add(item);
        }
        
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream objectOut = null;
        try {
            objectOut = new ObjectOutputStream(byteOut);
            objectOut.writeObject(temp);
            bundle.putByteArray(key, byteOut.toByteArray());
        } catch (IOException e) {
        } finally {
            try {
                if (objectOut != null) {
                    objectOut.close();
                }
                if (byteOut != null) {
                    byteOut.close();
                }
            } catch (IOException e) {
            }
        }
        return bundle;
    }
    
    public static HashMap<String, String>[] bundleToHashMapArray(Bundle bundle, String key) {
        HashMap<String, String>[] hashMapArray = null;
        ByteArrayInputStream byteIn = new ByteArrayInputStream(bundle.getByteArray(key));
        ObjectInputStream objectIn = null;
        try {
            objectIn = newObjectInputStream(byteIn);
            ArrayList<HashMap<String, String>> array = (ArrayList<HashMap<String, String>>)objectIn.readObject();
            
            // A plain toArray() yields Object[], so a typed array is passed in
            hashMapArray = (HashMap<String, String>[])array.toArray(new HashMap[array.size()]);
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        } finally {
            try {
                if (objectIn != null) {
                    objectIn.close();
                }
                if (byteIn != null) {
                    byteIn.close();
                }
            } catch (IOException e) {
            }
        }
        return hashMapArray;
    }
    
    public static void checkIsCalledFromMainThread() {
        // Looper.myLooper() is null on a thread without a looper, so such threads also fail this
        // check and throw.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("DictationRecognizer should be used only from the application's main thread");
        }
    }
    
    /**
     * WordSetContact and WordSetDefault hold only ArrayList, HashMap, HashSet and String content,
     * all of which the reader's filter accepts.
     */
    public static Bundle wordSetToBundle(WordSet wordset, String key, Bundle bundle) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream objectOut = null;
        try {
            objectOut = new ObjectOutputStream(byteOut);
            objectOut.writeObject(wordset);
            bundle.putByteArray(key, byteOut.toByteArray());
        } catch (IOException e) {
        } finally {
            try {
                if (objectOut != null) {
                    objectOut.close();
                }
                if (byteOut != null) {
                    byteOut.close();
                }
            } catch (IOException e) {
            }
        }
        return bundle;
    }
    
    /**
     * Returns the concrete subclass that was written, typed as WordSet, or null on any read
     * failure.
     */
    public static WordSet bundleToWordSet(Bundle bundle, String key) {
        WordSet tmpWordSet = null;
        ByteArrayInputStream byteIn = new ByteArrayInputStream(bundle.getByteArray(key));
        ObjectInputStream objectIn = null;
        try {
            objectIn = newObjectInputStream(byteIn);
            tmpWordSet = (WordSet)objectIn.readObject();
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        } finally {
            try {
                if (objectIn != null) {
                    objectIn.close();
                }
                if (byteIn != null) {
                    byteIn.close();
                }
            } catch (IOException e) {
            }
        }
        return tmpWordSet;
    }
    
    /**
     * Wraps ObjectInputStream so that every class named in the stream is checked once resolved:
     * HashMap, ArrayList, HashSet, String and WordSet or its subclasses pass, while anything else,
     * including boxed numbers or arrays, throws InvalidClassException and aborts the read.
     */
    private static ObjectInputStream newObjectInputStream(ByteArrayInputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // The class is loaded first, so an unknown name fails with ClassNotFoundException
                // before the filter test runs.
                Class<?> cls = super.resolveClass(desc);
                if (cls == HashMap.class || cls == ArrayList.class || cls == HashSet.class || cls == String.class
                        || WordSet.class.isAssignableFrom(cls)) {
                    return cls;
                }
                throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
            }
        };
    }
}
