/*
 * A shared, stateless dialog button listener that closes the dialog whichever button is pressed;
 * showNeedInternetDialog uses its single INSTANCE.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    DismissClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
