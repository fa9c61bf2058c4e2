/*
 * Shows the permission notice screen with a colored status bar; tapping OK records permission_yn
 * as false in PrefStore and closes the screen.
 */
package com.lansabex.samsung.global;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        int statusBarColor = Color.parseColor("#3D63BA");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor only takes effect once system bar backgrounds are drawn and the
            // translucent status flag is cleared, hence both flag calls first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(statusBarColor);
        }

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before finish, and PrefStore commits synchronously, so the next reader
                // sees the flag.
                PrefStore.getInstance(getApplicationContext()).putValue("permission_yn", false);
                finish();
            }
        });
    }
}
