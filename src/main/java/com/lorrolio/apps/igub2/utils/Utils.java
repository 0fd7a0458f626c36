/*
 * Collects app-wide helpers: color and number formatting, device and network checks, Base64 device
 * info, mail intents, constant groups, message types, and AsyncTasks that call App.getXML() off
 * the main thread. Sign-in runs as a chain in which each task's onPostExecute starts the next:
 * AddUser, GetCountNews, GetCountPushs, GetPlayModes, GetUser, then a remote-config version check
 * that calls either startApp or an update dialog on SignInActivity2. Each step holds the activity
 * through a WeakReference and starts the next step only while that reference still resolves. The
 * version check stores a remote value under the Paper key reviewing_version, which setBW later
 * compares against. GetPayments and GetClassifications fill a FRAG_LIST's RecyclerView, and GetApp
 * caches InfoApp in Paper for twelve hours before posting it on EventBus.
 */
package com.lorrolio.apps.igub2.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.lorrolio.apps.igub2.App;
import com.lorrolio.apps.igub2.activities.SignInActivity2;
import com.lorrolio.apps.igub2.fragments.FRAG_LIST;
import com.lorrolio.apps.igub2.objects.Classification;
import com.lorrolio.apps.igub2.objects.InfoApp;
import com.lorrolio.apps.igub2.objects.Payment;
import com.lorrolio.apps.igub2.objects.PlayMode;
import com.lorrolio.apps.igub2.objects.User;
import com.lorrolio.apps.igub2.rvas.RVA_Classification;
import com.lorrolio.apps.igub2.rvas.RVA_Payments;

