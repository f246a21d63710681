/*
 * Groups the report rows for one UTC day; bindUI keeps a day only if carerAttendances is
 * non-empty.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AttendanceReportDTO {

    public Calendar date;

    public List<AttendanceReport> carerAttendances = new ArrayList<>();

}
