/*
 * Lists the people the signed-in user can place a VOIP call to, as a grid of name-and-picture
 * rows, and opens VOIPCall for the tapped row. getAllUser chooses the source by role. A
 * "carermanager" gets service users from getServiceUsers; anyone else gets "caredfor" users on the
 * stored installations that pass isServiceSubscribed(6, id). Both paths become UserInstallation
 * items for the shared SelectArralAdapter, kept in listAdapter so click listeners can read the
 * tapped row. A click passes client id, user id, caller name and display name as extras, stores
 * the caller image in the application context, then finishes this activity.
 */
package com.lorbevan.alcarerapp.app.User.View;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.VOIPCall;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.Model.SubcribeService;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.UserOnInstallationRequest;
import com.lorbevan.alcarerapp.app.User.Controller.UserDetailController;
import com.lorbevan.alcarerapp.app.User.ViewModel.ServiceUsersInfoDTO;
import com.lorbevan.alcarerapp.app.User.ViewModel.UserInstallation;
import com.lorbevan.alcarerapp.app.User.ViewModel.UsersOnInstallation;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class voip_list_activity extends BaseActivity {
    String TAG = voip_list_activity.class.getSimpleName();
    /**
     * Set in bindUI or bindServiceUsersUI right after the click listener; the listeners read rows
     * from it, so it always holds the list currently shown.
     */
    private ArrayAdapter<UserInstallation> listAdapter ;
    private GridView mainListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voip_list_activity);
        setTitle(getString(R.string.voip_al_caption));
        setupActionBar();
        // getAllUser is the only step that loads data; the grid stays empty until one of its
        // callbacks binds it.
        getAllUser();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }
    /**
     * showProgress is called once here; every path ends in hideProgress, either in a callback or
     * in the branch with no installation ids.
     */
    private void getAllUser() {
        showProgress();
        TokenHelper tokenHelper = new TokenHelper();
        if (tokenHelper.retrieveLoginRole().equalsIgnoreCase("carermanager")) {
            UserDetailController userDetailController = new UserDetailController(voip_list_activity.this);
            userDetailController.getServiceUsers(true, new IActionCallback() {
                @Override
                public void onSuccess(Object data) {
                    hideProgress();
                    if (data != null) {
                        ALLogger.info("VoipListActivity", data.toString());
                        ServiceUsersInfoDTO serviceUsersInfoDTO = (ServiceUsersInfoDTO) data;
                        // A response whose type equals Constants.ERROR, or one with no params,
                        // leaves the grid unbound and shows no message.
                        if (serviceUsersInfoDTO != null && !serviceUsersInfoDTO.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)) {
                            if (serviceUsersInfoDTO.params != null && serviceUsersInfoDTO.params.length > 0) {
                                // Arrays.asList wraps the params array as a fixed-size list in the
                                // same order.
                                List<ServiceUsersInfoDTO.ServiceUsersInfo> details = Arrays.asList(serviceUsersInfoDTO.params);
                                bindServiceUsersUI(details);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(String message) {
                    hideProgress();
                    ALLogger.error(TAG, message);
                    showInfoAlert(message, null);
                }
            });
        } else {
            List<Integer> subscribedInstallationIds = new ArrayList<>();
            SubcribeService subcribeService = new SubcribeService();
            // Only ids for which isServiceSubscribed(6, id) is true are kept; for example, ids {3,
            // 8, 12} with only 8 subscribed produce a request for {8}.
            final int[] installationIds = new InstallationManager().GetAllInstallationIds();
            // With no installation ids there is nothing to request, so the spinner is hidden and
            // the grid stays empty.
            if (installationIds != null) {
                for (int j = 0; j < installationIds.length; j++) {
                    if (subcribeService.isServiceSubscribed(6, installationIds[j])) {
                        subscribedInstallationIds.add(installationIds[j]);
                    }
                }
                UserDetailController userDetailController = new UserDetailController(voip_list_activity.this);
                // The request limits results to users in the "caredfor" role on the kept
                // installations; toIntArray unboxes the list into the int[] the request takes.
                userDetailController.getUserDetailsOnInstallation_Skypeid(
                        new UserOnInstallationRequest(toIntArray(subscribedInstallationIds), new String[]{"caredfor"}),
                        new IActionCallback() {
                            @Override
                            public void onSuccess(Object data) {
                                hideProgress();
                                UsersOnInstallation usersOnInstallation = (UsersOnInstallation) data;
                                if (usersOnInstallation != null && !usersOnInstallation.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)) {
                                    if (usersOnInstallation.params != null && usersOnInstallation.params.length > 0) {
                                        List<UserInstallation> userInstallations = Arrays.asList(usersOnInstallation.params);
                                        bindUI(userInstallations);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String message) {
                                hideProgress();
                                showInfoAlert(message, null);
                            }
                        });
            } else {
                hideProgress();
            }
        }
    }
        /**
         * Binds installation users; the click handler looks up the row's installation through
         * InstallationManager to get the client id passed to VOIPCall.
         */
        public void bindUI(List<UserInstallation> userInstallations){
            mainListView = findViewById(R.id.lv_voipList);
            mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i indexes the adapter, which holds userInstallations in the same
                    // order.
                    UserInstallation user = listAdapter.getItem(i);
                    Intent intent = new Intent(voip_list_activity.this, VOIPCall.class);
                    // The row's installation id is boxed into a one-element Integer array, and
                    // only the first returned installation supplies the client id.
                    List<Installation> installationDetail = new InstallationManager().GetInstallationList(new Integer[]{Integer.valueOf(user.realmGet$installation_id())});
                    if (installationDetail != null) {
                        intent.putExtra("VOIPClientId", installationDetail.get(0).getClientId());
                        intent.putExtra("VOIPUserId", user.realmGet$user_id());
                        intent.putExtra("callflag", true);
                        // The caller name is "first last", just "first" when lastname is null, and
                        // empty when firstname is null; for example, "Ann" with a null last name
                        // gives "Ann".
                        String callingname = "";
                        if (user.realmGet$firstname() != null) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(user.realmGet$firstname());
                            stringBuilder.append(user.realmGet$lastname() != null ? " " + user.realmGet$lastname() : "");
                            callingname = stringBuilder.toString();
                        }
                        intent.putExtra("callingname", callingname);
                        intent.putExtra("displayname", user.realmGet$displayname());
                        intent.putExtra("VOIPUserGender", user.realmGet$gender());
                        ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPCallerImage(user.realmGet$image());
                        startActivity(intent);
                        // finish removes this list from the back stack, so going back from the
                        // call does not return here.
                        finish();
                    }
                }
            });
            listAdapter = new SelectArralAdapter(this, userInstallations);
            mainListView.setAdapter(listAdapter);
        }
    /**
     * Copies each service user's id, names, gender and image into a UserInstallation so the same
     * adapter and click flow can show it; no installation id is set on these rows.
     */
    public void bindServiceUsersUI(List<ServiceUsersInfoDTO.ServiceUsersInfo> serviceUsers){
        mainListView = findViewById(R.id.lv_voipList);
        List<UserInstallation> userInstallations = new ArrayList<>();
        for (ServiceUsersInfoDTO.ServiceUsersInfo serviceUsersInfo : serviceUsers){
            UserInstallation userInstallation = new UserInstallation();
            userInstallation.realmSet$user_id(serviceUsersInfo.id);
            userInstallation.realmSet$firstname(serviceUsersInfo.firstname);
            userInstallation.realmSet$lastname(serviceUsersInfo.lastname);
            userInstallation.realmSet$gender(serviceUsersInfo.gender);
            userInstallation.realmSet$image(serviceUsersInfo.image);
            // Items are added in input order, so adapter position i matches serviceUsers.get(i) in
            // the click handler below.
            userInstallations.add(userInstallation);
        }
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                UserInstallation user = listAdapter.getItem(i);
                Intent intent = new Intent(voip_list_activity.this, VOIPCall.class);
                // The client id comes from the first installation_info entry of the matching
                // service user, not from the converted row; a user without one is not called.
                ServiceUsersInfoDTO.InstallationInfo[] installationInfo = serviceUsers.get(i).installation_info;
                String clientId = installationInfo != null && installationInfo.length > 0 ? installationInfo[0].client_id : null;
                if (clientId != null) {
                    intent.putExtra("VOIPClientId", clientId);
                    intent.putExtra("VOIPUserId", user.realmGet$user_id());
                    intent.putExtra("callflag", true);
                    String callingname = "";
                    if (user.realmGet$firstname() != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(user.realmGet$firstname());
                        stringBuilder.append(user.realmGet$lastname() != null ? " " + user.realmGet$lastname() : "");
                        callingname = stringBuilder.toString();
                    }
                    intent.putExtra("callingname", callingname);
                    // displayname is not copied in the conversion above, so this extra carries
                    // whatever the new UserInstallation holds for it.
                    intent.putExtra("displayname", user.realmGet$displayname());
                    intent.putExtra("VOIPUserGender", user.realmGet$gender());
                    ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPCallerImage(user.realmGet$image());
                    startActivity(intent);
                    finish();
                }
            }
        });
        listAdapter = new SelectArralAdapter(this, userInstallations);
        mainListView.setAdapter(listAdapter);
    }
    /**
     * Unboxes a List<Integer> into an int[] of the same size and order, for example [4, 9] into
     * {4, 9}; a null element throws on unboxing.
     */
    int[] toIntArray(List<Integer> list){
        int ret[] = new int[list.size()];
        for(int i = 0;i < ret.length;i++)
            ret[i] = list.get(i);
        return ret;
    }
    /**
     * Row adapter for both lists: each row shows the user's name and picture or gender
     * placeholder, and recycled rows reuse views through SelectViewHolder.
     */
    private class SelectArralAdapter extends ArrayAdapter<UserInstallation> {
        private LayoutInflater inflater;
        public SelectArralAdapter(Context context, List<UserInstallation> users) {
            super(context, R.layout.voip_popup_list_row , R.id.rowTextView, users);
            // Cache the LayoutInflate to avoid asking for a new one each time.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The base adapter's view is not used; the row is built below
            super.getView(position, convertView, parent);


            // The label joins firstname and lastname with a space, so a null part shows as the
            // text "null", unlike the caller name built on click.
            UserInstallation rowItem= getItem(position);
            TextView textView;
            CircleImageView imageView;
            // A null convertView means no recycled row is available, so a new one is inflated and
            // its views are cached in a holder.
            if (  convertView == null) {
                // Create a brand new view
                convertView = inflater.inflate(R.layout.voip_popup_list_row, null);

                // Find the row views
                textView = (TextView) convertView.findViewById(R.id.rowTextView);
                imageView = (CircleImageView) convertView.findViewById(R.id.profile_image);
                // Cache these values
                convertView.setTag(new SelectViewHolder(textView,imageView,rowItem.realmGet$gender() ));

            } else {
                // Reuse the views cached in the SelectViewHolder
                SelectViewHolder holder = ( SelectViewHolder) convertView.getTag();
                textView = holder.getTextView();
                imageView = holder.getImageView();
            }

            // Set the text (label) for the row
            textView.setText(rowItem.realmGet$firstname()+" "+rowItem.realmGet$lastname());
            // The picture is set on every call, recycled rows included, so a reused view is
            // overwritten with this row's image or placeholder.
            setUserProfilePicture(rowItem.realmGet$image(),rowItem.realmGet$gender(), imageView );
            // Return the created or recycled view
            return convertView;

        }
    }





    /**
     * Kept on each row with setTag so recycled rows skip findViewById; the stored gender is never
     * read by the adapter.
     */
    private static class SelectViewHolder {
        private TextView textView;
        private CircleImageView profile_image;
        private String gender;
        public SelectViewHolder() {
        }
        private SelectViewHolder(TextView textView,  CircleImageView p_image, String _gender) {
            this.textView = textView;
            this.profile_image = p_image;
            this.gender=_gender;
        }

        public TextView getTextView() {
            return textView;
        }
        public CircleImageView getImageView() {
            return profile_image;
        }
        public String getGender() {
            return gender;
        }
        public void setTextView(TextView textView) {
            this.textView = textView;
        }
    }




    /**
     * Same rule as on the profile screen, applied to the given row view. Non-empty Base64 data is
     * decoded and shown untinted. Otherwise it shows a colorPrimary-tinted placeholder: female for
     * "FEMALE" in any case, male for anything else, null included.
     */
    private void setUserProfilePicture(String imageData, String gender, CircleImageView cv){

        try{
            Bitmap image;
            if(imageData != null && !imageData.isEmpty()){
                byte[] decodedString = Base64.decode(imageData, Base64.NO_WRAP);
                image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                cv.setImageBitmap(image);
                cv.clearColorFilter();
            }
            else{
                if(gender != null && !gender.isEmpty()) {
                    if (gender.equalsIgnoreCase("FEMALE")) {
                        cv.setImageDrawable(getDrawable(R.drawable.female));
                        cv.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                        cv.invalidate();
                    } else {
                        cv.setImageDrawable(getDrawable(R.drawable.male));
                        cv.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                        cv.invalidate();
                    }
                }
                else{
                    cv.setImageDrawable(getDrawable(R.drawable.male));
                    cv.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                    cv.invalidate();
                }
            }
        }
        catch (Exception ex) {
            // When decoding throws, the error is logged and the row keeps whatever image it
            // already had, which on a recycled view is the previous row's.
            ALLogger.error(TAG, ex.getMessage());}
    }
}
