/*
 * Stand-in for uCrop's crop screen (see UCrop): crops the source image around its centre to the
 * requested aspect ratio, scales it to fit the maximum size, saves it as JPEG at the output URI and
 * finishes with RESULT_OK; an unreadable source or output finishes with RESULT_CANCELED.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(UCrop.EXTRA_SOURCE);
        Uri output = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            float aspect = getIntent().getFloatExtra(UCrop.EXTRA_ASPECT, (float) image.getWidth() / image.getHeight());
            int w = Math.min(image.getWidth(), Math.round(image.getHeight() * aspect));
            int h = Math.min(image.getHeight(), Math.round(w / aspect));
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - w) / 2, (image.getHeight() - h) / 2, w, h);
            float scale = Math.min(1f, Math.min(
                    (float) getIntent().getIntExtra(UCrop.EXTRA_MAX_W, w) / w,
                    (float) getIntent().getIntExtra(UCrop.EXTRA_MAX_H, h) / h));
            Bitmap result = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                result.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, getIntent());
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
