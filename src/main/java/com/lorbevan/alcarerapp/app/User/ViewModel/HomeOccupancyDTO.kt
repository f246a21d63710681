/*
 * Turns a list of occupancy events into session pairs for display. Each HomeOccupancyRecord parses
 * its own UTC timestamp. Sort orders the records oldest first through SortRecord and pairs each
 * occupied event with the next unoccupied event. It uses createDateHeader to wrap unmatched events
 * in a pair with a blank placeholder, and returns the pairs newest first, optionally capped. The
 * outer class carries the record list together with a service response.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.AbstractMap
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class HomeOccupancyDTO {
     class HomeOccupancyRecord : Comparable<HomeOccupancyRecord> {
        var is_occupied = 0
        var event_time: String? = null
        var node: String? = null
        var installation_id = 0
        /**
         * Parses event_time as yyyy-MM-dd HH:mm:ss in UTC; a ParseException is logged and gives
         * null.
         */
        fun event_date_time(): Date? {
            val formatter: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            try {
                val date = formatter.parse(event_time)
                println("event time" + date.toString())
                return formatter.parse(event_time)
            } catch (ex: ParseException) {
                ALLogger.error(HomeOccupancyRecord::class.java.name, ex.message)
                return null
            }
        }
        // Newest event first
        override operator fun compareTo(other: HomeOccupancyRecord): Int {
              return event_date_time()!!.compareTo(other.event_date_time()!!) * -1
        }

        /**
         * Set only on placeholder records built by Sort and createDateHeader, never on received
         * events.
         */
        var isBlank = false

        var insert_on: String? = null

        companion object {
            // Pairs occupied/unoccupied events into sessions, inserting blank records where a pair is incomplete
            @JvmStatic
            fun Sort(records: List<HomeOccupancyRecord>, max_record: Int): List<Map.Entry<HomeOccupancyRecord, HomeOccupancyRecord?>> {
                val sortedMap: MutableList<MutableMap.MutableEntry<HomeOccupancyRecord, HomeOccupancyRecord?>> = ArrayList()
                var isActiveSession = false
                // Equals sortedMap.size while no session is open, and points at the last entry
                // while one is, so sortedMap[indexSortedMap] is the entry a following unoccupied
                // event will close.
                var indexSortedMap = 0

                var sortedData : List<HomeOccupancyRecord>
                sortedData = SortRecord(records)
                for (currentValue in sortedData) {
                        if (currentValue.is_occupied == 1 && !isActiveSession) {
                            sortedMap.add(AbstractMap.SimpleEntry<HomeOccupancyRecord, HomeOccupancyRecord?>(currentValue, null))
                            isActiveSession = true
                        } else if (currentValue.is_occupied == 0 && isActiveSession) {
                            val formater = SimpleDateFormat("dd/MM/yyyy")
                            // Days are compared as dd/MM/yyyy strings, so an occupied event at
                            // 23:00 and an unoccupied one at 01:00 the next day take the else
                            // branch.
                            if (formater.format(currentValue.event_date_time())!!.equals(formater.format(sortedMap[indexSortedMap].key.event_date_time()))) {
                                sortedMap[indexSortedMap].setValue(currentValue)
                                indexSortedMap += 1
                            } else {
                                // Session spans days: close it with a blank record and start a new entry for this day
                                val sessionStart = sortedMap[indexSortedMap].key
                                val blank = HomeOccupancyRecord()
                                blank.is_occupied = 0
                                blank.event_time = sessionStart.event_time
                                blank.isBlank = true
                                blank.installation_id = sessionStart.installation_id
                                sortedMap[indexSortedMap].setValue(blank)
                                indexSortedMap += 1
                                createDateHeader(currentValue, sortedMap)
                                indexSortedMap += 1
                            }
                            isActiveSession = false
                        } else if (currentValue.is_occupied == 0 && !isActiveSession) {
                            createDateHeader(currentValue, sortedMap)
                            indexSortedMap += 1
                        } else {
                            // An occupied event while a session is already open becomes its own
                            // pair with a blank end, and isActiveSession stays true.
                            createDateHeader(currentValue, sortedMap)
                            indexSortedMap += 1

                        }
                    }
                // asReversed gives a newest-first view; with max_record 3 and five pairs, the
                // three newest are returned, while zero or less means no cap.
                return if (max_record > 0&&sortedMap.size>max_record) {
                    sortedMap.asReversed().subList(0,max_record)
                } else
                    sortedMap.asReversed()
            }

            /**
             * Appends a pair completed by a blank record that copies the event's time and
             * installation: an occupied event becomes (record, blank unoccupied), any other
             * becomes (blank occupied, record).
             */
            fun createDateHeader(record: HomeOccupancyRecord, sortedMap: MutableList<MutableMap.MutableEntry<HomeOccupancyRecord, HomeOccupancyRecord?>>) {
                val blank = HomeOccupancyRecord()
                blank.event_time = record.event_time
                blank.isBlank = true
                blank.installation_id = record.installation_id
                val simpleEntry: MutableMap.MutableEntry<HomeOccupancyRecord, HomeOccupancyRecord?>
                if (record.is_occupied == 1) {
                    blank.is_occupied = 0
                    simpleEntry = AbstractMap.SimpleEntry<HomeOccupancyRecord, HomeOccupancyRecord?>(record, blank)
                } else {
                    blank.is_occupied = 1
                    simpleEntry = AbstractMap.SimpleEntry<HomeOccupancyRecord, HomeOccupancyRecord?>(blank, record)
                }
                sortedMap.add(simpleEntry)
            }
        }
    }

    @JvmField
    var params: List<HomeOccupancyRecord>? = null
    var serviceResponse: ServiceResponse? = null

    companion object {
        /**
         * Sorts oldest first by parsed time; compareBy places records whose time fails to parse
         * (null) before all others, and equal times keep their input order.
         */
        private fun SortRecord(recordList: List<HomeOccupancyRecord>): List<HomeOccupancyRecord> {
            return recordList.sortedWith(compareBy { it.event_date_time() })
        }
    }

}
