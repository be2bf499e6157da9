/*
 * Holds one list row's icon, name text and update button, looked up once when the row is created,
 * so binding a reused row needs no further findViewById.
 */
package com.galronor.treadmill.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galronor.treadmill.R;

/**
 * Row of the app store list (item_app_update): icon, name and update button.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    public ImageView img_app_icon;
    public TextView tv_app_name;
    public Button btn_update;

    public ViewHolder(View itemView) {
        super(itemView);
        img_app_icon = itemView.findViewById(R.id.img_app_icon);
        tv_app_name = itemView.findViewById(R.id.tv_app_name);
        btn_update = itemView.findViewById(R.id.btn_update);
    }
}
