/*
 * Strategy for putting an image into an ImageView from a String source or an int resource id.
 * Options are a placeholder, the default loading drawable (need_hintView) and a LoadCallback.
 * ImageLoaderHolder supplies the implementation.
 */
package com.oe.platform.android.image;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Description: 图片加载策略接口。
 */

public interface ImageLoader {
    void load(@NonNull Object context_or_activity, @NonNull ImageView target, String resource, @Nullable LoadCallback callback);
    void load(@NonNull Object context_or_activity, @NonNull ImageView target, @Nullable Drawable placehloder, boolean need_hintView, String resource, @Nullable LoadCallback callback);
    void load(@NonNull Object context_or_activity, @NonNull ImageView target, @Nullable Drawable placehloder, String resource, @Nullable LoadCallback callback);
    void load(@NonNull Object context_or_activity, @NonNull ImageView target, @Nullable Drawable placehloder, boolean need_hintView, int resource, @Nullable LoadCallback callback);


    /**
     * Overriding onSuccess is optional, while onFailure must be implemented.
     */
    abstract class LoadCallback{
        public void onSuccess(){}
        public abstract void onFailure();
    }
}
