/*
 * Shows a list of apps in a RecyclerView, one row per AppInfo with its icon, name and an update
 * button whose text and enabled state follow the app's isUpdate code. The adapter keeps its own
 * copy of the list given to the constructor and forwards button clicks to a single
 * OnItemClickListener, passing the row position.
 */
package com.galronor.treadmill.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galronor.treadmill.R;
import com.galronor.treadmill.bean.AppBean;

import java.util.ArrayList;
import java.util.List;

public class AppStoreAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Filled once by the constructor's addAll, so later changes to the caller's list are not seen
     * here, and nothing in this class refreshes it.
     */
    private List<AppBean.AppInfo> apps = new ArrayList<>();

    /**
     * Set by addItemClickListener; while it is null, bound rows get no click handler.
     */
    private OnItemClickListener mListener;

    public AppStoreAdapter(List<AppBean.AppInfo> list) {
        this.apps.addAll(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_update, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final AppBean.AppInfo app = apps.get(position);
        holder.img_app_icon.setImageResource(app.imgId);
        holder.tv_app_name.setText(app.getName());
        // Codes 1 and 7 leave the button clickable, and 2 through 6 disable it. Any other value
        // changes nothing, so a recycled holder keeps the text and state of the row it last
        // showed.
        switch (app.isUpdate){
            case 1:
                holder.btn_update.setEnabled(true);
                holder.btn_update.setText(R.string.string_app_store_update);
                break;
            case 2:
                holder.btn_update.setEnabled(false);
                holder.btn_update.setText(R.string.string_app_store_update);
                break;
            case 3:
                holder.btn_update.setEnabled(false);
                holder.btn_update.setText(R.string.string_app_store_wait_download);
                break;
            case 4:
                holder.btn_update.setEnabled(false);
                // Shows progress as a number and a percent sign; %% is the escaped literal
                // percent. For example, progress 42 shows "42 %".
                holder.btn_update.setText(String.format("%d %%", app.progress));
                break;
            case 5:
                holder.btn_update.setEnabled(false);
                holder.btn_update.setText(R.string.string_app_store_wait_install);
                break;
            case 6:
                holder.btn_update.setEnabled(false);
                holder.btn_update.setText(R.string.string_app_store_installing);
                break;
            case 7:
                holder.btn_update.setEnabled(true);
                holder.btn_update.setText(R.string.string_app_store_update_fail);
                break;
            default:
                break;
        }
        // The listener is checked at bind time, so one added later reaches only rows bound after
        // that. The click reports the position captured when the row was bound.
        if (null != mListener) {
            holder.btn_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemClick(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public void addItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
