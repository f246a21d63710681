/*
 * Collects a one-to-five satisfaction rating with optional comments and submits it through
 * FeedbackController. On creation it requests the users on the installation and fills a spinner
 * whose first entry is a disabled "Select user" hint with key -1. Carer and carermanager logins
 * hide the spinner and submit with user id 0. Rating image buttons call feedbackClick, which
 * stores the rating from the button tag and shows its label. submitFeedback checks that both a
 * rating and a user are chosen, then saves, and on success resets the form and closes the screen.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.View;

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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;
import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.app.QualityCareAssured.Controller.FeedbackController;
import com.lorbevan.alcarerapp.app.QualityCareAssured.Model.KeyValueArrayAdapter;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.UserOnInstallationRequest;
import com.lorbevan.alcarerapp.app.User.Controller.UserDetailController;
import com.lorbevan.alcarerapp.app.User.ViewModel.UserInstallation;
import com.lorbevan.alcarerapp.app.User.ViewModel.UsersOnInstallation;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.util.Map;
import java.util.TreeMap;

public class FeedbackActivity extends BaseActivity implements AdapterView.OnItemSelectedListener
{
    private final String TAG = FeedbackActivity.class.getSimpleName();

    TextView txtRatingLabel;
    Button submit;
    Spinner spinner;
    /**
     * The TreeMap keeps ids sorted, so the hint key -1 comes before any non-negative id and
     * becomes spinner position 0. Keys and values are read in the same order, so names and ids
     * line up.
     */
    Map<Integer, String> userList;
    KeyValueArrayAdapter adapter;

    /**
     * 0 means no rating has been chosen yet; valid ratings are 1 to 5.
     */
    int selectedRating = 0;
    /**
     * -1 means no user is chosen and 0 is used for carer roles; otherwise it holds the selected
     * user's id.
     */
    int user_id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle("Feedback", "");
        userList = new TreeMap<Integer, String>();

        // setup action bar
        setupActionBar();

        txtRatingLabel = (TextView) this.findViewById(R.id.txtRatingLabel);
        submit = (Button) findViewById(R.id.btnSubmit);
        submit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                submitFeedback();
            }
        });

        // Keeps the soft keyboard closed when the screen opens, even though the comments field is
        // on it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        spinner = (Spinner)findViewById(R.id.lstUser);

        // The hint entry uses key -1, so submitFeedback rejects it as "no user".
        userList.put(-1, "Select user");
        GetUserList(new IActionCallback()
        {
            @Override
            public void onSuccess(Object obj)
            {
                UsersOnInstallation list = (UsersOnInstallation) obj;
                if(list!= null && list.params!= null){
                    for(UserInstallation usr : list.params){
                        // The logged-in user's own id is left out of the list.
                        if(usr.realmGet$user_id() != new TokenHelper().retrieveLoginUserID())
                            userList.put(usr.realmGet$user_id(), usr.realmGet$firstname() +" "+usr.realmGet$lastname());

                    }
                }

                // Names and ids come from the same TreeMap, so index i of the entries and of the
                // entry values refer to the same user. For example, {-1: Select user, 4: A B}
                // gives entries [Select user, A B] and values ["-1", "4"].
                adapter.setEntries(userList.values().toArray(new String[userList.values().size()]));
                adapter.setEntryValues(intArrayToStringArray(userList.keySet().toArray(new Integer[userList.keySet().size()])));
                spinner.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String errorMessage)
            {
                ALLogger.info(TAG,"Unable to get list of user on installation");
            }
        });

        spinner.setOnItemSelectedListener(this);
        // The overrides grey out and disable position 0, so the hint cannot be picked from the
        // drop-down.
        adapter = new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                // The font is loaded from assets again for every drop-down row that is returned.
                Typeface externalFont=Typeface.createFromAsset(getContext().getAssets(), "fonts/KohinoorDevanagari-Medium.otf");
                tv.setTypeface(externalFont);
                if(position == 0){
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                }
                else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position){
                if(position == 0)
                {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                }
                else
                {
                    return true;
                }
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Carer and carermanager logins choose no user: the spinner is hidden and user_id is set
        // to 0, which passes the user check in submitFeedback.
        if(new TokenHelper().retrieveLoginRole().equalsIgnoreCase("carer") || new TokenHelper().retrieveLoginRole().equalsIgnoreCase("carermanager")){
            spinner.setVisibility(View.GONE);
            user_id = 0;
            TextView txtTitle = this.findViewById(R.id.txtTitle);
            txtTitle.setText("Please give feedback");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Parses the id string stored for that position, so position 1 holding "4" sets user_id to
        // 4 and position 0 sets it to -1.
        user_id = Integer.valueOf(((KeyValueArrayAdapter) parent.getAdapter()).getEntryValue(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    @Override
    public void onResume()
    {
        super.onResume();
        setTitle("Feedback", "");
    }

    public void feedbackClick(View v)
    {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.feedbackContainer);
        // All rating buttons are re-enabled first, so only the button just pressed ends up
        // disabled, which marks the current choice.
        for (int i =0; i <linearLayout.getChildCount(); i++ )
        {
            View innerView = linearLayout.getChildAt(i);
            if (innerView instanceof ImageButton)
            {
                ((ImageButton) innerView).setEnabled(true);
            }
        }

        if (v instanceof ImageButton)
        {
            ImageButton button = (ImageButton) v;
            // The button's tag holds its rating: tag "4" sets selectedRating to 4 and the label to
            // "Satisfied". A non-numeric tag throws NumberFormatException here.
            int rating = selectedRating = Integer.parseInt(button.getTag().toString());
            txtRatingLabel.setText(ratingLabel(rating));
            button.setEnabled(false);
        }
    }

    /**
     * Any value outside 1 to 5, including 0, maps to an empty label.
     */
    private String ratingLabel(int rating)
    {
        switch (rating)
        {
            case 1:
                return "Very dissatisfied";
            case 2:
                return "Dissatisfied";
            case 3:
                return "Neither satisfied nor dissatisfied";
            case 4:
                return "Satisfied";
            case 5:
                return "Very satisfied";
            default:
                return "";
        }
    }

    private void submitFeedback()
    {
        // The rating is checked before the user, so when neither is chosen only the rating prompt
        // shows.
        if(selectedRating == 0){
            showInfoAlert("Please select how you feel today?",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return;

        }

        // Catches the -1 hint; the 0 used by carer roles passes.
        if(user_id < 0){
            showInfoAlert("Please select a user?",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return;
        }
        final EditText comments = (EditText)findViewById(R.id.comments) ;
        // The progress indicator stays until the callback hides it on either outcome.
        showProgress();

        FeedbackController feedbackController = new FeedbackController(this);
        feedbackController.saveFeedback(user_id, selectedRating, comments.getText().toString(), new IActionCallback()
        {
            @Override
            public void onSuccess(Object obj)
            {
                hideProgress();
                ServiceResponse response = (ServiceResponse) obj;
                // An error-type response is only logged, so the form keeps its values and the
                // screen stays open.
                if(response.getType().equalsIgnoreCase(Constants.ERROR)){
                    ALLogger.error(TAG, "Unable to log cared for feedback :" + response.getMessage());
                }
                else{
                    Toast.makeText(FeedbackActivity.this, "Thanks for feedback.", Toast.LENGTH_LONG).show();
                    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.feedbackContainer);
                    // Buttons, label, comments, spinner and selection state are all reset before
                    // finish closes the activity.
                    for (int i =0; i <linearLayout.getChildCount(); i++ )
                    {
                        View innerView = linearLayout.getChildAt(i);
                        if (innerView instanceof ImageButton)
                        {
                            ((ImageButton) innerView).setEnabled(true);
                        }
                    }

                    txtRatingLabel.setText("");
                    comments.setText("");
                    spinner.setSelection(0);
                    selectedRating = 0;
                    user_id = -1;

                    finish();
                }
            }

            @Override
            public void onFailure(String errorMessage)
            {
                hideProgress();
                ALLogger.error(TAG, "Unable to log cared for feedback :" + errorMessage);
                // The failure message itself is shown to the user, with no action on dismiss.
                showInfoAlert(errorMessage, null);
            }
        });
    }

    /**
     * Results arrive only through iCallback; the method itself returns null.
     */
    private UsersOnInstallation GetUserList(final IActionCallback iCallback){
        UserOnInstallationRequest usersOnInstallationRequest = new UserOnInstallationRequest();

        UserDetailController userDetailController = new UserDetailController(this);
        userDetailController.getUserDetailsOnInstallation(usersOnInstallationRequest, new IActionCallback()
        {
            @Override
            public void onSuccess(Object obj)
            {
                UsersOnInstallation users = (UsersOnInstallation) obj;

                // An error-type response is logged but still passed to onSuccess, so the caller
                // receives whatever params it carries.
                if (users.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR))
                {
                    ALLogger.error(TAG, "Unable to Get User list on Installation :" + users.serviceResponse.getMessage());
                }
                iCallback.onSuccess(obj);
            }

            @Override
            public void onFailure(String errorMessage)
            {
                ALLogger.error(TAG, "Unable to get user list on installation :" + errorMessage);
                iCallback.onFailure(errorMessage);
            }
        });

        return null;
    }

    /**
     * Converts each Integer with String.valueOf, keeping order and length, so [-1, 4] gives ["-1",
     * "4"].
     */
    public static String[] intArrayToStringArray(Integer[] input) {
        String[] output = new String[input.length];
        for (int i = 0; i < input.length; i++) {
            output[i] = String.valueOf(input[i]);
        }
        return output;
    }
}
