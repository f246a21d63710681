/*
 * Groups static helpers for validating emails and passwords, hex and SHA-256 conversion, a shared
 * Gson instance, and localized date and time formatting. The date and time helpers read
 * string-array resources and the device's 12/24-hour setting. emailLogs is the longest path. It
 * finds the log folder from an asset XML, zips the log files into a staging folder that it empties
 * first, and protects the zip with a password derived from the user's password when one can be
 * computed. It then fills the subject and body and hands the zip path to sendEmail, which opens a
 * chooser. The only shared mutable state is the lazily built gson field.
 */
package com.lorbevan.alcarerapp.app.Core.Helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Patterns;

import androidx.core.content.FileProvider;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Helpers.ZipUtility;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StringUtility {

    private final static String LOG_TAG = StringUtility.class.getSimpleName();

    /**
     * Shared by isEmailValid; this is Android's built-in email address pattern.
     */
    static Pattern emailPattern = Patterns.EMAIL_ADDRESS;

    /**
     * Trims before every check, so surrounding spaces are ignored. The trimmed length must be 7 to
     * 254 inclusive, and the whole string must match the pattern. A null email throws at trim.
     */
    public static boolean isEmailValid(String email){
        String editedEmail = email.trim();
        return editedEmail.length() >=7 && editedEmail.length() <=254 && emailPattern.matcher(editedEmail).matches();
    }

    /**
     * The trimmed password must be 6 to 12 characters long, with at least one digit and at least
     * one ASCII letter. For example "abc123" passes, "abcdef" fails for lack of a digit, and a
     * 13-character mix fails on length. The &= steps combine all three checks into one result.
     */
    public static boolean isPasswordValid(String password){

        String editedPassword = password.trim();


        boolean valid = editedPassword.length() >= 6 && editedPassword.length() <= 12;



        valid &= editedPassword.matches(".*\\d+.*");

        valid &= editedPassword.matches(".*[a-zA-Z]+.*") ;



        return valid;
    }

    /**
     * Colons are removed and the rest is parsed as base 16, so "00:1A" becomes "001A" and then 26.
     * Null or empty input returns 0, and a non-hex character throws NumberFormatException. A
     * six-byte address of 12 hex digits fits in a long.
     */
    public static long hexToLong(String macAddress){
        long toReturn = 0l;
        if (!TextUtils.isEmpty(macAddress)) {
            macAddress = macAddress.replaceAll(":", "");
            toReturn = Long.parseLong(macAddress, 16);
        }
        return toReturn;
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters through byteArrayToHex. If
     * the encoding or algorithm is unavailable, it logs and returns "" instead of throwing.
     */
    public static String getSHA256(String text) throws Exception {

        byte[] data;

        try {
            data = text.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return byteArrayToHex(md.digest(data));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ALLogger.error(LOG_TAG,e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            ALLogger.error(LOG_TAG,e.getMessage());
        }

        return "";
    }

    /**
     * Masking with 0xff maps a signed byte to 0..255, so (byte)-1 prints as "ff". The builder is
     * presized at two characters per byte.
     */
    public static  String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }


    /**
     * Built on the first getGson call and reused afterwards.
     */
    static Gson gson;

    public static synchronized Gson getGson() {
        if (gson == null) {

            ExclusionStrategy myExclusionStrategy = new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return clazz == Field.class || clazz == Method.class;
                }
            };

            gson = new GsonBuilder().addSerializationExclusionStrategy(myExclusionStrategy).addDeserializationExclusionStrategy(myExclusionStrategy)
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").excludeFieldsWithoutExposeAnnotation().create();
        }
        return gson;
    }

    /**
     * num is 1-based like Calendar.DAY_OF_WEEK, so value 1 reads entry 0 and Calendar.MONDAY (2)
     * reads entry 1. It returns "" when num is outside 1..7 or the array does not hold exactly 7
     * entries.
     */
    public static String getWeekName(int num, Context ctx){
        String dayOfWeek = "";

        String[] arrayString = ctx.getResources().getStringArray(R.array.weekday_names_short);
        if (num >= 1 && num <= 7 && arrayString.length == 7) {
            dayOfWeek = arrayString[num - 1];

        }
        return dayOfWeek;
    }

    /**
     * Same 1-based lookup as getWeekName, but against the long-name array.
     */
    public static String getWeekFullName(int num, Context ctx){
        String dayOfWeek = "";

        String[] arrayString = ctx.getResources().getStringArray(R.array.weekday_names_long);
        if (num >= 1 && num <= 7 && arrayString.length == 7) {
            dayOfWeek = arrayString[num - 1];

        }
        return dayOfWeek;
    }


    /**
     * num is 0-based like Calendar.MONTH, so it indexes the array directly. It returns "" unless
     * num is 0..11 and the array has exactly 12 entries.
     */
    public static String getMonthName(int num, Context ctx){
        String monthName = "";
        String[] arrayString = ctx.getResources().getStringArray(R.array.month_names_short);
        if (num >= 0 && num <= 11 && arrayString.length == 12) {
            monthName = arrayString[num];

        }

        return monthName;
    }

    /**
     * Same 0-based lookup as getMonthName, but against the long-name array.
     */
    public static String getMonthFullName(int num, Context ctx){
        String monthName = "";
        String[] arrayString = ctx.getResources().getStringArray(R.array.month_names_long);
        if (num >= 0 && num <= 11 && arrayString.length == 12) {
            monthName = arrayString[num];

        }

        return monthName;
    }

    /**
     * Produces "<short weekday>, <day> <short month> <year>". The day is appended unpadded, so 5
     * stays "5". An unknown index adds an empty name but keeps the separators.
     */
    public static String getDateToString(Calendar date, Context ctx){
        int weekday   = date.get(Calendar.DAY_OF_WEEK);
        int day   = date.get(Calendar.DAY_OF_MONTH);
        int month = date.get(Calendar.MONTH);
        int year  =  date.get(Calendar.YEAR);

        StringBuilder dateStringBuilder = new StringBuilder();
        dateStringBuilder.append(getWeekName(weekday, ctx)); dateStringBuilder.append(", ");   dateStringBuilder.append(day);
        dateStringBuilder.append(" ");
        dateStringBuilder.append(StringUtility.getMonthName(month, ctx));   dateStringBuilder.append(" ");   dateStringBuilder.append(year);

        return dateStringBuilder.toString();
    }

    /**
     * Produces "<day> <short month>, <year>" with no weekday.
     */
    public static String getDateToStringWithoutDayName(Calendar date, Context ctx){
        int day   = date.get(Calendar.DAY_OF_MONTH);
        int month = date.get(Calendar.MONTH);
        int year  =  date.get(Calendar.YEAR);

        StringBuilder dateStringBuilder = new StringBuilder();
        dateStringBuilder.append(day);
        dateStringBuilder.append(" ");
        dateStringBuilder.append(StringUtility.getMonthName(month, ctx));   dateStringBuilder.append(", ");   dateStringBuilder.append(year);

        return dateStringBuilder.toString();
    }

    /**
     * Produces "<long weekday>, <day> <long month>" with no year.
     */
    public static String getDateWithoutYearString(Calendar date, Context ctx){

        int day   = date.get(Calendar.DAY_OF_MONTH);
        int month = date.get(Calendar.MONTH);
        int weekday   = date.get(Calendar.DAY_OF_WEEK);

        StringBuilder dateStringBuilder = new StringBuilder();
        dateStringBuilder.append(getWeekFullName(weekday, ctx));  dateStringBuilder.append(", ");   dateStringBuilder.append(day);   dateStringBuilder.append(" ");
        dateStringBuilder.append(getMonthFullName(month, ctx));

        return dateStringBuilder.toString();
    }

    /**
     * Produces "<day> <short weekday>", with the day first, for example "5 Mon".
     */
    public static String getDateWithoutMonthYearString(Calendar date, Context ctx){
        int day   = date.get(Calendar.DAY_OF_MONTH);
        int weekday   = date.get(Calendar.DAY_OF_WEEK);

        StringBuilder dateStringBuilder = new StringBuilder();
        dateStringBuilder.append(day);
        dateStringBuilder.append(" ");
        dateStringBuilder.append(getWeekName(weekday, ctx));

        return dateStringBuilder.toString();
    }


    /**
     * Pads to two digits, so 7 becomes "07" and 12 stays "12".
     */
    private static String utilTime(int value) {

        if (value < 10) {
            return "0" + String.valueOf(value);
        } else {
            return String.valueOf(value);
        }

    }

    /**
     * In 12-hour mode it returns the hour alone with AM or PM and no minutes: 0 gives "12 AM", 9
     * gives "9 AM", 12 gives "12 PM" and 15 gives "3 PM". In 24-hour mode it delegates, so 9
     * becomes "09:00".
     */
    public static String getFormmattedHourString(Context ctx, int hour){
        if(!DateFormat.is24HourFormat(ctx)) {

            String timeStr="";

            if(hour > 12) {

                int hour12 = hour - 12;
                timeStr = hour12 + " " + ctx.getString(R.string.PM);
            } else if(hour ==0){
                timeStr = "12" + " " + ctx.getString(R.string.AM);
            }

            else{

                timeStr = hour + (hour == 12 ? " " + ctx.getString(R.string.PM) : " " + ctx.getString(R.string.AM));

            }

            return  timeStr;

        }else {
            // getFormattedTimeString takes minutes since midnight, so the hour is scaled to
            // minutes first.
            hour = hour * 60;
            return getFormattedTimeString(ctx, hour);
        }

    }

    public static String getFormattedTimeString(Context ctx, int totalMinutes) {

        String timeStr;

        // hours come from the total taken modulo Constants.MINS_IN_A_DAY and then divided by 60,
        // and minutes come from totalMinutes % 60. For a total below that constant, 810 gives 13
        // and 30.
        int hours = (totalMinutes % Constants.MINS_IN_A_DAY) / 60;
        int minutes = totalMinutes % 60;



        if(!DateFormat.is24HourFormat(ctx)) {

            String amPm;

            // Hours 13 to 23 lose 12 and show PM, 0 becomes 12 AM, 12 stays 12 PM, and 1 to 11
            // show AM. So 810 minutes shows "01:30 PM", or "13:30" in 24-hour mode.
            if(hours > 12) {
                hours = hours - 12;
                amPm = ctx.getString(R.string.PM);
            } else if(hours ==0){
                hours = 12;
                amPm = ctx.getString(R.string.AM);
            } else if(hours == 12){
                amPm = ctx.getString(R.string.PM);
            }else{


                amPm = ctx.getString(R.string.AM);
            }


            timeStr = utilTime(hours) + ":" + utilTime(minutes) + " " + amPm;

        }else {

            timeStr = utilTime(hours) + ":" + utilTime(minutes);

        }


        return timeStr;
    }

    /**
     * Combines both parts into minutes since midnight, so 9 and 5 give 545 and then "09:05".
     */
    public static String getFormattedTimeString(Context ctx, int hours, int minutes) {

        return getFormattedTimeString(ctx, hours * 60 + minutes);

    }



    /**
     * The device default zone serves as the gateway zone. The shift is the raw offset plus the DST
     * savings when the given instant falls in daylight time; toGateway adds it and otherwise it is
     * subtracted. For a +1h zone in DST with a 1h saving, 7,200,000 ms is added.
     */
    public static long adjustTimeForGatewayTimeZone(long unixTimeStamp, boolean toGateway){

        TimeZone gatewayTimeZone = TimeZone.getDefault();

        long newTime;

        long daylightSavingOffset = 0L;

        if(gatewayTimeZone.useDaylightTime()) {

            Calendar calendar = Calendar.getInstance(gatewayTimeZone);
            calendar.setTimeInMillis(unixTimeStamp);
            if (gatewayTimeZone.inDaylightTime(calendar.getTime()))
                daylightSavingOffset = gatewayTimeZone.getDSTSavings();
            else
                daylightSavingOffset = 0L;

        }

        if (toGateway) {

            newTime = unixTimeStamp + (gatewayTimeZone.getRawOffset() + daylightSavingOffset);

        }
        else {

            newTime = unixTimeStamp - (gatewayTimeZone.getRawOffset() + daylightSavingOffset);
        }
        return  newTime;
    }

    public static String getAndroidOSVersion(Context context){
        // Returns the user-visible release string of the running OS.
        return Build.VERSION.RELEASE;
    }

    /**
     * Skips repeating the manufacturer when the model already starts with it; the check is
     * case-sensitive. With maker "Abc", model "Abc 1" stays "Abc 1", while model "1" becomes "Abc
     * 1".
     */
    public static String getDeviceModel(Context context){

        String deviceModel;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            deviceModel = model;
        } else {
            deviceModel = manufacturer + " " + model;
        }

        return deviceModel;
    }

    /**
     * Returns this package's versionCode, or 0 if the package lookup throws NameNotFoundException.
     */
    public static int getAppVersion(Context context){

        int version = 0;

        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            version = info.versionCode;

            return version;

        } catch (PackageManager.NameNotFoundException e) {
            ALLogger.error(LOG_TAG, "Could not get package name", e);

        }

        return version;
    }

    public static void emailLogs(Context context, int accountUserId, String userPassword, String userEmail, int appVersion ){

        // This default is used when the config asset cannot be read or parsed, or has no LOG_DIR
        // property.
        String logDirPath = context.getFilesDir() + "/logs/";

        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("config/logger.xml");

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream);
            inputStream.close();
            doc.getDocumentElement().normalize();

            // The first property element whose name attribute equals LOG_DIR, ignoring case,
            // supplies the directory, and the loop stops there.
            NodeList properties = doc.getElementsByTagName("property");

            for(int index = 0; index < properties.getLength(); index++){
                Node property = properties.item(index);
                if(property.getNodeType() == Node.ELEMENT_NODE){

                    Element propertyElement = (Element)property;
                    String propertyName = propertyElement.getAttribute("name");
                    if(propertyName != null){
                        if(propertyName.equalsIgnoreCase("LOG_DIR")){
                            logDirPath = propertyElement.getAttribute("value");
                            break;
                        }
                    }

                  }
            }

        } catch (IOException e) {

            if(inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    ALLogger.error(LOG_TAG,e1.getMessage());
                }

            ALLogger.error(LOG_TAG,e.getMessage());

        } catch (ParserConfigurationException e) {

            // The stream is closed here without a null check because open has already succeeded
            // whenever this exception or the SAX one below can be thrown.
            try {
                inputStream.close();
            } catch (IOException e1) {
                ALLogger.error(LOG_TAG,e1.getMessage());
            }
            ALLogger.error(LOG_TAG,e.getMessage());

        } catch (SAXException e) {

            try {
                inputStream.close();
            } catch (IOException e1) {
                ALLogger.error(LOG_TAG,e1.getMessage());
            }
            ALLogger.error(LOG_TAG,e.getMessage());
        }

        // A LOG_DIR property with an empty value ends the method, and no mail is prepared.
        if(TextUtils.isEmpty(logDirPath)){
            return;
        }

        File directory = new File(logDirPath);

        // listFiles returns null for a missing folder or a non-directory, and an empty folder
        // yields length 0. In both cases nothing is zipped or sent.
        File[] filesToZip = directory.listFiles();

        if(filesToZip != null && filesToZip.length > 0){


            List<String> logFileList = new ArrayList<>();

            for(File file: filesToZip){

                // Only top-level files named log.txt, in any letter case, are collected. If none
                // match, an empty array is still passed on.
                if(file.getName().equalsIgnoreCase("log.txt"))
                    logFileList.add(file.getAbsolutePath());

            }
            String[] fileToZipPaths = new String[logFileList.size()];
            fileToZipPaths = logFileList.toArray(fileToZipPaths);


            // Staging folder under the app files dir. Every file in it is deleted first, so the
            // new zip is the only one left, and failed deletes are only logged.
            String path = context.getFilesDir().getAbsolutePath() + "/beanbag/";

            if(TextUtils.isEmpty(path)){
                return;
            }

            File beanbagDirectory = new File(path);

            File[] beanbagFiles = beanbagDirectory.listFiles();

            if(beanbagFiles != null){
                for(File oldFile : beanbagFiles){
                    if(!oldFile.delete()){
                        ALLogger.info(LOG_TAG, "file not deleted");
                    }
                }
            }

            // The name is log_<accountUserId>_<epoch seconds>.zip, so user 42 at 123456789 ms
            // gives log_42_123456.zip.
            path = path + "/log_"+ accountUserId + "_" + System.currentTimeMillis()/1000 +".zip";

            String zipPass = "";
            try {
                // The password is the first 8 hex characters of the SHA-256 of the user's
                // password. If hashing returns "", substring throws, and a null password throws
                // too. The catch then leaves zipPass empty, so the zip below is made without
                // protection.
                zipPass = getSHA256(userPassword).substring(0, 8);

            } catch (Exception e) {
                ALLogger.error(LOG_TAG, "Error in getting zip file password", e);
            }

            ZipUtility zipUtil = new ZipUtility();

            if(TextUtils.isEmpty(zipPass)){

                zipUtil.zip(fileToZipPaths, path);

            } else{

                zipUtil.zipAndProtect(fileToZipPaths, path, zipPass);
            }


            // Stays " " if the package lookup fails.
            String versionName = " ";
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                ALLogger.info("AlApplicationContext", "Application Version " + versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


            // Uses the global "device_name" setting, falling back to the secure "bluetooth_name".
            // The value can still be null when it is passed into the body.
            String deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");

            if (deviceName == null)
                deviceName = Settings.Secure.getString(context.getContentResolver(),  "bluetooth_name");

            String emailSubJect = userEmail +  " " + context.getString(R.string.SEND_APP_LOG_EMAIL_SUBJECT);


            // The body template is filled in order with the OS release, device model, device name,
            // version name, the appVersion argument and the stored login ID.
            String emailBody = context.getString(R.string.SEND_APP_LOG_EMAIL_BODY, getAndroidOSVersion(context), getDeviceModel(context), deviceName, versionName, String.valueOf(appVersion),
                    new TokenHelper().retrieveLoginID());

            // Only the new zip is attached, and the recipient comes from a string resource.
            sendEmail(context,
                        context.getString(R.string.SEND_APP_LOG_TO_EMAIL),
                      emailSubJect,
                      emailBody,
                      new String[]{path});


        }


    }


    /**
     * Sends one ACTION_SEND_MULTIPLE intent typed message/rfc822, with files that do not exist
     * silently left out. Any exception, such as FileProvider rejecting a path or no activity
     * handling the intent, is logged and swallowed.
     */
    private static void sendEmail(Context context, String emailTo,
                                  String subject, String emailText, String[] filePaths) {

        try {

            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            // Needed because startActivity is called on a plain Context, which may not be an
            // Activity.
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
            emailIntent.setType("message/rfc822");

            ArrayList<Uri> uriList = new ArrayList<>();
            for(int i=0; i< filePaths.length; i++) {
                File fileIn = new File(filePaths[i]);
                if (fileIn.exists()) {


                    fileIn.setReadable(true, false);
                    // Attachments go out as content URIs from the app's FileProvider authority,
                    // not as raw file paths.
                    Uri fileUri = FileProvider.getUriForFile(context, "com.lorbevan.alcarerapp.provider", fileIn);
                    uriList.add(fileUri);
                }
            }


            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

            // Prefer a Gmail activity when one is installed
            List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(emailIntent, 0);
            ResolveInfo best = null;
            // Every match overwrites best, so the last matching handler wins. A handler matches
            // when its package contains ".gm." or its lowercased activity name contains the search
            // term. With no match the intent stays unbound and the chooser lists all handlers.
            for (ResolveInfo info : matches)
                if (info.activityInfo.packageName.contains(".gm.") || info.activityInfo.name.toLowerCase().contains("gmail"))
                    best = info;
            if (best != null)
                emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);

            // The chooser title comes from a string resource.
            context.startActivity(Intent.createChooser(emailIntent,  context.getString(R.string.choose_email_app)));
        } catch (Exception ex) {
            ex.printStackTrace();
            ALLogger.error("StringUtility", ex.getMessage());
        }
    }


}
