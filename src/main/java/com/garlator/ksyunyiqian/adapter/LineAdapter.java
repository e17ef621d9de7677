/*
 * Shows a list of plain strings, one per row, and reports row taps to an optional
 * ViewClickListener along with the tapped position. Each holder takes the listener when it is
 * created. setOnItemClickListener must therefore be called before the RecyclerView builds rows for
 * those rows to report taps.
 */
package com.garlator.ksyunyiqian.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.listener.ViewClickListener;

import java.util.List;

public class LineAdapter extends RecyclerView.Adapter {

    private ViewClickListener listener;

    private List<String> items;

    public LineAdapter(List<String> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LineViewHolder lineViewHolder = (LineViewHolder) holder;

        // The row text is the list's string at this position, unchanged.
        lineViewHolder.lineText.setText(items.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(2131427438, parent, false);
        return new LineViewHolder(view, listener);
    }

    /**
     * Holds the row's single text view and the listener captured at creation.
     */
    class LineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ViewClickListener listener;

        public TextView lineText;

        public LineViewHolder(@NonNull View itemView, ViewClickListener listener) {
            super(itemView);

            this.listener = listener;

            lineText = itemView.findViewById(2131231203);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With a null listener, taps are dropped instead of failing.
            if (listener != null) {
                listener.onItemClick(v, getLayoutPosition());
            }
        }
    }

    public void setOnItemClickListener(ViewClickListener listener) {
        this.listener = listener;
    }
}
