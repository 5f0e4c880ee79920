/*
 * Thin subclass whose only constructor passes the given callback straight to its superclass.
 */
package com.peldebex.widget.recycler;

import androidx.recyclerview.widget.ItemTouchHelper;

public class SwipeTouchHelper extends ItemTouchHelper {

    public SwipeTouchHelper(ItemTouchHelper.Callback callback) {
        super(callback);
    }

}
