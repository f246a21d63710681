package com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmEncryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/*
 * Keeps the generated database keys in the app's private storage, one preference file per store.
 * The key text is kept Base64-encoded, since it may hold characters a preference file can't.
 */
public class AESStorage {

    private static final String PREFS = "al_key_storage";

    public static class Realm {
        private static final String KEY = "realm_key";

        public static boolean hasSavedKey(Context context) {
            return prefs(context).contains(KEY);
        }

        public static String load(Context context) {
            String saved = prefs(context).getString(KEY, null);
            return saved == null ? null : new String(Base64.decode(saved, Base64.NO_WRAP), StandardCharsets.UTF_8);
        }

        public static void save(Context context, String key) {
            prefs(context).edit().putString(KEY, Base64.encodeToString(key.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).apply();
        }

        public static void deleteKey(Context context) {
            prefs(context).edit().remove(KEY).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
