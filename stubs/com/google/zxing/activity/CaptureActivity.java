/*
 * Stand-in for the camera scanner activity of the zxing module the app copied (not served; the
 * camera is a device). It takes the code's text from a field instead of the camera, and OK returns
 * it the way the scanner does: the text under "qrcode_result" and "res_text", the format
 * (BarcodeFormat.QR_CODE's index) under "res_format". Back cancels.
 */
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText code = new EditText(this);
        code.setHint("QR code text");
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("qrcode_result", code.getText().toString());
            data.putExtra("res_text", code.getText().toString());
            data.putExtra("res_format", BarcodeFormat.QR_CODE.ordinal());
            setResult(RESULT_OK, data);
            finish();
        });
        root.addView(code);
        root.addView(ok);
        setContentView(root);
    }
}
