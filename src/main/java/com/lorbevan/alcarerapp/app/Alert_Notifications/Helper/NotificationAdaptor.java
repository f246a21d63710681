/*
 * Binds AlertDTO rows to the alert_row layout, choosing the title and icon by whether
 * parameter_type equals VOIP_TYPE, and showing notify_time as a clock time for today or a month
 * and day otherwise. addList, remove and restoreItem edit the list in place and then send the
 * matching RecyclerView notify call, so the list and the drawn rows stay in step. Row views are
 * reused, so every bind sets the title, icon, time and click listener again.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Helper;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.Alert_workflow;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.AlertDTO;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Renders the Messages list: server notifications and missed calls (parameter_type
 * Constants.VOIP_TYPE). Tapping a notification opens Alert_workflow for it with isFromEvents;
 * missed-call rows open nothing. Like AlertAdaptor, it keeps the caller's list by reference.
 */
public class NotificationAdaptor extends RecyclerView.Adapter<NotificationAdaptor.Notification> {

    /**
     * Looks up the row's views once per inflated row, so binding does not search the view tree
     * again; notificationView is the whole row and is the click target.
     */
    public static class Notification extends RecyclerView.ViewHolder {

        TextView tvTitle;
        TextView tvDesc;
        ImageView image;
        TextView tvTime;
        TextView tvAckUser;
        View notificationView;

        public Notification(View v) {
            super(v);
            tvTitle = (TextView) v.findViewById(R.id.tv_alert_title);
            tvDesc = (TextView) v.findViewById(R.id.tv_alert_desc);
            image = (ImageView) v.findViewById(R.id.imgAlert);
            tvTime = (TextView) v.findViewById(R.id.tv_alert_time);
            tvAckUser = (TextView) v.findViewById(R.id.tv_Alert_AckUser);
            notificationView = v;
        }
    }

    /**
     * This is the list the adapter reads and edits; a change made to it from outside is only drawn
     * after a notify call.
     */
    private List<AlertDTO> notificationList;
    private Context mContext;

    public NotificationAdaptor(List<AlertDTO> notificationList, Context context) {
        this.notificationList = notificationList;
        this.mContext = context;
    }

    @Override
    public Notification onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_row, parent, false);
        return new Notification(view);
    }

    @Override
    public void onBindViewHolder(Notification notification, int position) {
        final AlertDTO alertDTO = notificationList.get(position);
        // Missed calls get a fixed title and the system missed-call icon; every other row uses the
        // item's own name and the alert icon.
        boolean isMissedCall = alertDTO.parameter_type == Constants.VOIP_TYPE;

        notification.tvTitle.setText(isMissedCall ? "Missed call" : alertDTO.name);
        notification.tvDesc.setText(alertDTO.message);
        // Hidden on every bind, so a reused row never shows an acknowledging user here.
        notification.tvAckUser.setVisibility(View.GONE);
        notification.image.setImageResource(isMissedCall ? android.R.drawable.sym_call_missed : android.R.drawable.ic_dialog_alert);

        // Same rule as AlertAdaptor: today's times as a clock time, earlier ones as "MMM dd".
        Calendar today = Calendar.getInstance();
        // Truncates today to local midnight, the cut-off between a clock time and a date.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // Default pattern, kept for any time at or before today's midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
        sdf.setTimeZone(TimeZone.getDefault());
        // notify_time is in seconds; multiplying by the long 1000L gives milliseconds in long
        // arithmetic.
        Date notifyTimeDate = new Date(alertDTO.notify_time * 1000L);
        // Strictly after: a time of 08:15 today shows as "08:15" or "08:15 AM" by the device's
        // 24-hour setting; 23:50 yesterday, or exactly midnight, shows as a month and day.
        if (notifyTimeDate.after(today.getTime())) {
            if (DateFormat.is24HourFormat(mContext)) {
                sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            }
        }
        notification.tvTime.setText(sdf.format(notifyTimeDate));

        // Clears any listener left from an earlier bind of this reused view, so a missed-call row
        // does nothing when tapped.
        if (isMissedCall) {
            notification.notificationView.setOnClickListener(null);
        } else {
            // The listener captures this bind's alertDTO, so a tap opens the item now shown in the
            // row.
            notification.notificationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, Alert_workflow.class);
                    intent.putExtra("alertId", alertDTO.id);
                    intent.putExtra("isFromEvents", true);
                    mContext.startActivity(intent);
                }
            });
        }
    }

    /**
     * Gives the item at an adapter position, as a swipe handler receives it, before it is removed.
     */
    public AlertDTO getAlertData(int position) {
        return notificationList.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list reads as empty rather than failing.
        return notificationList != null ? notificationList.size() : 0;
    }

    /**
     * Replaces the contents in place and redraws every row.
     */
    public void addList(List<AlertDTO> alertDTOs) {
        notificationList.clear();
        notificationList.addAll(alertDTOs);
        notifyDataSetChanged();
    }

    /**
     * Removes only the one row, so the RecyclerView can animate its removal.
     */
    public void remove(int position) {
        notificationList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Puts an item back at the given index, undoing remove; positions after it shift down by one.
     */
    public void restoreItem(AlertDTO alertDTO, int position) {
        notificationList.add(position, alertDTO);
        notifyItemInserted(position);
    }
}
