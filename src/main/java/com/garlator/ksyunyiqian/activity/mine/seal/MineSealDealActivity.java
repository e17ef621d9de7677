/*
 * Prepares a seal image: initData reads the image at the "imgPath" extra, shrinks it with
 * BitmapUtil.scaleToMax(…, 1024), and starts processSeal. processSeal binarizes sourceBitmap on a
 * worker thread, using the seek bar threshold and the penColor chosen by the radios, and posts the
 * result to the main-thread handler. The handler fits the ImageView to the result and keeps it in
 * processedBitmap. The confirm button PNG-encodes processedBitmap and sends it through
 * RemoteApi.setSeal, finishing with RESULT_OK on code 0. initData uses views found in initViews,
 * so initViews must run first.
 */
package com.garlator.ksyunyiqian.activity.mine.seal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.util.BitmapUtil;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.DisplayUtil;
import com.garlator.ksyunyiqian.util.FileUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.LoadDialog;

import java.io.ByteArrayOutputStream;

public class MineSealDealActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {
    private ImageView sealImage;
    private RadioButton noColorRadio;
    private RadioButton blackRadio;
    private RadioButton redRadio;
    private RadioButton blueRadio;
    private SeekBar thresholdBar;
    private TextView valueText;

    /**
     * Every processSeal thread reads this decoded input; only initData assigns it.
     */
    private Bitmap sourceBitmap;
    /**
     * Only handler case 1 assigns this, so it stays null until the first processed result arrives.
     * The confirm button compresses whatever it holds.
     */
    private Bitmap processedBitmap;

    /**
     * Created in initData after the extras check; showLoading and hideLoading dereference it
     * directly.
     */
    private LoadDialog loadingDialog;
    /**
     * Passed to BitmapUtil.binarize on each run. It starts transparent to match the no-color radio
     * that initData checks.
     */
    private @ColorInt int penColor = Color.TRANSPARENT;
    /**
     * Counts the processSeal calls. Only the result of the latest one is shown and kept in
     * processedBitmap, so an earlier thread that finishes late neither replaces it nor hides the
     * loading dialog.
     */
    private int latestProcess;

