/*
 * Gathers static helpers that the app uses through its application context: a persistent device
 * id, user and push-registration values in shared preferences, connectivity and Play Services
 * checks, time formatting, and the selection of the server environment. User, token and SIP values
 * all go to the default shared preferences, while the device id and the push registration each use
 * their own preference file. The environment starts from Config.ENVIRONMENT and can be replaced
 * once at runtime by forceEnvironmentMode. That chosen mode then drives isDebuggable,
 * buildURLBasedOnEnvironmentMode and the environment name saved with the credentials. logout ties
 * these together by clearing stored data and restarting the login screen in a fresh task.
 */
package com.evletra.expert.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.beldanix.vbyantisip.AmsipService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evletra.expert.Config;
import com.evletra.expert.EvletraApplication;
import com.evletra.expert.model.User;
import com.evletra.expert.ui.phone.LoginActivity;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

public class Utils {

    private static final Logger LOGGER = Logger.getInstance(Utils.class);
    /**
     * Cache for getUUID; it stays null until the first call loads or creates the id.
     */
    private static String uniqueID = null;
    private static String PREFS_UNIQUE_ID = "prefs_unique_id";
    public static String PREFS_USER = "prefs_user";
    public static String PREFS_SIP = "prefs_sip";
    private static String PREFS_GCM = "prefs_gcm";
    /**
     * Stored next to the registration id so that getRegistrationId can discard an id saved by
     * another app build.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play Services error dialog; the activity gets it back with the
     * dialog's result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String PROPERTY_REG_ID = "registration_id";

    public static final String PROPERTY_USER_TOKEN = "user_token";
    public static final String PROPERTY_USER_ID = "user_id";
    public static final String PROPERTY_USER_NAME = "user_name";

    public static final String PROPERTY_USER_USERNAME = "key_username";
    public static final String PROPERTY_USER_PASSWORD = "key_password";
    public static final String PROPERTY_USER_DOMAIN = "key_domain";
    public static final String PROPERTY_ENVIRONMENT = "key_environment";

    public static final String PROPERTY_USER_EMAIL = "user_email";
    public static final String PROPERTY_USER_NAME_STORED = "user_name_stored";
    public static final String PROPERTY_USER_PASSWORD_STORED = "user_password_stored";
    public static final String PROPERTY_USER_TIMEZONE_OFFSET = "user_timezone_offset";
    public static final String PROPERTY_USER_DETECT_TIMEZONE_CHANGE = "user_detect_timezone_change";
    public static final String PROPERTY_SIP_PRESENTITY = "sip_presentity";
    public static final String PROPERTY_SIP_TRANSPORT = "sip_transport";
    public static final int OFFLINE = 1;
    public static final int ONLINE = 0;

    public static final String RATINGS_DATE_FORMAT = "MMM d, HH:mm";
    public static final String RATINGS_TODAY_DATE_FORMAT = "HH:mm";
    public static final String OFFLINE_REMAINING_TIME_FORMAT = "HH:mm:ss";
    /**
     * Subject name compared in isDebuggable; equality is checked on the principal, not on the raw
     * string.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");


    private static final int TRANSPORT_UDP = 1;
    private static final int TRANSPORT_TCP = 2;
    private static final int TRANSPORT_TLS = 3;

    /**
     * Both fields are process-wide state: forceEnvironmentMode sets them, and isDebuggable,
     * storeUserCredentials and buildURLBasedOnEnvironmentMode read them. Nothing in this class
     * sets the flag back to false.
     */
    private static boolean environmentModeForced = false;
    private static EnvironmentMode sEnvironmentMode = Config.ENVIRONMENT;


    public static boolean useStaging() {
        return false;
    }

