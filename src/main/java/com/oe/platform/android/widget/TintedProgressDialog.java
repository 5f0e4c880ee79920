/*
 * A progress dialog whose spinner takes the app's theme colour: defaultTint, which MainActivity and
 * AppSettings.setThemeColor keep at the current theme colour, is applied when the dialog is shown.
 */
package com.oe.platform.android.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ProgressBar;

public class TintedProgressDialog extends ProgressDialog {

    public static int defaultTint;

    public TintedProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        ProgressBar bar = findViewById(android.R.id.progress);
        if (bar != null) {
            bar.setIndeterminateTintList(ColorStateList.valueOf(defaultTint));
        }
    }
}
