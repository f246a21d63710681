/*
 * Lets the user pick a service user from a spinner and send a visit note to them, then closes.
 * onCreate fills a TreeMap with a placeholder under key -1 and requests the service users. On
 * success it turns the map's values and keys into the adapter's display and value arrays.
 * Selecting a row stores that row's key in user_id, and submitVisitLog refuses to send while
 * user_id is negative or the comment is empty. The note is built from the intent extras id and
 * status, the logged-in user's ID and the chosen user, then passed to
 * VoipController.saveVoipCallLog; a successful save resets the form and finishes the activity.
 */
package com.lorbevan.alcarerapp.app.User.View;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;
import com.lorbevan.alcarerapp.app.QualityCareAssured.Model.KeyValueArrayAdapter;
import com.lorbevan.alcarerapp.app.User.Controller.UserDetailController;
import com.lorbevan.alcarerapp.app.User.Controller.VoipController;
import com.lorbevan.alcarerapp.app.User.ViewModel.ServiceUsersInfoDTO;
import com.lorbevan.alcarerapp.app.User.ViewModel.VisitLogDTO;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.util.Map;
import java.util.TreeMap;

public class VisitLogActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
    private final String TAG = VisitLogActivity.class.getSimpleName();
    Spinner spinner;
    KeyValueArrayAdapter adapter;
    Button submit;

    /**
     * -1 means no user is chosen; it equals the placeholder key, so selecting row 0 keeps submit
     * blocked.
     */
    int user_id = -1;
    /**
     * A TreeMap keeps keys in ascending order, so the -1 placeholder sorts ahead of non-negative
     * user IDs and stays at row 0. Values and keys are later read in this same order, which keeps
     * each display name aligned with its ID.
     */
    Map<Integer, String> userList = new TreeMap<Integer, String>();

    int selected_position = 0;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_log);
        setTitle("Visit notes", "");
        setupActionBar();
        submit = (Button) findViewById(R.id.btnSubmit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitVisitLog();
            }
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //Populate the list of users
        spinner = (Spinner) findViewById(R.id.lstUser);
        userList.put(-1, "Select user");

        // Defaults to 0 when the extra is absent; only positive IDs are matched below, so 0
        // preselects nothing and the spinner stays on the placeholder.
        final int destinationUserId = this.getIntent().getIntExtra("destinationUserId",0);
        showProgress();
        GetUserList(false, new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
                hideProgress();
                ServiceUsersInfoDTO serviceUser = (ServiceUsersInfoDTO)data;

                if(null!=serviceUser &&null!=serviceUser.params){
                    for (ServiceUsersInfoDTO.ServiceUsersInfo user :serviceUser.params ) {
                        userList.put(user.id, user.firstname +" "+ user.lastname);
                    }
                    // Rows follow the TreeMap's ascending IDs, whatever order the users came in:
                    // with keys -1, 5 and 12, user 12 is at row 2, the count of smaller keys.
                    if(destinationUserId > 0 && userList.containsKey(destinationUserId)){
                        selected_position = ((TreeMap<Integer, String>) userList).headMap(destinationUserId).size();
                    }
                }
                // Entries and entry values both come from the same TreeMap, so index i of each
                // refers to the same user; for keys -1, 5 and 12 the values become "-1", "5" and
                // "12".
                adapter.setEntries(userList.values().toArray(new String[userList.values().size()]));
                adapter.setEntryValues(intArrayToStringArray(userList.keySet().toArray(new Integer[userList.keySet().size()])));
                spinner.setAdapter(adapter);
                spinner.setSelection(selected_position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String erroMsg) {
                hideProgress();
                Toast.makeText(VisitLogActivity.this, "Unable to get list of service users.",Toast.LENGTH_LONG).show();
            }
        });
        spinner.setOnItemSelectedListener(this);
        // The adapter is created after GetUserList is called; the success callback fills and
        // attaches it, so it has to exist by the time that callback runs.
        adapter = new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item){

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;
                // The font is loaded from assets again each time a dropdown row is drawn.
                textView.setTypeface(Typeface.createFromAsset(getContext()
                        .getAssets(), "fonts/KohinoorDevanagari-Medium.otf"));
                // Row 0 is the Select user placeholder; it is drawn grey here and made
                // unselectable by isEnabled below.
                if(position == 0){
                    textView.setTextColor(Color.GRAY);
                }
                else{
                    textView.setTextColor(Color.BLACK);
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position){
                if(position == 0){
                    return false;
                }
                else{
                    return true;
                }
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id){
        KeyValueArrayAdapter adapter = (KeyValueArrayAdapter)parent.getAdapter();
        // Entry values are the map keys as strings, so row 0 yields -1 and any other row yields
        // that user's ID.
        user_id = Integer.valueOf(adapter.getEntryValue(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }


    @Override
    public void onResume() {
        super.onResume();
        setTitle("Visit notes", "");
    }


    private void submitVisitLog(){
        // A negative value means the placeholder is still selected.
        if(user_id <0){
            showInfoAlert("Please select a user?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        }
        else {
            final EditText comments = (EditText) findViewById(R.id.comments);
            String strComment = comments.getText().toString();
            // Only an empty string is rejected; a comment of only spaces is sent as it is.
            if(strComment == null || strComment.isEmpty()){
                comments.setError("Comments cannot be empty");
            }
            else {
                final VisitLogDTO.VisitLogInfo visitLog = new VisitLogDTO.VisitLogInfo();
                // id and status come from the launching intent and are null if it did not supply
                // them.
                visitLog.id =  getIntent().getStringExtra("id");
                visitLog.from_user = Integer.toString(new TokenHelper().retrieveLoginUserID());
                visitLog.to_user = Integer.toString(user_id);
                visitLog.start_time = null;
                visitLog.end_time = null;
                visitLog.status = getIntent().getStringExtra("status");
                visitLog.comment = strComment;
                showProgress();
                new VoipController(VisitLogActivity.this).saveVoipCallLog(visitLog, new IActionCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        hideProgress();
                        VisitLogDTO serviceResponse=(VisitLogDTO)data;
                        // A response typed as an error is only logged: no message is shown, the
                        // form keeps its values and the screen stays open.
                        if(serviceResponse.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)){
                            ALLogger.error(TAG, "Unable to log visit notes comment :"+serviceResponse.serviceResponse.getMessage());
                        }
                        else {
                            Toast.makeText(VisitLogActivity.this, "Thanks for your comment.", Toast.LENGTH_LONG).show();
                            // The form is reset before finish, which leaves user_id back at its
                            // unselected value of -1.
                            comments .setText("");
                            spinner.setSelection(0);
                            user_id = -1;
                            VisitLogActivity.this.finish();
                        }
                    }
                    @Override
                    public void onFailure(String erroMsg) {
                        hideProgress();
                        ALLogger.error(TAG, "Unable to log Visit notes comment :"+erroMsg);
                        showInfoAlert(erroMsg, null);
                    }
                });

            }
        }
    }

    /**
     * Wraps UserDetailController.getServiceUsers. Error-typed responses are logged but still
     * passed to the caller's onSuccess, so the caller must cope with missing params, as the null
     * checks in onCreate do. The return value is always true.
     */
    private boolean GetUserList(boolean isRetryReq , final IActionCallback callback) {
        UserDetailController controller = new UserDetailController(this);
        controller.getServiceUsers(isRetryReq, new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
                ServiceUsersInfoDTO userDetails = (ServiceUsersInfoDTO)data;
                if(userDetails.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)){
                    ALLogger.error(TAG, "Unable to Get service User list on Installation :"+userDetails.serviceResponse.getMessage());
                }
                callback.onSuccess(data);
            }
            @Override
            public void onFailure(String erroMsg) {

                ALLogger.error(TAG, "Unable to get service user list on installation :"+erroMsg);
                callback.onFailure(erroMsg);
            }
        });
        return true;
    }

    /**
     * Converts each Integer with String.valueOf and keeps the order; an empty array gives an empty
     * array.
     */
    public static String[] intArrayToStringArray(Integer[] integers) {
        String[] strings = new String[integers.length];
        for (int i = 0; i < integers.length; i++) {
            strings[i] = String.valueOf(integers[i]);
        }

        return strings;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
