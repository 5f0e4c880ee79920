/*
 * Load callback that shows the first navigation icon in its view when loading fails. Success keeps
 * the default no-op.
 */
package com.oe.platform.android.image;

import android.widget.ImageView;

import com.oe.platform.android.constant.IconResIds;

class ErrorPlaceholderCallback extends ImageLoader.LoadCallback{
    final ImageView imageView;
    ErrorPlaceholderCallback(IconLoader iconLoader, ImageView imageView){
        this.imageView=imageView;
    }
    @Override
    public void onFailure() {
        imageView.setImageResource(IconResIds.navIcons[0]);
    }
}
