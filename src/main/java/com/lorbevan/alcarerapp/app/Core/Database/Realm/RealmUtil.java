/*
 * Hands out one shared Realm instance per thread with a reference count, so nested callers on the
 * same thread reuse it. The instance is closed only when the last of them releases it. The first
 * request lazily builds the encrypted default configuration, recovering by deleting the database
 * file when opening or configuring fails. A delete flag blocks new instances and has the database
 * deleted once no thread holds one. Callers pair each realm() with close() on the same thread.
 */
package com.lorbevan.alcarerapp.app.Core.Database.Realm;

import android.content.Context;

import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.sdk.common.ApplicationContext;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class RealmUtil {

    /**
     * Keyed by thread id; each entry holds that thread's Realm and how many callers currently use
     * it.
     */
    private static final ConcurrentHashMap<Long, RealmCounter> realms = new ConcurrentHashMap<>();
    private static RealmConfiguration realmConfiguration;
    private static final AtomicBoolean deleteScheduled = new AtomicBoolean(false);

    private static class RealmCounter{
        private int counter;
        private Realm realm;

        public RealmCounter(Realm realm){
            this.realm = realm;
            counter = 1;
        }
    }

    /**
     * Synchronized, so creation and counting run one at a time across threads. The first call on a
     * thread stores a counter of 1; later calls on that thread increment it and return the same
     * instance.
     */
    public static synchronized Realm realm() throws RealmClosingException {
        long threadId = getThreadId();
        if(deleteScheduled.get()){
            throw new RealmClosingException();
        }
        RealmCounter realmCounter = realms.get(threadId);
        if(realmCounter==null){
            realmCounter = new RealmCounter(createRealm());
            RealmCounter counterBefor = realms.putIfAbsent(threadId,realmCounter);
            if(counterBefor==null){
                ALLogger.info("Realm Util","realm counter is null");
            }
        }else{
            realmCounter.counter++;
        }
        return realmCounter.realm;
    }

    private static Realm createRealm(){
        ApplicationContext applicationContext = ALApplicationContext.getInstance();
        Realm realmInstnace;
        try {
            // On IllegalStateException the default configuration is set up and opening is retried.
            // If that still fails, the database file is deleted and a third attempt is made, so
            // data that cannot be opened is discarded.
            realmInstnace = Realm.getDefaultInstance();
        } catch (IllegalStateException ex){
            RealmConfiguration conf = setDefaultConfiguration(applicationContext,"AL_DATA");
            try {
                realmInstnace = Realm.getDefaultInstance();
            }catch (Exception exc){
                File realmFile = new File(conf.getPath());
                if(!realmFile.delete()){
                    ALLogger.info("RealmUtil","Configuration not deleted");
                }
                realmInstnace = Realm.getDefaultInstance();
            }
        }
        return realmInstnace;
    }

    private static synchronized RealmConfiguration setDefaultConfiguration(Context context, String name) {

        Realm.init(context);
        // Schema version 5 with deleteRealmIfMigrationNeeded: a file written with a different
        // schema is wiped rather than migrated, losing its data.
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder().schemaVersion(5).name(name).deleteRealmIfMigrationNeeded();

        // Get the key for the database
        byte[] key = RealmCrypto.ENCRYPTED_SHARED_PREFS.getRealmKey(context);
        // if key is not NULL then set encryption key else do not set encryption key
        if (key != null) {
            builder.encryptionKey(key);
        }else {
            ALLogger.debug("RealmUtil","REALM KEY NULL");
        }

        realmConfiguration = builder.build();
        try {
            // If setting the default configuration is rejected, the existing file is deleted and
            // the call is repeated.
            Realm.setDefaultConfiguration(realmConfiguration);
        } catch (IllegalArgumentException e) {
            File realmFile = new File(realmConfiguration.getPath());
            if(!realmFile.delete()){
                ALLogger.info("RealmUtil","File not getting deleted in setdefaultconfigmethod");
            }
            Realm.setDefaultConfiguration(realmConfiguration);
        }
        return realmConfiguration;

    }

    /**
     * Releases a thread's Realm no matter how many callers hold it, so a count of 3 is dropped
     * without three close calls. It then gives a scheduled delete its chance to run.
     */
    public static void closeRealm(long threadId){
        RealmCounter realmCounter = realms.remove(threadId);
        if(realmCounter==null){
            return;
        }
        realmCounter.realm.close();
        deleteRealm();
    }

    public static void close(Realm realm){
        long threadId = getThreadId();

        RealmCounter realmCounter = realms.get(threadId);
        if(realmCounter==null){
            return;
        }
        // Each close undoes one realm() call. Only when the count reaches 0 is the entry removed
        // and the Realm closed, so a thread that opened twice must close twice.
        realmCounter.counter--;
        if(realmCounter.counter==0){
            realms.remove(threadId);
            realmCounter.realm = null;
            realm.close();
            deleteRealm();
        }
    }

    public static <RealmType extends RealmObject> void deleteAll(RealmResults<RealmType> results){
        results.clear();
    }

    public static boolean hasMainThreadRealm(){
        // Thread id 1 is taken as the main thread.
        return realms.get(1l)!=null;
    }

    public static long getThreadId(){
        return Thread.currentThread().getId();
    }


    private static synchronized void deleteRealm(){
        // Deletes only when no thread holds a Realm and a delete was requested. It then clears the
        // request so new instances can be created again.
        if(realms.isEmpty() && deleteScheduled.get()) {
            Realm.deleteRealm(realmConfiguration);
            ALLogger.debug("RealmUtil","Realm was deleted!");
            deleteScheduled.set(false);
        }
    }

    public static String getProxyName(Class<? extends RealmObject> tClass){
        // For a class named Installation this gives io.realm.InstallationRealmProxy.
        return String.format("io.realm.%s%s", tClass.getSimpleName(), "RealmProxy");
    }

    public static class RealmClosingException extends Exception{
        public RealmClosingException(){
            super("Realm is closing cannot create another one.");
        }
    }
}
