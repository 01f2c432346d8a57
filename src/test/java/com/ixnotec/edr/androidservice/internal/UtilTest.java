/*
 * How Util carries word sets and maps in a Bundle, what its reader refuses, and its thread check.
 */
package com.ixnotec.edr.androidservice.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.ixnotec.edr.androidservice.WordSetFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void wordSetsComeBackAsTheyWereWritten() {
        WordSetContact contacts = (WordSetContact) WordSetFactory.createWordSetContact("contacts", 1);
        contacts.addContact("Ann Lee", "Ann", "Lee", null, null);
        WordSetDefault items = (WordSetDefault) WordSetFactory.createWordSetDefault("items", 0);
        items.addItem("kettle");
        Bundle bundle = new Bundle();
        // The inner call returns the Bundle, and the outer call writes into that same Bundle, so
        // both word sets share it; each is read back only by its own key, c or i.
        Util.wordSetToBundle(contacts, "c", Util.wordSetToBundle(items, "i", bundle));

        WordSetContact contactsRead = (WordSetContact) Util.bundleToWordSet(bundle, "c");
        assertEquals("contacts", contactsRead.getId());
        assertEquals(1, contactsRead.getOptions());
        HashMap<String, String> contact = contactsRead.getContent().next();
        assertEquals("Ann Lee", contact.get(WordSetContact.CONTACT_FULLNAME));
        assertEquals("Lee", contact.get(WordSetContact.CONTACT_LASTNAME));
        // Three entries, one for each non-null value given to addContact; the two null fields
        // leave no key behind.
        assertEquals(3, contact.size());
        // getContent yields the items in order, so next() gives the single item that was added.
        assertEquals("kettle", ((WordSetDefault) Util.bundleToWordSet(bundle, "i")).getContent().next());
    }

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void readerRefusesUnlistedClasses() {
        // A map holding only String keys and values, which the reader accepts.
        HashMap<String, String> map = new HashMap<String, String>(Collections.singletonMap("a", "b"));
        Bundle bundle = Util.hashMapToBundle(map, "m", new Bundle());
        assertEquals(map, Util.bundleToHashMap(bundle, "m"));
        // The array form is written under key a into the same Bundle that already holds m; element
        // 0 must equal the original map.
        assertEquals(map, Util.bundleToHashMapArray(Util.hashMapArrayToBundle(new HashMap[] { map }, "a", bundle), "a")[0]);

        // Raw map with an Integer value, a class the reader does not accept.
        HashMap numbers = new HashMap();
        numbers.put("a", 1);
        // The writer stores the map, but the reader gives null instead of a map.
        assertNull(Util.bundleToHashMap(Util.hashMapToBundle(numbers, "n", bundle), "n"));
    }

    @Test
    public void clientCallsOnlyFromTheMainThread() throws Exception {
        // Test methods run on the main thread under Robolectric, so this call returns without
        // throwing.
        Util.checkIsCalledFromMainThread();
        AtomicReference<RuntimeException> thrown = new AtomicReference<RuntimeException>();
        // The same check on another thread must throw. It is caught and stored here, because an
        // exception thrown on this thread would never reach the test.
        Thread thread = new Thread(() -> {
            try {
                Util.checkIsCalledFromMainThread();
            } catch (RuntimeException e) {
                // Stored for the assertion, since only the test thread can fail the test.
                thrown.set(e);
            }
        });
        thread.start();
        thread.join();
        // join has already waited for the thread to end, so its write to thrown is visible here.
        assertTrue(thrown.get() != null);
    }
}
