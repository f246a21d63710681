/*
 * Binds a list of ModesInfo records to rows of a list inside a host Activity that lets the user
 * pick a mode. Each row shows the mode's name and an info icon. Tapping the icon opens CreateMode
 * for that mode's id with request code 101. Tapping the row itself hands the mode id back through
 * setResult(RESULT_OK) and closes the host activity. The adapter only reads the list it was given,
 * so getCount and getView follow whatever the caller puts in it.
 */
package com.lorbevan.alcarerapp.app.Comfort.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Comfort.Model.ModesInfo;
import com.lorbevan.alcarerapp.app.Comfort.View.CreateMode;

import java.util.ArrayList;

public class ModeListingAdapter extends BaseAdapter {
    private ArrayList<ModesInfo> alMode = null;
    private Activity activity = null;
    /**
     * Mode id whose radio button is marked checked; it stays 0 when the two-argument constructor
     * is used.
     */
    private int modeId;

    public ModeListingAdapter(Activity activity, ArrayList<ModesInfo> alMode) {
        super();
        this.alMode = alMode;
        this.activity = activity;
    }

    public ModeListingAdapter(Activity activity, ArrayList<ModesInfo> alMode, int modeId, boolean changeMode) {
        this(activity, alMode);
        this.modeId = modeId;
    }

    @Override
    public int getCount() {
        return alMode.size();
    }

    @Override
    public Object getItem(int position) {
        return alMode.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // Inflation and view lookups happen only for a new row; a recycled row reuses the
        // ViewHolder stored as its tag, so findViewById is not repeated while scrolling.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.mode_listing_tupple, parent, false);

            viewHolder.tvModeName = (TextView) convertView.findViewById(R.id.tv_mode_name);
            viewHolder.rbMode = (RadioButton) convertView.findViewById(R.id.rb_mode);
            viewHolder.ivModeInfo = (ImageView) convertView.findViewById(R.id.iv_mode_info);
            // The radio button is hidden on every row, so the checked state set below is never
            // visible; the info icon is shown in its place.
            viewHolder.rbMode.setVisibility(View.GONE);
            viewHolder.ivModeInfo.setVisibility(View.VISIBLE);
            viewHolder.view = convertView.findViewById(R.id.rl_mode);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ModesInfo mode = alMode.get(position);
        viewHolder.tvModeName.setText(mode.realmGet$mode());

        // Listeners are set on every bind, not only at inflation, because a recycled row would
        // otherwise keep the listener for the mode it showed earlier.
        viewHolder.ivModeInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CreateMode.class).putExtra("mode_id",mode.realmGet$mode_id());

                activity.startActivityForResult(intent, 101);
            }
        });


        viewHolder.rbMode.setChecked(alMode.get(position).realmGet$mode_id() == modeId);
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("mode_id", alMode.get(position).realmGet$mode_id());
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        TextView tvModeName = null;
        ImageView ivModeInfo = null;
        RadioButton rbMode = null;
        View view;
    }
}
