/*
 * Binds QRCodeBean messages into rows showing a business serial, a description and an optional
 * creation time. In select mode each row also shows a checkbox that reflects the item's isSel
 * flag. One boxed select-mode flag is shared by all rows and read at bind time, so toggling it
 * needs a rebind before it shows. Taps go to an OnMsgClickListener that each holder captures when
 * created, so the listener should be set before rows are built.
 */
package com.garlator.ksyunyiqian.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.bean.QRCodeBean;

import java.util.List;

/**
 * 消息适配器
 */
public class MsgAdapter extends RecyclerView.Adapter {

    private OnMsgClickListener listener;

    private List<QRCodeBean> items;

    /**
     * Boxed, yet both getSelectMode and onBindViewHolder unbox it, so callers pass a non-null
     * value.
     */
    private Boolean selectMode;

    public MsgAdapter(List<QRCodeBean> items, Boolean selectMode) {
        this.items = items;
        this.selectMode = selectMode;
    }

    public boolean getSelectMode() {
        return selectMode;
    }

    /**
     * 点击回调设置
     *
     * @param listener OnMsgClickListener
     */
    public void setOnItemClickListener(OnMsgClickListener listener) {
        this.listener = listener;
    }

    public void setSelectMode(Boolean selectMode) {
        this.selectMode = selectMode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MsgItemViewHolder viewHolder = (MsgItemViewHolder) holder;
        viewHolder.bizSnText.setText(items.get(position).getBizSn());
        viewHolder.descText.setText(items.get(position).getDesc());

        // The time is shown only when it is non-null and non-empty; otherwise the view is set to
        // GONE so it takes no space. Both branches set visibility because recycled rows keep their
        // last state.
        if (items.get(position).getCreateTime() != null && items.get(position).getCreateTime().length() != 0) {
            viewHolder.createTimeText.setText(items.get(position).getCreateTime());
            viewHolder.createTimeText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.createTimeText.setVisibility(View.GONE);
        }

        // In select mode the checkbox image follows isSel and the box is shown. Outside it the box
        // is hidden and its image is left as it was.
        if (selectMode) {
            viewHolder.checkBox.setBackgroundResource(items.get(position).isSel() ? 2131558426 : 2131558427);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(2131427442, parent, false);
        return new MsgItemViewHolder(view, listener);
    }

    /**
     * Holds one message row's views; the whole row is the single click target.
     */
    public class MsgItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnMsgClickListener listener;

        public ImageView checkBox;
        public TextView bizSnText;
        public TextView descText;
        public TextView createTimeText;

        public MsgItemViewHolder(View itemView, OnMsgClickListener listener) {
            super(itemView);
            this.listener = listener;
            checkBox = itemView.findViewById(2131231339);
            bizSnText = itemView.findViewById(2131231337);
            descText = itemView.findViewById(2131231340);
            createTimeText = itemView.findViewById(2131231338);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(view, getLayoutPosition());
        }
    }

    /**
     * Single callback for a row tap, with the holder's layout position.
     */
    public interface OnMsgClickListener {
        void onItemClick(View view, int position);
    }

}
