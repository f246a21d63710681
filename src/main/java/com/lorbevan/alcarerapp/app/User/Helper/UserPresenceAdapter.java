/*
 * Fills a list widget with presence rows, each a pair of HomeOccupancyRecord values whose key
 * feeds the in-time column and whose value feeds the out-time column. getView inflates a row or
 * reuses a recycled one through VisitViewHolder, formats both timestamps as day/month/year plus
 * time in 12- or 24-hour form following the device setting, and shows a dash for a missing or
 * blank record. Column titles appear only on the first row, so the list reads as one table with a
 * single header.
 */
package com.lorbevan.alcarerapp.app.User.Helper;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.User.ViewModel.HomeOccupancyDTO;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 *********************************************************************************************************
 *                                           UserPresenceAdapter
 *********************************************************************************************************
 */
public class UserPresenceAdapter extends BaseAdapter {

    /**
     * Master Data
     */
    private List<Map.Entry<HomeOccupancyDTO.HomeOccupancyRecord, HomeOccupancyDTO.HomeOccupancyRecord>> user_presence = null;

    /**
     * Parent Activity
     */
    private Activity activity = null;

    /*
     *********************************************************************************************************
     *                                          Constructor
     *********************************************************************************************************
     */

    /**
     * Constructor
     * Creates an adapter for user presence records
     */
    public UserPresenceAdapter(Activity activity, List<Map.Entry<HomeOccupancyDTO.HomeOccupancyRecord, HomeOccupancyDTO.HomeOccupancyRecord>> user_presence) {

        /**
         * Set Activity
         */
        this.activity = activity;

        /**
         * Set the master dataset
         */
        this.user_presence = user_presence;
    }

    /*
     *********************************************************************************************************
     *                                       BASE ADAPTER OVERRIDES
     *********************************************************************************************************
     */

    @Override
    public int getCount() {
        // The list must be non-null; its size is the row count.
        return this.user_presence.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the whole in/out pair for the row, not a single record.
        return this.user_presence.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        /**
         * View holder
         */
        VisitViewHolder visitViewHolder = null;

        /**
         * For Efficient list loading
         */
        if (convertView == null)
        {
            /**
             * Create a new holder
             */
            visitViewHolder = new VisitViewHolder();

            /**
             * Inflate new view
             */
            convertView = LayoutInflater.from(activity).inflate(R.layout.user_presence_row, parent, false);

            /**
             * Initialize all the required data
             */
            visitViewHolder.tvInTimeValue = convertView.findViewById(R.id.tvCurrentQCAInTime);
            visitViewHolder.tvOutTimeValue = convertView.findViewById(R.id.tvCurrentQCAOutTime);
            visitViewHolder.tvInTimeTitle = convertView.findViewById(R.id.tvQCAInTime);
            // Title views are cached too, because their visibility depends on the row position and
            // must be reset when a view is reused.
            visitViewHolder.tvOutTimeTitle = convertView.findViewById(R.id.tvQCAOutTime);
            /**
             * set tag for reuse
             */
            convertView.setTag(visitViewHolder);
        }
        else {

            /**
             * Get View holder from the tag
             */
            visitViewHolder = (VisitViewHolder) convertView.getTag();
        }

            // Either side of the pair may be null; both cases are handled below.
            HomeOccupancyDTO.HomeOccupancyRecord in_time = this.user_presence.get(position).getKey();
            HomeOccupancyDTO.HomeOccupancyRecord out_time = this.user_presence.get(position).getValue();


        SimpleDateFormat formatter = null;
            // Follows the device's 12/24-hour setting: 14:05 prints as 14:05, or as 02:05 with a
            // PM marker from the default locale.
            if(DateFormat.is24HourFormat(activity)){
                formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.getDefault());
            }
            else{
                formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm a",Locale.getDefault());
            }

            // A null record and a record reporting blank both display a dash; only otherwise is
            // event_date_time formatted.
            if(in_time!=null){
                if (user_presence.get(position).getKey().isBlank()) {
                    visitViewHolder.tvInTimeValue.setText("-");
                } else {
                    visitViewHolder.tvInTimeValue.setText(formatter.format(in_time.event_date_time()));
                }
            }
            else{
                visitViewHolder.tvInTimeValue.setText("-");
            }


            // Same rule as the in-time column, applied to the pair's value.
            if(out_time!=null){
                if (user_presence.get(position).getValue().isBlank()) {
                    visitViewHolder.tvOutTimeValue.setText("-");
                } else {
                    visitViewHolder.tvOutTimeValue.setText(formatter.format(out_time.event_date_time()));
                }
            }
            else{
                visitViewHolder.tvOutTimeValue.setText("-");
            }


            // Both branches set visibility because a recycled row-0 view would otherwise keep its
            // titles on later rows, and a later row's view would keep them hidden on row 0.
            if(position > 0){
                visitViewHolder.tvOutTimeTitle.setVisibility(View.GONE);
                visitViewHolder.tvInTimeTitle.setVisibility(View.GONE);
            }
            else{
                visitViewHolder.tvOutTimeTitle.setVisibility(View.VISIBLE);
                visitViewHolder.tvInTimeTitle.setVisibility(View.VISIBLE);
            }



        /**
         * Return the inflated view
         */
        return convertView;
    }

    /*
     *********************************************************************************************************
     *                                    View Holder (For memory Efficiency)
     *********************************************************************************************************
     */

    /**
     * View Holder to be used for enhancing the efficiency of list loading
     */
    private static class VisitViewHolder {
        /**
         * Looked up once per inflated row and reached again through the row's tag.
         */
        TextView tvInTimeValue = null;
        TextView tvOutTimeValue = null;
        TextView tvInTimeTitle = null;
        TextView tvOutTimeTitle = null;
    }
}
