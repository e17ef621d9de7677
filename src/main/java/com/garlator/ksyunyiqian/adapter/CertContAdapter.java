/*
 * Shows a list of TitleValueBean entries as rows with the title in one text view and the value in
 * another. The adapter keeps the list reference it is given. Item count and contents therefore
 * follow any change the caller makes to that list once the RecyclerView rebinds.
 */
package com.garlator.ksyunyiqian.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.bean.TitleValueBean;

import java.util.List;

public class CertContAdapter extends RecyclerView.Adapter {

    private List<TitleValueBean> items;

    public CertContAdapter(List<TitleValueBean> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every bind sets both texts, so a recycled row carries nothing over from its previous
        // item.
        ContentViewHolder viewHolder = (ContentViewHolder) holder;

        viewHolder.titleText.setText(items.get(position).getTitle());

        viewHolder.valueText.setText(items.get(position).getValue());

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false; RecyclerView attaches the row.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131427433, parent, false);
        return new ContentViewHolder(view);
    }

    /**
     * Finds the title and value views once when the row is inflated.
     */
    class ContentViewHolder extends RecyclerView.ViewHolder {

        public TextView titleText;
        public TextView valueText;

        public ContentViewHolder(@NonNull View itemView) {
            super(itemView);

            titleText = itemView.findViewById(2131231018);
            valueText = itemView.findViewById(2131231019);
        }
    }

}
