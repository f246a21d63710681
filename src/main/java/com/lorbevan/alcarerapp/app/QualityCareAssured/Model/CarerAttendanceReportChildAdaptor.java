/*
 * Backs a list view with one row per attendance record, showing scheduled start, scheduled end,
 * actual start and actual end in four separate text views. getView inflates a row only when none
 * is recycled, keeps the four views in a holder stored as the row's tag, and fills each from the
 * record at that position. Each time that is null or empty shows as a dash, and each field is
 * handled on its own, so one missing time does not affect the others.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.AttendanceReport;

import java.util.List;

public class CarerAttendanceReportChildAdaptor extends BaseAdapter {
    /**
     * Must be non-null, since getCount, getItem and getView read it directly.
     */
    private List<AttendanceReport> al_report_view = null;
    private Activity activity = null;

    public CarerAttendanceReportChildAdaptor(Activity activity, List<AttendanceReport> list) {
        this.activity = activity;
        al_report_view = list;
    }

    @Override
    public int getCount() {
        return al_report_view.size();
    }

    @Override
    public Object getItem(int position) {
        return al_report_view.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View rowView = view;
        ReportHolder holder = null;

        if (rowView == null) {
            holder = new ReportHolder();

            // Inflated against the parent without attaching, so the row keeps the layout
            // parameters declared on its root.
            rowView = LayoutInflater.from(this.activity).inflate(R.layout.attendance_report_child_row, parent, false);

            holder.tv_scheduled_in_time = rowView.findViewById(R.id.tv_scheduled_in_time);
            holder.tv_scheduled_out_time = rowView.findViewById(R.id.tv_scheduled_out_time);
            holder.tv_actual_in_time = rowView.findViewById(R.id.tv_actual_in_time);
            holder.tv_actual_out_time = rowView.findViewById(R.id.tv_actual_out_time);

            rowView.setTag(holder);

        } else {
            holder = (ReportHolder) rowView.getTag();
        }

        AttendanceReport attendanceReport = al_report_view.get(position);

        // Each view is null-checked because findViewById returns null when the layout lacks that
        // id; a missing view is skipped and the remaining ones are still filled.
        if (holder.tv_scheduled_in_time != null) {
            if (attendanceReport.schedule_start_time != null && !attendanceReport.schedule_start_time.isEmpty()) {
                holder.tv_scheduled_in_time.setText(attendanceReport.schedule_start_time);
            } else {
                holder.tv_scheduled_in_time.setText("-");
            }
        }
        if (holder.tv_scheduled_out_time != null) {
            if (attendanceReport.schedule_end_time != null && !attendanceReport.schedule_end_time.isEmpty()) {
                holder.tv_scheduled_out_time.setText(attendanceReport.schedule_end_time);
            } else {
                holder.tv_scheduled_out_time.setText("-");
            }
        }

        if (holder.tv_actual_in_time != null) {
            if (attendanceReport.actual_start_time != null && !attendanceReport.actual_start_time.isEmpty()) {
                holder.tv_actual_in_time.setText(attendanceReport.actual_start_time);
            } else {
                holder.tv_actual_in_time.setText("-");
            }
        }
        if (holder.tv_actual_out_time != null) {
            if (attendanceReport.actual_end_time != null && !attendanceReport.actual_end_time.isEmpty()) {
                holder.tv_actual_out_time.setText(attendanceReport.actual_end_time);
            } else {
                holder.tv_actual_out_time.setText("-");
            }
        }
        return rowView;
    }

    /**
     * Holds the four time views of one row so reused rows skip lookups.
     */
    private static class ReportHolder {

        public TextView tv_scheduled_in_time = null;
        public TextView tv_scheduled_out_time = null;
        public TextView tv_actual_in_time = null;
        public TextView tv_actual_out_time = null;

    }
}
