/*
 * Shows one help entry, putting the "title" and "content" extras from UseHelpActivity into two
 * text views.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.os.Bundle;
import android.widget.TextView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;

/**
 * 使用帮助详情
 */
public class UseHelpDetailActivity extends BaseActivity {
    private TextView titleView;
    private TextView contentView;

    @Override
    protected void initData() {
        // Expects the extras bundle set by UseHelpActivity.openHelpDetail.
        Bundle bundle = getIntent().getExtras();
        String title = bundle.getString("title");
        String content = bundle.getString("content");
        titleView.setText(title);
        contentView.setText(content);
    }

    @Override
    protected void initViews() {
        titleView = findViewById(R.id.titleView);
        contentView = findViewById(R.id.contentView);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_use_help_detail);
        // The toolbar shows a fixed title; the entry's own title goes in titleView.
        showTitleWithBack("云医签");
    }




}
