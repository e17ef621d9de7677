/*
 * Checks a server for a newer version of the app and, if one exists, offers to download and
 * install it. checkUpdate fetches the update address, URL-decodes and parses the reply into
 * versionInfo, and compares its version code with the installed one. showUpdateDialog and
 * downloadApk then read that shared versionInfo. The downloaded file is saved under the external
 * storage root and passed to installApk, which opens it with the system package installer.
 * manualCheck only decides whether an "already latest" message is shown.
 */
package com.garlator.ksyunyiqian.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import b.b.a.a_2;
import b.b.a.c.b_2;
import b.b.a.c.c_2;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.b.ApiConstants;
import com.garlator.ksyunyiqian.bean.VersionBean;
import com.garlator.ksyunyiqian.f.AppUtils;
import com.garlator.ksyunyiqian.f.JsonUtils;
import com.garlator.ksyunyiqian.f.LogUtils;
import com.garlator.ksyunyiqian.f.ToastUtils;

import e.j;

import java.io.File;
import java.net.URLDecoder;

/**
 * 软件更新管理
 */

public class UpdateManager {

    private Context context;//上下文
    /**
     * Stays 0 if reading the installed version code fails, so any positive server version code
     * then counts as newer.
     */
    private int currentVersionCode;//当前软件版本信息
    /**
     * Set only by checkUpdate, so showUpdateDialog and downloadApk must run after a successful
     * check or they would dereference null.
     */
    private VersionBean versionInfo;//下载最新软件封装的对象
    /**
     * When true, the user is also told when no newer version exists; the one-argument constructor
     * leaves it false.
     */
    private boolean manualCheck = false;

    /**
     * Intended for automatic checks: because manualCheck stays false, an up-to-date result
     * produces no message.
     */
    public UpdateManager(Context context) {
        this.context = context;
        try {
            currentVersionCode = AppUtils.getVersionCode(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 构造方法
     *
     * @param context     上下文
     * @param manualCheck 是否是手动更新
     */
    public UpdateManager(Context context, boolean manualCheck) {
        this.context = context;
        this.manualCheck = manualCheck;

        try {
            currentVersionCode = AppUtils.getVersionCode(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 检测update
     */
    public void checkUpdate() {
        a_2.g().b(ApiConstants.UPDATE_URL).d().d(new c_2() {
            @Override
            public void d(j call, Exception e, int id) {
                // A failed request shows the exception message regardless of manualCheck.
                ToastUtils.showMessage(context, e.getMessage());

            }

            @Override
            public void e(String response, int id) {
                try {
                    // The raw reply is URL-decoded as UTF-8 before being parsed as JSON.
                    String json = URLDecoder.decode(response, "UTF-8");
                    versionInfo = (VersionBean) JsonUtils.fromJson(json, VersionBean.class);
                    // A ret of 0 marks a valid reply; a null parse, another ret, or any exception
                    // below, such as a non-numeric version code in parseInt, ends in the same
                    // error toast.
                    if (versionInfo != null && versionInfo.getRet() == 0) {
                        // Example: installed code 12 and server "13" show the dialog; server "12"
                        // shows nothing unless the check is manual.
                        if (Integer.parseInt(versionInfo.getData().getVersionCode()) > currentVersionCode) {
                            showUpdateDialog();
                        } else {
                            if (manualCheck) {
                                ToastUtils.show(context, context.getString(R.string.update_latest_hint));
                            }
                        }
                    } else {
                        ToastUtils.show(context, context.getString(R.string.update_latest_hint_erro));
                    }

                } catch (Exception e) {
                    ToastUtils.show(context, context.getString(R.string.update_latest_hint_erro));
                }
            }
        });

    }


    /**
     * 显示安装的提示框
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.update_hint_title);
        builder.setMessage(versionInfo.getData().getDescription());
        builder.setPositiveButton(R.string.update_hint_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadApk();
            }
        });
        // Cancel has no action beyond closing the dialog.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }


    /**
     * 从服务器端下载更新的软件
     */
    private void downloadApk() {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(context.getString(R.string.update_hint_download_progress));
        dialog.show();


        // 获取后台提供的apk下载地址，截取文件名
        String fileUrl = versionInfo.getData().getUrl();
        // The file name is the last path segment, for example ".../apk/app-release.apk" gives
        // "app-release.apk".
        String[] fnParts = fileUrl.split("/");
        String fileName = fnParts[fnParts.length - 1];

        a_2.b().b(fileUrl).e().d(new b_2(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName) {
            @Override
            public void a(float progress, long total, int id) {
                dialog.setProgress((int) (progress * total / 1000));
                dialog.setMax((int) (total) / 1000);
            }

            @Override
            public void d(j call, Exception e, int id) {
                // The progress dialog is closed on both failure and success so it never remains on
                // screen.
                dialog.dismiss();
                LogUtils.log(e.getLocalizedMessage());
                ToastUtils.show(context, context.getString(R.string.update_hint_download_erro));
            }

            @Override
            public void e(File response, int id) {
                //下载完成进行相关逻辑操作
                dialog.dismiss();
                installApk(response);
            }
        });
    }

    /**
     * 安装对应的软件
     */
    private void installApk(File file) {
        Intent intent = new Intent();
        // NEW_TASK lets startActivity work when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);


        //针对Android7
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context, "com.garlator.ksyunyiqian.fileprovider", file);
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Older versions accept the plain file Uri directly.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        context.startActivity(intent);
    }

}
