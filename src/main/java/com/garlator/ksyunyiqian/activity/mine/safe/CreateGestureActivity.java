package com.garlator.ksyunyiqian.activity.mine.safe;

import android.widget.TextView;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.lock.LockPatternView;

/**
 * 设置手势密码, opened by MineSafeActivity for result 2000: the gesture is drawn twice, joining at
 * least four dots; when both drawings agree it is stored through LockPatternUtils and the screen
 * ends with RESULT_OK, which turns the switch on.
 */
public class CreateGestureActivity extends BaseActivity implements LockPatternView.OnPatternListener {

    private TextView hintText;
    private LockPatternView patternView;
    private String firstPattern;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_create_gesture);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("设置手势密码");
        hintText = findViewById(R.id.gesture_hint_text);
        patternView = findViewById(R.id.gesture_pattern_view);
        patternView.setOnPatternListener(this);
    }

    @Override
    protected void initData() {
        hintText.setText("请绘制手势密码");
    }

    @Override
    public void onPatternDetected(String pattern) {
        patternView.clearPattern();
        if (firstPattern == null) {
            if (pattern.length() < 4) {
                hintText.setText("至少连接4个点，请重新绘制");
            } else {
                firstPattern = pattern;
                hintText.setText("请再次绘制手势密码");
            }
        } else if (firstPattern.equals(pattern)) {
            MyApplication.getInstance().getLockUtils().setGesture(pattern);
            ToastUtil.showShort(this, "手势密码设置成功");
            setResult(RESULT_OK);
            close();
        } else {
            firstPattern = null;
            hintText.setText("与上次绘制不一致，请重新绘制");
        }
    }
}
