/*
 * Persists the logged-in user's session data and some app preferences in the private
 * SharedPreferences file "token". Each accessor opens that file through getSharedPreferences with
 * the application-wide context from ApplicationContext. The helper holds no state of its own, so
 * any instance reads and writes the same values. Writes use apply(), which updates the in-memory
 * preferences at once and writes to disk in the background. saveSessionToken stores all login data
 * together and separate getters read it back. The second token has its own synced flag, which
 * saving a new token resets.
 */
package com.lorbevan.alcarerapp.sdk.common.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorbevan.alcarerapp.sdk.common.ApplicationContext;

public class TokenHelper {

    private static final String FILE_NAME = "token";
    private static final String KEY_SESSION_TOKEN = "session_token";
    private static final String KEY_FIREBASE_TOKEN = "firebase_token";
    private static final String KEY_FIREBASE_TOKEN_SYNCED = "firebase_token_synced";
    private static final String KEY_LOGIN_ID = "login_ID";
    private static final String KEY_LOGIN_ROLE = "login_ROLE";
    private static final String KEY_LOGIN_USERID = "login_USERID";
    /**
     * Renaming any of these key strings would orphan values already stored under the old name.
     */
    private static final String KEY_DEFAULT_WEEKVEIW = "WeekViewType";
    private static final String KEY_LOGIN_USER_FIRST_NAME = "login_USER_firstname";
    private static final String KEY_LOGIN_USER_LAST_NAME = "login_USER_lastname";
    private static final String KEY_PROFILE_PICTURE = "key_profile_picture";
    private static final String KEY_USER_GENDER = "key_user_gender";

    /**
     * Returns null when no token was saved, or after deleteSessionToken.
     */
    public String retrieveSessionToken() {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        return prefs.getString(KEY_SESSION_TOKEN, null);
    }

    /**
     * All six login fields go through one editor, so they are committed together. apply() updates
     * memory immediately and disk asynchronously.
     */
    public void saveSessionToken(String id, String token, String role, int userid, String firstName, String lastName) {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        prefs.edit().putString(KEY_LOGIN_ID, id).putString(KEY_SESSION_TOKEN, token).putString(KEY_LOGIN_ROLE, role)
                .putInt(KEY_LOGIN_USERID, userid).putString(KEY_LOGIN_USER_FIRST_NAME, firstName).putString(KEY_LOGIN_USER_LAST_NAME, lastName).apply();
    }

    /**
     * Removes only the session token. Login ID, role, user ID and names stay stored, so their
     * getters still return the last user's values.
     */
    public void deleteSessionToken() {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        prefs.edit().remove(KEY_SESSION_TOKEN).apply();
    }

    public String retrieveFirebaseToken() {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        return prefs.getString(KEY_FIREBASE_TOKEN, null);
    }

    /**
     * A newly saved token is always marked unsynced, so isFirebaseTokenSynced returns false until
     * setFirebaseTokenSyncStatus(true) is called.
     */
    public void saveFirebaseToken(String token) {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        prefs.edit().putString(KEY_FIREBASE_TOKEN, token).putBoolean(KEY_FIREBASE_TOKEN_SYNCED, false).apply();
    }

    /**
     * Leaves the synced flag as it was.
     */
    public void deleteFirebaseToken() {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        prefs.edit().remove(KEY_FIREBASE_TOKEN).apply();
    }

    /**
     * MODE_PRIVATE limits the file to this app. Every other method calls this with the application
     * context.
     */
    public SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String retrieveLoginID() {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        return prefs.getString(KEY_LOGIN_ID, null);
    }

    /**
     * Returns 0 when no user ID was saved, which cannot be told apart from a stored ID of 0.
     */
    public int retrieveLoginUserID() {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        return prefs.getInt(KEY_LOGIN_USERID, 0);
    }

    public String retrieveLoginRole() {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        return prefs.getString(KEY_LOGIN_ROLE, null);
    }

    public void saveDefaultWeekViewType(int defaultView) {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        prefs.edit().putInt(KEY_DEFAULT_WEEKVEIW, defaultView).apply();
    }

    public int retrieveDefaultWeekViewType() {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        // Returns 4 when no week-view type has been saved.
        return prefs.getInt(KEY_DEFAULT_WEEKVEIW, 4);
    }

    public String retrieveLoginUserFirstName() {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        return prefs.getString(KEY_LOGIN_USER_FIRST_NAME, null);
    }

    public void setFirebaseTokenSyncStatus(boolean status) {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        prefs.edit().putBoolean(KEY_FIREBASE_TOKEN_SYNCED, status).apply();
    }

    /**
     * False both when no token has been saved and when the saved one is still unsynced.
     */
    public boolean isFirebaseTokenSynced() {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        return prefs.getBoolean(KEY_FIREBASE_TOKEN_SYNCED, false);
    }

    public String retrieveLoginUserLastName() {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        return prefs.getString(KEY_LOGIN_USER_LAST_NAME, null);
    }

    public void setProfilePicture(String url) {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        prefs.edit().putString(KEY_PROFILE_PICTURE, url).apply();
    }

    /**
     * Returns null until setProfilePicture stores a URL.
     */
    public String getProfilePicture() {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        return prefs.getString(KEY_PROFILE_PICTURE, null);
    }

    public String getUserGender() {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        return prefs.getString(KEY_USER_GENDER, null);
    }

    public void setUserGender(String gender) {
        SharedPreferences prefs = this.getSharedPreferences(ApplicationContext.getContext());
        prefs.edit().putString(KEY_USER_GENDER, gender).apply();
    }
}
