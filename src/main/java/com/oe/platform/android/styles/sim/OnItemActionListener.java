/*
 * Callback receiving an item's int id and its Channel on selection.
 */
package com.oe.platform.android.styles.sim;

@FunctionalInterface
public interface OnItemActionListener {
    void onItemSelected(int id, Channel channel);
}