import io.paperdb.Paper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public final  class Utils
{
    /**
     * Log tag used by getGreen2RedColor.
     */
    private static final String TAG = "Utils";

    public static final String null_avatar = "https://assets.example/cms/resources/images/avatar.png";
    /**
     * Second pipe-separated field of the string built by getInfoMisc.
     */
    public static final String OS = "android";

    public final static int MAX_INTENTS_SETTEST = 4;

    public final static int DELAY_BG = 750;
    public final static int DELAY = 500;

    public static final boolean showImages = true;

    /**
     * Grays the image when ok is true; false clears any filter. The matrix sets each of R, G and B
     * to one third of their sum plus 30 and leaves alpha unchanged, so a pixel (90, 120, 150)
     * becomes about 149 in every channel (0.33 times 360 is 118.8, plus 30). When the Paper value
     * reviewing_version, written by checkVersionFromFirebase, equals the literal 1.0.18, the
     * filter is cleared whatever ok is.
     */
    public static void setBW(ImageView iv, boolean ok)
    {
        if ("1.0.18".equals(Paper.book().read("reviewing_version")))
        {
            iv.setColorFilter(null);
        }
        else if(ok)
        {
            iv.setColorFilter(new ColorMatrixColorFilter(new float[]{
                    0.33f, 0.33f, 0.33f, 0, 30,
                    0.33f, 0.33f, 0.33f, 0, 30,
                    0.33f, 0.33f, 0.33f, 0, 30,
                    0, 0, 0, 1, 0,
            }));
        }
        else
        {
            iv.setColorFilter(null);
        }
    }

    /**
     * Screen names kept as plain strings under a shared tag.
     */
    public static final class TRACKING {
        public final static String TAG = "tracking";

        public final static String MENU_INIT = "Menú inicial";
        public final static String MENU_TOPICS = "Menú topics";
        public final static String MENU_TEST = "Menú test";
        public final static String MENU_CORRECTIONS = "Menu user corrections";
        public final static String MENU_STATISTICS = "Menú user statistics";
    }

    /**
     * Integer identifiers for screens.
     */
    public static final class FRAGMENTS {
        public final static String TAG = "fragment";

        public final static int SPLASH = 0;
        public final static int LICENSE = 1;
        public final static int MENU = 2;
        public final static int TOPICS = 3;
        public final static int GRADE = 3;
        public final static int CORRECTIONS = 4;
        public final static int STATISTICS = 5;
    }

    /**
     * Integer result codes, starting at zero for success.
     */
    public static final class RESULT {
        public final static String TAG = "result";

        public final static int SUCCESS = 0;
        public final static int INTERNET_ERROR = 1;
        public final static int SERVER_ERROR = 2;
        public final static int GPS_ERROR = 3;
        public final static int UNKNOW_ERROR = 4;
    }

    public static final class ACTIONS {
        public final static int NEW_TRAMP_LOCALIZATION = 1;
    }

    public static final class APP {

        public final static String app_igub = "igub";
        public final static String app_igc = "igc";
        public final static String app_ipol = "ipol";
        public final static String app_imossos = "imossos";
        public final static String app_ibomberos = "ibomberos";
        public final static String app_icorreos = "icorreos";
        public final static String app_ibcn = "ibarcelona";
        public final static String app_icnp = "icnp";
        public final static String app_igub2 = "igub2";
    }

    /**
     * Maps value to a color that runs from green through yellow to red as value nears maximum, and
     * returns pure red at or above maximum. With maximum 10 the cutoff is 5: value 2 gives red
     * floor(2/5*255) = 102 and green 255, so rgb(102, 255, 0). Value 7 gives red 255 and green
     * floor((5 - 7 % 5)/5*255) = 153, so rgb(255, 153, 0). Blue is always 0 and the alpha byte
     * comes out fully opaque.
     */
    public static int getGreen2RedColor(float value, int maximum) {
        int val;
        int red;
        int green;
        Log.e(TAG, value + ", " + maximum);
        if (value >= maximum) {
            val = Color.rgb(255, 0, 0);
        } else {
            // higherDecimal is 100/maximum, so increment and cutoff_center below work out to
            // maximum and maximum/2, up to float rounding.
            float higherDecimal = (100f) / maximum;
            float increment = 100 / higherDecimal;
            float percentaje;
            if (value == increment) {
                percentaje = value - 1;
            } else {
                percentaje = value;
            }
            //verde empieza a decaer a partir del 50%
            float cutoff_center = ((100 / higherDecimal) / 2);
            // Below the midpoint, red climbs from 0 while green stays full. From the midpoint on,
            // red stays full and green falls, reaching 255 again exactly at the midpoint because
            // percentaje % cutoff_center is 0 there.
            if (percentaje < cutoff_center) {
                red = (int) Math.round(Math.floor(percentaje / cutoff_center * 255));
                green = 255;
            } else {
                red = 255;
                green = (int) Math.round(Math.floor(((cutoff_center - (percentaje % cutoff_center)) / cutoff_center) * 255));
            }
            val = Color.rgb(red, Math.round(green), Math.round(0));
        }
        return val;
    }

    /**
     * Packs two opposing bytes into an int with no alpha byte. value*255/maximum goes into bits 16
     * to 23 and (maximum - value)*255/maximum into bits 8 to 15. With value 0 and maximum 10 the
     * result is 0x00FF00; with value 10 it is 0xFF0000. Integer division means maximum 0 throws
     * ArithmeticException, and the & 0xff mask wraps any value outside 0..maximum.
     */
    public static int getGreenToRedGradientByValue(int value, int maximum) {
        int green = ((value * 255) / maximum) & 0xff;
        green = green << 16;
        int red = (((maximum - value) * 255) / maximum) & 0xff;
        red = red << 8;
        int blue = 0;
        return red | green | blue;
    }

    /**
     * Treats any package that PackageManager can resolve as installed; only NameNotFoundException
     * is caught, so it alone yields false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getApplicationInfo(packageName, 0);
            // Si no hay excepción, está instalada
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Returns the raw bit pattern of a SecureRandom double as a decimal long. nextDouble lies in
     * [0, 1), so the sign bit is 0 and the string never starts with a minus sign.
     */
    public static String getToken() {
        double rand = new SecureRandom().nextDouble();
        return Long.toString(Double.doubleToLongBits(rand));
    }

    /**
     * Produces os_version|android|device_name device_model|device_uuid; the name and model share
     * one field, separated by a space.
     */
    public static String getInfoMisc()
    {
        return App.getOs_version()+"|"+OS+"|"+App.getDevice_name()+" "+App.getDevice_model()+"|"+App.getDevice_uuid();
    }

    public static String getEncodedInfoMisc()
    {
        return encodeBase64(getInfoMisc());
    }

    /**
     * A null input is encoded as the word emulator. The default charset supplies the bytes, and
     * Base64.DEFAULT wraps long output and ends it with a newline, so callers that need a single
     * line must strip it.
     */
    public static String encodeBase64(String s)
    {
        if(s == null) s = "emulator";
        byte[] data = s.getBytes();
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    // Walks the view hierarchy, descending into every child ViewGroup that is not a TextView; path is not used
    public static void changeFontInViewGroup(ViewGroup parent, String path) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!TextView.class.isAssignableFrom(child.getClass())
                    && ViewGroup.class.isAssignableFrom(child.getClass())) {
                changeFontInViewGroup(((ViewGroup) parent.getChildAt(i)), path);
            }
        }
    }

    // Convert time in milliseconds into hours:minutes:seconds
    public static String getTime(long millis) {
        // Hours are not wrapped at 24, so 90,000,000 ms gives 25:00:00, and 3,725,000 ms gives
        // 01:02:05. Locale.US keeps the digits ASCII whatever the device locale is.
        long second = (millis / 1000) % 60;
        long minute = (millis / (1000 * 60)) % 60;
        long hour = (millis / (1000 * 60 * 60));
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Shows at most three decimals and drops trailing zeros, so 7.5 prints as 7.5 and 3.14159 as
     * 3.142. Because the pattern has no required integer digit, 0.5 prints as .5. The decimal
     * separator follows the default locale.
     */
    public static String getScoreFormat(Double score) {
        DecimalFormat formatter = new DecimalFormat("##.###");
        return formatter.format(score);
    }

    /**
     * Scales dipValue by the display density, so 16 dp on a density-2.0 screen gives 32 px.
     */
    public static float dipToPx(Context context, float dipValue){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipValue,
                metrics);
    }

    /**
     * A null active network means no connection and short-circuits the later calls. Otherwise the
     * network must report both available and connected.
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isAvailable() &&
                connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * new BigDecimal(float) takes the exact binary value before rounding half up at decimalPlace,
     * then converts back to float. For example, 1.25f at one place gives 1.3f. The returned float
     * may still not print as a short decimal.
     */
    public static float RoundDecimal(float value, int decimalPlace) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Strips whitespace only at both ends and keeps interior runs, so "  a  b \n" becomes "a  b".
     * A null str throws NullPointerException.
     */
    public static String realTrim(String str) {
        return str.replaceAll("\\s+$", "") //"Trailing newlines" - they contain "\s" and "\n".
                .replaceAll("^\\s+", ""); //"Leading newlines" - they contain "\s" and "\n".
    }

    /**
     * Builds a mailto URI with each part percent-encoded. The body is appended only when a subject
     * is present, because it follows the ?subject= part with &. ACTION_SENDTO with a mailto URI
     * leaves only mail apps to handle it, and the call throws ActivityNotFoundException when none
     * is installed.
     */
    public static void email(Activity activity, String emailAddress, String subject, String body) throws ActivityNotFoundException
    {
        StringBuilder str = new StringBuilder("mailto:" + Uri.encode(emailAddress));
        if (subject != null)
        {
            str.append("?subject=");
            str.append(Uri.encode(subject));
            if (body != null)
            {
                str.append("&body=");
                str.append(Uri.encode(body));
            }
        }
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(str.toString())));
    }

    /**
     * A minimum fetch interval of one second makes each call fetch fresh remote values rather than
     * reuse cached ones. A successful fetch only hides the progress dialog, and a failure starts
     * the app if the activity is still referenced. The success path casts to SignInActivity2, so
     * the activity must be of that type.
     */
    private static void checkVersionIsReviewingFromFirebase(WeakReference<AppCompatActivity> activity)
    {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(1)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings);
        // The complete listener is bound to the activity, so the Tasks API removes it when that
        // activity stops; the failure listener has no such binding and checks the activity itself.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(activity.get(), new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    ((SignInActivity2)activity.get()).hideProgressDialog();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (activity.get() != null) ((SignInActivity2)activity.get()).startApp();
            }
        });
    }

    /**
     * Last step of the sign-in chain, reached from GetUser. The activity must be a
     * SignInActivity2, because every outcome calls its methods. If the task completes
     * unsuccessfully without reaching the failure listener, neither startApp nor a dialog is
     * called.
     */
    private static void checkVersionFromFirebase(WeakReference<AppCompatActivity> activity)
    {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(1)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings);
        // The complete listener is bound to the activity, so the Tasks API removes it when that
        // activity stops; the failure listener has no such binding and checks the activity itself.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(activity.get(), new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    // Reads the remote version, the express flag and the reviewing value. Missing
                    // keys come back as the library's defaults.
                    String vr = mFirebaseRemoteConfig.getString("android_icnp_version");
                    boolean express = mFirebaseRemoteConfig.getBoolean("android_icnp_express");
                    String reviewing = mFirebaseRemoteConfig.getString("android_icnp_reviewing");

                    Log.e(Utils.class.getSimpleName(), "android_icnp_version " + vr);
                    Log.e(Utils.class.getSimpleName(), "android_icnp_express " + express);
                    Log.e(Utils.class.getSimpleName(), "android_icnp_reviewing " + reviewing);
                    // Stored before any branch so that setBW sees the new reviewing value even
                    // when an update dialog is shown. The progress dialog is then hidden for every
                    // outcome.
                    Paper.book().write("reviewing_version", reviewing);
                    ((SignInActivity2)activity.get()).hideProgressDialog();
                    // An empty remote version starts the app. When VersionHelper.compare reports
                    // -1 between the literal 1.0.18 and the remote version, the express flag picks
                    // NEW_VERSION_EXPRESS or NEW_VERSION. Any other result starts the app.
                    if (TextUtils.isEmpty(vr)) {
                        ((SignInActivity2) activity.get()).startApp();
                    }
                    //si la versión es inferior y el express está activo
                    else if (VersionHelper.compare("1.0.18", vr) == -1 && express) {
                        ((SignInActivity2) activity.get()).showMyDialog(DIALOG.NEW_VERSION_EXPRESS, vr);
                    } else if (VersionHelper.compare("1.0.18", vr) == -1 && !express) {
                        ((SignInActivity2) activity.get()).showMyDialog(DIALOG.NEW_VERSION, vr);
                    } else {
                        ((SignInActivity2) activity.get()).startApp();
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (activity.get() != null) ((SignInActivity2)activity.get()).startApp();
            }
        });
    }

    /**
     * First step of the sign-in chain. It passes token, pushId and language on to GetCountNews.
     */
    public static class AddUser extends AsyncTask<Void, Void, Boolean>
    {
        private WeakReference<AppCompatActivity> activity;
        private String token, pushId, language;

        public AddUser(AppCompatActivity activity, String token, String push, String language)
        {
            this.activity = new WeakReference<AppCompatActivity>(activity);
            this.token = token;
            this.pushId = push;
            this.language = language;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            Boolean result = null;
            // A null result stands both for an activity already gone and for a null reply from
            // addUser. onPostExecute treats the two cases the same way.
            if(activity.get() != null) result = App.getXML().addUser(token, pushId);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The error dialog is shown only when the activity is alive, not finishing, not
            // destroyed and flagged visible, so nothing is shown while it sits in the background.
            // Any non-null result, true or false, continues the chain.
            if (result == null) {
                if(activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed() && ((SignInActivity2)activity.get()).isVisible)
                {
                    ((SignInActivity2)activity.get()).hideProgressDialog();
                    ((SignInActivity2)activity.get()).showMyDialog(DIALOG.ERROR_USER, User.getInstance().message_error);
                }
            } else {
                if(activity.get() != null) new GetCountNews(activity.get(), language, token, pushId).execute();
            }
        }
    }

    /**
     * Fifth step of the sign-in chain, started by GetPlayModes. On success it hands the same weak
     * reference to checkVersionFromFirebase.
     */
    public static class GetUser extends AsyncTask<Void, Void, Boolean>
    {
        private WeakReference<AppCompatActivity> activity;
        private String token, pushId;

        public GetUser(AppCompatActivity activity, String token, String push)
        {
            this.activity = new WeakReference<AppCompatActivity>(activity);
            this.token = token;
            this.pushId = push;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... v) {
            return App.getXML().getUser(token, pushId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Nothing happens, not even hiding the progress dialog, unless the activity is alive,
            // not finishing and flagged visible.
            if(activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed() && ((SignInActivity2)activity.get()).isVisible)
            {
                if (!result) {
                    Log.e("getUser_error", result.toString());
                    ((SignInActivity2) activity.get()).hideProgressDialog();
                    ((SignInActivity2) activity.get()).showMyDialog(DIALOG.ERROR_USER, User.getInstance().message_error);
                } else {
                    Log.e("getUser", result.toString());
                    checkVersionFromFirebase(activity);
                }
            }
        }
    }

    public static class GetPayments extends AsyncTask<Void, Void, ArrayList<Payment>>
    {
        private WeakReference<Fragment> fragment;
        private WeakReference<RecyclerView> recyclerView;
        private String token, pushId;

        public GetPayments(Fragment fragment, RecyclerView recyclerView, String token, String push)
        {
            this.fragment = new WeakReference<Fragment>(fragment);
            this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
            this.token = token;
            this.pushId = push;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Resolves the language from the fragment's context on the worker thread. It returns null
         * when the fragment is gone or detached, and onPostExecute then treats that as an empty
         * list.
         */
        @Override
        protected ArrayList<Payment> doInBackground(Void... v) {
            //language
            if(fragment.get() != null && fragment.get().getContext() != null) {
                String language = LocaleHelper.getLanguage(fragment.get().getContext());
                return App.getXML().getPayments(language, token, pushId);
            }
            else return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Payment> result) {
            super.onPostExecute(result);
            // The fragment must be a FRAG_LIST and the RecyclerView's adapter an RVA_Payments.
            // Null or empty results show the empty state instead of updating the adapter.
            // hideLoading runs in both cases.
            if(fragment.get() != null && fragment.get().getContext() != null) {
                if (result != null && result.size() > 0) {
                    ((RVA_Payments) recyclerView.get().getAdapter()).update(result);
                } else {
                    ((FRAG_LIST) fragment.get()).showEmpty();
                }

                ((FRAG_LIST) fragment.get()).hideLoading();
            }
        }
    }

    /**
     * Second step of the sign-in chain. It asks for the news count since App.getLastNewsAccess().
     */
    public static class GetCountNews extends AsyncTask<Void, Void, Integer>
    {
        private WeakReference<AppCompatActivity> activity;
        private String language, token, pushId;

        public GetCountNews(AppCompatActivity activity, String language, String token, String push)
        {
            this.activity = new WeakReference<AppCompatActivity>(activity);
            this.token = token;
            this.pushId = push;
            this.language = language;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Integer doInBackground(Void... v) {
            return App.getXML().getCountNews(App.getLastNewsAccess(), token, pushId);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The count is stored in the User singleton whatever it is. The chain then moves on to
            // GetCountPushs without checking the result.
            User.getInstance().count_news = result;
            Log.e("COUNT NEWS", User.getInstance().count_news + ".");
            if(activity.get() != null) new GetCountPushs(activity.get(), language, token, pushId).execute();
        }
    }

    /**
     * Third step of the sign-in chain. Pushes are counted since App.getLastPushsAccess() in the
     * given language.
     */
    public static class GetCountPushs extends AsyncTask<Void, Void, Integer>
    {
        private WeakReference<AppCompatActivity> activity;
        private String language, token, pushId;

        public GetCountPushs(AppCompatActivity activity, String language, String token, String push)
        {
            this.activity = new WeakReference<AppCompatActivity>(activity);
            this.token = token;
            this.pushId = push;
            this.language = language;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Integer doInBackground(Void... v) {
            return App.getXML().getCountPushs(App.getLastPushsAccess(), language, token, pushId);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            User.getInstance().count_pushs = result;
            // Language is not passed on, because GetPlayModes resolves its own from the activity.
            if(activity.get() != null) new GetPlayModes(activity.get(), token, pushId).execute();
        }
    }

    /**
     * Fourth step of the sign-in chain. It loads play modes for the activity's language.
     */
    public static class GetPlayModes extends AsyncTask<Void, Void, ArrayList<PlayMode>>
    {
        private WeakReference<AppCompatActivity> activity;
        private String token, pushId;

        public GetPlayModes(AppCompatActivity activity, String token, String push)
        {
            this.activity = new WeakReference<AppCompatActivity>(activity);
            this.token = token;
            this.pushId = push;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<PlayMode> doInBackground(Void... v) {
            // Runs on the worker thread and reads the activity without a null check, so it depends
            // on the activity still being referenced.
            String language = LocaleHelper.getLanguage(activity.get());
            return App.getXML().getPlayModes(language, token, pushId);
        }


        @Override
        protected void onPostExecute(ArrayList<PlayMode> result) {
            super.onPostExecute(result);

            // A null list stops the chain with an ERROR_USER dialog. Otherwise the list replaces
            // User.playModes before GetUser starts.
            if (result == null) {
                Log.e("GetPlayModes", "error");
                if (activity.get() != null) {
                    ((SignInActivity2) activity.get()).hideProgressDialog();
                    ((SignInActivity2) activity.get()).showMyDialog(DIALOG.ERROR_USER, User.getInstance().message_error);
                }
            } else {
                User.getInstance().playModes = result;
                Log.e("GetPlayModes", User.getInstance().playModes + ".");
                if(activity.get() != null) new GetUser(activity.get(), token, pushId).execute();
            }
        }
    }

    /**
     * Loads a classification list into a FRAG_LIST's RecyclerView, whose adapter must be an
     * RVA_Classification. The empty and loading handling matches GetPayments.
     */
    public static class GetClassifications extends AsyncTask<Integer, Void, ArrayList<Classification>>
    {
        private WeakReference<Fragment> fragment;
        private WeakReference<RecyclerView> recyclerView;
        private String token, pushId;
        int interval;

        public GetClassifications(Fragment fragment, RecyclerView recyclerView, int interval, String token, String push)
        {
            this.fragment = new WeakReference<Fragment>(fragment);
            this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
            this.interval = interval;
            this.token = token;
            this.pushId = push;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<Classification> doInBackground(Integer... v) {
            // The query takes its two values from the execute arguments, not from the interval
            // field, so callers must pass at least two Integers. For example, execute(3, 7) sends
            // "3" and "7" in that order. Fewer arguments throw ArrayIndexOutOfBoundsException on
            // the worker thread.
            return App.getXML().getClassificationByModuleInterval(String.valueOf(v[0]), String.valueOf(v[1]), token, pushId);
        }

        @Override
        protected void onPostExecute(ArrayList<Classification> result) {
            super.onPostExecute(result);

            if(fragment.get() != null && fragment.get().getContext() != null) {

                if (result != null && result.size() > 0) {

                    ((RVA_Classification) recyclerView.get().getAdapter()).update(result);
                } else {
                    ((FRAG_LIST) fragment.get()).showEmpty();
                }

                ((FRAG_LIST) fragment.get()).hideLoading();
            }
        }
    }

    /**
     * Fetches app info and reconciles it with the copy cached in Paper under the key InfoApp. If
     * event is true, the chosen copy is posted on the default EventBus. A null fetch leaves the
     * cache untouched and posts nothing.
     */
    public static class GetApp extends AsyncTask<Void, Void, InfoApp>
    {
        private WeakReference<AppCompatActivity> activity;
        private boolean event;

        public GetApp(AppCompatActivity activity, boolean event)
        {
            this.activity = new WeakReference<AppCompatActivity>(activity);
            this.event = event;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected InfoApp doInBackground(Void... v)
        {
            return App.getXML().getApp();
        }


        @Override
        protected void onPostExecute(InfoApp result) {
            super.onPostExecute(result);


            if (result != null) {
                InfoApp infoApp;
                InfoApp infoAppP = Paper.book().read("InfoApp");
                // A cache with no backgrounds counts as missing and is replaced at once, stamped
                // with the current time.
                if (infoAppP != null && infoAppP.getBgs().size() > 0)
                {
                    //comprobar qué tiempo tiene la infoApp de paper, si han pasado más de 12 horas, la actualizo
                    long twelved_hours = 1000 * 60 * 60 * 12;
                    // Twelve hours is 43,200,000 ms, which fits in an int. A cached copy 5 hours
                    // old is kept and the fresh result is discarded. One 13 hours old is replaced
                    // by the fresh result with a new timestamp.
                    if (System.currentTimeMillis() - infoAppP.getTimestamp() > twelved_hours)
                    {
                        result.setTimestamp(System.currentTimeMillis());
                        Paper.book().write("InfoApp", result);
                        infoApp = result;
                    } else {
                        infoApp = infoAppP;
                    }
                } else {
                    result.setTimestamp(System.currentTimeMillis());
                    Paper.book().write("InfoApp", result);
                    infoApp = result;
                }

                // Subscribers receive the cached copy when it is still fresh, not the one just
                // fetched.
                if (event) EventBus.getDefault().post(infoApp);
            }
        }
    }

    /**
     * Integer dialog identifiers. The sign-in steps pass ERROR_USER, NEW_VERSION and
     * NEW_VERSION_EXPRESS to SignInActivity2.showMyDialog.
     */
    public final static class DIALOG {

        public final static int AUTH_ERROR = 1;
        public final static int NO_NET = 2;
        public final static int MODULE_ERROR = 3;
        public final static int PRO_ERROR = 4;
        public final static int TEST_TIME_OUT = 21;
        public final static int TEST_FINISHED = 22;
        public final static int TEST_Q = 9;
        public final static int TEST_T = 10;
        public final static int TEST_M = 11;
        public final static int TEST_COMPLETED = 20;

        public final static int LANGUAGE = 60;
        public final static int TRANSFER_IMOSSOS = 401;
        public final static int TRANSFER_IGUB = 402;
        public final static int TRANSFER_IPOL = 403;
        public final static int TRANSFER_ICNP = 405;

        public final static int NEWSLETTER_DIALOG = 500;

        public final static int TEST_0 = 600;
        public final static int TEST_10 = 601;
        public final static int QUESTION_INFO_DIALOG = 700;

        public final static int MODULE_ERROR_RENEW = 12;
        public final static int MODULE_ERROR_OFFER = 13;
        public final static int MODULE_ERROR_RENEW_OFFER = 14;
        public final static int MODULE_ERROR_SHOW_PREVIEW = 15;
        public final static int FILTER = 40;

        public final static int NOTIFICATION = 70;

        public final static int NO_BONOS = 90;
        public final static int NEW_VERSION = 80;
        public final static int NEW_VERSION_EXPRESS = 90;
        public final static int EXPIRE_SOON = 81;
        public final static int EXPIRE_SOON_OFFER = 86;
        public final static int EXPERIMENTAL_CAN = 84;
        public final static int EXPERIMENTAL_CANT = 85;
        public final static int IMPUGN = 82;
        public final static int SIGN_OUT = 83;

        public final static int BONOS = 91;
        public final static int LIBROS = 87;

        public final static int WORKING = 999;
        public final static int WORKING_MODULE = 998;

        public final static int DEBUG = 50;
        public final static int ERROR_USER = 1000;
        public final static int FILE_DOWNLOADED = 8500;
        public final static int FILE_NOT_DOWNLOADED = 8510;
        public final static int FILE_DOWNLOADING = 8520;
    }

    public static class MyDate {

        /**
         * Keeps only the day, month and year of a dd/MM/yyyy HH:mm:ss string. Input that cannot be
         * parsed as that pattern yields the literal string error rather than an exception.
         */
        public static String getDate(String paramDate) {
            String finalDate;
            SimpleDateFormat srcFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            SimpleDateFormat dstFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            try {
                finalDate = dstFormat.format(srcFormat.parse(paramDate));
            } catch (ParseException e) {
                finalDate = "error";
            }
            return finalDate;
        }
    }

    /**
     * Marker classes with no fields; only their type carries meaning to a receiver.
     */
    public static class MessageEventNormal {
    }

    public static class MessageEventStealth {
    }

    public static class MessageEventAvatar {
    }

    public static class MessageEventAlias {
    }

    public static class SendAllMediaIsStopped {
    }

    public static class SendMediaKilled {
    }

    public static class SendKillService {
    }

    public static class SendClearExo {
    }

    /**
     * Carries the position of a tapped media item.
     */
    public static class SendClicMediaItemPosition {

        public int position;
        public SendClicMediaItemPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Pairs a media item with its position. The same shape is used for the buffering and the
     * playing messages.
     */
    public static class SendNewMediaIsBuffering {

        public MediaItem mediaItem;
        public int position;
        public SendNewMediaIsBuffering(MediaItem mediaItem, int position)
        {
            this.mediaItem = mediaItem;
            this.position = position;
        }
    }

    public static class SendNewMediaIsPlaying {

        public MediaItem mediaItem;
        public int position;
        public SendNewMediaIsPlaying(MediaItem mediaItem, int position)
        {
            this.mediaItem = mediaItem;
            this.position = position;
        }
    }

    public static class SendModulesReady {
    }

    /**
     * Carries a notification type as a plain string.
     */
    public static class NotificationEvent {

        public String type;
        public NotificationEvent(String type) {

            this.type = type;
        }
    }

    /**
     * Shared formatters built with the default locale at class load. SimpleDateFormat keeps
     * mutable state during parse and format, so each of these must be used from one thread at a
     * time.
     */
    public static final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy, HH:mm", Locale.getDefault());
    public static final SimpleDateFormat format_2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat format_3 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    public static final SimpleDateFormat format_4 = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
    public static final SimpleDateFormat format_5 = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
    public static final SimpleDateFormat format_hour = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static final SimpleDateFormat format_docs = new SimpleDateFormat("dd/MM, HH:mm", Locale.getDefault());
}
