/*
 * Stand-in for uCrop (com.yalantis.ucrop, the PictureSelector fork), written from the app's calls
 * in MineSealActivity: UCrop.of(source, destination, dataSource), withOptions(options),
 * setImageEngine(engine), start(activity, fragment, requestCode), and the UCrop.Options setters
 * of buildCropOptions().
 *
 * What it does: there is no crop screen. start() crops the source picture, centred, to the
 * requested aspect ratio (the whole picture when no ratio is set, as withAspectRatio(-1, -1)
 * asks), upright by its EXIF orientation, writes it to the destination file (PNG or WEBP when the
 * destination's name says so, otherwise JPEG at quality 90), and hands the result to
 * fragment.onActivityResult(requestCode, RESULT_OK, data) on the main thread - the path by which
 * uCrop's activity answers the PictureSelector fragment that called the CropFileEngine. The data
 * carries what the selector reads: the output Uri, the crop's width, height, offset and aspect
 * ratio, under uCrop's extra names. A failure answers with RESULT_ERROR (96) and the Throwable
 * under uCrop's error extra. The work runs on a background thread.
 *
 * The options that only style uCrop's screen have no effect (there is no screen).
 * The image engine is not used (uCrop shows pictures through it); this stand-in decodes the source
 * itself. dataSource (the fork's list for cropping several pictures in a row) is not used either:
 * the one source given is cropped, which is all the app's single-pick selector asks for.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class UCrop {

    /** Result code of a failed crop (uCrop's UCrop.RESULT_ERROR). */
    private static final int RESULT_ERROR = 96;
    private static final String EXTRA_PREFIX = "com.yalantis.ucrop";
    private static final String EXTRA_OUTPUT_URI = EXTRA_PREFIX + ".OutputUri";
    private static final String EXTRA_OUTPUT_CROP_ASPECT_RATIO = EXTRA_PREFIX + ".CropAspectRatio";
    private static final String EXTRA_OUTPUT_IMAGE_WIDTH = EXTRA_PREFIX + ".ImageWidth";
    private static final String EXTRA_OUTPUT_IMAGE_HEIGHT = EXTRA_PREFIX + ".ImageHeight";
    private static final String EXTRA_OUTPUT_OFFSET_X = EXTRA_PREFIX + ".OffsetX";
    private static final String EXTRA_OUTPUT_OFFSET_Y = EXTRA_PREFIX + ".OffsetY";
    private static final String EXTRA_ERROR = EXTRA_PREFIX + ".Error";
    private static final int COMPRESS_QUALITY = 90;

    private final Uri source;
    private final Uri destination;
    private Options options = new Options();

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static UCrop of(@NonNull Uri source, @NonNull Uri destination, ArrayList<String> dataSource) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(@NonNull Options options) {
        this.options = options;
        return this;
    }

    public void setImageEngine(UCropImageEngine engine) {
    }

    /** Crops, then answers fragment.onActivityResult(requestCode, ...) on the main thread. */
    public void start(@NonNull Context context, @NonNull final Fragment fragment, final int requestCode) {
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent data;
                int resultCode;
                try {
                    data = crop(appContext);
                    resultCode = Activity.RESULT_OK;
                } catch (Exception | OutOfMemoryError e) {
                    data = new Intent().putExtra(EXTRA_ERROR, e);
                    resultCode = RESULT_ERROR;
                }
                final Intent result = data;
                final int code = resultCode;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A fragment that has gone away (the picker was closed) gets no answer.
                        if (fragment.isAdded()) {
                            fragment.onActivityResult(requestCode, code, result);
                        }
                    }
                });
            }
        }, "UCrop").start();
    }

    private Intent crop(Context context) throws IOException {
        if (source == null) {
            throw new IllegalArgumentException("no source picture");
        }
        ContentResolver resolver = context.getContentResolver();
        File outFile = outputFile();
        String sourceType = mimeType(resolver, source);
        byte[] bytes = readAll(resolver, source);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not a picture: " + source);
        }

        // GIF and WEBP may be animated: when their crop is forbidden, they pass through unchanged.
        if (options.forbidGifWebp
                && ("image/gif".equals(sourceType) || "image/webp".equals(sourceType))) {
            write(resolver, outFile, bytes);
            return result(outFile, bounds.outWidth, bounds.outHeight, 0, 0);
        }

        // Like uCrop, the picture is loaded no larger than the screen's diagonal.
        int maxSide = maxBitmapSide(context);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSide) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
        if (picture == null) {
            throw new IOException("cannot decode " + source);
        }
        picture = upright(picture, bytes);

        int width = picture.getWidth();
        int height = picture.getHeight();
        float ratioX = options.ratioX;
        float ratioY = options.ratioY;
        int cropWidth = width;
        int cropHeight = height;
        if (ratioX > 0 && ratioY > 0) {
            float target = ratioX / ratioY;
            if ((float) width / height > target) {
                cropWidth = Math.max(1, Math.round(height * target));
            } else {
                cropHeight = Math.max(1, Math.round(width / target));
            }
        }
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        Bitmap cropped = Bitmap.createBitmap(picture, left, top, cropWidth, cropHeight);

        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        if (!cropped.compress(compressFormat(outFile.getName()), COMPRESS_QUALITY, encoded)) {
            throw new IOException("cannot encode the cropped picture");
        }
        write(resolver, outFile, encoded.toByteArray());
        return result(outFile, cropWidth, cropHeight, left * sample, top * sample);
    }

    private Intent result(File outFile, int width, int height, int offsetX, int offsetY) {
        Uri output = destination != null ? destination : Uri.fromFile(outFile);
        return new Intent()
                .putExtra(EXTRA_OUTPUT_URI, output)
                .putExtra(EXTRA_OUTPUT_CROP_ASPECT_RATIO, height > 0 ? (float) width / height : 0f)
                .putExtra(EXTRA_OUTPUT_IMAGE_WIDTH, width)
                .putExtra(EXTRA_OUTPUT_IMAGE_HEIGHT, height)
                .putExtra(EXTRA_OUTPUT_OFFSET_X, offsetX)
                .putExtra(EXTRA_OUTPUT_OFFSET_Y, offsetY);
    }

    /** The file written: the destination, or a new file in the options' output folder. */
    private File outputFile() {
        if (destination != null && (destination.getScheme() == null
                || ContentResolver.SCHEME_FILE.equals(destination.getScheme()))) {
            return new File(destination.getPath());
        }
        if (destination != null) {
            // A content Uri: written through the resolver; the name only chooses the format.
            String name = destination.getLastPathSegment();
            return new File(name == null ? "crop.jpg" : name);
        }
        String dir = options.outputDir;
        if (dir == null || dir.isEmpty()) {
            throw new IllegalStateException("no destination and no crop output folder");
        }
        return new File(dir, "CROP_" + System.currentTimeMillis() + ".jpg");
    }

    private void write(ContentResolver resolver, File outFile, byte[] bytes) throws IOException {
        OutputStream out;
        if (destination != null && destination.getScheme() != null
                && !ContentResolver.SCHEME_FILE.equals(destination.getScheme())) {
            out = resolver.openOutputStream(destination);
            if (out == null) {
                throw new FileNotFoundException("cannot write " + destination);
            }
        } else {
            File parent = outFile.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            out = new FileOutputStream(outFile);
        }
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static byte[] readAll(ContentResolver resolver, Uri uri) throws IOException {
        InputStream in;
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            in = new java.io.FileInputStream(uri.getPath());
        } else {
            in = resolver.openInputStream(uri);
        }
        if (in == null) {
            throw new FileNotFoundException("cannot read " + uri);
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16 * 1024];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String mimeType(ContentResolver resolver, Uri uri) {
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            type = resolver.getType(uri);
        }
        if (type == null) {
            String path = uri.getPath() == null ? "" : uri.getPath();
            int dot = path.lastIndexOf('.');
            if (dot >= 0) {
                type = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
            }
        }
        return type;
    }

    /** Turns the picture the way its EXIF orientation says (JPEG camera shots). */
    private static Bitmap upright(Bitmap picture, byte[] bytes) {
        int orientation;
        try {
            orientation = new ExifInterface(new java.io.ByteArrayInputStream(bytes))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | RuntimeException e) {
            return picture;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
                break;
            default:
                return picture;
        }
        return Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
    }

    private static int maxBitmapSide(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int diagonal = (int) Math.sqrt((double) metrics.widthPixels * metrics.widthPixels
                + (double) metrics.heightPixels * metrics.heightPixels);
        return Math.max(diagonal, 1024);
    }

    private static Bitmap.CompressFormat compressFormat(String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".png")) {
            return Bitmap.CompressFormat.PNG;
        }
        if (name.endsWith(".webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    /**
     * The crop settings. Only the aspect ratio, the output folder and the GIF/WEBP rule change what
     * start() writes; there is no crop screen, so the other setters have nothing to style.
     */
    public static class Options {
        float ratioX;
        float ratioY;
        String outputDir;
        boolean forbidGifWebp;

        /** The crop's width:height; zero or negative values keep the picture's own ratio. */
        public void withAspectRatio(float x, float y) {
            ratioX = x;
            ratioY = y;
        }

        /** Folder for crops that have no destination of their own. */
        public void setCropOutputPathDir(String dir) {
            outputDir = dir;
        }

        /** When true, GIF and WEBP pictures are passed on uncropped. */
        public void isForbidCropGifWebp(boolean forbid) {
            forbidGifWebp = forbid;
        }

        public void setHideBottomControls(boolean hide) {
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
        }

        public void setShowCropFrame(boolean show) {
        }

        public void setShowCropGrid(boolean show) {
        }

        public void setCircleDimmedLayer(boolean circle) {
        }

        public void isCropDragSmoothToCenter(boolean smooth) {
        }

        public void isForbidSkipMultipleCrop(boolean forbid) {
        }

        public void setMaxScaleMultiplier(float multiplier) {
        }

        public void isDarkStatusBarBlack(boolean black) {
        }

        public void setStatusBarColor(int color) {
        }

        public void setToolbarColor(int color) {
        }

        public void setToolbarWidgetColor(int color) {
        }
    }
}
