/*
 * A small toast-like dialog: an icon (or a spinner after showProgress) above a one-line message.
 * It closes by itself the duration after each show (2 s unless set; 0 keeps it open until dismissed), and
 * by a tap outside when cancelable.
 */
package com.peldebex.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ToastDialog extends Dialog {
    private final ImageView iconView;
    private final ProgressBar progressView;
    private final TextView messageView;
    /**
     * Bound to the main looper, so the automatic close runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel the pending close.
     */
    private final Runnable autoDismiss = this::dismiss;
    /**
     * In milliseconds. A value of 0 or less posts no close at all.
     */
    private long duration = 2000;

    public ToastDialog(Context context) {
        super(context);
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = (int) (16 * dp);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(8 * dp);
        root.setBackground(background);
        iconView = new ImageView(context);
        iconView.setVisibility(View.GONE);
        progressView = new ProgressBar(context);
        progressView.setVisibility(View.GONE);
        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        // The icon and the spinner share the same 40dp square. Both start hidden, and showProgress
        // and setIcon each hide the other, so at most one of them shows.
        int size = (int) (40 * dp);
        root.addView(iconView, new LinearLayout.LayoutParams(size, size));
        root.addView(progressView, new LinearLayout.LayoutParams(size, size));
        root.addView(messageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // The window's default background is replaced by an empty GradientDrawable, so only the
        // rounded card built above shows.
        if (getWindow() != null) getWindow().setBackgroundDrawable(new GradientDrawable());
    }

    /** Shows the dialog, or shows it again with its new state, and starts its duration anew. */
    @Override
    public void show() {
        super.show();
        // The earlier pending close is dropped before a new one is posted. With the 2000 ms
        // default, showing at 0 and again at 1500 closes the dialog at 3500, not at 2000.
        handler.removeCallbacks(autoDismiss);
        if (duration > 0) handler.postDelayed(autoDismiss, duration);
    }

    public ToastDialog showProgress() {
        iconView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        return this;
    }

    public ToastDialog setIcon(int drawableRes) {
        // The drawable is resolved with the dialog context's theme, so theme attributes inside it
        // apply.
        return setIcon(getContext().getResources().getDrawable(drawableRes, getContext().getTheme()));
    }

    public ToastDialog setIcon(Drawable icon) {
        progressView.setVisibility(View.GONE);
        iconView.setImageDrawable(icon);
        // A null icon leaves both the icon and the spinner hidden, so only the message remains.
        iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public ToastDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public ToastDialog setMessage(int stringRes) {
        return setMessageRes(stringRes);
    }

    public ToastDialog setMessageRes(int stringRes) {
        // TextView resolves the id as a string resource; setMessage(int) comes here as well.
        messageView.setText(stringRes);
        return this;
    }

    public ToastDialog setDuration(long ms) {
        // Takes effect at the next show. A close that is already posted keeps its old time.
        duration = ms;
        return this;
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        // Keeps back-button cancelling and tap-outside closing in step, so setCancelable(false)
        // turns off both.
        setCanceledOnTouchOutside(flag);
    }

    @Override
    public void dismiss() {
        // Cancels any pending close, so a later show cannot be cut short by an old timer. The
        // isShowing check makes a second dismiss do nothing.
        handler.removeCallbacks(autoDismiss);
        if (isShowing()) super.dismiss();
    }
}
