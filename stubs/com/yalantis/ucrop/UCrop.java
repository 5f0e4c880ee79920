/*
 * Stand-in for uCrop (the served 2.2.0 is built on the old support library). of(...).start(activity)
 * opens UCropActivity for REQUEST_CROP, which crops the source image to the aspect ratio, scales it
 * down to the maximum size, writes it as JPEG to the destination and returns it; getOutput reads
 * that destination from the result.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UCrop {

    public static final int REQUEST_CROP = 0x5C0;
    static final String EXTRA_SOURCE = "ucrop.source", EXTRA_OUTPUT = "ucrop.output",
            EXTRA_ASPECT = "ucrop.aspect", EXTRA_MAX_W = "ucrop.maxWidth", EXTRA_MAX_H = "ucrop.maxHeight";

    private final Intent intent = new Intent();

    private UCrop(Uri source, Uri destination) {
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_OUTPUT, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        intent.putExtra(EXTRA_ASPECT, x / y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        intent.putExtra(EXTRA_MAX_W, width);
        intent.putExtra(EXTRA_MAX_H, height);
        return this;
    }

    public void start(Activity activity) {
        intent.setClass(activity, UCropActivity.class);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT);
    }
}
