/*
 * Keeps a numeric EditText within an inclusive min..max range and copies the accepted value into
 * one slot of a shared byte array. beforeTextChanged saves the old text. afterTextChanged then
 * parses the new text and either clamps it by rewriting the field or puts the saved text back when
 * it cannot be parsed.
 */
package com.oe.platform.android.input;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;

public class RangeTextWatcher implements TextWatcher {
  private final EditText editText;
  private final byte[] params;
  private final int pos;
  private final int min;
  private final int max;
  private String previousText;

  /**
   * Rejects null arguments, a pos outside the array and min greater than max; min equal to max is
   * allowed.
   */
  public RangeTextWatcher(EditText editText, byte[] bytes, int pos, int min, int max){
    if(editText==null || bytes == null){
      throw new NullPointerException("editText == null || params == null");
    }

    if(pos < 0 || pos >= bytes.length){
      throw new IllegalArgumentException("pos < 0 || pos>= params.length, pos="+pos+", params.length="+bytes.length);
    }

    if(min > max){
      throw new IllegalArgumentException("min > max");
    }

    this.editText = editText;
    this.params = bytes;
    this.min = min;
    this.max = max;
    this.pos = pos;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    this.previousText = s.toString();
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) { }

  @Override
  public void afterTextChanged(Editable s){
    String text = s.toString();
    // A cleared field stores 0 in the slot, even when 0 is below min.
    if(TextUtils.isEmpty(s)){
      params[pos] = 0x00;
      return;
    }
    // Text that equals the saved snapshot is not parsed or stored again.
    if(text.equals(previousText)){
      return;
    }

    int intValue;
    try {
      intValue = Integer.parseInt(text);
      // Out-of-range input is replaced by the nearer bound and the cursor moves to its end; with
      // min 1 and max 100, typing 150 shows 100 and stores 100.
      if (intValue < min) {
        intValue = min;
        String minValue = min + "";
        editText.setText(minValue);
        editText.setSelection(minValue.length());
      }else if(intValue > max){
        int maxInt = max;
        intValue = max;
        String maxValue = maxInt + "";
        editText.setText(maxValue);
        editText.setSelection(maxValue.length());
      }
    } catch (Exception e) {
      e.printStackTrace();
      UiUtils.showShortToastRes(R.string.illegal_params);
      editText.setText(previousText);
      return;
    }
    previousText = text;
    // The cast keeps only the low 8 bits, so 200 is stored as -56.
    params[pos] = (byte)intValue;
  }
}
