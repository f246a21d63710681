/*
 * Builds the "More" tab, which shows the signed-in user's name, login id, app version and profile
 * picture. For carer roles it also shows a QR code of the login id; tapping the code opens CarerID
 * with the image passed as PNG bytes. onCreateView reads the login role and the installation list,
 * then checkOptionBasedOnSubcribeServices picks the visible option rows from installations,
 * subscribed services and role. onResume applies those rules again, shows the cached profile
 * picture, then asks the server for user details, whose image replaces the picture and is cached.
 * The installation list is loaded only in onCreateView, so later checks reuse that snapshot.
 */
package com.lorbevan.alcarerapp.app.User.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Fragments.BaseFragment;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.Model.SubcribeService;
import com.lorbevan.alcarerapp.app.Core.Model.SubcribeServiceInfo;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.QualityCareAssured.View.CarerID;
import com.lorbevan.alcarerapp.app.User.Controller.UserDetailController;
import com.lorbevan.alcarerapp.app.User.View.user_profile;
import com.lorbevan.alcarerapp.app.User.ViewModel.UserDetails;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class MoreFragment extends BaseFragment {

    private final static String LOG_TAG = "MoreFragment";
    /**
     * Filled in onCreateView for carer roles; the QR click handler compresses this same bitmap, so
     * the handler relies on it being built first.
     */
    Bitmap bitmap_qr;
    /**
     * Each newInstance call overwrites it, so getInstance returns the most recently created
     * fragment, which need not be the one on screen.
     */
    private static MoreFragment fragment;
    private TextView tvUserName;
    private TextView tvUserLoginId;
    private String loginId;
    private String userName;
    private TextView tvSignout;

    private TextView txtInvitationPendingCount;
    private ProgressBar pbInvitationPendingCount;
    private TextView tvNoOfAreas;
    private ProgressBar pbProgress;
    private LinearLayout ll_my_account;
    private LinearLayout ll_my_properties;
    private LinearLayout ll_install_new_system;
    private LinearLayout ll_away;
    private LinearLayout ll_heat;
    private LinearLayout ll_sleep;
    private LinearLayout ll_voip;
    private LinearLayout ll_more;
    private LinearLayout ll_visit_log;

    /**
     * Snapshot taken in onCreateView; when it is null or empty, checkOptionBasedOnSubcribeServices
     * takes the branch that hides the schedule and call rows.
     */
    List<Installation> installations;

    /**
     * Attaches an empty argument bundle and stores the instance in the static field for
     * getInstance.
     */
    public static MoreFragment newInstance() {
        fragment = new MoreFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private CircleImageView userIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        tvUserName = (TextView) view.findViewById(R.id.txt_UserName);
        tvUserLoginId = (TextView) view.findViewById(R.id.txt_userEmail);
        userIcon = (CircleImageView) view.findViewById(R.id.img_user);
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirectToProfileActivity();
            }
        });
        Typeface type = Typeface.createFromAsset(getContext().getAssets(), "fonts/KohinoorDevanagari-Bold.otf");
        tvUserName.setTypeface(type);
        ll_heat = (LinearLayout) view.findViewById(R.id.ll_heat_schedule);
        ll_sleep = (LinearLayout) view.findViewById(R.id.ll_sleep_schedule);
        ll_more = (LinearLayout) view.findViewById(R.id.ll_Moretab);
        ll_away = (LinearLayout) view.findViewById(R.id.ll_holiday_mode_setting);
        tvSignout = (TextView) view.findViewById(R.id.tv_signout);
        ll_voip=(LinearLayout)view.findViewById(R.id.ll_voip);
        pbProgress = (ProgressBar) view.findViewById(R.id.pb_progress);
        ll_visit_log = (LinearLayout)view.findViewById(R.id.ll_visit_log);


        // The version label defaults to a single space, so it shows blank rather than failing when
        // the package lookup throws.
        Context context = ALApplicationContext.getContext();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        String versionName = " ";
        try {
            versionName = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        TextView tvVersionValue = (TextView) view.findViewById(R.id.tv_version_value);
        tvVersionValue.setText(versionName);

        // isCarer becomes true if the login role or the role on any installation equals "carer" or
        // "carermanager", ignoring case. For example, login role "user" with one installation role
        // "CarerManager" still gives true.
        boolean isCarer = false;
        TokenHelper helper = new TokenHelper();
        installations= new InstallationManager().GetInstallationList();
        if ((helper.retrieveLoginRole().equalsIgnoreCase("carer")) || (helper.retrieveLoginRole().equalsIgnoreCase("carermanager"))) {
            isCarer = true;
        }
        if (installations != null && !installations.isEmpty()) {
            for (Installation installation : installations) {
                if (installation.getInstallation_role() != null && (installation.getInstallation_role().equalsIgnoreCase("carer") || (installation.getInstallation_role().equalsIgnoreCase("carermanager")))) {
                    isCarer = true;
                }
            }
        }
        loginId = new TokenHelper().retrieveLoginID();
        // With a null or empty login id, no QR is set up and tvUserLoginId keeps its layout text.
        if (loginId != null && !loginId.isEmpty()) {
            if (isCarer == false) {
                ImageView imgQrCode = (ImageView) view.findViewById(R.id.imgQrCode);
                imgQrCode.setVisibility(View.INVISIBLE);
            } else {
                ImageView imgQrCode = (ImageView) view.findViewById(R.id.imgQrCode);

                try {
                    // A WriterException is only logged, leaving the image view empty.
                    // TextToImageEncode returns null instead of throwing when ZXing rejects the
                    // input.
                    bitmap_qr = TextToImageEncode(loginId);
                    imgQrCode.setImageBitmap(bitmap_qr);
                } catch (WriterException e) {
                    ALLogger.error(LOG_TAG, e.getMessage());
                }
                imgQrCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Compresses the QR bitmap to PNG, which is lossless, and sends the bytes
                        // to CarerID under the extra key "PICTURE".
                        Intent intent = new Intent(getActivity(), CarerID.class);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap_qr.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        intent.putExtra("PICTURE", byteArray);
                        startActivity(intent);
                    }
                });
            }
            tvUserLoginId.setText(loginId);
        }
        // Joins first and last name with one space, e.g. "Ann" and "Lee" give "Ann Lee".
        userName = new TokenHelper().retrieveLoginUserFirstName() + " " + new TokenHelper().retrieveLoginUserLastName();
        if (userName != null && !userName.isEmpty()) {
            tvUserName.setText(userName);
        }
        // Hidden by default; checkOptionBasedOnSubcribeServices shows it again only when the
        // current installation subscribes service id 1.
        ll_heat.setVisibility(View.GONE);


        checkOptionBasedOnSubcribeServices();
        return view;
    }

    /**
     * With installations present, it hides the heat, call and visit-log rows and shows sleep. It
     * then shows heat if the current installation subscribes service 1, and shows call if any
     * installation subscribes service 6. With no installations, heat, away, sleep and call are
     * hidden. Either way the More row is shown. A "carermanager" login role then forces call and
     * visit log visible, overriding the earlier hiding.
     */
    public void checkOptionBasedOnSubcribeServices()
    {
        if(installations!=null && !installations.isEmpty()){

            if(ll_heat!=null) {
                ll_heat.setVisibility(View.GONE);
            }
            if(ll_voip!=null) {
                ll_voip.setVisibility(View.GONE);
            }
            if(ll_visit_log!=null)
            {
                ll_visit_log.setVisibility(View.GONE);
            }
            if(ll_sleep!=null)
            {
                ll_sleep.setVisibility(View.VISIBLE);
            }
            SubcribeService service = new SubcribeService();
            // Only the installation id held by ALApplicationContext is checked here, while the
            // service-6 loop below checks every installation.
            List<SubcribeServiceInfo> listInfo = service.GetSubcribeServicesList(ALApplicationContext.getInstance().getInstallationId());
            if (listInfo != null && listInfo.size() > 0) {
                for (SubcribeServiceInfo info : listInfo) {
                    // Each matching entry sets the row visible again, so duplicate service 1
                    // entries are harmless.
                    if(info.realmGet$service_id()==1) {
                        ll_heat.setVisibility(View.VISIBLE);
                    }
                }

            }

            // service 6 is the video call service
            for(Installation installation:installations )
            {

                // Stops at the first subscribing installation; with three installations where the
                // second subscribes, the third is never queried.
                boolean isVideoCallSubscribed = service.isServiceSubscribed(6, installation.realmGet$id());
                if(isVideoCallSubscribed){
                    if(ll_voip!=null)
                    {
                        ll_voip.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }


        }
        else {

            if(ll_heat!=null) {
                ll_heat.setVisibility(View.GONE);
            }
            if(ll_away!=null) {
                ll_away.setVisibility(View.GONE);
            }
            if(ll_sleep!=null) {
                ll_sleep.setVisibility(View.GONE);
            }
            if(ll_voip!=null) {
                ll_voip.setVisibility(View.GONE);
            }
        }
        if(ll_more!=null)
        {
            ll_more.setVisibility(View.VISIBLE);
        }
        // Runs after both branches, so a carer manager sees the call and visit-log rows even with
        // no installations.
        if(new TokenHelper().retrieveLoginRole().equalsIgnoreCase("carermanager"))
        {
            if(ll_voip!=null)
            {
                ll_voip.setVisibility(View.VISIBLE);
            }
            if(ll_visit_log!=null)
            {
                ll_visit_log.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Asks ZXing for a 100x100 QR matrix and paints set modules with the black colour resource and
     * the rest with the transparent one into an ARGB_8888 bitmap. An IllegalArgumentException from
     * encode returns null; a WriterException propagates to the caller.
     */
    private Bitmap TextToImageEncode(String value) throws WriterException {
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    value,
                    BarcodeFormat.QR_CODE,
                    100, 100, null
            );

        } catch (IllegalArgumentException illegalArgumentException) {

            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
        for (int y = 0; y < bitMatrixHeight; y++) {
            // Pixels are stored row-major, so the module at x=3, y=2 in a 100-wide matrix lands at
            // index 2*100+3 = 203.
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ?
                        getResources().getColor(R.color.black) : getResources().getColor(R.color.transparent);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);
        // The row stride of 100 equals the width requested from encode above.
        bitmap.setPixels(pixels, 0, 100, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }

    @Override
    public void onMqttConnected() {

    }

    @Override
    public void onMqttMessageReceived(String topic, String message) {
    }

    @Override
    public void onResume() {
        try {
            // The title is set only while the fragment is visible; onCreateOptionsMenu repeats
            // this check.
            if (isVisible()) {
                setTitle("More");
            }

            ALLogger.info("More", "More is Visible " + isVisible());
            // Restores the default heat and sleep state before the subscription rules are applied
            // again, so rows reflect current subscriptions on every resume.
            ll_heat.setVisibility(View.GONE);
            ll_sleep.setVisibility(View.VISIBLE);
            checkOptionBasedOnSubcribeServices();
            TokenHelper helper = new TokenHelper();
            // Shows the cached picture or gender placeholder at once; getUserDetail may replace it
            // when the server answers.
            setUserProfilePicture(helper.getProfilePicture(),helper.getUserGender());
        } catch (Exception e) {
            ALLogger.error(LOG_TAG,e.getMessage());
        }

        getUserDetail();
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    public static MoreFragment getInstance() {
        // Returns null until newInstance has been called at least once.
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isVisible()) {
            setTitle("More");
        }
    }

    private void redirectToProfileActivity() {
        startActivity(new Intent(getActivity(), user_profile.class));
    }
    private void getUserDetail(){
        // Requests details for only the logged-in user id, so the first params entry belongs to
        // that user. The picture is applied and cached in TokenHelper only when the response type
        // is not Constants.ERROR and params is non-empty. onFailure does nothing, so the cached
        // picture stays.
        new UserDetailController(getActivity()).getUserDetails(new int[]{new TokenHelper().retrieveLoginUserID()}, new IActionCallback() {
            @Override
            public void onSuccess(Object o) {
                try{
                    UserDetails userDetails = (UserDetails)o;
                    if(userDetails!=null && userDetails.serviceResponse!=null && userDetails.serviceResponse.getType()!=null && !userDetails.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)){
                        if (userDetails.params!=null && userDetails.params.length>0){
                             String profilePicture = userDetails.params[0].image;
                            setUserProfilePicture(profilePicture,userDetails.params[0].gender);
                            new TokenHelper().setProfilePicture(profilePicture);

                        }
                    }
                } catch (Exception e) {
                   ALLogger.error(LOG_TAG,e.getMessage());
                }
            }

            @Override
            public void onFailure(String s) {

            }
        });
    }
    /**
     * A non-empty string is Base64-decoded with NO_WRAP and shown untinted, with the colour filter
     * cleared so the photo isn't tinted. Otherwise a placeholder tinted colorPrimary is shown:
     * female for "FEMALE" in any case, male for any other or missing gender. Decode failures, such
     * as an IllegalArgumentException from invalid Base64, are caught and logged.
     */
    private void setUserProfilePicture(String profilePicture, String gender){
        try {
            if (profilePicture != null && !profilePicture.isEmpty()){
                byte[] decodedString = Base64.decode(profilePicture, Base64.NO_WRAP);
                // BitmapFactory returns null when the bytes aren't a decodable image, in which
                // case the icon is cleared rather than left with an old picture.
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                userIcon.setImageBitmap(decodedByte);
                userIcon.clearColorFilter();
            }
            else{
               if (gender!=null && !gender.isEmpty()){
                   if (gender.equalsIgnoreCase("FEMALE")){
                       userIcon.setImageDrawable(getActivity().getDrawable(R.drawable.female));
                       userIcon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                       userIcon.invalidate();
                   }
                   else{
                       userIcon.setImageDrawable(getActivity().getDrawable(R.drawable.male));
                       userIcon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                       userIcon.invalidate();
                   }
               }
               else{
                   userIcon.setImageDrawable(getActivity().getDrawable(R.drawable.male));
                   userIcon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                   userIcon.invalidate();
               }
            }
        } catch (Exception e) {
            ALLogger.error(LOG_TAG,e.getMessage());
        }
    }
}
