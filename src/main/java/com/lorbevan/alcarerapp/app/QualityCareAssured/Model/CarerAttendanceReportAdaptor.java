/*
 * Backs a list view with one row per report date, each showing the day as dd/MM/yyyy and either a
 * table of that day's carer attendances or an empty-state view. getView inflates or reuses a row,
 * caches its subviews in a ReportHolder stored as the row's tag, then rebuilds the table from
 * scratch: one bold header row followed by one row per attendance with scheduled span, carer name
 * and actual span. A missing value in any cell shows as a dash. The bold typeface is loaded from
 * assets on first use and then shared by every header row.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Model;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.AttendanceReport;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.AttendanceReportDTO;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class CarerAttendanceReportAdaptor extends BaseAdapter {
    /**
     * Must be non-null, since getCount, getItem and getView read it directly on every call.
     */
    private List<AttendanceReportDTO> al_report_view = null;
    private Activity activity = null;
    /**
     * Cached bold typeface; stays null until getKohinoorBold first loads it.
     */
    Typeface kohinoorBold;
    public CarerAttendanceReportAdaptor(Activity activity, List<AttendanceReportDTO> list) {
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View rowView = view;
        ReportHolder holder = null;

        // A row is inflated only when the list has none to recycle; the holder saved in the tag
        // lets a reused row skip the findViewById lookups.
        if (rowView == null) {
            holder = new ReportHolder();

            rowView = LayoutInflater.from(this.activity).inflate(R.layout.attendance_report_date_row, parent, false);

            holder.date = rowView.findViewById(R.id.tv_date);
            holder.empty = rowView.findViewById(R.id.attendance_date_empty);
            holder.lv_day_detail = rowView.findViewById(R.id.attendance_date_list);
            holder.cl_data = rowView.findViewById(R.id.cl_data);

            rowView.setTag(holder);

        } else {
            holder = (ReportHolder) rowView.getTag();
        }
        AttendanceReportDTO attendanceReportDTO = al_report_view.get(position);

        // The formatter is built per row and pinned to UTC, so an instant stored at midnight UTC
        // shows that calendar day on every device; in a zone behind UTC it would otherwise show
        // the previous day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        //set date
        if (attendanceReportDTO.date != null)
        {
            holder.date.setText(dateFormat.format(attendanceReportDTO.date.getTime()));
        }
        else
        {
            holder.date.setText("-");
        }

        //carer details
        if(attendanceReportDTO.carerAttendances != null && attendanceReportDTO.carerAttendances.size() > 0) {

            holder.cl_data.setVisibility(View.VISIBLE);
            holder.empty.setVisibility(View.GONE);
            // A recycled row still holds the previous date's table rows, so they are cleared
            // before rebuilding; without this, rows would pile up as the user scrolls.
            holder.lv_day_detail.removeAllViews();

            //title of table
            View view_title = LayoutInflater.from(this.activity).inflate(R.layout.attendance_report_data_row, null);

            TextView tv_scheduled_title = view_title.findViewById(R.id.tv_scheduled);
            TextView tv_carer_title = view_title.findViewById(R.id.tv_carer);
            TextView tv_actual_title = view_title.findViewById(R.id.tv_actual);

            tv_scheduled_title.setText("Scheduled");
            tv_carer_title.setText("Carer");
            tv_actual_title.setText("Actual");

            tv_actual_title.setTypeface(getKohinoorBold());
            tv_carer_title.setTypeface(getKohinoorBold());
            tv_scheduled_title.setTypeface(getKohinoorBold());

            // The header reuses the data row layout with fixed bold titles and is added first, so
            // it sits above the attendance rows.
            holder.lv_day_detail.addView(view_title);
            for (AttendanceReport attendanceReport : attendanceReportDTO.carerAttendances) {

                View view_row = LayoutInflater.from(this.activity).inflate(R.layout.attendance_report_data_row, null);

                TextView tv_scheduled = view_row.findViewById(R.id.tv_scheduled);
                TextView tv_carer = view_row.findViewById(R.id.tv_carer);
                TextView tv_actual = view_row.findViewById(R.id.tv_actual);

                //set scheduled data
                if (attendanceReport.schedule_start_time != null && !attendanceReport.schedule_start_time.isEmpty()) {
                    // Only the start time decides between this span and a dash, e.g. start 09:00
                    // and end 10:00 give "09:00 - 10:00".
                    tv_scheduled.setText(attendanceReport.schedule_start_time + " - " + attendanceReport.schedule_end_time);
                } else {
                    tv_scheduled.setText("-");
                }

                //set carer data
                if (attendanceReport.user_name != null && !attendanceReport.user_name.isEmpty()) {
                    tv_carer.setText(attendanceReport.user_name);
                } else {
                    tv_carer.setText("-");
                }

                //set actual data
                if (attendanceReport.actual_start_time != null && !attendanceReport.actual_start_time.isEmpty()) {
                    // An actual span with no end yet keeps the trailing separator, e.g. start
                    // 09:05 alone shows "09:05 - ".
                    String text = attendanceReport.actual_start_time + " - ";
                    if (attendanceReport.actual_end_time != null && !attendanceReport.actual_end_time.isEmpty()) {
                        text = text + attendanceReport.actual_end_time;
                    }
                    tv_actual.setText(text);
                } else {
                    tv_actual.setText("-");
                }
                holder.lv_day_detail.addView(view_row);
            }
        }
        else{
            // With no attendances the table area is hidden rather than cleared, and the empty view
            // is shown instead.
            holder.cl_data.setVisibility(View.GONE);
            holder.empty.setVisibility(View.VISIBLE);

        }
        return rowView;
    }
    /**
     * Loads the font from the activity's assets on the first call and returns the cached instance
     * on every later call.
     */
    public Typeface getKohinoorBold() {
        if (kohinoorBold == null) {
            this.kohinoorBold = Typeface.createFromAsset(this.activity.getAssets(), "fonts/KohinoorDevanagari-Bold.otf");
        }
        return kohinoorBold;
    }
    /**
     * Per-row cache of subviews, stored in the row's tag so a recycled row skips view lookups.
     */
    private static class ReportHolder {

        public TextView date = null;
        public TableLayout lv_day_detail = null;
        public TextView empty = null;
        public ConstraintLayout cl_data = null;
    }
}
