/*
 * Turns touches on the view into an angle in degrees and rotates a cursor image to match. The
 * constructor stacks a full-size background image under a centered, slightly shrunk cursor. Both
 * onTouchEvent and setAngle write the shared angle field, rotate the cursor by angle minus 45, and
 * then call change. change passes the value and the triggering action to the one registered
 * listener, if there is one.
 */
package com.peldebex.widget.light;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.peldebex.widget.R;

public final class AnglePicker extends RelativeLayout {

    private static String TAG = AnglePicker.class.getSimpleName();
    public static boolean DEBUG = true;
    /**
     * Passed as the action when setAngle, not a touch, changes the angle; MotionEvent action codes
     * are never negative, so listeners can tell the two apart.
     */
    public static final int EVENT_SET = -1;

    private double angle;
    private OnAngleChangeListener listener = null;

    private ImageView ivCursor;
    private ImageView ivBackground;

    public AnglePicker(Context context) {
        this(context, null);
    }

    public AnglePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnglePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ivBackground = new ImageView(context);
        ivBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        // -1 is MATCH_PARENT; the background is added first so that the cursor, added later, draws
        // on top of it.
        addView(ivBackground, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        ivCursor = new ImageView(context);
        ivCursor.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Here -1 is RelativeLayout.TRUE, which switches the rule on.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        ivCursor.setScaleX(0.88f);
        ivCursor.setScaleY(0.88f);
        ivCursor.setImageResource(R.drawable.angle_picker_cursor);
        // -45 is the cursor rotation for angle 0, the same offset that onTouchEvent and setAngle
        // subtract, so the starting cursor matches the angle field's initial value of 0.
        ivCursor.setRotation(-45.0f);
        addView(ivCursor, layoutParams);

    }

    /** Angle in degrees between the x-axis and the vector (x, y). */
     public static double angle(double x, double y) {
         return (radian(x, y) * 180.0) / Math.PI;
     }

    /**
     * The listener receives the current angle field, so callers must update angle before calling
     * this.
     */
    private void change (int event_action) {
         // Do nothing if there's no listener
         if (listener == null) return;
         listener.onAngleChanged(this, angle, event_action);
    }

    /**
     * Calculate angle between x-axis and a 2D vector. return 0 if x == 0 and y == 0.
     * @param x x-coordinate
     * @param y y-coordinate
     * @return radian angle in [-PI, PI], it calculate clockwise.
     */
    public static double radian(final double x, final double y) {
         // Vertical vectors are handled on their own because y / x would divide by zero; (0, 0)
         // yields 0, and a NaN x fails every comparison and falls through to 0.
         if (x == 0) {
             return y == 0 ? 0 : (y > 0 ? Math.PI / 2 : - Math.PI / 2);
         } else if (x > 0) {
             return Math.atan(y / x);
         } else if (x < 0) {
             final double yOverX = Math.atan(y / x);
             // atan only covers (-PI/2, PI/2), so for x < 0 the result is shifted by PI into the
             // left half: for (-1, 1), atan(-1) = -PI/4 becomes 3PI/4, and for (-1, -1) it becomes
             // -3PI/4.
             return y >= 0 ? yOverX + Math.PI : yOverX - Math.PI;
         } else return 0;
    }


    public double getAngle() {
        return angle;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Stops an enclosing scrolling parent from taking over the gesture partway through a drag.
        getParent().requestDisallowInterceptTouchEvent(true);

        int eventAction = event.getAction();
        // Only plain down, move and up are handled; other actions, such as cancel, leave the angle
        // unchanged but are still consumed.
        switch(eventAction) {

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:

                // Center of the view, in the same local coordinates as the touch event
                final double x = getWidth() / 2d, y = getHeight() / 2d;
                double mx = event.getX(), my = event.getY();
                // Adding 90 makes 0 point straight up from the center, because screen y grows
                // downward: a touch directly above the center gives -90 + 90 = 0, one to the right
                // gives 90, and one below gives 180.
                angle = angle(mx - x, my - y) + 90;
                // The sum falls in (-90, 270], and only the upper-left quarter is negative, so a
                // single +360 brings every value into [0, 360); for example, -45 becomes 315.
                if (angle < 0) {
                    angle += 360;
                }
                if (DEBUG) {
                    String message = "new angle: " + angle;
                }

                ivCursor.setRotation((float)angle - 45);

                // The raw action code is passed on, so a listener can wait for ACTION_UP to commit
                // a final value.
                change(event.getAction());

                break;
        }

        // Returning true, even for unhandled actions, keeps the rest of the gesture coming to this
        // view.
        return true; //processed
    }

    public void setAngle(double angle) {
        // Stored as given, without the [0, 360) wrap that touches apply.
        this.angle = angle;
        ivCursor.setRotation((float) (angle - 45));
        change(EVENT_SET);
    }

    public void setBackgroundImage(final int resId) {
        // Sets the background drawable of the lower image view, not its image source.
        ivBackground.setBackgroundResource(resId);
    }

    public void setListener(OnAngleChangeListener listener) {
        this.listener = listener;
    }

    public interface OnAngleChangeListener {
        /**
         * @param picker the progress changed picker.
         * @param angle the angle of the picker
         * @param event_action type of the event. e.g. MotionEvent.ACTION_MOVE
         */
        void onAngleChanged(AnglePicker picker, double angle, int event_action);
    }
}
