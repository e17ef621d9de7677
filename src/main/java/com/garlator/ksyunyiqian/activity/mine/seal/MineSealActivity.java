/*
 * Shows the signed-in user's seal image and lets the user replace it. loadUserSeal fetches the
 * seal from RemoteApi as a Base64 string, decodes it and passes the bytes to showSeal. showSeal
 * scales the ImageView to fit a fixed box and switches the button text between set and reset. The
 * button opens an OptionPopup: the first entry starts MineSignatureActivity, the other picks one
 * gallery image through PictureSelector, with CropEngine (UCrop) and CompressEngine (Luban)
 * attached, and hands the resulting path to MineSealDealActivity. Both child screens use request
 * code 2000, and a RESULT_OK for that code clears the image and reloads the seal.
 */
package com.garlator.ksyunyiqian.activity.mine.seal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.bean.response.UserSealResponse;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.ActivityStack;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.ContextUtil;
import com.garlator.ksyunyiqian.util.DisplayUtil;
import com.garlator.ksyunyiqian.util.GlideImageLoader;
import com.garlator.ksyunyiqian.util.LogUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.LoadDialog;
import com.garlator.ksyunyiqian.widget.OptionPopup;
import com.garlator.ksyunyiqian.widget.TipDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.CropFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;
import com.luck.picture.lib.utils.DateUtils;
import com.luck.picture.lib.utils.StyleUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropImageEngine;

import java.io.File;
import java.util.ArrayList;

import io.reactivex.functions.Consumer;
import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;
import top.zibin.luban.OnRenameListener;

public class MineSealActivity extends BaseActivity implements View.OnClickListener {


    private ImageView sealImage;

    /**
     * Its text tells whether a seal exists: showSeal sets reset_seal after drawing a seal and
     * set_seal when there is none.
     */
    private Button sealButton;
    private UserInfo userInfo;

    /**
     * Shown while getUserSeal is in flight; the callback dismisses it and sets it back to null so
     * the next load can create a new one.
     */
    private LoadDialog loadDialog;

