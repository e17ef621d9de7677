/*
 * Reads a barcode either live through an HMS Scan Kit RemoteView limited to a centred square
 * viewfinder, or from an image picked from the gallery. Both paths accept only the first result
 * with a non-empty original value and return it as the "scanResult" extra with RESULT_OK. Picking
 * an image needs storage permission. If it is missing, an explanatory dialog comes first, and
 * RxPermissions then asks for it. The activity lifecycle callbacks are forwarded to remoteView,
 * which initScanView creates in onCreate.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.reactivex.functions.Consumer;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.util.StatusBarUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.TipDialog;
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.IOException;

public class ScanActivity extends AppCompatActivity {
    /**
     * Container the RemoteView is added to, filling it completely.
     */
    private FrameLayout scanContainer;
    /**
     * 自定义扫码界面视图
     */
    private RemoteView remoteView;
    /**
     * Set viewfinder size(class of dp).
     */
    final int scanBoxSize = 240;
    /**
     * Screen size in pixels.
     */
    int screenWidth;
    /**
     * Screen height in pixels, set in initScanView and used with screenWidth to centre the
     * viewfinder.
     */
    int screenHeight;

    /**
     * Initialize customized scanning View.
     */
    private void initScanView(Bundle savedInstanceState) {
        scanContainer = findViewById(R.id.rim1);

        //Obtain screen density.
        float density = getResources().getDisplayMetrics().density;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        //Set viewfinder size(class of dp).
        Rect rect = new Rect();
        //Use a fixed width value.
        rect.left = screenWidth / 2 - (int) (density * scanBoxSize) / 2;
        // The box side is cast to int before halving. With density 3.0 and a 1080 px width,
        // (int)(3.0*240) = 720, half is 360, so left = 540-360 = 180 and right = 540+360 = 900.
        // Top and bottom use the height the same way.
        rect.right = screenWidth / 2 + (int) (density * scanBoxSize) / 2;
        rect.top = screenHeight / 2 - (int) (density * scanBoxSize) / 2;
        rect.bottom = screenHeight / 2 + (int) (density * scanBoxSize) / 2;
        //Initialize RemoteView instance and set layout parameters and viewfinder parameters.
        remoteView = new RemoteView.Builder().setContext(this).setBoundingBox(rect).setFormat(HmsScan.ALL_SCAN_TYPE).build();
        //When the flash state changes, the corresponding processing is performed here.
        remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
            // Flash visibility changes are received but nothing is done with them.
            @Override
            public void onVisibleChanged(boolean visible) {
            }
        });
        //Subscribe the scanning result callback event.
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                //Check the result.
                if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0]
                        .getOriginalValue())) {
                    // Results with no readable text are ignored, so the camera keeps scanning
                    // until a usable code appears.
                    Intent intent = new Intent();
                    // The whole HmsScan object is returned, so the caller reads it back from the
                    // "scanResult" extra, not a plain string.
                    intent.putExtra("scanResult", result[0]);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        //Load the customized view to the activity.
        remoteView.onCreate(savedInstanceState);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The RemoteView is added only after its onCreate has run.
        scanContainer.addView(remoteView, layoutParams);

        setupCancelButton();
        setupAlbumButton();
    }

    private void setupCancelButton() {
        Button cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupAlbumButton(){
        Button pickBtn = findViewById(R.id.pickBtn);
        pickBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With read permission already granted, the gallery picker opens directly under
                // request code 4371, the same code onActivityResult checks.
                if (ContextCompat.checkSelfPermission(ScanActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    ScanActivity.this.startActivityForResult(intent, 4371);
                } else {
                    //申请读取媒体库权限
                    new TipDialog(ScanActivity.this).build()
                            .setMessage("我们将获取以下权限，您可以拒绝。\n1、读写手机存储权限是指访问设备中的图片。目的是获取二维码图片。")
                            .setCancelable(false)
                            .setConfirmButton("知道了", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Runs only after the user acknowledges the dialog;
                                    // RxPermissions emits a single true only when both read and
                                    // write storage are granted.
                                    new RxPermissions(ScanActivity.this)
                                            .request(
                                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            ).subscribe(new Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean granted) {
                                            if (granted) {
                                                Intent intent = new Intent(Intent.ACTION_PICK,
                                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                                ScanActivity.this.startActivityForResult(intent, 4371);
                                            } else{
                                                // On denial the user is pointed to system settings,
                                                // and no picker opens.
                                                ToastUtil.showShortAppContext("请在设置->应用管理中打开读写手机存储权限");
                                            }
                                        }
                                    });
                                }
                            }).show();

                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 4371) {
                try {
                    // Loads the full image from the picked URI; an IOException is only printed,
                    // and the scan screen stays open.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),
                            data.getData());
                    // Decode the picked image in photo mode
                    HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator().setPhotoMode(true)
                            .create();
                    // Photo mode is set because this is a still image, not a camera frame.
                    HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(this, bitmap, options);
                    // An image without a readable code leaves the activity open with no message.
                    if (hmsScans != null && hmsScans.length > 0 && hmsScans[0] != null && !TextUtils.isEmpty(hmsScans[0].getOriginalValue())) {
                        Intent intent = new Intent();
                        intent.putExtra("scanResult", hmsScans[0]);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        StatusBarUtil.setTransparentStatusBar(this);
        StatusBarUtil.setDarkStatusBar(this);
        // Runs after setContentView so that the container and buttons can be found.
        initScanView(savedInstanceState);
    }

    /**
     * Manage remoteView lifecycle
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // remoteView is created in onCreate, before any of these forwarded lifecycle calls run.
        remoteView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        remoteView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        remoteView.onStop();
    }
}
