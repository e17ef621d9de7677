/*
 * Stand-in for uCrop's UCropImageEngine (the PictureSelector fork of uCrop), written from the
 * app's calls: MineSealActivity's CropEngine passes an anonymous one, backed by Glide, to
 * UCrop.setImageEngine.
 *
 * What it does: the interface through which uCrop's crop screen loads pictures. The stand-in UCrop
 * has no screen (see UCrop.java), so it keeps the engine but decodes the source itself.
 */
package com.yalantis.ucrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

public interface UCropImageEngine {

    /** Loads the picture at url into imageView. */
    void loadImage(Context context, String url, ImageView imageView);

    /** Loads the picture at url as a bitmap no larger than maxWidth x maxHeight. */
    void loadImage(Context context, Uri url, int maxWidth, int maxHeight, OnCallbackListener<Bitmap> call);

    interface OnCallbackListener<T> {
        void onCall(T data);
    }
}
