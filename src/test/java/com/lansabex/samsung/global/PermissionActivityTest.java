/*
 * Checks on Robolectric that tapping OK in PermissionActivity records the permission notice as
 * seen and finishes the activity.
 */
package com.lansabex.samsung.global;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void okStoresTheNoticeAsSeenAndCloses() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        activity.findViewById(R.id.btn_ok).performClick();
        // The default is true, so this passes only if the click actually wrote false under
        // permission_yn.
        assertFalse(PrefStore.getInstance(activity).sharedPreferences.getBoolean("permission_yn", true));
        assertTrue(activity.isFinishing());
    }
}
