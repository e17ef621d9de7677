/*
 * Loads help entries from the asset file user_help.txt, a JSON array parsed into UserHelpBean
 * objects, and lists their titles. Tapping an item's arrow opens UseHelpDetailActivity with that
 * entry's title and content. The adapter keeps the same list instance the activity fills, and the
 * list is filled before the adapter is attached, so no change notification is needed.
 */
package com.garlator.ksyunyiqian.activity.home;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.bean.UserHelpBean;
import com.garlator.ksyunyiqian.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用帮助功能
 */
public class UseHelpActivity extends BaseActivity {
    private RecyclerView helpRecycler; //  列表
    /**
     * Filled once by loadHelpItems; the adapter holds this same list, and positions from clicks
     * index into it.
     */
    private List<UserHelpBean> helpItems;


    /**
     * Passes the entry's title and content as the "title" and "content" extras that
     * UseHelpDetailActivity reads.
     */
    private void openHelpDetail(int position) {
        Intent intent = new Intent(this, UseHelpDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", helpItems.get(position).getTitle());
        bundle.putString("content", helpItems.get(position).getContent());
        intent.putExtras(bundle);
        startActivity(intent);
    }


    @Override
    protected void initData() {
        helpItems = new ArrayList<>();
        // Loaded before the adapter is created, so the first layout already shows every item.
        loadHelpItems();

        // set a layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        helpRecycler.setLayoutManager(layoutManager);
        //create an Adapter
        HelpAdapter adapter = new HelpAdapter(helpItems, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openHelpDetail(position);
            }
        });
        //bind Adapter to RecyclerView
        helpRecycler.setAdapter(adapter);
    }


    @Override
    protected void initViews() {
        showTitleWithBack("使用帮助");
        helpRecycler = findViewById(R.id.helpRecycler);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_use_help);
    }

    /**
     * 加载使用帮助条目
     */
    public void loadHelpItems() {
        // A missing or empty file leaves the list empty, and the screen shows no items.
        String jsonStr = FileUtil.readAssetText(this, "user_help.txt");
        if (jsonStr == null || jsonStr.length() == 0) return;

        jsonStr = jsonStr.trim();
        JsonParser parser = new JsonParser();
        // The text must be a JSON array at its top level; Gson's getAsJsonArray throws if it is
        // not.
        JsonArray array = parser.parse(jsonStr).getAsJsonArray();
        Gson gson = new Gson();
        for (JsonElement jsonElement : array) {
            UserHelpBean helpBean = gson.fromJson(jsonElement, UserHelpBean.class);
            // Elements that Gson maps to null are skipped and not added to the list.
            if (helpBean != null) {
                helpItems.add(helpBean);
            }
        }
    }


    /**
     * the RecyclerView's items click callback
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * RecyclerView's adapter
     */
    public static class HelpAdapter extends RecyclerView.Adapter {
        //数据
        private List<UserHelpBean> items;
        private OnItemClickListener itemClickListener;

        //额外定义一个构造函数
        HelpAdapter(List<UserHelpBean> items, OnItemClickListener listener) {
            this.items = items;
            this.itemClickListener = listener;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever returns HelpViewHolder.
            HelpViewHolder viewHolder = (HelpViewHolder)holder;
            viewHolder.titleView.setText(items.get(position).getTitle());
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_use_help,
                    parent,
                    false
            );
            return new HelpViewHolder(view, itemClickListener);
        }

        public static class HelpViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public TextView titleView;
            private OnItemClickListener clickListener;

            HelpViewHolder(View itemView, OnItemClickListener clickListener) {
                super(itemView);
                titleView = itemView.findViewById(R.id.itemTitleView);
                // Only the arrow view is clickable, so tapping the title does not open the detail.
                itemView.findViewById(R.id.arrowView).setOnClickListener(this);

                this.clickListener = clickListener;
            }

            /**
             * Reports getLayoutPosition(), which matches the entry's index in helpItems.
             */
            @Override
            public void onClick(View v) {
                //activity的listener回调回去
                clickListener.onItemClick(v, getLayoutPosition());
            }
        }

    }

}
