/*
 * Listener contract for click events, passing the clicked Android View and an integer position.
 */
package com.garlator.ksyunyiqian.listener;

import android.view.View;

public interface ViewClickListener {
    public void onItemClick(View view, int position);
}
