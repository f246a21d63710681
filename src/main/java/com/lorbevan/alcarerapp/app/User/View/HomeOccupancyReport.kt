/*
 * Shows an occupancy report for the current installation as a list with one row per calendar day,
 * covering today, the current week from Monday, or the current month from the 1st. The range lives
 * in two Calendar fields: a start, and an end one day past the last shown day. onCreate and each
 * menu choice reset both fields and truncate them with setDay before calling bindUI. bindUI sends
 * the range to DashboardController. On success it walks the days from newest to oldest, gathers
 * the records dated on each day and hands the day entries to HomeOccupancyAdaptor.
 */
package com.lorbevan.alcarerapp.app.User.View

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.lorbevan.alcarerapp.R
import com.lorbevan.alcarerapp.app.Core.Helper.Constants
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity
import com.lorbevan.alcarerapp.app.User.Controller.DashboardController
import com.lorbevan.alcarerapp.app.User.Helper.HomeOccupancyAdaptor
import com.lorbevan.alcarerapp.app.User.ViewModel.HomeOccupancyDTO
import com.lorbevan.alcarerapp.app.User.ViewModel.HomeOccupancyDTO.HomeOccupancyRecord
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback
import java.util.AbstractMap
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

class HomeOccupancyReport : BaseActivity() {

