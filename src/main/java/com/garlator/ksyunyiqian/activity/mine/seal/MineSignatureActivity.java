/*
 * Lets the user draw a signature on a SignaturePad, pick its pen color and width, and upload it.
 * The color resource id and the width level are stored in preferences whenever they change and are
 * restored in initViews. The pad's listener callbacks keep isEmpty and the enabled state of the
 * buttons up to date. Confirm crops, scales and PNG-encodes a non-empty drawing and sends it
 * through RemoteApi.setSeal. Code 0 returns RESULT_OK; anything else goes through restoreButtons,
 * which re-enables the buttons and drops the dialog.
 */
package com.garlator.ksyunyiqian.activity.mine.seal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.util.BitmapUtil;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.DisplayUtil;
import com.garlator.ksyunyiqian.util.PreferenceUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.LoadDialog;
import com.garlator.ksyunyiqian.widget.signature.views.SignaturePad;

import java.io.ByteArrayOutputStream;

public class MineSignatureActivity extends AppCompatActivity implements SignaturePad.SignatureListener,
    SeekBar.OnSeekBarChangeListener,
    CompoundButton.OnCheckedChangeListener,
    View.OnClickListener {
    /**
     * Shows the current pen color as a circle background.
     */
    private TextView penColorPreview;
    /**
     * Its height follows the committed width level: 2 + level dp.
     */
    private TextView penSizePreview;
    private SignaturePad signaturePad;
    private Button clearButton;
    private Button confirmButton;

    /**
     * The option button shows this panel; its finish button, or onClear while it is open, hides
     * it.
     */
    private LinearLayout optionPanel;

    private RadioButton blackPenRadio;
    private RadioButton bluePenRadio;
    private RadioButton redPenRadio;

    /**
     * Its height follows the bar during a drag, before the level is committed.
     */
    private TextView penSizePreviewLive;
    private SeekBar penSizeBar;
    /**
     * Created on confirm, then dismissed and nulled by restoreButtons. A non-null value means an
     * upload is under way, and the null check stops a second dialog from being created.
     */
    private LoadDialog loadingDialog;
    /**
     * This stays true until the pad reports onSigned; onStartSign and a cleared pad (onClear) set it
     * back to true. Confirming while it is true uploads an empty string.
     */
    private Boolean isEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_signature);

        // Listeners are attached inside initViews before its setChecked calls, so a stored blue or
        // red already goes through onCheckedChanged here.
        initViews();

        // This runs after initViews, so isEmpty starts true regardless of any pad callback during
        // setup.
        setEmptyState();
    }

    private void setEmptyState() {
        isEmpty = true;
    }

    private void initViews() {
        signaturePad = findViewById(R.id.id_mine_signature_view_pad);
        penColorPreview = findViewById(R.id.id_mine_signature_text_pen_color_preview);
        penSizePreview = findViewById(R.id.id_mine_signature_text_pen_size_preview);
        clearButton = findViewById(R.id.id_mine_signature_button_clear);
        confirmButton = findViewById(R.id.id_mine_signature_button_confirm);

        optionPanel = findViewById(R.id.id_mine_signature_linear_option);

        blackPenRadio = findViewById(R.id.id_mine_signature_option_radio_color_black);
        bluePenRadio = findViewById(R.id.id_mine_signature_option_radio_color_blue);
        redPenRadio = findViewById(R.id.id_mine_signature_option_radio_color_red);

        penSizePreviewLive = findViewById(R.id.id_mine_signature_text_pen_size_preview_live);
        penSizeBar = findViewById(R.id.id_mine_signature_option_bar_pen_size);

        findViewById(R.id.id_common_button_back).setOnClickListener(this);
        findViewById(R.id.id_mine_signature_button_clear).setOnClickListener(this);
        findViewById(R.id.id_mine_signature_button_confirm).setOnClickListener(this);
        findViewById(R.id.id_mine_signature_button_option).setOnClickListener(this);
        findViewById(R.id.id_mine_signature_option_button_finish).setOnClickListener(this);
        blackPenRadio.setOnCheckedChangeListener(this);
        bluePenRadio.setOnCheckedChangeListener(this);
        redPenRadio.setOnCheckedChangeListener(this);

        signaturePad.setOnSignedListener(this);

        penSizeBar.setMax(10);
        penSizeBar.setProgress(5);

        penSizeBar.setOnSeekBarChangeListener(this);

        // The stored value is a color resource id, not a color, and it defaults to black. If
        // reading it throws, the catch falls back to black for both the preview and the pad.
        int penColorRes = (int) PreferenceUtil.getPreference(this, "SP_WRITE_SIGN_PEN_COLOR", R.color.pen_color_black);

        try {
            if (penColorRes == R.color.pen_color_black) {
                penColorPreview.setBackgroundResource(R.drawable.draw_circle_black);
            } else if (penColorRes == R.color.pen_color_blue) {
                penColorPreview.setBackgroundResource(R.drawable.draw_circle_blue);
            } else if (penColorRes == R.color.pen_color_red) {
                penColorPreview.setBackgroundResource(R.drawable.draw_circle_red);
            } else {
                penColorPreview.setBackgroundResource(R.drawable.draw_circle_black);
            }
        } catch (Exception e) {
            penColorPreview.setBackgroundResource(R.drawable.draw_circle_black);
            penColorRes = R.color.pen_color_black;
        }

        signaturePad.setPenColorRes(penColorRes);

        // Black is widened by 15 px directly, without a listener call. A stored blue or red is
        // then checked, which widens that radio through onCheckedChanged.
        ViewGroup.LayoutParams blackParams = blackPenRadio.getLayoutParams();
        blackParams.width = blackParams.width + 15;
        blackParams.height = blackParams.height + 15;
        blackPenRadio.setLayoutParams(blackParams);

        if (penColorRes == R.color.pen_color_blue) {
            bluePenRadio.setChecked(true);
        } else if (penColorRes == R.color.pen_color_red) {
            redPenRadio.setChecked(true);
        }

        // A level L gives a minimum width of 3+L and a maximum of 4+L+L/5 (integer division). The
        // default of 10 gives 13 and 16, and level 5 gives 8 and 10. The preview height is 2+L dp,
        // so 12 dp at 10.
        int penSize = (int) PreferenceUtil.getPreference(this, "SP_WRITE_SIGN_PEN_SIZE", 10);
        signaturePad.setMinWidth(3 + (penSize));
        signaturePad.setMaxWidth(4 + penSize + penSize / 5);
        ViewGroup.LayoutParams params = penSizePreview.getLayoutParams();
        params.height = DisplayUtil.dipToPx(this, 2 + penSize);
        penSizePreview.setLayoutParams(params);

        ViewGroup.LayoutParams liveParams = penSizePreviewLive.getLayoutParams();
        liveParams.height = DisplayUtil.dipToPx(this, 2 + penSize);
        penSizePreviewLive.setLayoutParams(liveParams);

        if (penColorRes == R.color.pen_color_black) {
            penSizePreview.setBackgroundResource(R.drawable.draw_circle_black);
            penSizePreviewLive.setBackgroundResource(R.drawable.draw_circle_black);
        } else if (penColorRes == R.color.pen_color_blue) {
            penSizePreview.setBackgroundResource(R.drawable.draw_circle_blue);
            penSizePreviewLive.setBackgroundResource(R.drawable.draw_circle_blue);
        } else if (penColorRes == R.color.pen_color_red) {
            penSizePreview.setBackgroundResource(R.drawable.draw_circle_red);
            penSizePreviewLive.setBackgroundResource(R.drawable.draw_circle_red);
        } else {
            penSizePreview.setBackgroundResource(R.drawable.draw_circle_black);
            penSizePreviewLive.setBackgroundResource(R.drawable.draw_circle_black);
        }

        // The listener is attached by now, so onProgressChanged sets the live preview to the same
        // height. onStopTrackingTouch is not called, so the pad widths set above stay.
        penSizeBar.setProgress(penSize);
    }

    private boolean saveSignatureData(byte[] pngBytes) {
        return true;
    }

    /**
     * Uses the same encoding as the seal upload. A null array, used when isEmpty is true, sends an
     * empty string.
     */
    private void uploadSignature(final byte[] pngBytes) {
        try {
            String signBase64 = "";

            if (pngBytes != null) {
                signBase64 = StringUtil.urlEncode(Base64.encodeToString(pngBytes, Base64.NO_WRAP));
            }

            RemoteApi.setSeal(signBase64, new TextCallback() {
                @Override
                public void onTextChanged(int code, String msg) {

                    // Both outcomes re-enable the buttons and drop the dialog before branching.
                    restoreButtons();

                    if (code == 0) {
                        ToastUtil.showShort(getApplicationContext(), getString(R.string.text_core_setting_seal_generate_success));
                        saveSignatureData(pngBytes);
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        ToastUtil.showShortAppContext(msg);
                    }
                }
            });

        } catch (Exception e) {
            restoreButtons();
            ToastUtil.showShort(this.getApplicationContext(), e.getLocalizedMessage());
        }
    }

    @Override
    public void onSigned() {
        // A finished stroke enables confirm and clear and marks the pad as holding a drawing.
        confirmButton.setEnabled(true);
        clearButton.setEnabled(true);
        isEmpty = false;
    }

    /**
     * The pad counts as empty again. While the option panel is open, it also closes the panel and
     * clears the pad.
     */
    @Override
    public void onClear() {
        isEmpty = true;
        // The panel is hidden before clear(), so if clear() reports onClear again, the visibility
        // check stops a second pass.
        if (optionPanel.getVisibility() == View.VISIBLE) {
            optionPanel.setVisibility(View.GONE);
            signaturePad.clear();
        }
    }

    @Override
    public void onStartSign() {
        // Clear stays disabled until onSigned re-enables it; confirm is left as it is.
        clearButton.setEnabled(false);
        isEmpty = true;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Unlike the seal screen, there is no width guard here: each check adds 15 px and each
        // uncheck removes 15 px. A color choice updates the pen preview, the pad, the stored
        // preference and both size previews together.
        ViewGroup.LayoutParams params = compoundButton.getLayoutParams();
        if (isChecked) {
            params.width = params.width + 15;
            params.height = params.height + 15;
            compoundButton.setLayoutParams(params);
            switch (compoundButton.getId()) {
                case R.id.id_mine_signature_option_radio_color_black:
                    penColorPreview.setBackgroundResource(R.drawable.draw_circle_black);
                    signaturePad.setPenColorRes(R.color.pen_color_black);
                    PreferenceUtil.putPreference(this, "SP_WRITE_SIGN_PEN_COLOR", R.color.pen_color_black);

                    penSizePreviewLive.setBackgroundResource(R.drawable.draw_circle_black);
                    penSizePreview.setBackgroundResource(R.drawable.draw_circle_black);

                    break;
                case R.id.id_mine_signature_option_radio_color_blue:
                    penColorPreview.setBackgroundResource(R.drawable.draw_circle_blue);
                    signaturePad.setPenColorRes(R.color.pen_color_blue);
                    PreferenceUtil.putPreference(this, "SP_WRITE_SIGN_PEN_COLOR", R.color.pen_color_blue);

                    penSizePreviewLive.setBackgroundResource(R.drawable.draw_circle_blue);
                    penSizePreview.setBackgroundResource(R.drawable.draw_circle_blue);
                    break;
                case R.id.id_mine_signature_option_radio_color_red:
                    penColorPreview.setBackgroundResource(R.drawable.draw_circle_red);
                    signaturePad.setPenColorRes(R.color.pen_color_red);
                    PreferenceUtil.putPreference(this, "SP_WRITE_SIGN_PEN_COLOR", R.color.pen_color_red);

                    penSizePreviewLive.setBackgroundResource(R.drawable.draw_circle_red);
                    penSizePreview.setBackgroundResource(R.drawable.draw_circle_red);
                    break;
            }
        }else {

            params.width = params.width - 15;
            params.height = params.height - 15;
            compoundButton.setLayoutParams(params);
        }
    }

    /**
     * Called after a compression failure, after the upload result and after an exception. Nulling
     * the field lets the next confirm create a fresh dialog.
     */
    private void restoreButtons() {
        // Clean the loading dialog!
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        confirmButton.setEnabled(true);
        clearButton.setEnabled(true);
    }

    @Override
    public void onClick(View view) {

        // Clicks that ClickUtil.isFastClick reports for this view id are dropped.
        if (ClickUtil.isFastClick(view.getId())) return;

        switch (view.getId()) {

            case R.id.id_common_button_back:
                finish();
                break;

            case R.id.id_mine_signature_button_clear:
                signaturePad.clear();
                break;

            case R.id.id_mine_signature_button_confirm:
                // Confirm and clear are disabled until restoreButtons runs, so a second upload
                // cannot start meanwhile.
                if (loadingDialog == null) {
                    loadingDialog = new LoadDialog(this, R.style.LoadDialogStyle);
                    loadingDialog.show();
                }
                confirmButton.setEnabled(false);
                clearButton.setEnabled(false);
                // This stays null for an empty pad, which makes uploadSignature send an empty
                // string.
                byte[] pngBytes = null;
                if (!isEmpty) {
                    Bitmap signatureBitmap = signaturePad.getTransparentSignatureBitmap();

                    // Cropping first means scaleToMax receives only the cropped bounds, not the
                    // whole pad.
                    signatureBitmap = BitmapUtil.cropTransparentEdges(signatureBitmap);

                    signatureBitmap = BitmapUtil.scaleToMax(signatureBitmap, 500);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    if(signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos))
                        pngBytes = baos.toByteArray();
                    else{
                        restoreButtons();
                        ToastUtil.showShortAppContext("\u56fe\u7247\u538b\u7f29\u5931\u8d25");
                        return;
                    }
                }
                uploadSignature(pngBytes);
                break;

            case R.id.id_mine_signature_button_option:
                if (optionPanel.getVisibility() == View.GONE) {
                    optionPanel.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.id_mine_signature_option_button_finish:
                if (optionPanel.getVisibility() == View.VISIBLE) {
                    optionPanel.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // During a drag, only the live preview changes; for example, level 4 gives a height of 6
        // dp.
        int level = seekBar.getProgress();

        ViewGroup.LayoutParams params = penSizePreviewLive.getLayoutParams();
        params.height = DisplayUtil.dipToPx(this, 2 + level);
        penSizePreviewLive.setLayoutParams(params);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The pad widths and the stored level change only when the drag ends, using the same
        // formula as initViews.
        int level = seekBar.getProgress();

        ViewGroup.LayoutParams params = penSizePreview.getLayoutParams();
        params.height = DisplayUtil.dipToPx(this, 2 + level);
        penSizePreview.setLayoutParams(params);

        signaturePad.setMinWidth(3 + (level));
        signaturePad.setMaxWidth(4 + level + level / 5);

        PreferenceUtil.putPreference(this, "SP_WRITE_SIGN_PEN_SIZE", level);
    }
}
