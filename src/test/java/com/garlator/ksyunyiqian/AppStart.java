package com.garlator.ksyunyiqian;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlator.ksyunyiqian.activity.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * README's start command, `mvn -q test -Dtest=AppStart` (kept out of the default test run): starts
 * the stand-in servers (StandIn), which the app's settings then point at, starts the manifest's
 * launcher, LoginActivity, through the real MyApplication under Robolectric, prints the texts the
 * screen shows (with the dialog over it, on a first launch the privacy dialog) and writes
 * target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        StandIn.start();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogView != null) {
            System.out.println("== dialog");
            printTexts(dialogView);
        }

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialogView != null) {
            // The dialog's window over the dimmed screen, where its gravity puts it (centred).
            canvas.drawColor(Color.argb(0x99, 0, 0, 0));
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f,
                    (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File file = new File("target/screens/start.png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + file.getPath());
    }

    /** Every shown TextView (buttons and inputs too): its text, or an empty input's hint in brackets. */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println(text.getText());
            } else if (text.getHint() != null) {
                System.out.println("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
