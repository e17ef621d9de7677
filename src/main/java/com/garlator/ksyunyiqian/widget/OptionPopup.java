/*
 * Shows a bottom-anchored list popup with a tappable title, and the constructor builds and
 * displays it at once through initView. While the popup is open, the hosting Activity window is
 * dimmed to half alpha, and the popup's dismiss listener restores full alpha. A tap on a row or on
 * the title closes the popup and reports to the listener. The listener is read at click time, so
 * setListener may be called after construction.
 */
package com.garlator.ksyunyiqian.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garlator.ksyunyiqian.R;

/**
 * 弹出式选项卡显示
 */
public class OptionPopup {
    private Context context;
    private String[] items;
    private String title;
    private PopupWindow popupWindow; // 弹窗对象
    private OptionListener listener; // 点击回调
    /**
     * Unboxed in initView, so it must be non-null.
     */
    private Boolean outsideTouchable; // 点击窗口外部是否关闭

    public interface OptionListener {

        void onItemSelected(int position, String item);

        void onTitleClick(String title);

    }

    /**
     * Builds and shows the popup immediately, with no separate show call. items may be null or
     * empty, which leaves an empty list under the title.
     */
    public OptionPopup(Context context, String title, String[] items, Boolean outsideTouchable) {
        this.context = context;
        this.title = title;
        this.items = items;
        this.outsideTouchable = outsideTouchable;
        initView();
    }

    /**
     * The guard makes this do nothing if the popup was never created or is already hidden.
     * Dismissing fires the dismiss listener, which restores the window alpha.
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    // 设置窗口透明度
    public void setWindowAlpha(float alpha) {
        // Casts the context, so the popup only works when created with an Activity. Alpha 0.5 dims
        // the whole window behind the popup, and 1 restores it.
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = alpha;
        ((Activity) context).getWindow().setAttributes(lp);
    }

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    public void initView() {
        // 获取窗口布局视图对象，并设置其内容
        View view = LayoutInflater.from(context).inflate(R.layout.popup_option, null);

        // 获取视图控件
        ListView listView = view.findViewById(R.id.popup_option_list);
        TextView titleView = view.findViewById(R.id.view_title);

        // 设置标题并给ListView 设置Adapter
        titleView.setText(title);
        listView.setAdapter(new OptionAdapter());

        // 创建弹出式窗口对象，并设置相关参数
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true); // 弹窗是否获取焦点
        popupWindow.setOutsideTouchable(outsideTouchable); // 点击空白弹窗是否消失
        if (outsideTouchable) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable()); // 点击空白弹窗消失需要设置此参数
        }
        popupWindow.setAnimationStyle(R.style.popup_window_anim); // 弹窗动画
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0); // 底部显示
        // Dimming happens after the popup is shown, and the matching reset lives in the dismiss
        // listener set below.
        setWindowAlpha(0.5f);

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a title tap does nothing, not even dismissing the popup.
                if (listener != null) {
                    dismissPopup();
                    listener.onTitleClick(title);
                }
            }
        });

        // 设置弹窗关闭时的背景恢复
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Runs for every dismissal, whether from an outside touch or from dismissPopup, so
                // the dimming is undone each time the popup closes.
                setWindowAlpha(1f);
            }
        });
    }

    // Adapter
    class OptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null array and an empty array both report zero rows, so the ListView never asks
            // for a row it cannot fill.
            return ((items != null) && (items.length > 0) ? items.length : 0);
        }

        @Override
        public Object getItem(int position) {
            // The fallback text is only reached when items is null or empty, and getCount keeps
            // the list from requesting a row then.
            return ((items != null) && (items.length > 0) ? items[position] : "暂无内容");
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the label lookup so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView label;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;

            // A recycled convertView already carries its holder in its tag, so only a freshly
            // inflated row needs a new holder.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.option_item, parent, false);
                holder.label = view.findViewById(R.id.option_label);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.label.setText(getItem(position).toString());

            // Picks the row background from the row's place in the list. The single-row case is
            // checked first, so a one-row list gets the single shape rather than the top one. With
            // three items, row 0 gets the top selector, row 1 the plain one and row 2 the bottom
            // one.
            if (getCount() == 1) {
                view.setBackgroundResource(R.drawable.option_item_single_selector);
            } else if (position == 0) {
                view.setBackgroundResource(R.drawable.option_item_top_selector);
            } else if (position == (items.length - 1)) {
                view.setBackgroundResource(R.drawable.option_item_bottom_selector);
            } else {
                view.setBackgroundResource(R.drawable.option_item_selector);
            }

            // A new listener is set on every bind, so a recycled row reports its current position
            // and not the one it was first inflated for.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The popup closes before the listener runs; with no listener set, the tap
                        // is ignored.
                        dismissPopup();
                        listener.onItemSelected(position, getItem(position).toString());
                    }
                }
            });
            return view;
        }
    }
}
