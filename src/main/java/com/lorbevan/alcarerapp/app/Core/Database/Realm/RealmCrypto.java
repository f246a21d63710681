/*
 * Supplies the Realm database encryption key in one of two ways. One path loads, or creates and
 * persists, a random key through AESStorage; the other generates a fresh AES key on each call
 * without storing it. Both paths give a string that getRealmKey turns into the byte array passed
 * to the Realm configuration.
 */
package com.lorbevan.alcarerapp.app.Core.Database.Realm;

import android.content.Context;
import android.util.Base64;

import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmEncryption.AESStorage;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public enum RealmCrypto {
    ENCRYPTED_SHARED_PREFS,
    SECRET_KEY;

    public byte[] getRealmKey(Context context) {
        String key = null;
        switch (this){
            case ENCRYPTED_SHARED_PREFS:
                key = sharedPrefrence(context);
                break;
            case SECRET_KEY:
                key = secretKey();
                break;
        }

        // Takes the first 64 bytes of the key string's UTF-8 encoding, the key length Realm
        // requires. A stored key of 128 random bytes is 172 Base64 characters, of which the first
        // 64 are used. Returns null if no key string was produced.
        return key != null ? Arrays.copyOfRange(ByteBuffer.wrap(key.getBytes(StandardCharsets.UTF_8)).array(),0, 64) : null;
    }


    public void deleteKey(Context context) {
        switch (this){
            case ENCRYPTED_SHARED_PREFS:
                AESStorage.Realm.deleteKey(context);
                break;
            case SECRET_KEY:
                // Keys of this kind are not stored anywhere, so the call throws.
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Generates a new 128-bit AES key on every call, so repeated calls return different keys.
     * Returns null if the AES algorithm is unavailable.
     */
    private String secretKey(){
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom = new SecureRandom();
            keyGen.init(128, secureRandom);
            SecretKey secretKey = keyGen.generateKey();
            return new String(secretKey.getEncoded(), Charset.defaultCharset());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String sharedPrefrence(Context context) {
        Context ac = context.getApplicationContext();
        String key;
        if (AESStorage.Realm.hasSavedKey(ac)) {
            key = AESStorage.Realm.load(ac);
        } else {
            // No stored key yet: create a random one and persist it, as text that keeps every random bit
            byte[] keyBytes = new byte[128];
            new SecureRandom().nextBytes(keyBytes);
            key = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
            AESStorage.Realm.save(ac, key);
        }
        return key;
    }
}