    var lv_home_occupancy_report: ListView? = null
    var tv_empty_text: TextView? = null
    /**
     * from_date is the first day shown and to_date is exclusive, one day after the last; the menu
     * handlers replace both with new Calendar objects rather than mutating them.
     */
    var from_date: Calendar = Calendar.getInstance()
    var to_date: Calendar = Calendar.getInstance()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home__occupancy__report)
        lv_home_occupancy_report = findViewById(R.id.lv_home_occupancy_report)
        tv_empty_text = findViewById(R.id.tv_no_data_found)
        setupActionBar()
        this.title = this.getCurrentInstallationName()
        // Starting the end one day ahead makes the default range cover only today, matching the
        // first menu item checked in onCreateOptionsMenu.
        to_date.add(Calendar.DATE, 1)

        //Set day as default
        setDay()

        bindUI()

    }


    /**
     * Switches both calendars to UTC and zeroes their time-of-day fields, so the bounds can be
     * compared for equality in bindUI with record dates truncated the same way.
     */
    private fun setDay() {
        from_date.timeZone = TimeZone.getTimeZone("UTC")
        from_date.set(Calendar.MILLISECOND, 0)
        from_date.set(Calendar.SECOND, 0)
        from_date.set(Calendar.MINUTE, 0)
        from_date.set(Calendar.HOUR_OF_DAY, 0)

        to_date.timeZone = TimeZone.getTimeZone("UTC")
        to_date.set(Calendar.MILLISECOND, 0)
        to_date.set(Calendar.SECOND, 0)
        to_date.set(Calendar.MINUTE, 0)
        to_date.set(Calendar.HOUR_OF_DAY, 0)

    }


    private fun bindUI() {
        // the answer is bucketed by the range it was asked for, even if another is chosen meanwhile
        val from_date = this.from_date
        val to_date = this.to_date
        showProgress()
        // The request runs asynchronously; progress stays visible until either callback hides it,
        // and a failure only shows the message without touching the list.
        DashboardController(this).GetUserHomeOccupancyDetails(
            getTheInstallationId(),
            from_date.time,
            to_date.time,
            object : IActionCallback {
                override fun onFailure(errorMessage: String?) {
                    hideProgress()
                    showInfoAlert(errorMessage, null)
                }

                override fun onSuccess(data: Any) {
                    hideProgress()
                    var ds_response = data as HomeOccupancyDTO

                    // A response can arrive through onSuccess yet carry an error type in
                    // serviceResponse; that case shows its message and leaves the current list as
                    // it was.
                    if (ds_response.serviceResponse?.type == Constants.ERROR) {
                        showInfoAlert(ds_response.serviceResponse?.message, null)
                    } else {


                        if (ds_response.params != null && ds_response.params!!.size > 0) {

                            //Sort the Data recieved
                            var records =
                                HomeOccupancyRecord.Sort(ds_response.params!!, 0)

                            lv_home_occupancy_report?.visibility = View.VISIBLE
                            tv_empty_text?.visibility = View.GONE
                            //Iterate records and to day wise bucketing

                            var to_date_clone = to_date.clone() as Calendar
                            to_date_clone.add(Calendar.DATE, -1)

                            //Bucket the records
                            var rows =
                                mutableListOf<AbstractMap.SimpleEntry<Date, Map<HomeOccupancyRecord, HomeOccupancyRecord?>?>>()
                            // Inclusive of from_date; compareTo compares the instants, so the loop
                            // ends once the cursor moves before the start.
                            while (to_date_clone.compareTo(from_date) >= 0) {
                                var current_date = to_date_clone.time.clone() as Date
                                var row_entry =
                                    AbstractMap.SimpleEntry<Date, Map<HomeOccupancyRecord, HomeOccupancyRecord?>?>(
                                        current_date,
                                        null
                                    )
                                var daywise_records: MutableMap<HomeOccupancyRecord, HomeOccupancyRecord?>? =
                                    null
                                // Every record is scanned again for every day, so the work grows
                                // with days times records.
                                for (record in records) {
                                    var record_date =
                                        Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                                    // The event time is copied into a fresh UTC calendar and cut
                                    // to midnight, the same way setDay cuts the range bounds.
                                    record_date.time =
                                        (record.key).event_date_time()?.clone() as Date
                                    record_date.set(Calendar.MILLISECOND, 0)
                                    record_date.set(Calendar.SECOND, 0)
                                    record_date.set(Calendar.MINUTE, 0)
                                    record_date.set(Calendar.HOUR_OF_DAY, 0)

                                    // Calendar equality compares the instant and the calendar
                                    // settings, including time zone, which is why both sides are
                                    // UTC calendars truncated alike.
                                    if (record_date == to_date_clone) {
                                        if (daywise_records == null) {
                                            daywise_records =
                                                HashMap<HomeOccupancyRecord, HomeOccupancyRecord?>()
                                        }
                                        daywise_records!![record.key] = record.value
                                    }
                                }
                                // A day with no matching record keeps a null map, so the adapter
                                // gets one entry per day whether or not that day had records.
                                row_entry.setValue(daywise_records)
                                rows.add(row_entry)
                                to_date_clone.add(Calendar.DATE, -1)
                            }

                            lv_home_occupancy_report?.adapter =
                                HomeOccupancyAdaptor(this@HomeOccupancyReport, rows)
                            lv_home_occupancy_report?.invalidate()

                        } else {

                            // With no records the list is still shown instead of the empty-text
                            // view, holding one entry per day of the range with a null value.
                            lv_home_occupancy_report?.visibility = View.VISIBLE
                            tv_empty_text?.visibility = View.GONE

                            var to_date_clone = to_date.clone() as Calendar
                            to_date_clone.add(Calendar.DATE, -1)

                            //Bucket the records
                            var rows =
                                mutableListOf<AbstractMap.SimpleEntry<Date, Map<HomeOccupancyRecord, HomeOccupancyRecord>?>>()
                            while (to_date_clone.compareTo(from_date) >= 0) {
                                var current_date = to_date_clone.time.clone() as Date
                                var row_entry =
                                    AbstractMap.SimpleEntry<Date, Map<HomeOccupancyRecord, HomeOccupancyRecord>?>(
                                        current_date,
                                        null
                                    )
                                row_entry.setValue(null)
                                rows.add(row_entry)
                                to_date_clone.add(Calendar.DATE, -1)
                            }

                            lv_home_occupancy_report?.adapter =
                                HomeOccupancyAdaptor(this@HomeOccupancyReport, rows)
                            lv_home_occupancy_report?.invalidate()
                        }

                    }
                }


            })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar.
        menuInflater.inflate(R.menu.report_home_occupancy_menu, menu)
        // The first menu item is marked checked to match the day range set up in onCreate.
        val item = menu.getItem(0)
        item.setChecked(true)

        return true
    }

    /**
     * The home button finishes the activity. The day, week and month items reset the range,
     * truncate it with setDay and reload through bindUI. Any other item, home included, reaches
     * the else branch and returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        if (item.itemId == android.R.id.home) {
            this.finish()
        }
        val id = item.itemId
        item.setChecked(true)
        when (id) {
            R.id.day -> {
                from_date = Calendar.getInstance()
                to_date = Calendar.getInstance()
                to_date.add(Calendar.DATE, 1)
                setDay()
                bindUI()

            }
            R.id.week -> {
                from_date = Calendar.getInstance()
                var gap: Int
                // Calendar numbers days from Sunday as 1 to Saturday as 7, so only Sunday is below
                // MONDAY (2) and goes back six days to the previous Monday. Other days go back by
                // their distance from Monday; e.g. Thursday (5) gives a gap of -3.
                if (from_date.get(Calendar.DAY_OF_WEEK) < Calendar.MONDAY)
                    gap = -6
                else
                    gap = Calendar.MONDAY - from_date.get(Calendar.DAY_OF_WEEK)

                from_date.add(Calendar.DATE, gap)
                to_date = Calendar.getInstance()
                to_date.add(Calendar.DATE, 1)
                setDay()
                bindUI()

            }
            R.id.month -> {
                from_date = Calendar.getInstance()
                // Moves back to the 1st of the current month; on the 15th the offset is 1 - 15 =
                // -14, and the range then holds 15 days ending today.
                from_date.add(Calendar.DATE, 1 - from_date.get(Calendar.DAY_OF_MONTH))
                to_date = Calendar.getInstance()
                to_date.add(Calendar.DATE, 1)
                setDay()
                bindUI()


            }
            else -> return false
        }


        // Reached only for the three range items, after their reload has been started.
        return super.onOptionsItemSelected(item)
    }
}