    /**
     * Builds the UCrop options for each crop that CropEngine starts. Colors come from the
     * PictureSelector style only when its main style has a non-zero status-bar color. Otherwise
     * the status bar and toolbar use wallet_bg and the toolbar widgets use light_black.
     */
    private UCrop.Options buildCropOptions() {
        UCrop.Options options = new UCrop.Options();
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(false);
        options.setShowCropFrame(true);
        options.setShowCropGrid(true);
        options.setCircleDimmedLayer(true);
        options.withAspectRatio(-1, -1);

        // crop output goes to the app's sandbox directory
        options.setCropOutputPathDir(getSandboxDir());
        // These settings fix the crop behaviour, and setMaxScaleMultiplier(100) lets the image be
        // zoomed up to 100 times.
        options.isCropDragSmoothToCenter(false);
        options.isForbidCropGifWebp(true);
        options.isForbidSkipMultipleCrop(false);
        options.setMaxScaleMultiplier(100);
        // status bar and toolbar colors follow the selector style when it sets one
        SelectMainStyle selectMainStyle;
        // Read from the shared SelectorProviders config at crop time, so a style set anywhere in
        // that config applies here.
        PictureSelectorStyle selectorStyle = SelectorProviders.getInstance().getSelectorConfig().selectorStyle;
        // A main-style getStatusBarColor() of 0 counts as "not set" and takes the default branch.
        if (selectorStyle != null && selectorStyle.getSelectMainStyle().getStatusBarColor() != 0) {
            selectMainStyle = selectorStyle.getSelectMainStyle();
            boolean isDarkStatusBarBlack = selectMainStyle.isDarkStatusBarBlack();
            int statusBarColor = selectMainStyle.getStatusBarColor();
            options.isDarkStatusBarBlack(isDarkStatusBarBlack);
            if (StyleUtils.checkStyleValidity(statusBarColor)) {
                options.setStatusBarColor(statusBarColor);
                options.setToolbarColor(statusBarColor);
            } else {
                options.setStatusBarColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.wallet_bg));
                options.setToolbarColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.wallet_bg));
            }
            TitleBarStyle titleBarStyle = selectorStyle.getTitleBarStyle();

            // The title text color is checked on its own, so a valid status-bar color can still be
            // paired with the light_black fallback for the toolbar widgets.
            if (StyleUtils.checkStyleValidity(titleBarStyle.getTitleTextColor())) {
                options.setToolbarWidgetColor(titleBarStyle.getTitleTextColor());
            } else {
                options.setToolbarWidgetColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.light_black));
            }
        } else {
            options.setStatusBarColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.wallet_bg));
            options.setToolbarColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.wallet_bg));
            options.setToolbarWidgetColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.light_black));
        }

        return options;
    }

    /**
     * Returns the absolute path of a "Sandbox" folder under the app's external files directory,
     * with a trailing separator. The folder is created on the first call when it does not exist
     * yet.
     */
    private String getSandboxDir() {
        File externalFilesDir = MyApplication.getAppContext().getExternalFilesDir("");
        File customFile = new File(externalFilesDir.getAbsolutePath(), "Sandbox");
        if (!customFile.exists()) {
            customFile.mkdirs();
        }
        return customFile.getAbsolutePath() + File.separator;
    }

    /**
     * Static, so it holds no reference to the activity. It compresses the picked Uris with Luban,
     * using 100 as the ignoreBy threshold, and reports each result to the selector's callback
     * keyed by the source.
     */
    private static class CompressEngine implements CompressFileEngine {
        @Override
        public void onStartCompress(Context context, ArrayList<Uri> list, final OnKeyValueResultCallbackListener callback) {
            Luban.with(context).load(list).ignoreBy(100)
                    .setRenameListener(new OnRenameListener() {

                        @Override
                        public String rename(String filePath) {
                            // Keeps the source extension, dot included, and falls back to ".jpg"
                            // when the path has no dot. For example "/pics/photo.png" becomes the
                            // name from DateUtils.getCreateFileName("CMP_") followed by ".png".
                            int index = filePath.lastIndexOf(".");
                            String ext = ".jpg";
                            if (index != -1) {
                                ext = filePath.substring(index);
                            }
                            String fileName = DateUtils.getCreateFileName("CMP_") + ext;
                            return fileName;
                        }
                    })
                    .setCompressListener(new OnNewCompressListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(String source, File compressFile) {
                            if (callback != null) {
                                // The selector gets the absolute path of the compressed file for
                                // this source.
                                callback.onCallback(source, compressFile.getAbsolutePath());
                            }
                        }

                        @Override
                        public void onError(String source, Throwable e) {
                            if (callback != null) {
                                // On failure the callback gets null in place of a compressed path
                                // for that source.
                                callback.onCallback(source, null);
                            }
                        }
                    }).launch();
        }
    }

    /**
     * Not static, because each crop calls the activity's buildCropOptions.
     */
    private class CropEngine implements CropFileEngine {

        @Override
        public void onStartCrop(Fragment fragment, Uri srcUri, Uri destinationUri, ArrayList<String> dataSource, int requestCode) {
            UCrop.Options options = buildCropOptions();
            UCrop uCrop = UCrop.of(srcUri, destinationUri, dataSource);
            uCrop.withOptions(options);
            // UCrop loads images through Glide: thumbnails at a fixed 180x180, and full bitmaps
            // bounded by the size UCrop asks for.
            uCrop.setImageEngine(new UCropImageEngine() {
                @Override
                public void loadImage(Context context, String url, ImageView imageView) {
                    // Skips the load when ContextUtil reports the context is no longer alive, so
                    // Glide is not started for a finished screen.
                    if (!ContextUtil.isContextAlive(context)) {
                        return;
                    }
                    Glide.with(context).load(url).override(180, 180).into(imageView);

                }

                @Override
                public void loadImage(Context context, Uri url, int maxWidth, int maxHeight, final UCropImageEngine.OnCallbackListener<Bitmap> call) {
                    // onLoadCleared passes null to UCrop and onResourceReady passes the bitmap.
                    // Both check call for null before using it.
                    Glide.with(context)
                            .asBitmap()
                            .load(url)
                            .override(maxWidth, maxHeight)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                    if (call != null) {
                                        call.onCall(null);
                                    }
                                }

                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    if (call != null) {
                                        call.onCall(resource);
                                    }
                                }
                            });
                }
            });
            // UCrop starts its screen through the fragment, so the crop result comes back to that
            // fragment with the given requestCode.
            uCrop.start(fragment.requireActivity(), fragment, requestCode);
        }

    }

    /**
     * Code 0 with a missing or empty seal string shows the empty state. Code 0 with data decodes
     * the Base64 string (NO_WRAP) and draws it. Any other code except 1041 shows msg as a toast.
     * Code 1041 is silent and leaves the image as it was.
     */
    private void loadUserSeal() {
        if (loadDialog == null) {
            loadDialog = new LoadDialog(this, R.style.mas_dialog);
            loadDialog.show();
        }

        RemoteApi.getUserSeal(new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String msg, Object data) {
                if (loadDialog != null) {
                    loadDialog.dismiss();
                    loadDialog = null;
                }

                if (code == 0) {
                    // The cast relies on getUserSeal delivering a UserSealResponse.UserSeal as
                    // data when code is 0.
                    UserSealResponse.UserSeal seal = (UserSealResponse.UserSeal) data;
                    if (seal == null || seal.getSeal() == null || seal.getSeal().isEmpty()) {
                        showSeal(null);
                        return;
                    }

                    byte[] decodeData = Base64.decode(seal.getSeal(), Base64.NO_WRAP);
                    showSeal(decodeData);

                } else if (code != 1041) {
                    ToastUtil.showShortAppContext(msg);
                }

            }
        });
    }

    private void pickImage() {
        // Single selection of exactly one image, with no camera entry and no preview.
        // isDirectReturnSingle returns as soon as the image is picked, after the crop and compress
        // engines have run.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideImageLoader.getInstance())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .setCropEngine(new CropEngine())
                .setCompressEngine(new CompressEngine())
                .setMaxSelectNum(1)
                .setMinSelectNum(1)
                .isDisplayCamera(false)
                .isDirectReturnSingle(true)
                .isPreviewImage(false)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // A null or empty result, or a null first item, ends here without opening
                        // the next screen.
                        if (result == null || result.size() == 0) {
                            return;
                        }

                        LocalMedia media = result.get(0);
                        if (media == null) {
                            return;
                        }

                        // The isCompressed() check runs last, so getCompressPath() wins over getCutPath() when both flags are set.
                        String imgPath = media.getPath();
                        if (media.isCut()) {
                            imgPath = media.getCutPath();
                        }

                        if (media.isCompressed()) {
                            imgPath = media.getCompressPath();
                        }
                        StringUtil.logDebug("imgPath: " + imgPath);
                        // The chosen path goes to MineSealDealActivity under "imgPath". It uses
                        // request code 2000, the same as MineSignatureActivity, so
                        // onActivityResult reloads the seal after either screen.
                        Intent intent = new Intent(MineSealActivity.this, MineSealDealActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("imgPath", imgPath);
                        intent.putExtras(bundle);

                        startActivityForResult(intent, 2000);

                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Null data clears the image and sets the button to set_seal. Any exception thrown while
     * decoding or sizing is logged through LogUtil, and the view keeps whatever it showed before.
     */
    private void showSeal(byte[] data) {
        try {

            if (data != null) {
                // BitmapFactory returns null for bytes it cannot decode. The getWidth() call below
                // then throws, and the catch block logs it.
                Bitmap sealBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                // fit the seal into a (screen dp width - 80) x 180dp box, keeping its aspect ratio
                int sealWidth = (int) (DisplayUtil.getScreenWidth(getApplicationContext()) / getResources().getDisplayMetrics().density) - 80;
                int sealHeight = 180;
                double boxRatio = (double) sealWidth / sealHeight;

                StringUtil.logDebug("seal width: " + sealWidth + " height: " + sealHeight + " x: " + boxRatio);
                StringUtil.logDebug("bitmap width: " + sealBitmap.getWidth() + " height: " + sealBitmap.getHeight() + " x: " + ((double) sealBitmap.getWidth() / sealBitmap.getHeight()));

                // These are the view's own params. They are changed in place and then set again so
                // the new size takes effect.
                ViewGroup.LayoutParams params = sealImage.getLayoutParams();

                // Worked example: a 360dp-wide screen gives sealWidth 280 and boxRatio ≈ 1.56. A
                // 600x100 bitmap (ratio 6) is bound by width: 280 x 46. A 100x100 bitmap (ratio 1)
                // is bound by height: 180 x 180. Both results then pass through dipToPx.
                if (boxRatio < (double) sealBitmap.getWidth() / sealBitmap.getHeight()) {
                    params.width = DisplayUtil.dipToPx(getApplicationContext(), sealWidth);
                    // Integer multiply before divide, so the result truncates (280*100/600 =
                    // 46).
                    params.height = DisplayUtil.dipToPx(getApplicationContext(), (sealWidth * sealBitmap.getHeight() / sealBitmap.getWidth()));
                } else {
                    // Height-bound case, with the same integer truncation: a 100x300 bitmap gets
                    // 180*100/300 = 60 dp width and 180 dp height.
                    params.width = DisplayUtil.dipToPx(getApplicationContext(), (sealHeight * sealBitmap.getWidth() / sealBitmap.getHeight()));
                    params.height = DisplayUtil.dipToPx(getApplicationContext(), sealHeight);
                }


                // Setting the params again makes the ImageView lay itself out at the new size.
                sealImage.setLayoutParams(params);

                StringUtil.logDebug("params width: " + params.width + " height: " + params.height);
                sealImage.setImageBitmap(sealBitmap);
                // After a seal is drawn, the button offers to reset it.
                sealButton.setText(R.string.reset_seal);

            } else {
                sealImage.setImageBitmap(null);
                sealButton.setText(R.string.set_seal);
            }
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }
    }

    /**
     * Acts only on RESULT_OK with request code 2000, which both MineSignatureActivity and
     * MineSealDealActivity use. Clearing the image first keeps the old seal off screen while the
     * reload runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 2000:
                        sealImage.setImageBitmap(null);
                        loadUserSeal();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Returns early when ClickUtil.isFastClick reports a repeated tap, so the popup is not
        // opened twice.
        if (ClickUtil.isFastClick()) {
            return;
        }

        if (v.getId() == R.id.setSealButton) {

            String[] menus = new String[]{"手写签名", "从图库获取"};
            OptionPopup optionPopup = new OptionPopup(this, getString(R.string.update), menus, true);
            optionPopup.setListener(new OptionPopup.OptionListener() {
                @Override
                public void onItemSelected(int index, String value) {

                    // first entry: handwritten signature, otherwise pick from the gallery
                    switch (index) {
                        case 0:
                            Intent intent = new Intent(MineSealActivity.this, MineSignatureActivity.class);
                            startActivityForResult(intent, 2000);
                            break;
                        default:


                            // When READ_EXTERNAL_STORAGE is already granted, the picker opens at
                            // once. Otherwise a TipDialog that cannot be cancelled explains the
                            // request, and only its confirm button asks for read and write storage
                            // through RxPermissions.
                            if (ContextCompat.checkSelfPermission(MineSealActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                                pickImage();
                            } else {
                                new TipDialog(MineSealActivity.this).build()
                                        .setMessage("我们将获取以下权限，您可以拒绝。\n" +
                                                "1、读写手机存储权限是指访问设备中的图片或保存拍照图片到设备。目的是获取手写签名图片。")
                                        .setCancelable(false)
                                        .setConfirmButton("知道了", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                RxPermissions rxPermissions = new RxPermissions(MineSealActivity.this);
                                                rxPermissions.request(
                                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                ).subscribe(new Consumer<Boolean>() {
                                                    @Override
                                                    public void accept(Boolean granted) {
                                                        // RxPermissions.request emits one combined result,
                                                        // which is true only when every requested permission
                                                        // is granted. Any denial shows the settings hint
                                                        // instead of opening the picker.
                                                        if (granted) {
                                                            pickImage();
                                                        } else {
                                                            ToastUtil.showShortAppContext("请在设置->应用管理中打开读写手机存储权限");
                                                        }
                                                    }
                                                });
                                            }
                                        }).show();
                            }

                            break;
                    }

                }

                @Override
                public void onTitleClick(String title) {
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the entry that setupLayout added, keyed by the same local class name.
        ActivityStack.getInstance().removeActivity(getLocalClassName());
    }

    @Override
    protected void initData() {
        userInfo = UserSession.getUserInfo();
        // loadUserSeal draws into sealImage and sealButton, so initViews must have assigned them
        // before initData runs.
        loadUserSeal();
    }

    @Override
    protected void initViews() {
        showTitleWithBack(getString(R.string.my_seal));

        sealImage = findViewById(R.id.sealImage);
        sealButton = findViewById(R.id.setSealButton);


        findViewById(R.id.setSealButton).setOnClickListener(this);
    }

    @Override
    protected void setupLayout() {

        setContentView(R.layout.activity_mine_seal);

        // Registered under getLocalClassName(), the same key onDestroy uses to remove it from
        // ActivityStack.
        ActivityStack.getInstance().addActivity(getLocalClassName(), this);
    }
}
