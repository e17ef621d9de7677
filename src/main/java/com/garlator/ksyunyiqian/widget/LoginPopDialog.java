/*
 * Shows LoginPopView in a full-width dialog anchored to the bottom of the screen and bridges its
 * two actions to the caller. Each action first calls the caller's listener and then dismisses the
 * dialog. A tap on the root view or outside the dialog also closes it.
 */
package com.garlator.ksyunyiqian.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garlator.ksyunyiqian.R;

public class LoginPopDialog {
    private Context context;

    /**
     * Reassigned on each show call; it refers to the pop view of the latest dialog.
     */
    LoginPopView popView;

    public LoginPopDialog(Context context) {
        this.context = context;
    }

    public void show(LoginPopView.TempLoginListener tempLogin, LoginPopView.NetworkCheckListener networkCheck) {
        View view = LayoutInflater.from(context).inflate(R.layout.login_pop_dialog_layout, null);
        Dialog dialog = new Dialog(context, R.style.Theme_MyDialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        popView = view.findViewById(R.id.login_pop);
        // A tap on the inflated root view dismisses without calling either listener.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Both caller listeners must be non-null, because the wrappers call them without a check.
        // The caller's action runs before dismissal.
        popView.setPopTempLogin(new LoginPopView.TempLoginListener() {
            @Override
            public void onTempLogin() {
                tempLogin.onTempLogin();
                dialog.dismiss();
            }
        });
        popView.setPopNetworkCheck(new LoginPopView.NetworkCheckListener() {
            @Override
            public void onNetworkCheck() {
                networkCheck.onNetworkCheck();
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        // Below KitKat the dialog goes fullscreen. From KitKat on, translucent status and
        // navigation bars let the content draw behind them.
        if  (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)  {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else  {
            //透明状态栏
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //透明导航栏
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Full width with bottom gravity gives a bottom-sheet style placement.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }
}
