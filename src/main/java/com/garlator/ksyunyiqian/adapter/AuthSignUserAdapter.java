/*
 * Shows a read-only list of users from a self-query response, each row giving the user name with
 * its UUID passed through StringUtil.maskEdges, plus a status label. The label's text color,
 * background and text all depend on isOpenAuth. Users with open auth get a fixed label, and others
 * show the record's reason text. No click handling is set up.
 */
package com.garlator.ksyunyiqian.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.bean.response.AuthSignQuerySelfResponse;
import com.garlator.ksyunyiqian.util.StringUtil;

import java.util.List;

public class AuthSignUserAdapter extends RecyclerView.Adapter {

    private final List<AuthSignQuerySelfResponse.AuthSignAuthSelfUser> users;

    public AuthSignUserAdapter(List<AuthSignQuerySelfResponse.AuthSignAuthSelfUser> users) {
        this.users = users;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserViewHolder viewHolder = (UserViewHolder) holder;
        AuthSignQuerySelfResponse.AuthSignAuthSelfUser user = users.get(position);

        String userInfoStr = user.getAuthUserName()
                + "(" + StringUtil.maskEdges(user.getAuthUUID()) + ")";
        viewHolder.nameText.setText(userInfoStr);

        // Each branch sets text color, background and text together, so a recycled row never keeps
        // another user's styling. When auth is not open, the label shows getsReason exactly as
        // returned.
        if (user.isOpenAuth()) {
            viewHolder.statusText
                    .setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(),
                            2131034148));
            viewHolder.statusText.setBackgroundResource(2131034149);
            viewHolder.statusText.setText("有效");
        } else {
            viewHolder.statusText
                    .setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(),
                            2131034142));

            viewHolder.statusText.setBackgroundResource(2131034143);
            viewHolder.statusText.setText(user.getsReason());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated unattached; RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131427431, parent, false);
        return new UserViewHolder(view);
    }

    /**
     * Looks up the two text views once per inflated row, so binding does no repeated findViewById
     * calls.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        public TextView statusText;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(2131230860);
            statusText = itemView.findViewById(2131230859);
        }
    }
}
