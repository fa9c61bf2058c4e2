/*
 * Stand-in for appcompat's android.support.v7.app.AlertDialog, which no registry here serves.
 * Only the Builder(Context, int) that AppUtil uses; it hands on to the framework's AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }
    }
}
