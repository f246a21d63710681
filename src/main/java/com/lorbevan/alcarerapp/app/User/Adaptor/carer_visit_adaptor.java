/*
 * Binds a list of visit records to rows of a list view, showing each visitor's name and check-in
 * and check-out times. The list and time zone come from the constructor and are read on every
 * getView call. getView inflates a row layout once, caches its three text views in a holder stored
 * as the view tag, and fills them for the requested position, using "-" for a missing name or
 * time.
 */
package com.lorbevan.alcarerapp.app.User.Adaptor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.User.ViewModel.QCADTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class carer_visit_adaptor extends BaseAdapter
{
    /**
     * Held by reference as passed in, so later changes to the caller's list show up once the list
     * view is refreshed.
     */
    private ArrayList<QCADTO> al_carer_visit = null;
    private Activity activity = null;
    /**
     * Time zone ID used to format both times; TimeZone.getTimeZone falls back to GMT for an ID it
     * does not recognise.
     */
    private String timeZone;

    public carer_visit_adaptor(Activity activity, ArrayList<QCADTO> al_carer_visit,String timeZone)
    {
        this.activity = activity;
        this.al_carer_visit = al_carer_visit;
        this.timeZone = timeZone;
    } // Constructor

    @Override
    public int getCount()
    {
        return al_carer_visit.size();
    }

    @Override
    public Object getItem(int i)
    {
        return al_carer_visit.get(i);
    }


    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so only the position identifies a row.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        VisitViewHolder visitViewHolder = null;

        // A recycled row already carries its holder in the tag, so findViewById runs only when a
        // row is first inflated.
        if(view == null)
        {
            visitViewHolder = new VisitViewHolder();

            LayoutInflater inflater = LayoutInflater.from(activity);
            view = inflater.inflate(R.layout.carer_visit_row, viewGroup, false);

            visitViewHolder.tvLastVisitorName = (TextView) view.findViewById(R.id.tvCurrentQCALoggedInUser);
            visitViewHolder.tvInTimeValue = (TextView) view.findViewById(R.id.tvCurrentQCAInTime);
            visitViewHolder.tvOutTimeValue = (TextView) view.findViewById(R.id.tvCurrentQCAOutTime);

            view.setTag(visitViewHolder);
        }
        else
            visitViewHolder = (VisitViewHolder) view.getTag();



        QCADTO qcaDto = al_carer_visit.get(i);

        if (qcaDto.name != null && !qcaDto.name.isEmpty()) {
            visitViewHolder.tvLastVisitorName.setText(qcaDto.name);
        } else {
            visitViewHolder.tvLastVisitorName.setText("-");
        }

        // Times are seconds since the epoch, and zero or negative means not recorded. The 1000L
        // factor makes the product a long, so 1,700 seconds becomes 1,700,000 ms.
        if (qcaDto.in_time > 0) {
            SimpleDateFormat in_date_format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            in_date_format.setTimeZone(TimeZone.getTimeZone(this.timeZone));
            Date date = new Date(qcaDto.in_time * 1000L);
            visitViewHolder.tvInTimeValue.setText(in_date_format.format(date));
        } else {
            visitViewHolder.tvInTimeValue.setText("-");
        }

        if (qcaDto.out_time > 0) {
            SimpleDateFormat out_date_format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            out_date_format.setTimeZone(TimeZone.getTimeZone(this.timeZone));
            Date date = new Date(qcaDto.out_time * 1000L);
            visitViewHolder.tvOutTimeValue.setText(out_date_format.format(date));
        }
        else {
            visitViewHolder.tvOutTimeValue.setText("-");
        }

        return view;
    }

    private static class VisitViewHolder
    {
        TextView tvLastVisitorName = null;
        TextView tvInTimeValue = null;
        TextView tvOutTimeValue = null;
    }
}
