/*
 * Binds an EditText to one byte of a shared params array, clamping each typed integer to [min,
 * max] and writing it to params[pos]. beforeTextChanged saves a snapshot that afterTextChanged
 * uses to skip unchanged text and to restore the field after invalid input.
 */
package com.oe.platform.android.watcher;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.oe.platform.android.util.AppUtils;
import com.oe.platform.android.white.neutral.R;

public class RangeTextWatcher implements TextWatcher {

    private final EditText editText;
    /**
     * The watcher writes into this array in place, so the caller sees each update without a
     * callback.
     */
    private final byte[] params;
    private final int pos;
    private final int min;
    private final int max;
    private String lastText;

    public RangeTextWatcher(EditText editText, byte[] params, int pos, int min, int max) {
        // Rejects null inputs, a pos outside the array and an empty range up front, so
        // afterTextChanged can index and clamp without further checks.
        if (editText == null || params == null) {
            throw new NullPointerException("editText == null || params == null");
        }
        if (pos < 0 || pos >= params.length) {
            throw new IllegalArgumentException("pos < 0 || pos>= params.length, pos=" + pos + ", params.length=" + params.length);
        }
        if (min > max) {
            throw new IllegalArgumentException("min > max");
        }
        this.editText = editText;
        this.params = params;
        this.min = min;
        this.max = max;
        this.pos = pos;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Runs before every change, including the setText calls made in afterTextChanged.
        lastText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String textValue = editable.toString();
        if (TextUtils.isEmpty(editable)) {
            // A cleared field stores 0 even when 0 lies outside [min, max].
            params[pos] = 0;
            return;
        }
        // Skips work when the text matches the snapshot, such as a setText with the same string.
        if (textValue.equals(lastText)) {
            return;
        }
        int value;
        try {
            value = Integer.parseInt(textValue);
            // Example with min 0 and max 100: typing "250" rewrites the field to "100", moves the
            // cursor to the end and stores 100. That setText runs this method again with "100",
            // which is in range.
            if (value < min) {
                value = min;
                String text = "" + min;
                editText.setText(text);
                editText.setSelection(text.length());
            } else if (value > max) {
                value = max;
                String text = "" + max;
                editText.setText(text);
                editText.setSelection(text.length());
            }
        } catch (Exception e) {
            // Reached when the text does not parse, for example "-" alone or a number too large
            // for an int; the field is reset to the snapshot.
            ThrowableExtension.printStackTrace(e);
            AppUtils.toastRes(R.string.illegal_params);
            editText.setText(lastText);
            return;
        }
        lastText = textValue;
        // The cast keeps only the low 8 bits, so 200 is stored as -56 and readers must mask it
        // with 0xFF to get 200 back.
        params[pos] = (byte) value;
    }
}
