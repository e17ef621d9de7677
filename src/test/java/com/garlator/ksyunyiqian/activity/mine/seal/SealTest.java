/*
 * Exercises the seal screen under Robolectric with native graphics, so bitmaps hold real pixels
 * that kept can count and colour-check. setUp logs a user in against a fresh backend; each test
 * opens the seal screen from Home and reaches the signature pad or the gallery through the seal
 * button's popup menu. started finds the screen an activity launched, the test builds it, and
 * receiveResult hands its result back to the seal screen. The picture path adds
 * OnePictureMediaStore, a content provider that answers media queries with one generated grey
 * ramp, and answer plays the system's permission dialog. The last test covers scanning when a seal
 * is required and missing.
 */
package com.garlator.ksyunyiqian.activity.mine.seal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.StandIn;
import com.garlator.ksyunyiqian.activity.home.HomeActivity;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import standin.Backend;

/** The seal screen (J44-J46): see the seal, draw a signature, make a seal from a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SealTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = StandIn.start();
        // The login happens once per test, before any screen is built.
        StandIn.logIn(backend, "13800000009", "张三", "110101199001011234");
    }

    /** Home -> 我的印章, as the user taps it; returns once the seal has loaded. */
    private MineSealActivity openSealScreen() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.llCertSeal).performClick();
        MineSealActivity seal = Robolectric.buildActivity(MineSealActivity.class,
                started(home, MineSealActivity.class)).setup().get();
        // the layout's text until the reply sets the seal's state
        StandIn.await(() -> !"设置印章".equals(button(seal).getText().toString()));
        return seal;
    }

    /** The next screen of that class that the activity started (other starts are passed over). */
    private static Intent started(Activity from, Class<? extends Activity> screen) throws Exception {
        // A one-element array lets the lambda store what it found, since a lambda may only read
        // effectively final locals.
        Intent[] found = new Intent[1];
        StandIn.awaitIdling(() -> {
            // Drains the started intents until one has the wanted class; screens started on the
            // way are taken and dropped, and awaitIdling repeats the check until the wanted one
            // appears.
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Button button(Activity seal) {
        return seal.findViewById(R.id.setSealButton);
    }

    private static Bitmap shown(ImageView image) {
        BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
        // Null when no drawable is set; a drawable that is not a BitmapDrawable would fail the
        // cast.
        return drawable == null ? null : drawable.getBitmap();
    }

    private static Bitmap shownSeal(Activity seal) {
        return shown(seal.findViewById(R.id.sealImage));
    }

    /** The pixels that are not blank; with red true, each must be red (its edges' too). */
    private static int kept(Bitmap bitmap, boolean red) {
        int kept = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) != 0) {
                    kept++;
                    if (red) {
                        // A pixel passes as red when its red channel beats the larger of green and
                        // blue by more than 60; 0xFFC81E1E gives 200 - 30 = 170 and passes, while
                        // grey 0xFF808080 gives 0 and fails with its hex in the message.
                        int other = Math.max(Color.green(pixel), Color.blue(pixel));
                        assertTrue(Integer.toHexString(pixel), Color.red(pixel) - other > 60);
                    }
                }
            }
        }
        return kept;
    }

    /** Taps the seal button and an entry of its menu. */
    private static void chooseFromMenu(MineSealActivity seal, int entry) {
        // Idles past the double-tap guard before opening the popup; the entry is clicked on the
        // row view the adapter builds, not through the ListView's item listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        button(seal).performClick();
        PopupWindow popup = shadowOf(seal.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.popup_option_list);
        list.getAdapter().getView(entry, null, list).performClick();
    }

    /** One finger stroke through the points (x, y, x, y, ...). */
    private static void stroke(View pad, float... points) {
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            // The first point is DOWN, the last UP, the rest MOVE; i steps by 2, so each point
            // adds 40 ms, and the third point (i = 4) is timed start + 80.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + i * 20L, action, points[i], points[i + 1], 0);
            pad.dispatchTouchEvent(event);
            // The event goes back to the pool once dispatched, since the view only reads it during
            // the call.
            event.recycle();
        }
    }

    /** 手写签名 from the seal menu, with the pen options open. */
    private static MineSignatureActivity openSignature(MineSealActivity seal) throws Exception {
        chooseFromMenu(seal, 0);
        MineSignatureActivity sign = Robolectric.buildActivity(MineSignatureActivity.class,
                started(seal, MineSignatureActivity.class)).setup().get();
        // The pen options stay open, so callers can pick a colour, change the size or tap the
        // finish button next.
        sign.findViewById(R.id.id_mine_signature_button_option).performClick();
        return sign;
    }

    /** Draws two strokes in red and confirms; returns once the upload has closed the screen. */
    private static MineSignatureActivity drawRedSignature(MineSealActivity seal) throws Exception {
        MineSignatureActivity sign = openSignature(seal);
        sign.findViewById(R.id.id_mine_signature_option_radio_color_red).performClick();
        sign.findViewById(R.id.id_mine_signature_option_button_finish).performClick();
        View pad = sign.findViewById(R.id.id_mine_signature_view_pad);
        // Two strokes in pad pixels, four points then three, enough for kept to find over 500 red
        // pixels afterwards.
        stroke(pad, 40, 60, 80, 90, 120, 70, 160, 100);
        stroke(pad, 60, 140, 100, 130, 150, 150);
        sign.findViewById(R.id.id_mine_signature_button_confirm).performClick();
        StandIn.await(sign::isFinishing);
        // The screen closed with RESULT_OK and a toast; callers pass that result on to the seal
        // screen.
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        assertEquals("签章生成成功", ShadowToast.getTextOfLatestToast());
        return sign;
    }

    @Test
    public void twoRedStrokesBecomeTheSealTheSealScreenShows() throws Exception {
        MineSealActivity seal = openSealScreen();
        assertEquals("设置签章", button(seal).getText().toString());
        assertNull(shownSeal(seal));

        MineSignatureActivity sign = drawRedSignature(seal);
        // The test delivers the result itself, since the two activities were built separately and
        // Robolectric does not pass it between them.
        shadowOf(seal).receiveResult(sign.getIntent(), shadowOf(sign).getResultCode(), null);
        StandIn.await(() -> shownSeal(seal) != null);

        // More than 500 coloured pixels, every one red, and the button now offers resetting the
        // seal.
        assertTrue(kept(shownSeal(seal), true) > 500);
        assertEquals("重新设置签章", button(seal).getText().toString());
    }

    @Test
    public void theUploadedSealComesBackOnANewVisit() throws Exception {
        MineSealActivity first = openSealScreen();
        drawRedSignature(first);
        first.finish();

        MineSealActivity again = openSealScreen();
        assertEquals("重新设置签章", button(again).getText().toString());
        Bitmap seal = shownSeal(again);
        int kept = kept(seal, true);
        // the strokes cropped to their edges: a wide, short picture, wholly drawn on
        assertTrue(seal.getWidth() > seal.getHeight() && kept > seal.getWidth() * seal.getHeight() / 10);
    }

    @Test
    public void confirmingAnEmptyOrAClearedPadGivesTheServersMessageAndKeepsTheSeal() throws Exception {
        MineSealActivity seal = openSealScreen();
        drawRedSignature(seal);
        MineSignatureActivity sign = openSignature(seal);
        sign.findViewById(R.id.id_mine_signature_option_button_finish).performClick();
        Button confirm = sign.findViewById(R.id.id_mine_signature_button_confirm);
        confirm.performClick();
        // The button is disabled while the upload is out and enabled again when the reply's
        // message comes.
        assertFalse(confirm.isEnabled());
        StandIn.await(confirm::isEnabled);
        assertEquals("印章不能为空", ShadowToast.getTextOfLatestToast());

        // Cleared so that the second check can only see a toast from the second confirm.
        ShadowToast.reset();
        stroke(sign.findViewById(R.id.id_mine_signature_view_pad), 40, 60, 80, 90, 120, 70);
        sign.findViewById(R.id.id_mine_signature_button_clear).performClick();
        // Idles past the guard so that the second confirm tap is not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        confirm.performClick();
        StandIn.await(confirm::isEnabled);
        assertEquals("印章不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(sign.isFinishing());
        // A fresh visit still shows the red seal drawn at the start, so neither refused upload
        // replaced it.
        assertTrue(kept(shownSeal(openSealScreen()), true) > 500);
    }

    @Test
    public void penColourAndSizeAreKeptForTheNextSignature() throws Exception {
        MineSealActivity seal = openSealScreen();
        MineSignatureActivity sign = openSignature(seal);
        sign.findViewById(R.id.id_mine_signature_option_radio_color_red).performClick();
        SeekBar size = sign.findViewById(R.id.id_mine_signature_option_bar_pen_size);
        // setProgress does not call onStopTrackingTouch, so the test calls the listener itself as
        // the end of a drag would.
        size.setProgress(3);
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        sign.finish();

        MineSignatureActivity next = openSignature(seal);
        assertTrue(((RadioButton) next.findViewById(R.id.id_mine_signature_option_radio_color_red)).isChecked());
        assertEquals(3, ((SeekBar) next.findViewById(R.id.id_mine_signature_option_bar_pen_size)).getProgress());
    }

    /** The device's MediaStore as the gallery queries it: one picture, on the first page. */
    public static class OnePictureMediaStore extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the test sets the file before
         * registering the provider.
         */
        static File picture;

        @Override
        public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
            // Only a query with no limit, or one whose limit string ends with " 0", gets the row;
            // any other page gets an empty cursor, so the gallery lists one picture.
            String page = args == null ? null : args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT);
            MatrixCursor cursor = new MatrixCursor(projection);
            if (page != null && !page.endsWith(" 0")) {
                return cursor;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                // Path, type, name, album, the 256x64 size makePicture uses and the file's length;
                // any other column, the id among them, gets 1.
                row[i] = column.equals("_data") ? picture.getPath() : column.equals("mime_type") ? "image/png"
                        : column.equals("_display_name") ? picture.getName() : column.equals("bucket_display_name") ? "Camera"
                        : column.equals("width") ? 256 : column.equals("height") ? 64
                        : column.equals("_size") ? picture.length() : 1;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The older query form forwards without a bundle, so it always returns the row.
            return query(uri, projection, null, null);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every uri opens the same ramp, read-only.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A grey ramp, black on the left to white on the right, with a little noise. */
    private static File makePicture() throws Exception {
        // Column x is grey x plus noise from -2 to 2, clamped to 0..255, so x 0 with -2 stays 0
        // and x 255 with +2 stays 255; the seed 9 gives every run the same noise.
        Bitmap ramp = Bitmap.createBitmap(256, 64, Bitmap.Config.ARGB_8888);
        Random noise = new Random(9);
        for (int x = 0; x < 256; x++) {
            for (int y = 0; y < 64; y++) {
                int grey = Math.max(0, Math.min(255, x + noise.nextInt(5) - 2));
                ramp.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ramp.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the file holds exactly these pixels; the quality argument has no
            // effect on it.
            ramp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The system's permission dialog, answered "allow" (answer 0) or "deny" (-1). */
    private static void answer(Activity activity, Fragment asker, int answer) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Granting is recorded on the application, so later permission checks see it; a denial
            // grants nothing.
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        int[] answers = new int[asked.requestedPermissions.length];
        Arrays.fill(answers, answer);
        // The result goes to the fragment when one asked, as the gallery's fragment did; otherwise
        // it goes to the activity.
        if (asker == null) {
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        } else {
            asker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        }
        // Runs the work the result handler posted, such as a toast or the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses 从图库获取 and reads the explanation: the storage permission is asked for next. */
    private static void pickFromGallery(MineSealActivity seal) {
        chooseFromMenu(seal, 1);
        Dialog tip = ShadowDialog.getLatestDialog();
        // The explanation names the storage permission; its button leads to the request that
        // answer then reads.
        assertTrue(((TextView) tip.findViewById(R.id.tip_message)).getText().toString().contains("读写手机存储权限"));
        tip.findViewById(R.id.tip_button).performClick();
    }

    @Test
    public void refusingTheStoragePermissionSaysWhereToGrantIt() throws Exception {
        MineSealActivity seal = openSealScreen();
        pickFromGallery(seal);
        answer(seal, null, PackageManager.PERMISSION_DENIED);

        assertEquals("请在设置->应用管理中打开读写手机存储权限", ShadowToast.getTextOfLatestToast());
    }

    /** Waits for a new preview after the previous one, and returns it. */
    private static Bitmap nextPreview(ImageView preview, Bitmap previous) throws Exception {
        StandIn.awaitIdling(() -> shown(preview) != null && shown(preview) != previous);
        return shown(preview);
    }

    /** On a high-density screen (xhdpi), where each preview must still fit the screen's width. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void aPictureMadeIntoASealKeepsMorePixelsAtAHigherThreshold() throws Exception {
        OnePictureMediaStore.picture = makePicture();
        // Registered under the authority media, which MediaStore queries use, so the gallery's
        // queries reach OnePictureMediaStore.
        Robolectric.setupContentProvider(OnePictureMediaStore.class, "media");
        MineSealActivity seal = openSealScreen();

        pickFromGallery(seal);
        answer(seal, null, PackageManager.PERMISSION_GRANTED);

        // the gallery asks for the pictures permission itself, lists the picture, and the user taps it
        FragmentActivity gallery = Robolectric.buildActivity(PictureSelectorSupporterActivity.class,
                started(seal, PictureSelectorSupporterActivity.class)).setup().get();
        // The gallery's first fragment made the request, so the answer goes to it.
        answer(gallery, gallery.getSupportFragmentManager().getFragments().get(0), PackageManager.PERMISSION_GRANTED);
        RecyclerView grid = gallery.findViewById(com.luck.picture.lib.R.id.recycler);
        StandIn.awaitIdling(() -> grid.getChildCount() == 1);
        // Taps the only picture in the grid.
        grid.getChildAt(0).performClick();
        // cropped and compressed, the picture is handed to the seal maker
        Intent dealIntent = started(seal, MineSealDealActivity.class);
        // The gallery finishes once it has handed the picture on.
        StandIn.awaitIdling(gallery::isFinishing);

        MineSealDealActivity deal = Robolectric.buildActivity(MineSealDealActivity.class, dealIntent).setup().get();
        ImageView preview = deal.findViewById(R.id.id_mine_seal_setting_seal_seal);
        // The first preview; null as the previous one accepts any bitmap.
        Bitmap atDefault = nextPreview(preview, null);
        int screenWidth = deal.getResources().getDisplayMetrics().widthPixels;
        // At xhdpi the preview's layout width must not exceed the display's width in pixels.
        assertTrue(preview.getLayoutParams().width + " of " + screenWidth, preview.getLayoutParams().width <= screenWidth);
        deal.findViewById(R.id.id_mine_seal_setting_seal_radio_color_red).performClick();
        Bitmap red = nextPreview(preview, atDefault);
        SeekBar threshold = deal.findViewById(R.id.id_mine_seal_setting_seal_bar_threshold);
        // setProgress plus a hand call of onStopTrackingTouch, as the pen size is set above; the
        // preview is remade at 200.
        threshold.setProgress(200);
        shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
        Bitmap at200 = nextPreview(preview, red);

        int darkOnly = kept(red, true);
        // Picking red changes only the colour: the default preview keeps as many pixels as the red
        // one.
        assertEquals(kept(atDefault, false), darkOnly);
        int darkAndGrey = kept(at200, true);
        // the ramp's columns up to grey 120, then up to grey 200, of 256
        assertTrue(darkOnly + " of " + red.getWidth() * red.getHeight(), Math.abs(darkOnly - 121 * 64) < 400);
        assertTrue(String.valueOf(darkAndGrey), Math.abs(darkAndGrey - 201 * 64) < 400);

        deal.findViewById(R.id.id_mine_seal_setting_seal_button_end).performClick();
        StandIn.await(deal::isFinishing);
        shadowOf(seal).receiveResult(dealIntent, shadowOf(deal).getResultCode(), null);
        StandIn.await(() -> shownSeal(seal) != null);
        // The seal shown after upload keeps exactly the pixels of the preview at 200, so the
        // upload used that setting.
        assertEquals(darkAndGrey, kept(shownSeal(seal), true));
        assertTrue(seal.findViewById(R.id.sealImage).getLayoutParams().width <= screenWidth);
    }

    @Test
    public void scanningWhenASealIsRequiredAndMissingLeadsToTheSealScreen() throws Exception {
        // The backend now requires a seal, and this user has none.
        backend.requireSeal(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the network comes up: Home asks whether signing needs a seal
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.await(() -> SignFlags.getInstance().getNoPinSign());
        // Camera is granted beforehand, so no permission request comes before the scan tap's seal
        // check.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        home.findViewById(R.id.llScan).performClick();
        Dialog[] ask = new Dialog[1];
        // Searches every dialog shown, since others may appear too, for the one still showing with
        // the seal message.
        StandIn.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView message = dialog.findViewById(R.id.message_view);
                if (dialog.isShowing() && message != null && "请先设置手写签名".equals(message.getText().toString())) {
                    ask[0] = dialog;
                }
            }
            return ask[0] != null;
        });
        ask[0].findViewById(R.id.positive_button).performClick();

        // Confirming must start the seal screen; started waits for it among the screens Home
        // started.
        started(home, MineSealActivity.class);
    }
}
