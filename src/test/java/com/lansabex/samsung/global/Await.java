package com.lansabex.samsung.global;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Test helper: the server replacement answers on other threads, and its answers reach the main looper. */
public final class Await {

    /** Runs the main looper until the condition holds (at most 15 s). */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Clears what outlives one test's application: the SDK's preference holder, its registration file and the back-key window. */
    public static void reset() throws Exception {
        Class<?> spUtility = Class.forName("com.belnovex.android.SPUtility");
        field(spUtility, "instance").set(null, null);
        field(AppUtil.class, "backKeyPressedTime").set(null, 0L);
        new File((String) field(spUtility, "storageDirPath").get(null)).mkdirs();
        new File((String) field(spUtility, "xmlFilePath").get(null)).delete();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
