/*
 * A dialog button listener whose only action is to dismiss the dialog that was clicked; one
 * shared, stateless instance serves every dialog.
 */
package com.oe.platform.android.styles.sim;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
