/*
 * Implements ImageLoader on top of Glide. Every public load overload forwards to loadImage. That
 * method checks the resource, adds an access token to http URLs, and picks a Glide RequestManager
 * that matches the host object. It then applies an optional placeholder and sends the request into
 * a wrapping ImageView target. The caller's LoadCallback gets onSuccess once the drawable is set.
 * It gets onFailure for a null or empty resource, for a Glide load failure, or for an exception
 * while the request is built.
 */
package com.oe.platform.android.image;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import com.oe.platform.android.util.AuthUtils;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.utils.logging.Logger;

class GlideImageLoader implements ImageLoader {
    private static final String TAG = "k";
    @NonNull
    private RequestManager requestManagerFor(@NonNull Object context_or_activity) {
        if (FragmentActivity.class.isAssignableFrom(context_or_activity.getClass()))
            return Glide.with((Activity) context_or_activity);
        else if (Activity.class.isAssignableFrom(context_or_activity.getClass()))
            return Glide.with((Activity) context_or_activity);
        else if (Fragment.class.isAssignableFrom(context_or_activity.getClass()))
            return Glide.with((Fragment) context_or_activity);
        else if (androidx.fragment.app.Fragment.class.isAssignableFrom(context_or_activity.getClass()))
            return Glide.with((Activity) ((androidx.fragment.app.Fragment) context_or_activity).requireActivity());
        else
            if (Context.class.isAssignableFrom(context_or_activity.getClass()))
                return Glide.with(((Context) context_or_activity).getApplicationContext());
        else
            throw new IllegalArgumentException("you must pass an instance of Context or Activity" +
                    " or fragment");
    }
    /**
     * The resource may be a String (URL or path) or a boxed int resource id. need_hintview only
     * matters when placehloder is null.
     */
    private void loadImage(@NonNull Object context_or_activity, @NonNull final ImageView target, @Nullable Drawable placehloder, boolean need_hintview, Object resource_res_target, @Nullable LoadCallback callback){

        // Glide keeps its Request in the view tag and rejects a view whose tag holds anything
        // else. A foreign tag, such as the Long sequence IconLoader stores, is therefore cleared
        // first.
        if (!(target.getTag() instanceof Request)) {
            target.setTag(null);
        }
        // A null resource reports failure only when a callback exists; without a callback it
        // returns silently.
        if(resource_res_target == null && callback != null){
            callback.onFailure();
            Logger.warn(TAG,"read image failed from a null target");
            return;
        }else if(resource_res_target == null){
            return;
        }
        if(resource_res_target instanceof String){
            String str_url = (String)resource_res_target;
            // An empty URL fails before Glide is involved. The printed stack trace shows the call
            // site in the log.
            if (TextUtils.isEmpty(str_url)) {
                if(callback != null){
                    callback.onFailure();
                }
                Logger.warn(TAG, "read image for string url \" " + str_url + " \"failed in: " + context_or_activity.getClass().getSimpleName());
                new NullPointerException().printStackTrace();
                return;
            }

            // Only strings starting with http get the token appended. Local paths and resource ids
            // pass through unchanged.
            if (!TextUtils.isEmpty(str_url) && str_url.startsWith("http")) {
                resource_res_target = AuthUtils.appendAccessToken(str_url);
            }
        }

        try{
            final Object resource_final = resource_res_target;
            DrawableRequestBuilder<Object> requestBuilder = requestManagerFor(context_or_activity).load(resource_final);
            if(placehloder != null){
                requestBuilder.placeholder(placehloder);
            }else if(need_hintview){
                requestBuilder.placeholder(UiUtils.getContext().getResources().getDrawable(R.drawable.loading_default));
            }
            requestBuilder.dontAnimate();
            // The override calls super.setResource first, so the drawable is already in the view
            // when onSuccess fires.
            GlideDrawableImageViewTarget target_final = new GlideDrawableImageViewTarget(target) {
                @Override
                protected void setResource(GlideDrawable resource) {
                    super.setResource(resource);
                    if(callback != null){
                        callback.onSuccess();
                    }
                    Logger.debug(TAG, "read image from" + resource_final.toString() + " success in: " + context_or_activity.getClass().getSimpleName());
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    Logger.error(TAG, "read image from " + resource_final.toString() + " filed in : " + context_or_activity.getClass().getSimpleName() + (e == null ? "" : ", reason : " + e.getMessage()));
                }
            };
            requestBuilder.into(target_final);
        }catch (Exception e){
            e.printStackTrace();
            if(callback != null){
                callback.onFailure();
            }
        }
    }

    @Override
    public void load(@NonNull Object context_or_activity, @NonNull ImageView target, @Nullable Drawable placehloder, String resource, @Nullable LoadCallback callback) {
        // This overload always allows the default loading drawable when no placeholder is given.
        loadImage( context_or_activity,  target, placehloder, true, resource, callback);
    }

    @Override
    public void load(@NonNull Object context_or_activity, @NonNull ImageView target, @Nullable Drawable placehloder, boolean need_hintview, int resource, @Nullable LoadCallback callback) {
        loadImage( context_or_activity,  target, placehloder,  need_hintview, resource, callback);
    }

    @Override
    public void load(@NonNull Object context_or_activity, @NonNull ImageView target, @Nullable Drawable placehloder, boolean need_hintview, String resource, @Nullable LoadCallback callback) {
        loadImage( context_or_activity,  target,  placehloder,  need_hintview,  resource,  callback);
    }

    @Override
    public void load(@NonNull Object context_or_activity, @NonNull ImageView target, String resource, @Nullable LoadCallback callback) {
        // Passes no placeholder and turns off the default loading drawable.
        loadImage( context_or_activity,  target, (Drawable) null, false, resource, callback);
    }


}
