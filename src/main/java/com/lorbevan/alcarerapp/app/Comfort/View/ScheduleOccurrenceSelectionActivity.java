/*
 * Shows seven weekday switches, seeded from the boolean array passed in the launching intent under
 * "occurrence_value", and returns the user's choice to the caller. onCreate binds the switches,
 * reads the array and pushes it into them. Leaving via back or the home button reads the switches
 * back into the same array. It then returns that array with a weekly recurrence type as RESULT_OK.
 */
package com.lorbevan.alcarerapp.app.Comfort.View;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Switch;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Business.ScheduleRecurrenceType;
import com.lorbevan.alcarerapp.app.Core.Business.ScheduleType;
import com.lorbevan.alcarerapp.app.Core.View.ParentAllActivity;

public class ScheduleOccurrenceSelectionActivity extends ParentAllActivity implements ObservableScrollViewCallbacks, View.OnClickListener {

    /**
     * Index order is fixed by setDefaultBehaviour: 0 is Sunday through 6 is Saturday, matching the
     * days array.
     */
    private Switch[] switchDay = new Switch[7];
    /**
     * Stays all false when no extras arrive, and becomes null if extras exist without
     * "occurrence_value", since Bundle.getBooleanArray returns null for a missing key.
     */
    private boolean[] days = new boolean[7];

    private ScheduleType scheduleType = null;
    private TextView tvWeekDayDesc, tvSunday, tvMonday, tvTuesday, tvWednesday, tvThursday, tvFriday, tvSaturday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_week_days);
        setupActionBar();
        setTitle(getString(R.string.select_days));
        setDefaultBehaviour();
        if(getIntent().getExtras()!=null){
            days = getIntent().getExtras()
                    .getBooleanArray("occurrence_value");
        }
        // Must run after setDefaultBehaviour, which fills switchDay; earlier, every switch
        // reference would still be null.
        setDaySelectionOnUI();
    }
    private void setDefaultBehaviour(){
        findViewById(R.id.scroll_main).
                    setBackground(null);
        findViewById(R.id.tv_name_select_week_day)
                .setVisibility(View.GONE);
        findViewById(R.id.tv_weekday_desc)
                .setVisibility(View.GONE);
        tvWeekDayDesc=(TextView)findViewById(R.id.tv_weekday_desc);
        tvSunday=(TextView)findViewById(R.id.tv_sunday);
        tvMonday=(TextView)findViewById(R.id.tv_monday);
        tvTuesday=(TextView)findViewById(R.id.tv_tuesday);
        tvWednesday=(TextView)findViewById(R.id.tv_wednesday);
        tvThursday=(TextView)findViewById(R.id.tv_thursday);
        tvFriday=(TextView)findViewById(R.id.tv_friday);
        tvSaturday=(TextView)findViewById(R.id.tv_saturday);

        // Hides parts of the shared layout that this screen does not use, leaving only the day
        // switches.
        findViewById(R.id.card_view).setVisibility(View.GONE);
        switchDay[0] = ((Switch)findViewById(R.id.switch_sunday));
        switchDay[1] = ((Switch)findViewById(R.id.switch_monday));
        switchDay[2] = ((Switch)findViewById(R.id.switch_tuesday));
        switchDay[3] = ((Switch)findViewById(R.id.switch_wednesday));
        switchDay[4] = ((Switch)findViewById(R.id.switch_thursday));
        switchDay[5] = ((Switch)findViewById(R.id.switch_friday));
        switchDay[6] = ((Switch)findViewById(R.id.switch_saturday));

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.tv_weekdays_continue:
                // Only copies switch states into days; it neither sets a result nor finishes the
                // activity.
                setOccurrenceValue();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home) {
            setOccurrenceResult();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed()
    {
        setOccurrenceResult();
        super.onBackPressed();
    }

    protected void setOccurrenceResult()
    {
        // With a null array no result is set, so the caller receives the default RESULT_CANCELED.
        if (days != null)
        {
            // Refreshes days from the switches so the returned array reflects edits made since
            // onCreate.
            setOccurrenceValue();
            Intent intent = new Intent();
            intent.putExtra("occurrence_value", days);
            intent.putExtra("occurrence_type", ScheduleRecurrenceType.Weekly.getValue());
            setResult(Activity.RESULT_OK, intent);
        }
    }

    private void setOccurrenceValue(){

        for(int i = 0; i< switchDay.length; i++){
            // With Monday and Friday checked, days becomes {false, true, false, false, false,
            // true, false}.
            days[i] = switchDay[i].isChecked();
        }
    }

    private void setDaySelectionOnUI(){
        if(days != null){
            for(int i=0; i<days.length; i++){
                switchDay[i].setChecked(days[i]);
            }
        }
    }
}
