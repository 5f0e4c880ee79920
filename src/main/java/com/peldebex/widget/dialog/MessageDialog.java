/*
 * The app's message dialog: an optional title, a message and two buttons, cancel (index 0) and
 * confirm (index 1). A tap on a button goes to the button listener with the dialog and the button's
 * index; the dialog only closes when the listener dismisses it, or by itself when no listener is
 * set. The views exist from construction on, so texts can be set before or after show().
 */
package com.peldebex.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.oe.platform.android.white.neutral.R;

public class MessageDialog {

    protected final AlertDialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    protected final EditText editText;
    protected final TextView[] buttons;
    private DialogInterface.OnClickListener buttonListener;

    public MessageDialog(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
        titleView = root.findViewById(R.id.msg_title);
        messageView = root.findViewById(R.id.msg_content);
        editText = root.findViewById(R.id.msg_edit);
        buttons = new TextView[]{root.findViewById(R.id.msg_cancel), root.findViewById(R.id.msg_confirm)};
        dialog = new AlertDialog.Builder(context).setView(root).create();
        for (int i = 0; i < buttons.length; i++) {
            final int which = i;
            buttons[i].setOnClickListener(v -> {
                if (buttonListener != null) {
                    buttonListener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            });
        }
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setTitle(int titleRes) {
        setTitle(dialog.getContext().getText(titleRes));
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setMessage(int messageRes) {
        setMessage(dialog.getContext().getText(messageRes));
    }

    public void setMessageRes(int messageRes) {
        setMessage(messageRes);
    }

    public TextView getMessageView() {
        return messageView;
    }

    public void setCancelVisible(boolean visible) {
        buttons[0].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonText(CharSequence text, int which) {
        buttons[which].setText(text);
    }

    public void setButtonText(int textRes, int which) {
        setButtonText(dialog.getContext().getText(textRes), which);
    }

    public void setButtonTextColor(int color, int which) {
        buttons[which].setTextColor(color);
    }

    public void setButtonListener(DialogInterface.OnClickListener listener) {
        buttonListener = listener;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
