/*
 * Tests SPUtility's registration XML under the files directory, its input filter and its
 * country-code lookup. Each test starts with a fresh SPUtility singleton.
 */
package com.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.lansabex.samsung.global.Await;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SPUtilityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Await.reset();
    }

    @Test
    public void registrationXmlIsSavedReadBackUpdatedAndRemoved() {
        SPUtility sp = SPUtility.getInstance(context);
        // Pairs shown by the asserts: index 4 is IDX, 3 is APP, 2 is PACKAGE.
        sp.saveRegistration(context, "app-1", "11", "token-1");
        assertTrue(new File(context.getFilesDir(), ".BelnoVex/belnoVex.xml").isFile());
        assertEquals("11", sp.getAppValue(context, "app-1", "IDX", 4));
        assertEquals("app-1", sp.getAppValue(context, "app-1", "APP", 3));
        assertEquals(context.getPackageName(), sp.getAppValue(context, "app-1", "PACKAGE", 2));

        // Saving app-1 again replaces its IDX (11 becomes 12) instead of adding an entry, and
        // app-2 gets its own entry.
        sp.saveRegistration(context, "app-1", "12", "token-2");
        sp.saveRegistration(context, "app-2", "21", "token-3");
        assertEquals("12", sp.getAppValue(context, "app-1", "IDX", 4));
        assertEquals("21", sp.getAppValue(context, "app-2", "IDX", 4));

        // After removal, app-1 lookups give "" while app-2 keeps "21".
        sp.removeApp(context, "app-1");
        assertEquals("", sp.getAppValue(context, "app-1", "APP", 3));
        assertEquals("21", sp.getAppValue(context, "app-2", "IDX", 4));
    }

    @Test
    public void anEmptyRegistrationFileIsWrittenAnew() throws Exception {
        SPUtility sp = SPUtility.getInstance(context);
        File xml = new File(SPUtility.xmlFilePath);
        // A zero-length file at xmlFilePath must be treated as holding no registrations, and
        // saving must still succeed.
        assertTrue(xml.getParentFile().mkdirs() && xml.createNewFile());
        sp.saveRegistration(context, "app-1", "11", "token-1");
        assertEquals("11", sp.getAppValue(context, "app-1", "IDX", 4));
    }

    @Test
    public void safeInputRefusesCommentAndNullMarkers() {
        assertTrue(SPUtility.isSafeInput("plain text"));
        assertFalse(SPUtility.isSafeInput("a <!-- b"));
        assertFalse(SPUtility.isSafeInput("a */ b"));
        assertFalse(SPUtility.isSafeInput("a%00"));
    }

    @Test
    public void countryCodeIsTheNumericCodeOfTheLocalesCountry() {
        // The default locale is restored in finally, so later tests in the same JVM do not inherit
        // KOREA.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.KOREA);
            // KOREA gives the ISO 3166 numeric code 410; a locale with no country ("ko") gives -1.
            assertEquals(410, SPUtility.getCountryCode());
            Locale.setDefault(new Locale("ko"));
            assertEquals(-1, SPUtility.getCountryCode());
        } finally {
            Locale.setDefault(before);
        }
    }
}
