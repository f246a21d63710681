/*
 * Shows the signed-in user's name, login ID and profile picture, and lets the user replace the
 * picture from the gallery or remove it. onCreate first fills the screen from values cached in
 * TokenHelper. getUserDetail then fetches the server copy and overwrites both the view and the
 * cache. A picked image is shown at once, compressed to JPEG, cached Base64-encoded and sent
 * through UserDetailController; deleting clears the cache and, when a picture was set, sends null.
 * setUserProfilePicture is the one place that turns a Base64 string or a gender into what the
 * circle view shows.
 */
package com.lorbevan.alcarerapp.app.User.View;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;
import com.lorbevan.alcarerapp.app.Core.ViewModel.CommonResponse;
import com.lorbevan.alcarerapp.app.User.Controller.UserDetailController;
import com.lorbevan.alcarerapp.app.User.ViewModel.UserDetails;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class user_profile extends BaseActivity {
    /**
     * Static, so it is shared by every instance of this activity; it is assigned only in
     * onActivityResult and holds the last bitmap picked from the gallery.
     */
    private static Bitmap image;
    /**
     * Request code given to startActivityForResult and checked in onActivityResult to recognise
     * the gallery result.
     */
    private final static int GALLERY = 1;
    CircleImageView profile_picture;
    private static final String LOG_TAG = user_profile.class.getSimpleName();
    AppCompatImageView edit_profile, delete_profile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // Any exception while binding views is logged and swallowed, so a failure leaves the
        // screen partly set up instead of closing the activity.
        try
        {
            ImageView imgUser = (ImageView) findViewById(R.id.img_user);
            imgUser.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
            imgUser.invalidate();

            ImageView imgEmail = (ImageView) findViewById(R.id.img_email);
            imgEmail.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
            imgEmail.invalidate();

            TextView tvUserName = (TextView) findViewById(R.id.tv_user_name);
            TextView tvUserEmail = (TextView) findViewById(R.id.tv_user_email);

            TokenHelper tokenHelper = new TokenHelper();
            // If either name is null, string concatenation shows the text "null" in its place.
            tvUserName.setText(tokenHelper.retrieveLoginUserFirstName() + " " + tokenHelper.retrieveLoginUserLastName());
            tvUserEmail.setText(tokenHelper.retrieveLoginID());

            edit_profile = (AppCompatImageView) findViewById(R.id.edit_profile_picture);
            edit_profile.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.white, null));
            edit_profile.invalidate();

            delete_profile = (AppCompatImageView) findViewById(R.id.delete_profile_picture);
            delete_profile.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.white, null));
            delete_profile.invalidate();

            profile_picture = (CircleImageView) findViewById(R.id.profile_image);

            edit_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // ACTION_PICK on the external images URI asks a gallery app to return the
                        // chosen image's content Uri through onActivityResult.
                        Intent gallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(gallery, GALLERY);
                    }
                    catch (Exception e){
                        ALLogger.debug("Cropimage exception", e.getMessage());
                    }
                }
            });

            delete_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearProfilePicture();
                }
            });
            setupActionBar();
            setTitle("Profile");
            // The cached picture is shown first so the view is not blank. getUserDetail then
            // replaces it asynchronously with the server value, so this order matters.
            setUserProfilePicture(tokenHelper.getProfilePicture(), tokenHelper.getUserGender());
            getUserDetail();
        }
        catch (Exception exc){
            ALLogger.error(LOG_TAG, exc.getMessage());
        }
    }

    /**
     * Returning true without inflating anything gives the activity an options menu with no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);

        // Only the gallery request is handled; a cancelled pick (resultCode not RESULT_OK) or null
        // data falls through with no change.
        if (requestCode == GALLERY) {
            if (resultCode == RESULT_OK) {
                if(data!=null) {
                    try {
                        final Uri imageUri = data.getData();
                        try {
                            // getBitmap reads the full-size image through the content resolver; an
                            // unreadable Uri throws IOException, caught below, and the old picture
                            // stays.
                            image = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                            profile_picture.setImageBitmap(image);
                            profile_picture.clearColorFilter();

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Quality 20 of 100 keeps the Base64 payload small; only the cached
                            // and uploaded copy is compressed, while the view keeps the
                            // full-quality bitmap.
                            image.compress(Bitmap.CompressFormat.JPEG, 20, baos);
                            byte[] byteArray = baos.toByteArray();

                            final TokenHelper tokenHelper = new TokenHelper();
                            // The cache is updated before the server call, so it holds the new
                            // picture even if the upload fails.
                            tokenHelper.setProfilePicture(Base64.encodeToString(byteArray, Base64.NO_WRAP));

                            showProgress();
                            UserDetailController userDetailController = new UserDetailController(user_profile.this);
                            // The bytes are encoded again for the request. NO_WRAP yields one line
                            // without newlines, matching the NO_WRAP decode in
                            // setUserProfilePicture.
                            userDetailController.setUserProfilePicture(tokenHelper.retrieveLoginUserID(), Base64.encodeToString(byteArray, Base64.NO_WRAP), new IActionCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    CommonResponse response = (CommonResponse)data;
                                    hideProgress();
                                    // A response whose type equals Constants.ERROR, in any case,
                                    // hides the progress but shows no message.
                                    if(!response.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)){
                                        Toast.makeText(user_profile.this, "Profile picture updated", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onFailure(String message) {
                                    hideProgress();
                                    showInfoAlert(message, null);
                                }
                            });
                        } catch (IOException e) {
                            ALLogger.error(LOG_TAG, e.getMessage());
                        }


                    }
                    catch (Exception e)
                    {
                        ALLogger.error(LOG_TAG, e.getMessage());
                    }
                }
            }


        }
    }

    /**
     * Both branches reset the view to the gender placeholder and clear the cache; the server is
     * called only when a real picture was cached.
     */
    private void clearProfilePicture(){
        final TokenHelper tokenHelper = new TokenHelper();
        String userProfileImage = tokenHelper.getProfilePicture();
        String userGender = tokenHelper.getUserGender();
        // A null or empty value, or the male drawable id written as a string, counts as no
        // picture, so only a toast is shown and no request is sent.
        if(userProfileImage == null || userProfileImage.isEmpty() || userProfileImage.equals(String.valueOf(R.drawable.male))){
            setUserProfilePicture(null, userGender);
            tokenHelper.setProfilePicture(null);
            Toast.makeText(user_profile.this, "Profile picture is not set", Toast.LENGTH_LONG).show();
        }
        else{
            setUserProfilePicture(null, userGender);
            tokenHelper.setProfilePicture(null);

            showProgress();
            UserDetailController userDetailController = new UserDetailController(user_profile.this);
            // Passing null as the image data asks the controller to clear the stored picture for
            // the logged-in user id.
            userDetailController.setUserProfilePicture(tokenHelper.retrieveLoginUserID(), null, new IActionCallback() {
                @Override
                public void onSuccess(Object data) {
                    CommonResponse response = (CommonResponse)data;
                    hideProgress();
                    if(!response.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)){
                        Toast.makeText(user_profile.this, "Profile picture deleted", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(String message) {
                    hideProgress();
                    showInfoAlert(message, null);
                }
            });
        }
    }

    /**
     * Requests details for the current user by wrapping the login user id in a one-element array,
     * then refreshes the picture and caches both picture and gender.
     */
    private void getUserDetail(){
        TokenHelper tokenHelper = new TokenHelper();
        UserDetailController userDetailController = new UserDetailController(user_profile.this);
        userDetailController.getUserDetails(new int[]{tokenHelper.retrieveLoginUserID()} , new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
                try {
                    UserDetails userDetails = (UserDetails) data;
                    // Checks for a missing response or type before equalsIgnoreCase, which would
                    // otherwise throw on a null receiver.
                    if(userDetails == null || userDetails.serviceResponse == null || userDetails.serviceResponse.getType() == null) return;
                    if(!userDetails.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)){
                        if (userDetails.params != null && userDetails.params.length > 0){
                            // Only the first entry is used, matching the single user id that was
                            // requested.
                            String image = userDetails.params[0].image;
                            setUserProfilePicture(image, userDetails.params[0].gender);
                            TokenHelper tokenHelper = new TokenHelper();
                            // The server image may be null or empty; it is cached as-is, and
                            // clearProfilePicture will then treat it as not set.
                            tokenHelper.setProfilePicture(image);
                            tokenHelper.setUserGender(userDetails.params[0].gender);
                        }
                    }
                }
                catch (Exception exc){
                    ALLogger.error(LOG_TAG, exc.getMessage());
                }
            }

            // Failures are ignored, so the cached picture shown in onCreate stays on screen.
            @Override
            public void onFailure(String message) {

            }
        });

    }

    /**
     * A non-empty Base64 string is decoded and shown. Otherwise a tinted placeholder is shown:
     * female for "FEMALE" in any case, male for any other or missing gender.
     */
    private void setUserProfilePicture(String imageData, String gender){

        try{
            Bitmap image;
            if(imageData != null && !imageData.isEmpty()){
                byte[] decodedString = Base64.decode(imageData, Base64.NO_WRAP);
                // decodeByteArray returns null for bytes that are not an image, so the view is
                // then given a null bitmap.
                image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                profile_picture.setImageBitmap(image);
                // The colour filter is cleared for real photos and set to colorPrimary only for
                // placeholders, so a photo is not tinted after a placeholder was shown.
                profile_picture.clearColorFilter();
                profile_picture.invalidate();
            }
            else{
                if(gender != null && !gender.isEmpty()) {
                    if (gender.equalsIgnoreCase("FEMALE")) {
                        profile_picture.setImageDrawable(getDrawable(R.drawable.female));
                        profile_picture.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                        profile_picture.invalidate();
                    } else {
                        profile_picture.setImageDrawable(getDrawable(R.drawable.male));
                        profile_picture.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                        profile_picture.invalidate();
                    }
                }
                else{
                    profile_picture.setImageDrawable(getDrawable(R.drawable.male));
                    profile_picture.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                    profile_picture.invalidate();
                }
            }
        }
        catch (Exception ex) {
            ALLogger.error(LOG_TAG, ex.getMessage());}
    }

}
