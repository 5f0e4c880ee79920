/*
 * A stateless, shared dialog button handler that dismisses the clicked dialog whichever button was
 * pressed.
 */
package com.oe.platform.android.styles.sim;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
