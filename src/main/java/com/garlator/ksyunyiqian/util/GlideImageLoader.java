package com.garlator.ksyunyiqian.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.y;
import com.garlator.ksyunyiqian.R;

/**
 * Picture-selector image loader backed by Glide. Each load is skipped when the
 * context is no longer valid for a request.
 */
public class GlideImageLoader implements com.luck.picture.lib.b.f_2 {

    /** Returns the lazily-initialised singleton instance. */
    public static GlideImageLoader getInstance() {
        // The holder class is initialised on the first call, and the JVM runs that initialisation
        // only once even with concurrent callers.
        return GlideImageLoader.SingletonHolder.instance;
    }

    /** Loads the image at the given URL into the target ImageView. */
    @Override
    public void a(Context context, String url, ImageView imageView) {
        // Nothing is requested when this check fails. d, e and f begin with the same guard.
        if(!com.luck.picture.lib.k.c_2.a(context)){
            return;
        }
        com.bumptech.glide.b_2.t(context)
                .p(url)
                .x0(imageView);
    }

    /**
     * Unlike the loading methods, b and c run without the context check.
     */
    @Override
    public void b(Context context) {
        com.bumptech.glide.b_2.t(context).t();
    }

    @Override
    public void c(Context context) {
        com.bumptech.glide.b_2.t(context).s();
    }

    /** Loads a 180x180 bitmap at half size with two transformations and a placeholder. */
    @Override
    public void d(Context context, String url, ImageView imageView) {
        if(!com.luck.picture.lib.k.c_2.a(context)){
            return;
        }
        com.bumptech.glide.b_2.t(context)
                .j()
                .B0(url)
                .W(180, 180)
                .e0(.5f)
                .k0(new com.bumptech.glide.load.resource.bitmap.i(),new y(8))
                .X(R.drawable.triangle_audio_icon)
                .x0(imageView);
    }

    /** Loads the image at the given width and height into the target ImageView. */
    @Override
    public void e(Context context, ImageView imageView, String url, int width, int height) {
        if(!com.luck.picture.lib.k.c_2.a(context)){
            return;
        }
        com.bumptech.glide.b_2.t(context)
                .p(url)
                .W(width, height)
                .x0(imageView);
    }

    /** Loads a 200x200 thumbnail with a placeholder into the target ImageView. */
    @Override
    public void f(Context context, String url, ImageView imageView) {
        if(!com.luck.picture.lib.k.c_2.a(context)){
            return;
        }
        com.bumptech.glide.b_2.t(context)
                .p(url)
                .W(200, 200)
                .c()
                .X(R.drawable.triangle_audio_icon)
                .x0(imageView);
    }
    /**
     * Private, so the holder's instance remains the only one.
     */
    private GlideImageLoader(){}

    private static final class SingletonHolder {
        static final GlideImageLoader instance = new GlideImageLoader();
    }
}
