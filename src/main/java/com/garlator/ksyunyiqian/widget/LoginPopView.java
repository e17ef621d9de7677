/*
 * Compound view that inflates login_pop_view into itself and acts as the click handler for its two
 * rows. onClick checks the tapped view's id and calls the matching listener. Listeners are
 * assigned after construction; while one is null, a tap on its row does nothing.
 */
package com.garlator.ksyunyiqian.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.garlator.ksyunyiqian.R;

public class LoginPopView extends RelativeLayout implements View.OnClickListener {

    private TempLoginListener tempLoginListener;
    private NetworkCheckListener networkCheckListener;

    public interface TempLoginListener {
        void onTempLogin();
    }

    public interface NetworkCheckListener {
        void onNetworkCheck();
    }

    /**
     * There is only an attribute-set constructor, so the view is meant to be created from XML
     * layouts.
     */
    public LoginPopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.login_pop_view, this);
        findViewById(R.id.temporarily_login_layout).setOnClickListener(this);
        findViewById(R.id.network_check_layout).setOnClickListener(this);
    }

    public TempLoginListener getPopTempLogin() {
        return tempLoginListener;
    }

    public void setPopTempLogin(TempLoginListener temporarilyLogin) {
        this.tempLoginListener = temporarilyLogin;
    }

    public NetworkCheckListener getPopNetworkCheck() {
        return networkCheckListener;
    }

    public void setPopNetworkCheck(NetworkCheckListener networkCheck) {
        this.networkCheckListener = networkCheck;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; taps on any other view are ignored.
        if (v.getId() == R.id.temporarily_login_layout) {
            if (tempLoginListener != null) {
                tempLoginListener.onTempLogin();
            }
        } else if (v.getId() == R.id.network_check_layout){
            if (networkCheckListener != null) {
                networkCheckListener.onNetworkCheck();
            }
        }
    }

}
