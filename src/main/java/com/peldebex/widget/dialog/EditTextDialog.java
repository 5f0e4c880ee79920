/*
 * A MessageDialog with a text field, shown by default. Index 2 names the field where the callers
 * address the dialog's parts by index: setButtonText(text, 2) fills it, getButtonText(2) and
 * getInputText(2) read it; 0 and 1 are the cancel and confirm buttons as in MessageDialog.
 */
package com.peldebex.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

public class EditTextDialog extends MessageDialog {

    public EditTextDialog(Context context) {
        super(context);
        editText.setVisibility(View.VISIBLE);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setEditVisible(boolean visible) {
        editText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showEditText() {
        setEditVisible(true);
    }

    @Override
    public void setButtonText(CharSequence text, int which) {
        if (which == 2) {
            editText.setText(text);
        } else {
            super.setButtonText(text, which);
        }
    }

    public String getButtonText(int which) {
        return (which == 2 ? editText.getText() : buttons[which].getText()).toString();
    }

    public String getInputText(int which) {
        return getButtonText(which);
    }

    public void showDialog() {
        show();
    }
}
