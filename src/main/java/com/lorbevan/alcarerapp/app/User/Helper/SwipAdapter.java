/*
 * Pages through nightly sleep summaries in a ViewPager, one page per SleepSummaryInfo, each with a
 * pie chart of awake, deep and light time plus start and wake times, interruptions, duration and
 * the night's date. instantiateItem inflates a page, picks the current record, resets the shared
 * entry, label and legend lists and then calls bindUI, which fills them through the three
 * AddValues methods and sets the chart's centre text. Because the chart, lists and current record
 * are fields, they describe whichever page was instantiated last. Previous and next arrows and a
 * date picker move the pager; the single-record constructor gives one page with no arrows.
 */
package com.lorbevan.alcarerapp.app.User.Helper;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.StringUtility;
import com.lorbevan.alcarerapp.app.User.ViewModel.SleepSummaryInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class SwipAdapter extends PagerAdapter {
    /**
     * Slice and legend colours in awake, deep, light order, matching entry indexes 0 to 2 and the
     * legend label order.
     */
    public static final int[] LEGEND_COLOR = {Color.rgb(156, 205, 188), Color.rgb(124, 167, 190), Color.rgb(121, 196, 216)};
    ArrayList<Entry> entries;
    // array of the string which will be displayed as a label
    ArrayList<String> PieEntryLabels;
    ArrayList<String> PieEntryLegends;
    PieDataSet pieDataSet;
    PieData pieData;
    PieChart pieChart;

    /**
     * Day used to seed the date picker; overwritten by each picked date.
     */
    private Calendar calender;

    private long timeInMills;
    private Context context;
    private LayoutInflater layoutInflater;
    private List<SleepSummaryInfo> sleepinfos = null;
    private SleepSummaryInfo currentSleepInfo;
    private SimpleDateFormat dateFormat = null;
    /**
     * True only for the single-record constructor, which forces exactly one page whatever
     * sleepinfos holds.
     */
    private boolean isEmptyList = false;
    private ViewPager viewPager;
    private String timeZone;

    public SwipAdapter(Context context) {
        this.context = context;
    }


    /**
     * Single-record mode: sleepinfos stays null, so instantiateItem takes the no-list branch and
     * reads only the record's date and empty flag.
     */
    public SwipAdapter(Context context, SleepSummaryInfo currentSleepInfo, ViewPager viewPager, String timeZone) {
        this.context = context;
        this.currentSleepInfo = currentSleepInfo;
        this.viewPager = viewPager;
        this.isEmptyList = true;
        this.timeZone = timeZone;
    }

    /**
     * List mode: one page per element; an empty list gives zero pages.
     */
    public SwipAdapter(Context context, List<SleepSummaryInfo> sleepinfos, ViewPager viewPager, String timeZone) {
        this.context = context;
        this.sleepinfos = sleepinfos;
        this.viewPager = viewPager;
        this.timeZone = timeZone;
    }

    @Override
    public int getCount() {
        if (isEmptyList) {
            return 1;
        } else {
            return sleepinfos.size();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the inflated view itself, so identity comparison matches it; the cast
        // expects the swipe layout root to be a ConstraintLayout.
        return view == (ConstraintLayout) object;
    }

    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.swipe, container, false);
        // The chart field is replaced for every page and bindUI draws on it, so it must be
        // assigned before bindUI runs.
        pieChart = view.findViewById(R.id.chart1);
        final TextView tv_start_Sleep_Date = view.findViewById(R.id.tv_start_Sleep_Date);
        final TextView tv_asleep_Time_Value = view.findViewById(R.id.tv_asleep_Time_Value);
        final TextView tv_sleep_wakeUp_Time_Value = view.findViewById(R.id.tv_sleep_wakeUp_Time_Value);
        final TextView tv_asleep_Time = view.findViewById(R.id.tv_asleep_Time);
        final TextView tv_sleep_wakeUp_Time = view.findViewById(R.id.tv_sleep_wakeUp_Time);
        final TextView tv_interrupt_value = view.findViewById(R.id.tv_interrupt_value);
        final TextView tv_sleep_duartione_Value = view.findViewById(R.id.tv_sleep_duartione_Value);

        final ImageView img_previous = view.findViewById(R.id.img_previous);
        final ImageView img_next = view.findViewById(R.id.img_next);
        final TextView tv_predict_disclaimer = view.findViewById(R.id.tv_predict_disclaimer);


        img_previous.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));
        img_previous.invalidate();

        img_next.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));
        img_next.invalidate();


        // Fresh lists per page; without this, entries from a previously built page would pile up
        // in this page's chart.
        entries = new ArrayList<>();
        PieEntryLabels = new ArrayList<>();
        PieEntryLegends = new ArrayList<>();
        pieChart.setVisibility(View.GONE);

        if (sleepinfos != null && sleepinfos.size() > 0) {
            currentSleepInfo = sleepinfos.get(position);
            // An empty record shows dashes and a chart without legend; further down the chart also
            // gets no data.
            if (currentSleepInfo.isEmpty) {
                bindUI(true);
                tv_asleep_Time_Value.setText("-");
                pieChart.setDescription("-");
                tv_sleep_wakeUp_Time_Value.setText("-");
                tv_interrupt_value.setText("-");
                tv_sleep_duartione_Value.setText("-");
                tv_asleep_Time.setVisibility(View.VISIBLE);
                tv_sleep_wakeUp_Time.setVisibility(View.VISIBLE);
                pieChart.getLegend().setEnabled(false);
            } else {
                bindUI(false);
                pieChart.setDescription("");
                tv_asleep_Time.setVisibility(View.VISIBLE);
                tv_sleep_wakeUp_Time.setVisibility(View.VISIBLE);
                // Start and end times are converted from UTC to the adapter's time zone as HH:mm.
                tv_asleep_Time_Value.setText(getasleepWakeTime(currentSleepInfo.start_time));
                tv_sleep_wakeUp_Time_Value.setText(getasleepWakeTime(currentSleepInfo.end_time));
                int interrupt = currentSleepInfo.interrupt;

                // Any non-zero predicted value shows the disclaimer.
                if (currentSleepInfo.predicted != 0) {
                    tv_predict_disclaimer.setVisibility(View.VISIBLE);
                } else {
                    tv_predict_disclaimer.setVisibility(View.GONE);
                }
                // Negative interruption counts are displayed as 0.
                tv_interrupt_value.setText(String.valueOf(interrupt > 0 ? interrupt : 0));

                // duration is in minutes; times 60 gives seconds, e.g. 90 becomes 5400 and prints
                // as 1h 30m, while zero or less shows a dash.
                long duration = currentSleepInfo.duration * 60L;
                if (duration > 0) {
                    tv_sleep_duartione_Value.setText(formatElapsedTime(duration));
                } else {
                    tv_sleep_duartione_Value.setText("-");
                }
                pieChart.getLegend().setEnabled(true);
            }

            img_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the page this view was built for, captured when the listener was
                    // created, not the pager's current item.
                    if (position < sleepinfos.size()) {
                        viewPager.setCurrentItem(position + 1);
                    }

                }
            });

            img_previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position > 0) {
                        viewPager.setCurrentItem(position - 1);
                    }

                }
            });


            // Hide the arrow that would leave the range: next on the last page, previous on the
            // first.
            if (position == sleepinfos.size() - 1) {
                img_next.setVisibility(View.GONE);
            } else {
                img_next.setVisibility(View.VISIBLE);
            }

            if (position == 0) {
                img_previous.setVisibility(View.GONE);
            } else {
                img_previous.setVisibility(View.VISIBLE);
            }


            TimeZone timezone = TimeZone.getDefault();
            // Seeds the picker from the current UTC time, passed through the gateway time zone
            // adjustment before being cut back to a whole day.
            calender = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            timeInMills = StringUtility.adjustTimeForGatewayTimeZone(calender.getTimeInMillis(), true);
            // truncate to the start of the day
            timeInMills -= timeInMills % DateUtils.DAY_IN_MILLIS;
            // The remainder is taken on UTC millis, so the result is midnight UTC; a value 1.5
            // days past a day boundary loses the half day.
            calender.setTimeInMillis(timeInMills);

            Calendar currentdateCal = Calendar.getInstance();
            currentdateCal.add(Calendar.DATE, position);


            tv_start_Sleep_Date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens on the calendar's date, which after a first pick is the
                    // previously chosen date.
                    new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            // Writing the pick into the shared calendar also makes it the next
                            // picker's starting date.
                            calender.set(Calendar.YEAR, year);
                            calender.set(Calendar.MONTH, month);
                            calender.set(Calendar.DAY_OF_MONTH, day);
                            String dateString = StringUtility.getDateToString(calender, context);

                            // The StringUtility text is read in the EEE, dd MMM yyyy pattern and
                            // rewritten as yyyy-MM-dd, the form sleep_date is compared in; if
                            // parsing fails the string is compared unconverted.
                            SimpleDateFormat spf = new SimpleDateFormat("EEE, dd MMM yyyy");
                            Date newDate;
                            try {
                                newDate = spf.parse(dateString);
                                spf = new SimpleDateFormat("yyyy-MM-dd");
                                dateString = spf.format(newDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            List<String> valueList = new ArrayList<>();

                            // Collected in index order so valueList positions line up with page
                            // indexes.
                            for (SleepSummaryInfo info : sleepinfos) {
                                valueList.add(info.sleep_date);
                            }

                            Boolean isMatchDate = false;

                            // The first record whose date equals the pick becomes the current
                            // page; later duplicates are ignored.
                            for (int i = 0; i < sleepinfos.size(); i++) {
                                if (valueList.get(i).equals(dateString)) {
                                    viewPager.setCurrentItem(i);
                                    isMatchDate = true;
                                    break;
                                }
                            }
                            // Without a match the pager stays where it was and only a toast
                            // appears.
                            if (!isMatchDate) {
                                Toast.makeText(context, "No chart data is available for selected date.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH)).show();
                }
            });

        } else {
            // Single-record mode: placeholders everywhere and both arrows hidden, since there is
            // nowhere to move.
            bindUI(true);
            tv_asleep_Time_Value.setText("-");
            pieChart.setDescription("");
            tv_sleep_wakeUp_Time_Value.setText("-");
            tv_interrupt_value.setText("-");
            tv_sleep_duartione_Value.setText("-");
            tv_asleep_Time.setVisibility(View.VISIBLE);
            tv_sleep_wakeUp_Time.setVisibility(View.VISIBLE);
            pieChart.getLegend().setEnabled(false);
            img_previous.setVisibility(View.GONE);
            img_next.setVisibility(View.GONE);
        }
        // currentSleepInfo is the record chosen above or the one from the single-record
        // constructor; its yyyy-MM-dd date is shown as weekday, day, month name and year, and a
        // parse failure leaves the date text unchanged.
        if (currentSleepInfo.sleep_date != null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date newDate;
            try {
                newDate = dateFormat.parse(currentSleepInfo.sleep_date);
                SimpleDateFormat spf = new SimpleDateFormat("EEE, dd MMM yyyy");
                String stringDate = spf.format(newDate);
                tv_start_Sleep_Date.setText(stringDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Built from the entries bindUI added; for empty records it holds none.
        pieDataSet = new PieDataSet(entries, "");
        // Three blank x labels, one per slice, so slices carry no text of their own.
        pieData = new PieData(PieEntryLabels, pieDataSet);

        pieDataSet.setColors(LEGEND_COLOR);

        pieChart.setTouchEnabled(false);
        pieChart.animateY(0);
        pieChart.setCenterTextSize(18);
        pieChart.setCenterTextColor(Color.parseColor("#999999"));
        pieChart.setTransparentCircleAlpha(0);
        // Slice values are not drawn; percentages appear only in the custom legend.
        pieData.setDrawValues(false);

        Legend l = pieChart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setFormSize(12f);
        l.setXOffset(20f);
        l.setYOffset(40f);
        l.setTextSize(14);
        l.setTextColor(Color.parseColor("#999999"));

        // setCustom pairs LEGEND_COLOR and the label array by index, so both need three items in
        // the same order.
        String[] legendLabels = new String[PieEntryLegends.size()];
        l.setCustom(LEGEND_COLOR, PieEntryLegends.toArray(legendLabels));

        // Empty records get no data so the chart draws its no-data message, with the info paint
        // enlarged and greyed.
        if (currentSleepInfo.isEmpty) {
            pieChart.setData(null);
            pieChart.setNoDataText("No chart data is available for selected date.");
            pieChart.setNoDataTextDescription("");
            Paint p = pieChart.getPaint(Chart.PAINT_INFO);
            p.setTextSize(30);
            p.setColor(Color.parseColor("#999999"));
            pieChart.invalidate();
        } else {
            pieChart.setData(pieData);
        }
        // The view must be added and returned so isViewFromObject and destroyItem can match it
        // later.
        container.addView(view);
        return view;
    }


    /**
     * The AddValues methods read currentSleepInfo and append to the lists instantiateItem has just
     * reset, so both must be set before this call.
     */
    public void bindUI(Boolean isEmpty) {
        AddValuesToPIEENTRY(isEmpty);
        AddValuesToPieEntryLabels();
        AddValuesToLegends(isEmpty);
        if (isEmpty) {
            pieChart.setCenterText("-");
        } else {
            pieChart.setCenterText(getcenterText());
        }
    }

    /**
     * Returns an empty string for null, empty or unparsable input. Example: 22:15:00 UTC shown in
     * a zone two hours ahead gives 00:15. An unrecognised zone id makes TimeZone.getTimeZone fall
     * back to GMT.
     */
    public String getasleepWakeTime(String dateTime) {
        String time = "";
        if (dateTime != null && !dateTime.isEmpty()) {
            try {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = dateFormat.parse(dateTime);
                dateFormat = new SimpleDateFormat("HH:mm");
                dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
                time = dateFormat.format(date);
            } catch (Exception e) {

            }
        }
        return time;
    }

    public String getcenterText() {
        String str = "";
        // If either time is null the centre stays empty; if either fails to parse, only the score
        // is shown.
        if (currentSleepInfo.start_time != null && currentSleepInfo.end_time != null) {
            Date startDate = parseDate(currentSleepInfo.start_time);
            Date endDate = parseDate(currentSleepInfo.end_time);
            if (startDate != null && endDate != null) {
                // Minutes to milliseconds; any duration of one minute or more passes the check,
                // and dividing by 1000 gives seconds. Duration 450 with score 82 gives 7h 30m
                // above 82%.
                long diff = ((long) currentSleepInfo.duration) * 60 * 1000;
                if (diff > 1000) {
                    str = formatElapsedTime(diff / 1000);
                }
                str = str + "\n" + currentSleepInfo.score + "%";
            } else {
                str = currentSleepInfo.score + "%";
            }
        }
        return str;
    }

    public void AddValuesToPIEENTRY(Boolean isEmpty) {
        if (!isEmpty) {
            // x indexes 0, 1, 2 keep awake, deep, light order to match LEGEND_COLOR; nothing is
            // added for empty records.
            entries.add(new BarEntry((currentSleepInfo.awake), 0));
            entries.add(new BarEntry((currentSleepInfo.deep), 1));
            entries.add(new BarEntry((currentSleepInfo.light), 2));
        }
    }

    public void AddValuesToPieEntryLabels() {
        // Always three labels, even for empty records, one per possible slice.
        PieEntryLabels.add("");
        PieEntryLabels.add("");
        PieEntryLabels.add("");
    }

    public void AddValuesToLegends(Boolean isEmpty) {
        if (isEmpty) {
            this.PieEntryLegends.add("Awake");
            this.PieEntryLegends.add("Deep");
            this.PieEntryLegends.add("Light");
        } else {

            // Integer division truncates: awake 1, deep 1, light 1 gives 33% each, so the three
            // can sum below 100; a zero total gives 0% for all.
            int total = currentSleepInfo.awake + currentSleepInfo.deep + currentSleepInfo.light;
            int awake = total > 0 ? (currentSleepInfo.awake * 100) / total : 0;
            int deep = total > 0 ? (currentSleepInfo.deep * 100) / total : 0;
            int light = total > 0 ? (currentSleepInfo.light * 100) / total : 0;
            this.PieEntryLegends.add("Awake   " + awake + "%");
            this.PieEntryLegends.add("Deep     " + deep + "%");
            this.PieEntryLegends.add("Light     " + light + "%");
        }
    }

    /**
     * Parses in the device's default time zone and returns null on failure; getcenterText only
     * tests the result for null.
     */
    public static java.util.Date parseDate(String date) {
        SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date newDate = null;
        try {
            newDate = spf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return newDate;
    }


    /**
     * Input is seconds, and leftover seconds under a minute are dropped. 90000 gives 1 day, then
     * 3600 left gives 1 hour and 0 minutes, printed as 1d 1h 0m; under a day the day part is
     * omitted.
     */
    public static String formatElapsedTime(long elapsedTime) {

        long days = TimeUnit.SECONDS.toDays(elapsedTime);
        elapsedTime -= TimeUnit.DAYS.toSeconds(days);
        long hours = TimeUnit.SECONDS.toHours(elapsedTime);
        elapsedTime -= TimeUnit.HOURS.toSeconds(hours);
        long mins = TimeUnit.SECONDS.toMinutes(elapsedTime);
        if (days > 0) {
            return String.format("%dd %dh %dm", days, hours, mins);
        } else {
            return String.format("%dh %dm", hours, mins);
        }
    }


    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view that instantiateItem returned for this page.
        container.removeView((ConstraintLayout) object);
    }
}
