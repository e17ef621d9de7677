/*
 * Lists certificate log entries, each row showing a time, an action name and an icon chosen from
 * the numeric action code. Row taps go to a ViewClickListener set through setOnItemClickListener.
 * The click handler reads the adapter's field, not a copy, so setting or replacing the listener
 * later also affects rows already on screen.
 */
package com.garlator.ksyunyiqian.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.bean.CertLogItemBean;
import com.garlator.ksyunyiqian.listener.ViewClickListener;

import java.util.List;

public class CertLogItemAdapter extends RecyclerView.Adapter {

    private ViewClickListener listener;

    private List<CertLogItemBean> items;

    public CertLogItemAdapter(List<CertLogItemBean> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CertLogItemBean bean = items.get(position);

        CertLogItemViewHolder viewHolder = (CertLogItemViewHolder) holder;

        viewHolder.timeText.setText(bean.getTime());

        viewHolder.actionNameText.setText(bean.getActionName());

        // Action codes 1 and 9 share the first icon and every other code gets the second. For
        // example, action 9 shows the first icon and action 2 shows the second. The parseInt calls
        // on the literals just yield the ints 1 and 9.
        if (bean.getAction() == Integer.parseInt("1") ||
                bean.getAction() == Integer.parseInt("9")) {
            viewHolder.iconView.setImageResource(2131558442);
        } else {
            viewHolder.iconView.setImageResource(2131558443);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated unattached; RecyclerView adds the row to the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131427434, parent, false);
        return new CertLogItemViewHolder(view, listener);
    }

    /**
     * Non-static inner class so its click handler can reach the enclosing adapter's listener
     * field.
     */
    public class CertLogItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ViewClickListener listener;

        public TextView timeText;
        public ImageView iconView;
        public TextView actionNameText;

        public CertLogItemViewHolder(View itemView, ViewClickListener listener) {
            super(itemView);
            this.listener = listener;
            timeText = itemView.findViewById(2131230952);
            iconView = itemView.findViewById(2131230951);
            actionNameText = itemView.findViewById(2131230953);
            // Only the whole row is clickable, and the position passed on is the layout position
            // at tap time.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // uses the adapter's current listener
            CertLogItemAdapter.this.listener.onItemClick(v, getLayoutPosition());
        }
    }

    public void setOnItemClickListener(ViewClickListener listener) {
        this.listener = listener;
    }
}
