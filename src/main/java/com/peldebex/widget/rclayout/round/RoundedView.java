/*
 * A view whose outline border RoundCornerHelper draws: the helper hands it the stroke colour chosen
 * for its current state.
 */
package com.peldebex.widget.rclayout.round;

public interface RoundedView {

    void setStrokeColor(int strokeColor);
}