    /**
     * Uses the application context, so these helpers work without an activity; this is also why
     * logout must start its activity in a new task.
     */
    public static Context getContext() {
        return EvletraApplication.getAppContext();
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    /**
     * Synchronized so that two threads calling first cannot each create and save a different id.
     * The first call reads the private file and generates a random UUID only if none is stored.
     * apply() writes in the background, but the field is already set, so later calls never touch
     * preferences.
     */
    public synchronized static String getUUID() {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = getContext().getSharedPreferences(PREFS_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREFS_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREFS_UNIQUE_ID, uniqueID);
                editor.apply();
            }
        }
        return uniqueID;
    }

    /**
     * Hashes the string's bytes in the platform default charset. BigInteger(1, ...) reads the
     * digest as positive, and toString(16) drops leading zeros, so the loop pads the result back
     * to 32 hex digits; a digest starting with byte 0x0a gives 31 digits and gets one zero. The
     * method returns null if MD5 is unavailable.
     */
    public static String md5(String s) {
        String digest = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] bytes = digester.digest(s.getBytes());
            digest = new BigInteger(1, bytes).toString(16);
            while (digest.length() < 32) digest = "0" + digest;
        } catch (NoSuchAlgorithmException e) { }
        return digest;
    }

    /**
     * A network that is still connecting counts as online; a missing manager or no active network
     * gives false.
     */
    public static boolean isOnline() {
        boolean online = false;
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                online = ni.isConnectedOrConnecting();
            }
        }
        return online;
    }

    /**
     * Returns the build's versionCode. The lookup is for the app's own package, so a
     * NameNotFoundException is rethrown unchecked rather than handled.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Both this and getSipPreferences return the same default preferences, so user and SIP values
     * share one file and clearUserPrefs wipes both.
     */
    private static SharedPreferences getUserPreferences(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences getSipPreferences(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * commit() writes synchronously before returning. Passing null removes the key, which is how
     * logout drops only the token.
     */
    public static void storeUserToken(String token) {
        SharedPreferences prefs = getUserPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_USER_TOKEN, token);
        editor.commit();
    }

    /**
     * Saves every profile field except the token, together with the current environment name, e.g.
     * "staging" via EnvironmentMode.toString. The synchronous commit finishes before the SIP
     * service, if it is running, is asked to restart network detection.
     */
    public static void storeUserCredentials(long id, String username, String password, String domain,
                                            String name, String email, int timeZoneOffset, boolean detectTimeZoneChange) {
        SharedPreferences prefs = getUserPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PROPERTY_USER_ID, id);
        editor.putString(PROPERTY_USER_USERNAME, username);
        editor.putString(PROPERTY_USER_PASSWORD, password);
        editor.putString(PROPERTY_USER_DOMAIN, domain);
        editor.putString(PROPERTY_USER_NAME, name);
        editor.putString(PROPERTY_USER_EMAIL, email);
        editor.putInt(PROPERTY_USER_TIMEZONE_OFFSET, timeZoneOffset);
        editor.putBoolean(PROPERTY_USER_DETECT_TIMEZONE_CHANGE, detectTimeZoneChange);
        editor.putString(PROPERTY_ENVIRONMENT, sEnvironmentMode.toString());

        editor.commit();

        AmsipService service = AmsipService.getService();
        if (service != null) {
            service.restartNetworkDetection();
        }
    }

    public static String getUserToken() {
        SharedPreferences prefs = getUserPreferences(getContext());
        return prefs.getString(PROPERTY_USER_TOKEN, null);
    }

    public static void storeLoginName(String userName){
        SharedPreferences prefs = getUserPreferences(getContext());
        prefs.edit().putString(PROPERTY_USER_NAME_STORED, userName).commit();
    }

    public static void storePassword(String password){
        SharedPreferences prefs = getUserPreferences(getContext());
        prefs.edit().putString(PROPERTY_USER_PASSWORD_STORED, password).commit();
    }

    public static String getStoredPassword(){
        SharedPreferences prefs = getUserPreferences(getContext());
        return prefs.getString(PROPERTY_USER_PASSWORD_STORED, "");
    }

    public static String getStoredUsername(){
        SharedPreferences prefs = getUserPreferences(getContext());
        return prefs.getString(PROPERTY_USER_NAME_STORED, "");
    }

    /**
     * Returns the name saved by storeUserCredentials, or "" if none was saved; passing "" to
     * EnvironmentMode.fromString yields UNDEFINED.
     */
    public static String getStoredEnvironment(){
        SharedPreferences prefs = getUserPreferences(getContext());
        return prefs.getString(PROPERTY_ENVIRONMENT, "");
    }

    /**
     * Builds a User only when both username and password are stored, otherwise returns null.
     * Missing fields fall back to id -1, token null, offset 0 and detection off.
     */
    public static User getUser() {
        SharedPreferences prefs = getUserPreferences(getContext());
        long id = prefs.getLong(PROPERTY_USER_ID, -1);
        String token = prefs.getString(PROPERTY_USER_TOKEN, null);
        String username = prefs.getString(PROPERTY_USER_USERNAME, null);
        String password = prefs.getString(PROPERTY_USER_PASSWORD, null);
        String domain = prefs.getString(PROPERTY_USER_DOMAIN, null);
        String name = prefs.getString(PROPERTY_USER_NAME, null);
        String email = prefs.getString(PROPERTY_USER_EMAIL, null);
        int timeZoneOffset = prefs.getInt(PROPERTY_USER_TIMEZONE_OFFSET, 0);
        boolean detectTimeZoneChange = prefs.getBoolean(PROPERTY_USER_DETECT_TIMEZONE_CHANGE, false);
        User user = null;
        if (username != null && password != null) {
            user = new User();
            user.setId(id);
            user.setToken(token);
            user.setUsername(username);
            user.setPassword(password);
            user.setDomain(domain);
            user.setName(name);
            user.setEmailAddress(email);
            user.setTimeZoneOffset(timeZoneOffset);
            user.setDetectTimeZoneChange(detectTimeZoneChange);
        }
        return user;
    }

    /**
     * Clears the whole default preference file: token, credentials, the remembered login name and
     * password, and SIP values. The device id and push registration live in other files and
     * survive.
     */
    public static void clearUserPrefs(){
        SharedPreferences preferences = getUserPreferences(getContext());
        preferences.edit().clear().commit();
    }

    /**
     * Records the app versionCode with the id so that a later build treats the id as stale.
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        LOGGER.i("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private static SharedPreferences getGcmPreferences(Context context) {
        return context.getSharedPreferences(PREFS_GCM, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" both when nothing is stored and when the stored version differs, so callers need
     * only one empty check.
     */
    public static String getRegistrationId() {
        Context context = getContext();
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            LOGGER.i("Registration not found.");
            return "";
        }

        // A registration made under another app version is no longer valid
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            LOGGER.i("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Returns true only for SUCCESS. For a recoverable error it shows the system dialog, which the
     * user can use to install or update the services, and still returns false for now.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                LOGGER.e("This Device does not support GCM");
            }
            return false;
        }
        return true;
    }

    /**
     * Loads the font from assets again on every call; nothing is cached.
     */
    public static Typeface getMontserratRegular() {
        return Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Regular.ttf");
    }

    public static Typeface getMontserratBold() {
        return Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Bold.ttf");
    }

    /**
     * The seconds string goes through Long.parseLong, so non-numeric input throws
     * NumberFormatException. TimeZone.getTimeZone falls back to GMT for an unknown id. Example:
     * "0" with "HH:mm" and "UTC" gives "00:00".
     */
    public static String convertUnixTimestampToDateString(String unixSeconds, String dateFormat, String timeZoneIdentifier) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        formatter.setTimeZone(TimeZone.getTimeZone(timeZoneIdentifier));

        return formatter.format(new Date(TimeUnit.SECONDS.toMillis(Long.parseLong(unixSeconds))));
    }

    /**
     * Compares against today's bounds in the device's default time zone. Both comparisons are
     * strict, so exactly 00:00:00.000 and 23:59:59.999 count as not today.
     */
    public static boolean isUnixTimestampToday(long unixTimestamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(TimeUnit.SECONDS.toMillis(unixTimestamp));

        return c.getTime().before(getEndOfCurrentDay()) && c.getTime().after(getStartOfCurrentDay());
    }

    private static Date getEndOfCurrentDay() {
        Calendar date = Calendar.getInstance();
        // set(y, m, d, h, min, s) keeps the current millisecond field, so milliseconds are set
        // separately; the same applies in getStartOfCurrentDay.
        date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        date.set(Calendar.MILLISECOND, 999);
        return date.getTime();
    }

    private static Date getStartOfCurrentDay() {
        Calendar date = Calendar.getInstance();
        date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date.getTime();
    }

    public static boolean isNullOrEmpty(String str) {
        if (str == null) {
            return true;
        } else {
            if (str.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a forced mode, the app is debuggable when any signing certificate's subject equals
     * DEBUG_DN. A failed lookup or certificate parse leaves the result false. With a forced mode,
     * every mode except PRODUCTION counts as debuggable, UNDEFINED included.
     */
    public static boolean isDebuggable() {
        boolean debuggable = false;

        if (!environmentModeForced) {
            // A build signed with the debug certificate counts as debuggable
            try {
                PackageInfo pinfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES);
                Signature signatures[] = pinfo.signatures;

                for (Signature signature : signatures) {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");

                    ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                    debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                    if (debuggable)
                        break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        } else {
            debuggable = sEnvironmentMode.equals(EnvironmentMode.PRODUCTION) ? false : true;
        }
        return debuggable;
    }

    /**
     * With shouldRetry, only the token is removed, so the saved credentials remain and getUser
     * still returns a user. Otherwise all default preferences are cleared. NEW_TASK is required to
     * start an activity from the application context, and CLEAR_TASK removes the existing screens
     * beneath login.
     */
    public static void logout(boolean forced, boolean shouldRetry) {
        if (shouldRetry) {
            LOGGER.d("clearing user token");
            storeUserToken(null);
        } else {
            LOGGER.d("clearing all user data");
            Utils.clearUserPrefs();
        }
        Intent intent = new Intent(getContext(), LoginActivity.class);
        intent.putExtra(LoginActivity.EXTRA_FORCED, forced);
        intent.putExtra(LoginActivity.EXTRA_SHOULD_RETRY, shouldRetry);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Affects only calls made after it, and isProductionMode ignores it.
     */
    public static void forceEnvironmentMode(EnvironmentMode environmentMode) {
        sEnvironmentMode = environmentMode;
        environmentModeForced = true;
    }

    public static boolean isEnvironmentModeForced() {
        return environmentModeForced;
    }

    public static EnvironmentMode getEnvironmentMode() {
        return sEnvironmentMode;
    }

    /**
     * Reads the build-time Config.ENVIRONMENT rather than sEnvironmentMode, so a forced mode does
     * not change this answer.
     */
    public static boolean isProductionMode() {
        return Config.ENVIRONMENT == EnvironmentMode.PRODUCTION;
    }

    public static String buildURLBasedOnEnvironmentMode() {
        return "https://" + sEnvironmentMode.getURLValue() + ".appservice.example";
    }

    /**
     * Each constant has a name used for saving and parsing (strValue) and a label used in the host
     * name (urlValue).
     */
    public enum EnvironmentMode {
        PRODUCTION("production", "api"), STAGING("staging", "staging"),
        DEV1("dev1", "dev1"), DEV2("dev2", "dev2"), DEV3("dev3", "dev3"), DEV4("dev4", "dev4"), DEV5("dev5", "dev5"),
        UNDEFINED("undefined", "");

        private final String strValue;
        private final String urlValue;

        private EnvironmentMode(final String strValue, final String urlValue) {
            this.strValue = strValue;
            this.urlValue = urlValue;
        }

        public String getURLValue() {
            return urlValue;
        }

        /**
         * Scans the constants for an exact, case-sensitive match on strValue. Null, "" or an
         * unknown name returns UNDEFINED, because equals(null) is false and no constant has an
         * empty strValue.
         */
        public static EnvironmentMode fromString(final String from) {
            EnvironmentMode ret = UNDEFINED;
            for (EnvironmentMode currEnvModeValue : EnvironmentMode.values()) {
                if (currEnvModeValue.strValue.equals(from)) {
                    ret = currEnvModeValue;
                    break;
                }
            }
            return ret;
        }

        /**
         * Returns strValue, so the value written by storeUserCredentials can be read back with
         * fromString.
         */
        @Override
        public String toString() {
            return this.strValue;
        }
    }
}
