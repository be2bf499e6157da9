/*
 * Renders each RoomBean in the lobby list as a row of seven text fields, each showing a plain
 * number. Row views are recycled: a new row is inflated only when convertView is null, and its
 * TextViews are cached in a ViewHolder stored as the view's tag, so reused rows skip findViewById.
 */
package com.galronor.treadmill.race.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.race.bean.RoomBean;

import java.util.List;

public class FruitAdapter extends ArrayAdapter<RoomBean> {

    /**
     * Layout resource used to inflate each new row.
     */
    private int resourceId;

    public FruitAdapter(Context context, int textViewResournceId, List<RoomBean> objects){
        super(context, textViewResournceId, objects);
        resourceId = textViewResournceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
    	
        RoomBean room = getItem(position); // 获取当前项的房间实例
        View view;
        ViewHolder  viewHolder;
        if(convertView == null){

            // The parent is passed with attachToRoot false, so layout params come from the parent
            // while the ListView attaches the row itself.
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.type = (TextView)view.findViewById(R.id.type);
            viewHolder.room_no = (TextView)view.findViewById(R.id.room_no);
            viewHolder.time_long = (TextView)view.findViewById(R.id.time_long);
            viewHolder.incline = (TextView)view.findViewById(R.id.incline);
            viewHolder.room_status = (TextView)view.findViewById(R.id.list_room_status);
            viewHolder.level = (TextView)view.findViewById(R.id.level);
            viewHolder.people_number = (TextView)view.findViewById(R.id.people_number);
            view.setTag(viewHolder); // 将ViewHolder存储在View中
        }else{
            view = convertView;
            // A recycled view always carries the ViewHolder set when it was inflated.
            viewHolder = (ViewHolder) view.getTag();
        }
        // Each number is joined to "" so that setText gets a String; an int passed directly would
        // be treated as a string resource id.
        viewHolder.type.setText(room.getType()+"");
        viewHolder.room_no.setText(room.getRoom_no()+"");
        viewHolder.time_long.setText(room.getDuration()+"");
        viewHolder.incline.setText(room.getIncline()+"");
        viewHolder.room_status.setText(room.getStatus()+"");
        viewHolder.level.setText(room.getLevel()+"");
        viewHolder.people_number.setText(room.getPeoples()+"");
        return view;
    }

    static class ViewHolder{
        TextView type;
        TextView room_no;
        TextView time_long;
        TextView incline;
        TextView room_status;
        TextView level;
        TextView people_number;
    }
}
