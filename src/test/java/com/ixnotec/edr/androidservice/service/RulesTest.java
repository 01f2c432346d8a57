/*
 * The rules that the service's jobs rest on: how Preferences reads and stores settings, and how
 * PackageInstaller keeps the installed datapacks in line with the assets.
 */
package com.ixnotec.edr.androidservice.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The Robolectric runner supplies a real Android Application, so Preferences and PackageInstaller
 * can be built here without a device or emulator.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * One application context is shared by every test, but each test builds its own Preferences or
     * PackageInstaller on it.
     */
    private final Application mApplication = RuntimeEnvironment.getApplication();

    @Test
    public void booleanValuesAreWordsOrDigitsInAnyCase() throws Exception {
        // Surrounding spaces and letter case are ignored, so "  ON " counts as true.
        assertTrue(Preferences.getBooleanValue("  ON "));
        assertTrue(Preferences.getBooleanValue("True"));
        assertTrue(Preferences.getBooleanValue("1"));
        assertFalse(Preferences.getBooleanValue("off"));
        assertFalse(Preferences.getBooleanValue("FALSE"));
        assertFalse(Preferences.getBooleanValue("0"));
        // fail throws an AssertionError, which catch (Exception) does not catch, so the test fails
        // if getBooleanValue returns for any of these instead of throwing.
        for (String invalid : new String[] { "yes", "", null }) {
            try {
                Preferences.getBooleanValue(invalid);
                fail(invalid);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void initialValuesAreTrimmedAndKeptApartFromTheStickyFlag() {
        Preferences preferences = new Preferences(mApplication);
        // These are the defaults before any initial values are set: sleep state true, sticky
        // service off and no datapack language.
        assertTrue(preferences.getLastSleepState());
        assertFalse(preferences.getStickyServiceEnabled());
        assertNull(preferences.getLatestDatapackLanguageCode());

        // Keys and values are trimmed and the null value is dropped, so only "log.level" -> "2"
        // remains; stickyServiceEnabled is taken into its own flag and left out of the initial
        // values.
        Map<String, String> values = new HashMap<String, String>();
        values.put(" log.level ", " 2 ");
        values.put(" stickyServiceEnabled ", "on");
        values.put("tempPath", null);
        preferences.setInitialValues(values);
        assertEquals(Collections.singletonMap("log.level", "2"), preferences.getInitialValues());
        assertTrue(preferences.getStickyServiceEnabled());

        // "yes" is not a valid boolean, yet setInitialValues does not throw; the flag set by the
        // earlier "on" goes back to false.
        preferences.setInitialValues(Collections.singletonMap("stickyServiceEnabled", "yes"));
        assertFalse(preferences.getStickyServiceEnabled());
    }

    @Test
    public void installerRecopiesChangedDatapacksAndRemovesStaleOnes() throws Exception {
        // The first install copies the datapacks from the assets; the marker file and the "old"
        // folder are added afterwards to show what a second install keeps or drops.
        PackageInstaller installer = new PackageInstaller(mApplication);
        assertTrue(installer.install());
        File datapacks = new File(mApplication.getExternalFilesDir(null), "datapacks");
        File version = new File(datapacks, "eng-USA/version.txt");
        File marker = new File(datapacks, "eng-USA/marker");
        assertTrue(marker.createNewFile());
        assertTrue(new File(datapacks, "old").mkdir());

        // The same version is left in place.
        assertTrue(installer.install());
        // The marker survives, so an unchanged version is not copied again, and only eng-USA is
        // reported, with the stale "old" folder not among them.
        assertTrue(marker.exists());
        assertArrayEquals(new String[] { "eng-USA" }, installer.getInstalledDatapacks());

        // Writing "0" makes the installed version differ from the asset's, so the next install
        // copies eng-USA again: the marker is gone and version.txt reads "1" once more.
        Files.write(version.toPath(), "0".getBytes());
        assertTrue(installer.install());
        assertFalse(marker.exists());
        assertEquals("1", new String(Files.readAllBytes(version.toPath())).trim());
    }
}
