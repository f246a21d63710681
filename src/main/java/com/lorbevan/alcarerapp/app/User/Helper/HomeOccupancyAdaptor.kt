/*
 * Backs a list in which each row shows one date and, under it, a table of in and out times for
 * that date. getView reuses row views through a ReportHolder kept in the view's tag, then clears
 * and rebuilds the table on every bind: a bold header row, then one row per map entry, ordered by
 * key. A date whose map is null shows the "No Record" text instead of the table. Both typefaces
 * are loaded from the activity's assets on first use and then cached in fields, so the activity
 * must be set before any row is bound.
 */
package com.lorbevan.alcarerapp.app.User.Helper

import android.app.Activity
import android.graphics.Typeface
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TableLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.lorbevan.alcarerapp.R
import com.lorbevan.alcarerapp.app.User.ViewModel.HomeOccupancyDTO

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeOccupancyAdaptor (
    pActivity: Activity,
    homeOccupancyList: List<Map.Entry<Date, Map<HomeOccupancyDTO.HomeOccupancyRecord, HomeOccupancyDTO.HomeOccupancyRecord?>?>>
): BaseAdapter() {
    /**
     * Each element pairs a date with a map from an in record to its matching out record, which may
     * be null; a null map marks a date with no data.
     */
    var homeOccupancyData: List<Map.Entry<Date, Map<HomeOccupancyDTO.HomeOccupancyRecord, HomeOccupancyDTO.HomeOccupancyRecord?>?>>? = homeOccupancyList
    var activity: Activity? = pActivity

    var kohinoorBold : Typeface? =null
    var kohinoorMedium : Typeface? =null

    /**
     * The size is read through !!, so this list must stay non-null while the adapter is in use.
     */
    override fun getCount(): Int {
        return homeOccupancyData!!.size
    }

    override fun getItem(position: Int): Any {
        return homeOccupancyData?.get(position) as Any
    }

    /**
     * Every position reports the same id, 0.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val dataRow: ReportHolder
        val view: View
        // On first bind the child views are looked up once and cached in the holder; recycled
        // views skip inflation and read the holder back from the tag.
        if (convertView == null) {
            dataRow = ReportHolder()
            view = LayoutInflater.from(activity).inflate(R.layout.attendance_report_date_row, parent, false)
            dataRow.date = view.findViewById(R.id.tv_date)
            dataRow.empty = view.findViewById(R.id.attendance_date_empty)
            dataRow.empty?.text = "No Record"
            dataRow.lv_day_detail = view.findViewById(R.id.attendance_date_list)
            dataRow.cl_data = view.findViewById(R.id.cl_data)

            view.tag = dataRow
        } else {
            view = convertView
            dataRow = view.tag as ReportHolder
        }

        val homeOccupancyDateItem = homeOccupancyData?.get(position)
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // Follows the device's 12/24-hour setting, so 14:05 shows as "14:05" or "02:05 PM".
        val sdf_hd_mm =
            if (DateFormat.is24HourFormat(activity)) SimpleDateFormat("HH:mm", Locale.getDefault())
            else SimpleDateFormat("hh:mm a", Locale.getDefault())

        if (homeOccupancyDateItem != null) {
            dataRow.date?.text = sdf.format(homeOccupancyDateItem.key)
            if (homeOccupancyDateItem.value != null) {
                dataRow.cl_data?.visibility = View.VISIBLE
                dataRow.empty?.visibility = View.GONE
                // A recycled row still holds the previous date's table rows, so they are removed
                // first; otherwise rows would pile up across binds.
                dataRow.lv_day_detail?.removeAllViews()

                // The header row reuses the time-row layout, with fixed labels in the bold
                // typeface.
                val dataRowChild = LayoutInflater.from(activity)
                    .inflate(R.layout.home_occupancy_row, null)
                val tvIn: TextView = dataRowChild.findViewById(R.id.tv_in)
                val tvOut: TextView = dataRowChild.findViewById(R.id.tv_out)
                tvIn.text = "In time"
                tvOut.text = "Out time"
                tvIn.typeface = KohinoorBold()
                tvOut.typeface = KohinoorBold()
                dataRow.lv_day_detail?.addView(dataRowChild)

                // toSortedMap orders entries by the in record's natural ordering, so rows appear
                // in that order whatever the source map's iteration order.
                for (inOutTuple in homeOccupancyDateItem.value!!.toSortedMap()) {
                    val dataRowChild = LayoutInflater.from(activity)
                        .inflate(R.layout.home_occupancy_row, null)
                    val tvIn: TextView = dataRowChild.findViewById(R.id.tv_in)
                    val tvOut: TextView = dataRowChild.findViewById(R.id.tv_out)
                    tvIn.typeface = KohinoorMedium()
                    tvOut.typeface = KohinoorMedium()
                    // A cell shows "-" when its record is null or isBlank; otherwise it shows
                    // event_date_time formatted as a time. An in record with no out record
                    // therefore shows its time beside "-".
                    if (inOutTuple.key != null) {
                        val inDate: Date
                        if (inOutTuple.key!!.isBlank) {
                            tvIn.text = "-"
                        } else {
                            inDate = inOutTuple.key!!.event_date_time()!!
                            tvIn.text = sdf_hd_mm.format(inDate)
                        }
                    } else
                        tvIn.text = "-"

                    if (inOutTuple.value != null) {
                        val outDate: Date
                        if (inOutTuple.value!!.isBlank) {
                            tvOut.text = "-"
                        } else {
                            outDate = inOutTuple.value?.event_date_time()!!
                            tvOut.text = sdf_hd_mm.format(outDate)
                        }
                    } else
                        tvOut.text = "-"

                    dataRow.lv_day_detail.addView(dataRowChild)
                }
            } else {
                // Hides the table and shows the empty text, so a recycled row that had data does
                // not keep showing it.
                dataRow.cl_data?.visibility = View.GONE
                dataRow.empty?.visibility = View.VISIBLE
            }

        } else {
            dataRow.cl_data?.visibility = View.GONE
            dataRow.empty?.visibility = View.VISIBLE
        }
        return view
    }

    /**
     * Caches a row's child views so later binds skip findViewById.
     */
    private class ReportHolder {
        var date: TextView? = null
        lateinit var lv_day_detail: TableLayout
        var empty: TextView? = null
        var cl_data: ConstraintLayout? = null
    }

    /**
     * Creates the typeface on the first call and stores it in kohinoorBold; later calls return
     * that same instance.
     */
    fun KohinoorBold(): Typeface {
        if (kohinoorBold == null) kohinoorBold = Typeface.createFromAsset(activity!!.assets, "fonts/KohinoorDevanagari-Bold.otf")
        return kohinoorBold!!
    }

    /**
     * Same lazy caching as KohinoorBold, using the medium font file and the kohinoorMedium field.
     */
    fun KohinoorMedium(): Typeface {
        if (kohinoorMedium == null) kohinoorMedium = Typeface.createFromAsset(activity!!.assets, "fonts/KohinoorDevanagari-Medium.otf")
        return kohinoorMedium!!
    }
}
