/*
 * List adapter that shows one row per diagnosis item, with its name and a pass or NG marker taken
 * from two parallel arrays that setItemStatus replaces. getView inflates item_repair once per
 * recycled row, caches the row's views in a ViewHolder, and switches the markers from the status
 * value.
 */
package com.galronor.treadmill.dotars;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.treadmill.R;

public class RepairItemAdapter extends BaseAdapter {

	private String TAG = this.getClass().getSimpleName();
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Defaults shown until setItemStatus is called. resStatus must be at least as long as
	 * resItems, because getCount uses resItems.length and getView indexes both arrays.
	 */
	private String[] resItems = {"calibration", "buttons", "bluetooth", "handPulse", "wirelessPulse"
									,"usb","speaker","headphone","touchScreen","display"};
	private int[] resStatus = {0,1,0,1,0,0,1,0,1,0};
	private String[] itemTexts = new String[10];

	public RepairItemAdapter(final Context c) {
		mContext = c.getApplicationContext();
		mInflater = LayoutInflater.from(c);
	}

	/**
	 * Replaces both arrays by reference without notifying the list, so callers must call
	 * notifyDataSetChanged to redraw.
	 */
	public void setItemStatus(String[] item,int[] status){
		resItems = item;
		resStatus = status;
	}
	@Override
	public int getCount() {
		return resItems.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the item name.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_repair, null);
			holder.layout_itemname = (RelativeLayout) convertView.findViewById(R.id.layout_itemname);
			holder.txt_itemname = (TextView) convertView.findViewById(R.id.txt_itemname);
			holder.layout_itempass = (RelativeLayout) convertView.findViewById(R.id.layout_itempass);
			holder.txt_itempass = (TextView) convertView.findViewById(R.id.txt_itempass);
			holder.layout_itemng = (RelativeLayout) convertView.findViewById(R.id.layout_itemng);
			holder.txt_itemng = (TextView) convertView.findViewById(R.id.txt_itemng);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		// Even rows get transparent backgrounds; odd rows keep the layout's own.
		if (position%2 == 0){
			holder.layout_itemname.setBackgroundResource(R.color.transparent);
			holder.layout_itempass.setBackgroundResource(R.color.transparent);
			holder.layout_itemng.setBackgroundResource(R.color.transparent);
		}
		holder.txt_itemname.setText(resItems[position]);
		// Both markers are hidden first so a recycled row does not keep its old state. Status 1
		// shows pass, 0 shows NG, and any other value shows neither.
		holder.txt_itempass.setVisibility(View.GONE);
		holder.txt_itemng.setVisibility(View.GONE);
		if (resStatus[position] == 1){
			holder.txt_itempass.setVisibility(View.VISIBLE);
		}else if (resStatus[position] == 0){
			holder.txt_itemng.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public final class ViewHolder {
		public RelativeLayout layout_itemname;
		public TextView txt_itemname;
		public RelativeLayout layout_itempass;
		public TextView txt_itempass;
		public RelativeLayout layout_itemng;
		public TextView txt_itemng;
	}

}
