package com.garlator.ksyunyiqian.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.garlator.ksyunyiqian.R;

/**
 * Picture-selector image loader backed by Glide. Each load is skipped when the
 * context is no longer valid for a request.
 */
public class GlideImageLoader implements com.luck.picture.lib.engine.ImageEngine {

    /** Returns the lazily-initialised singleton instance. */
    public static GlideImageLoader getInstance() {
        // The holder class is initialised on the first call, and the JVM runs that initialisation
        // only once even with concurrent callers.
        return GlideImageLoader.SingletonHolder.instance;
    }

    /** Loads the image at the given URL into the target ImageView. */
    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        // Nothing is requested when this check fails. The other three loaders begin with the same guard.
        if(!com.luck.picture.lib.utils.ActivityCompatHelper.assertValidRequest(context)){
            return;
        }
        com.bumptech.glide.Glide.with(context)
                .load(url)
                .into(imageView);
    }

    /**
     * Unlike the loading methods, pauseRequests and resumeRequests run without the context check.
     */
    @Override
    public void pauseRequests(Context context) {
        com.bumptech.glide.Glide.with(context).pauseRequests();
    }

    @Override
    public void resumeRequests(Context context) {
        com.bumptech.glide.Glide.with(context).resumeRequests();
    }

    /** Loads a 180x180 bitmap at half size with two transformations and a placeholder. */
    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) {
        if(!com.luck.picture.lib.utils.ActivityCompatHelper.assertValidRequest(context)){
            return;
        }
        com.bumptech.glide.Glide.with(context)
                .asBitmap()
                .load(url)
                .override(180, 180)
                .sizeMultiplier(.5f)
                .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),new RoundedCorners(8))
                .placeholder(R.drawable.triangle_audio_icon)
                .into(imageView);
    }

    /** Loads the image at the given width and height into the target ImageView. */
    @Override
    public void loadImage(Context context, ImageView imageView, String url, int width, int height) {
        if(!com.luck.picture.lib.utils.ActivityCompatHelper.assertValidRequest(context)){
            return;
        }
        com.bumptech.glide.Glide.with(context)
                .load(url)
                .override(width, height)
                .into(imageView);
    }

    /** Loads a 200x200 thumbnail with a placeholder into the target ImageView. */
    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        if(!com.luck.picture.lib.utils.ActivityCompatHelper.assertValidRequest(context)){
            return;
        }
        com.bumptech.glide.Glide.with(context)
                .load(url)
                .override(200, 200)
                .centerCrop()
                .placeholder(R.drawable.triangle_audio_icon)
                .into(imageView);
    }
    /**
     * Private, so the holder's instance remains the only one.
     */
    private GlideImageLoader(){}

    private static final class SingletonHolder {
        static final GlideImageLoader instance = new GlideImageLoader();
    }
}
