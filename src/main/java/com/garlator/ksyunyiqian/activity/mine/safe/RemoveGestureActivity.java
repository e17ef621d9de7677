package com.garlator.ksyunyiqian.activity.mine.safe;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;

/**
 * Screen that only inflates activity_remove_gesture; initViews and initData do nothing.
 */
public class RemoveGestureActivity extends BaseActivity {

    @Override
    protected void setupLayout() {

        setContentView(R.layout.activity_remove_gesture);

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }
}
