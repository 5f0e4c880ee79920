/*
 * Lazily creates one shared GlideImageLoader with double-checked locking. The volatile field makes
 * the fully built instance visible to other threads.
 */
package com.oe.platform.android.image;

/**
 * Description: 获取策略实例工具类
 */

public class ImageLoaderHolder {

    private static volatile ImageLoader instance = null;

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoaderHolder.class) {
                if (instance == null) {
                    instance = new GlideImageLoader();
                }
            }
        }
        return instance;
    }

}
