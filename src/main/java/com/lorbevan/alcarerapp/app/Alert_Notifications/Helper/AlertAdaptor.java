/*
 * Renders a list of alerts in a RecyclerView: each row shows the alert's name, message, a status
 * line about closure or acknowledgement, a time stamp and an icon tinted by status. Tapping a row
 * opens Alert_workflow for that alert. The constructor keeps the caller's list by reference rather
 * than copying it, so add, addList and remove change that same list and then redraw every row.
 * Both typefaces are loaded from assets on first use and cached for later rows.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.Alert_workflow;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.AlertDTO;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AlertAdaptor extends RecyclerView.Adapter<AlertAdaptor.Alert> {

    /**
     * Looks up the row's child views once, so that each bind only sets their content.
     */
    public static class Alert extends RecyclerView.ViewHolder {

        TextView tvalertTitle;
        TextView tvalertDesc;
        ImageView alertImage;
        TextView tvalertTime;
        TextView tvackUser;
        View alertView;

        public Alert(View v, Context context) {
            super(v);
            tvalertTitle = (TextView) v.findViewById(R.id.tv_alert_title);
            tvalertDesc = (TextView) v.findViewById(R.id.tv_alert_desc);
            alertImage = (ImageView) v.findViewById(R.id.imgAlert);
            tvalertTime = (TextView) v.findViewById(R.id.tv_alert_time);
            tvackUser = (TextView) v.findViewById(R.id.tv_Alert_AckUser);
            // The whole row is kept so that onBindViewHolder can attach the click handler to it.
            alertView = v;
        }
    }

    public Typeface kohinoorBold;
    public Typeface kohinoorMedium;
    /**
     * Holds the caller's list object itself, so changes made here are seen by the caller, and the
     * reverse.
     */
    private List<AlertDTO> alertList;
    private Context mContext;

    @Override
    public Alert onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_row, parent, false);
        return new Alert(view, parent.getContext());
    }

    public AlertAdaptor(List<AlertDTO> alertlist, Context context) {
        this.alertList = alertlist;
        this.mContext = context;
    }

    @Override
    public void onBindViewHolder(Alert alert, int position) {
        alert.tvalertTitle.setText(alertList.get(position).name);
        alert.tvalertDesc.setText(alertList.get(position).message);

        // Midnight at the start of today, local time, is the cutoff: a time after it is shown as a
        // clock time, and anything earlier is shown as month and day, such as "Jan 05".
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
        sdf.setTimeZone(TimeZone.getDefault());

        // Made visible on every bind because a recycled holder may have been hidden by the last
        // branch below.
        alert.tvackUser.setVisibility(View.VISIBLE);
        // Statuses 3 and 4 both count as closed; a restoration_time of zero or less means no close
        // time is known, so only "Alert closed" is shown.
        if (alertList.get(position).status == Constants.ALERT_STATUS_FALSE || alertList.get(position).status == Constants.ALERT_STATUS_CLOSE) {
            if (alertList.get(position).restoration_time > 0) {
                // The time is in epoch seconds; multiplying by 1000L makes the product a long,
                // since a value such as 1,700,000,000 times 1000 overflows an int.
                Date closeTimeDate = new Date(alertList.get(position).restoration_time * 1000L);

                if (closeTimeDate.after(today.getTime())) {
                    if (DateFormat.is24HourFormat(mContext)) {
                        sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    } else {
                        sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                    }
                }

                String closeTime = sdf.format(closeTimeDate);
                alert.tvackUser.setText("Alert closed at " + closeTime);
            } else {
                alert.tvackUser.setText("Alert closed");
            }
        } else if (alertList.get(position).ack_user != null && !alertList.get(position).ack_user.trim().isEmpty()) {
            if (alertList.get(position).ack_user_id == (new TokenHelper()).retrieveLoginUserID()) {
                alert.tvackUser.setText("Thank you. Please add comments any time.");
            } else {
                alert.tvackUser.setText(alertList.get(position).ack_user + " has responded");
            }
        } else {
            alert.tvackUser.setVisibility(View.GONE);
        }

        // Open alerts show their message in bold and all other statuses in medium weight, so
        // unhandled alerts stand out.
        if (alertList.get(position).status == Constants.ALERT_STATUS_OPEN) {
            alert.tvalertDesc.setTypeface(getKohinoorBold());
        } else {
            alert.tvalertDesc.setTypeface(getKohinoorMedium());
        }

        // notify_time is also in epoch seconds and is compared against the same midnight cutoff,
        // starting again from month and day whatever the close time above chose.
        Date notifyTimeDate = new Date(alertList.get(position).notify_time * 1000L);
        sdf = new SimpleDateFormat("MMM dd");
        sdf.setTimeZone(TimeZone.getDefault());

        if (notifyTimeDate.after(today.getTime())) {
            if (DateFormat.is24HourFormat(mContext)) {
                sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            }
        }

        String notifyTime = sdf.format(notifyTimeDate);

        alert.tvalertTime.setText(notifyTime);
        // Open alerts are tinted red, closed or false alarms mustard, and any other status, such
        // as in progress, orange.
        if (alertList.get(position).status == Constants.ALERT_STATUS_OPEN) {
            alert.alertImage.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.red, null));
        } else if (alertList.get(position).status == Constants.ALERT_STATUS_CLOSE || alertList.get(position).status == Constants.ALERT_STATUS_FALSE) {
            alert.alertImage.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.mustard, null));
        } else {
            alert.alertImage.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.orange, null));
        }
        // Redraw tint
        alert.alertImage.invalidate();

        // The listener is set again on each bind, so a recycled row always opens the alert at its
        // current position, passing its id as the "alertId" extra.
        if (alert.alertView != null)
            alert.alertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, Alert_workflow.class);
                    intent.putExtra("alertId", alertList.get(position).id);
                    mContext.startActivity(intent);
                }
            });
    }

    /**
     * Reads the font file only on the first call and returns the cached Typeface after that.
     */
    public Typeface getKohinoorBold() {
        if (kohinoorBold == null) {
            kohinoorBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/KohinoorDevanagari-Bold.otf");
        }
        return kohinoorBold;
    }

    public Typeface getKohinoorMedium() {
        if (kohinoorMedium == null) {
            kohinoorMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/KohinoorDevanagari-Medium.otf");
        }
        return kohinoorMedium;
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    public AlertDTO getAlertData(int Position) {
        return alertList.get(Position);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return alertList != null ? alertList.size() : 0;
    }

    /**
     * New alerts are inserted at index 0 so that they appear at the top of the list.
     */
    public void add(AlertDTO alertDTO) {
        alertList.add(0, alertDTO);
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the shared list in place rather than swapping in the new list
     * object.
     */
    public void addList(List<AlertDTO> alertDTOs) {
        alertList.clear();
        alertList.addAll(alertDTOs);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        alertList.remove(position);
        notifyDataSetChanged();
    }

}
