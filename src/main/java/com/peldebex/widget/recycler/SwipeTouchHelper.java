/*
 * Thin subclass whose only constructor passes the given callback straight to its superclass.
 */
package com.peldebex.widget.recycler;

public class SwipeTouchHelper extends androidx.recyclerview.widget.g {

    public SwipeTouchHelper(androidx.recyclerview.widget.g.f_2 callback) {
        super(callback);
    }

}