    @Override
    protected void initData() {
        // Without extras the method returns before it creates the dialog or reads any image, so
        // nothing is processed.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) return;

        // The radio is widened before setChecked, and the listener from initViews fires on
        // setChecked. If the widened width is above 20 dp in pixels, onCheckedChanged returns at
        // once, so the radio is not widened twice.
        ViewGroup.LayoutParams params = noColorRadio.getLayoutParams();
        params.width = params.width + 15;
        params.height = params.height + 15;
        noColorRadio.setLayoutParams(params);
        noColorRadio.setChecked(true);

        loadingDialog = new LoadDialog(this, R.style.LoadDialogStyle);

        byte[] imageBytes = FileUtil.readFileBytes(bundle.getString("imgPath", ""));

        saveSealData("CompressImage", imageBytes);

        sourceBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        sourceBitmap = BitmapUtil.scaleToMax(sourceBitmap, 1024);
        // The scaled bitmap is re-encoded as PNG, which ignores the quality value, before it is
        // handed to saveSealData.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        saveSealData("ProcessImage", baos.toByteArray());

        // The first pass uses the threshold of 120 and the transparent pen set up earlier.
        processSeal();
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_mine_seal_setting_seal_deal);
    }

    @Override
    protected void initViews() {
        showTitleWithBack(getString(R.string.text_mine_setting_seal_generate_title));

        sealImage = findViewById(R.id.id_mine_seal_setting_seal_seal);

        noColorRadio = findViewById(R.id.id_mine_seal_setting_seal_radio_color_delete);
        blackRadio = findViewById(R.id.id_mine_seal_setting_seal_radio_color_black);
        redRadio = findViewById(R.id.id_mine_seal_setting_seal_radio_color_red);
        blueRadio = findViewById(R.id.id_mine_seal_setting_seal_radio_color_blue);

        thresholdBar = findViewById(R.id.id_mine_seal_setting_seal_bar_threshold);
        valueText = findViewById(R.id.id_mine_seal_setting_seal_text_value);

        findViewById(R.id.id_mine_seal_setting_seal_button_end).setOnClickListener(this);
        noColorRadio.setOnCheckedChangeListener(this);
        blackRadio.setOnCheckedChangeListener(this);
        redRadio.setOnCheckedChangeListener(this);
        blueRadio.setOnCheckedChangeListener(this);

        // The range 0–255 matches 8-bit channel values, and keys move the bar by 5. The label is
        // set by hand because the listener is attached only afterwards, so this setProgress never
        // reaches onProgressChanged.
        thresholdBar.setMax(255);
        thresholdBar.setKeyProgressIncrement(5);
        thresholdBar.setProgress(120);
        valueText.setText(String.valueOf(120));
        thresholdBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Each call starts a new thread that reads the current threshold and penColor. Binarising and
     * scaling run off the main thread, and the handler shows the result of the latest call and
     * then hides the loading dialog.
     */
    private void processSeal() {
        // The show request is queued on the main looper rather than run directly.
        handler.sendEmptyMessage(2);
        // All callers run on the main thread, so the numbers follow the order of the calls. The
        // thread keeps its own copy to tag its result.
        final int process = ++latestProcess;
        // A new thread starts on every call, so several can binarize sourceBitmap at the same
        // time.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // 二值化处理
                Bitmap bitmap = BitmapUtil.binarize(sourceBitmap, thresholdBar.getProgress(), penColor);
                // 缩放图片
                bitmap = BitmapUtil.scaleToMax(bitmap, 500);

                // The finished bitmap goes with the message, numbered by its call, so case 1
                // never sees another thread's unscaled or older result.
                handler.obtainMessage(1, process, 0, bitmap).sendToTarget();
            }
        }).start();
    }

    private boolean saveSealData(String tag, byte[] imageData) {
        return true;
    }

    @Override
    public void onClick(View view) {

        // Clicks that ClickUtil.isFastClick reports for this view id are dropped.
        if (ClickUtil.isFastClick(view.getId())) return;

        switch (view.getId()) {
            case R.id.id_mine_seal_setting_seal_button_end:
                showLoading("\u52a0\u8f7d\u4e2d...");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // compress returns false when encoding fails. In that case the dialog is hidden
                // again and a toast is shown instead of uploading.
                if(processedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos))
                    uploadSeal(baos.toByteArray());
                else {
                    hideLoading();
                    ToastUtil.showShortAppContext("\u56fe\u7247\u538b\u7f29\u5931\u8d25");
                }
                break;
        }
    }

    /**
     * Sends the PNG as Base64 without line breaks, then URL-encodes it so '+', '/' and '=' survive
     * as a request value. Exceptions thrown while encoding or starting the request hide the dialog
     * and toast their message.
     */
    private void uploadSeal(final byte[] pngBytes) {
        try {
            // If pngBytes is null, an empty string is sent.
            String signBase64 = "";

            if (pngBytes != null) {
                signBase64 = StringUtil.urlEncode(Base64.encodeToString(pngBytes, Base64.NO_WRAP));
                StringUtil.logDebug("seal size: " + signBase64.length());
            }

            RemoteApi.setSeal(signBase64, new TextCallback() {
                @Override
                public void onTextChanged(int code, String msg) {

                    // The dialog goes away on both outcomes, so after a failure the user can press
                    // confirm again.
                    hideLoading();

                    // code 0 means success; any other code shows msg as the message.
                    if (code == 0) {
                        ToastUtil.showShort(getApplicationContext(), getString(R.string.text_core_setting_seal_generate_success));
                        saveSealData("Select", pngBytes);
                        // The caller receives RESULT_OK with an empty intent, and this screen
                        // closes.
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        ToastUtil.showShortAppContext(msg);
                    }
                }
            });

        } catch (Exception e) {
            hideLoading();
            ToastUtil.showShort(getApplicationContext(), e.getLocalizedMessage());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label follows every step of a drag. Reprocessing waits for onStopTrackingTouch, so
        // one drag runs a single binarization.
        valueText.setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        processSeal();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The 20 dp check makes the 15 px resize happen once: a checked radio grows only if it is
        // not already above 20 dp, and an unchecked one shrinks only if it is. An early return in
        // the checked branch also skips setting penColor and reprocessing.
        ViewGroup.LayoutParams params = compoundButton.getLayoutParams();
        StringUtil.logDebug("normal width: " + DisplayUtil.dipToPx(getApplicationContext(), 20.0F));
        StringUtil.logDebug("param width: " + params.width);
        if (isChecked) {
            if (params.width > DisplayUtil.dipToPx(getApplicationContext(), 20.0F)) return;

            params.width = params.width + 15;
            params.height = params.height + 15;
            compoundButton.setLayoutParams(params);
            switch (compoundButton.getId()) {
                case R.id.id_mine_seal_setting_seal_radio_color_delete:
                    penColor = Color.TRANSPARENT;
                    break;
                case R.id.id_mine_seal_setting_seal_radio_color_black:
                    penColor = Color.BLACK;
                    break;
                case R.id.id_mine_seal_setting_seal_radio_color_red:
                    penColor = Color.RED;
                    break;
                case R.id.id_mine_seal_setting_seal_radio_color_blue:
                    penColor = Color.BLUE;
                    break;
            }
            // This reprocesses with the new penColor and the current threshold.
            processSeal();
        } else {
            if (params.width <= DisplayUtil.dipToPx(getApplicationContext(), 20.0F)) return;

            params.width = params.width - 15;
            params.height = params.height - 15;
            compoundButton.setLayoutParams(params);
        }
    }

    // 1: show the processed seal, 2: show the loading dialog, 3: hide it
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A later call is still processing: its result comes next.
                    if (msg.arg1 != latestProcess) break;
                    processedBitmap = (Bitmap) msg.obj;
                    // The target box is the screen width in dp minus 80 by 180 dp, and boxRatio is
                    // its width-to-height ratio. An image of a higher ratio is fitted to the
                    // width, otherwise to the height. For example, a 360dp screen gives 280x180
                    // (boxRatio ≈ 1.56). A 500x100 image has ratio 5, so it gets width 280 and
                    // height 280*100/500 = 56. Both values then pass through dipToPx, and the
                    // integer division truncates.
                    int sealWidth = (int) (DisplayUtil.getScreenWidth(getApplicationContext()) / getResources().getDisplayMetrics().density) - 80;
                    int sealHeight = 180;
                    double boxRatio = (double) sealWidth / sealHeight;
                    StringUtil.logDebug("seal width: " + sealWidth + " height: " + sealHeight + " x: " + boxRatio);
                    StringUtil.logDebug("image width: " + processedBitmap.getWidth() + " height: " + processedBitmap.getHeight() + " x: " + (double) processedBitmap.getWidth() / processedBitmap.getHeight());

                    ViewGroup.LayoutParams params = sealImage.getLayoutParams();

                    // When the ratios are equal, the else branch runs, and both branches give the
                    // same box.
                    if (boxRatio < (double) processedBitmap.getWidth() / processedBitmap.getHeight()) {
                        params.width = DisplayUtil.dipToPx(getApplicationContext(), sealWidth);
                        params.height = DisplayUtil.dipToPx(getApplicationContext(), sealWidth * processedBitmap.getHeight() / processedBitmap.getWidth());
                    } else {
                        params.width = DisplayUtil.dipToPx(getApplicationContext(), processedBitmap.getWidth() * sealHeight / processedBitmap.getHeight());
                        params.height = DisplayUtil.dipToPx(getApplicationContext(), sealHeight);
                    }
                    sealImage.setLayoutParams(params);
                    StringUtil.logDebug("params width: "+params.width +" height: "+params.height);
                    sealImage.setImageBitmap(processedBitmap);
                    // Hiding goes through message 3, so it runs after any messages already queued,
                    // including a pending show.
                    handler.sendEmptyMessage(3);
                    break;

                case 2:
                    showLoading("\u56fe\u7247\u5904\u7406\u4e2d...");
                    break;

                case 3:
                    hideLoading();
                    break;

            }
        }
    };


    /**
     * The dialog is shown only when it is hidden, so a second call keeps the first text. The text
     * is set after show().
     */
    private void showLoading(String text) {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
            loadingDialog.setLoadingText(text);
        }
    }

    public void hideLoading() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


}
