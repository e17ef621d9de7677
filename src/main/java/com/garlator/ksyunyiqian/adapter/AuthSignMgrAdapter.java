/*
 * Binds a list of authorized-signer records into RecyclerView rows, each showing the user name
 * with its UUID passed through StringUtil.maskEdges, a status tip colored by its text, and either
 * a selection checkbox or revoke and modify buttons. The choice between those controls follows one
 * select-mode flag shared by all rows. The adapter keeps the list reference it receives, so the
 * caller changes that list and rebinds. Clicks flow from each view holder to an
 * OnAuthMgrClickListener. Each holder captures the listener once when it is built, so the listener
 * must be set before rows are created.
 */
package com.garlator.ksyunyiqian.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.bean.response.AuthSignQueryResponse;
import com.garlator.ksyunyiqian.util.StringUtil;

import java.util.List;

public class AuthSignMgrAdapter extends RecyclerView.Adapter {

    /**
     * Read on every bind, so a change through setSelectMode shows only on rows that are rebound
     * afterwards.
     */
    private boolean selectMode;

    private final List<AuthSignQueryResponse.AuthSignUserInfo> userInfos;

    private OnAuthMgrClickListener listener;

    public AuthSignMgrAdapter(List<AuthSignQueryResponse.AuthSignUserInfo> userInfos) {
        this.userInfos = userInfos;

        selectMode = false;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    @Override
    public int getItemCount() {
        return userInfos.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AuthSignQueryResponse.AuthSignUserInfo info = userInfos.get(position);
        AuthSignViewHolder viewHolder = (AuthSignViewHolder) holder;

        // The checkbox image is set before the mode branch, so it matches the item's selection
        // state whether the box is shown or hidden.
        viewHolder.checkBox.setBackgroundResource(info.isSel() ? 2131558426 : 2131558427);
        // In select mode only the checkbox shows; otherwise only the revoke and modify buttons
        // show. Both branches set all three views because recycled holders keep the previous row's
        // visibility.
        if (selectMode) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);

            viewHolder.revokeButton.setVisibility(View.GONE);
            viewHolder.modifyButton.setVisibility(View.GONE);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);

            viewHolder.revokeButton.setVisibility(View.VISIBLE);
            viewHolder.modifyButton.setVisibility(View.VISIBLE);
        }

        String userInfoStr = info.getAuthorizedUserName()
                + "(" + StringUtil.maskEdges(info.getAuthorizedUUID()) + ")";
        viewHolder.nameText.setText(userInfoStr);

        // A null tip becomes the empty string, which displays as blank and keeps the switch from
        // throwing, since switching on a null String raises NullPointerException.
        String tipStr = info.getTip() == null ? "" : info.getTip();
        viewHolder.statusText.setText(tipStr);

        // Three fixed tip texts each pick their own color. Any other text, including the empty
        // string from a null tip, gets the default color.
        switch (tipStr) {
            case "将到期":
                viewHolder.statusText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), 2131034147));
                break;
            case "已过期":
                viewHolder.statusText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), 2131034145));
                break;
            case "生效中":
                viewHolder.statusText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), 2131034144));
                break;
            default:
                viewHolder.statusText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), 2131034146));
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131427430, parent, false);
        return new AuthSignViewHolder(view, listener);
    }

    public void setOnAuthMgrClickListener(OnAuthMgrClickListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the three click targets in a row; position is the holder's layout position at
     * the moment of the click.
     */
    public interface OnAuthMgrClickListener {
        void onItemClick(View itemView, int position);

        void onDeleteClick(View deleteView, int position);

        void onEditClick(View editView, int position);
    }

    /**
     * Holds one row's views and routes clicks on the revoke button, the modify button and the row
     * body to the listener captured at construction.
     */
    static class AuthSignViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final OnAuthMgrClickListener listener;

        public ImageView checkBox;
        public TextView statusText;
        public TextView nameText;
        public TextView revokeButton;
        public TextView modifyButton;

        public AuthSignViewHolder(@NonNull View itemView, OnAuthMgrClickListener listener) {
            super(itemView);
            this.listener = listener;
            checkBox = itemView.findViewById(2131230837);
            nameText = itemView.findViewById(2131230836);
            revokeButton = itemView.findViewById(2131230839);
            modifyButton = itemView.findViewById(2131230835);
            statusText = itemView.findViewById(2131230838);

            revokeButton.setOnClickListener(this);
            modifyButton.setOnClickListener(this);
            // One handler serves all three click targets, and onClick tells them apart by view id.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener, clicks are ignored. The revoke button's id goes to onDeleteClick
            // and the modify button's id to onEditClick. Anything else, meaning the row itself,
            // goes to onItemClick.
            if (listener != null) {
                if (v.getId() == 2131230839) {
                    listener.onDeleteClick(v, getLayoutPosition());
                } else if (v.getId() == 2131230835) {
                    listener.onEditClick(v, getLayoutPosition());
                } else {
                    listener.onItemClick(v, getLayoutPosition());
                }

            }
        }
    }
}
