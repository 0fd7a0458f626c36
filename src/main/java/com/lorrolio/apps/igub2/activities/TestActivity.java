/*
 * Runs one timed test. The Test passed in the launching Intent goes into a TestViewModel, and each
 * of its questions is shown as a FRAG_QUESTION page in a ViewPager2. A countdown updates the clock
 * and the donut progress once a second and writes the remaining time back into the Test. Question
 * fragments, the options menu, the back button and the timer's end all lead into a chain of
 * non-cancelable dialogs, and the button callbacks of those dialogs decide whether the Test is
 * returned with RESULT_OK or the activity closes with RESULT_CANCELED. Progress flags live in the
 * static DATA holder and are saved to and restored from the instance Bundle, so a time-out that
 * happens while the activity is hidden can be shown on the next onResume.
 */
package com.lorrolio.apps.igub2.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.fragments.FRAG_DIALOG;
import com.lorrolio.apps.igub2.fragments.FRAG_DIALOG_2;
import com.lorrolio.apps.igub2.fragments.FRAG_QUESTION;
import com.lorrolio.apps.igub2.objects.InfoApp;
import com.lorrolio.apps.igub2.objects.Test;
import com.lorrolio.apps.igub2.objects.User;
import com.lorrolio.apps.igub2.ui.DepthPageTransformer;
import com.lorrolio.apps.igub2.utils.LocaleHelper;
import com.lorrolio.apps.igub2.utils.Utils;
import com.lorrolio.apps.igub2.viewmodels.TestViewModel;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the listener interfaces of both dialog fragment types and of the question pages, so
 * those fragments call back into this activity.
 */
public class TestActivity extends AppCompatActivity implements
    /* interfaces */  FRAG_DIALOG_2.OnFragmentDialogInteractionListener,
   /* interfaces */  FRAG_QUESTION.OnQuestionFragmentInteractionListener,
      /* interfaces */  FRAG_DIALOG.OnFragmentDialogInteractionListener {

    @SuppressWarnings("FieldCanBeLocal")
    private final static String TAG = "TestActivity";

    public static String POSITION = "POSITION";


    /* VIEWS */
    RelativeLayout main_layout;
    RelativeLayout bg_transp;
    private ImageView background;
    private ImageView logo;

    private DonutProgress progressBar;
    private TextView timer;
    private TextView n_question;
    /* COUNT DOWN TIMER */
    private MyCountDownTimer countDownTimer;
    /* test */
    private TestViewModel testModel;
    /* adapter pager */
    private ViewPager2 mViewPager;
    /* intersticial */
    private InterstitialAd mInterstitialAd;

    /**
     * Receives the result of TestOptionsFloatingActivity, which is launched from the search menu
     * item. Only a RESULT_OK result that carries extras moves the pager, and getInt returns 0 when
     * the "position" key is absent, so such a result jumps to the first question. The launcher is
     * registered at field initialisation, because the Activity Result API requires registration
     * before the activity is started.
     */
    ActivityResultLauncher<Intent> MapTestResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result !=null && result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getExtras() !=null){
                    int position = result.getData().getExtras().getInt("position");
                    // Changing the page fires onPageSelected, which copies the new position into
                    // the Test and refreshes the counter text.
                    mViewPager.setCurrentItem(position, true);
                }
            });

    /***********************************/
    /**
     * INTERFACES LISTENERS
     ******************************/
    @Override
    public void onQuestionFragmentInteraction(boolean canGoNext, boolean finish) {
        // A finish request takes priority over canGoNext and opens the TEST_COMPLETED confirmation
        // instead of moving to another page.
        if (finish) {
            onFinish();
        } else {
            if (canGoNext) {
                // Advances the Test's stored position first and then moves the pager to it;
                // onPageSelected writes the same value again. The hidden info-click counter
                // restarts for the new question.
                testModel.getTest().setPosition(testModel.getTest().getPosition() + 1);
                mViewPager.setCurrentItem(testModel.getTest().getPosition(), true);
                question_click = 0;
            }
        }

    }


    /**
     * Counts clicks on the current question for the hidden info dialog. It is reset when the
     * fragment callback advances the question and when the dialog opens.
     */
    private int question_click;

    @Override
    public void onQuestionClick() {
        // The dialog opens on the eleventh click. Clicks one to ten raise the counter from 0 to 10
        // in the else branch, and the next click finds it at 10, resets it and shows the current
        // question's created_at and updated_at formatted into the info text.
        if (question_click == 10) {
            question_click = 0;
            showMyDialog(Utils.DIALOG.QUESTION_INFO_DIALOG,
                    getText(R.string.alert_question_info_title).toString(),
                    String.format(Locale.getDefault(), getText(R.string.alert_question_info_text).toString(), testModel.getTest().getQuestions().get(mViewPager.getCurrentItem()).created_at, testModel.getTest().getQuestions().get(mViewPager.getCurrentItem()).updated_at),
                    true, null, getText(R.string.alert_question_info_ok).toString(), null);
        } else {
            question_click++;
        }
    }

    /*
         *
         * LOCALE
     ******************************************/
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper before the activity uses it, so resources
        // such as the dialog texts are resolved against the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }


    //BUNDLE STATUS

    private static class DATA {
        /**
         * Short Bundle keys for the static flags below. Because the flags are static, their values
         * outlive a single activity instance. onCreate overwrites every flag except isVisible from
         * the saved Bundle, and onSaveInstanceState writes them back under these keys.
         */
        public static final String STATE_isTestGet = "aa";
        public static final String STATE_isTestStarted = "bb";
        public static final String STATE_isTestFinished = "cc";
        public static final String STATE_isPendingShowTimeOutAlert = "kk";
        public static final String STATE_isPendingCloseTimeOutAlert = "ll";
        public static final String STATE_isPendingCloseTestFinish = "zz";
        public static final String STATE_isPaused = "ww";
        /**
         * True between onResume and onPause and never saved. finishTestTimeOut uses it to decide
         * whether the time-out dialog can be shown at once.
         */
        public static boolean isVisible;
        //
        public static boolean isTestStarted;
        public static boolean isTestFinished;
        /**
         * These flags carry a time-out across a pause. isPendingShowTimeOutAlert makes onResume
         * show TEST_TIME_OUT, and isPendingCloseTestFinish makes it first dismiss an open
         * TEST_COMPLETED dialog. isPendingCloseTimeOutAlert is set while the time-out dialog is up
         * and is cleared by either of its buttons.
         */
        public static boolean isPendingShowTimeOutAlert;
        public static boolean isPendingCloseTimeOutAlert;
        public static boolean isPendingCloseTestFinish;
        public static boolean isPaused;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /*
     *
     * CREATOR
     ***********************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getResources().getInteger(R.integer.mode_snapshots);

        // Registered before anything can post an InfoApp, so onMessageEvent can receive the
        // background data requested further down; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);

        setContentView(R.layout.test);

        // RESTORE SAVED STATUS
        DATA.isTestStarted = savedInstanceState != null && savedInstanceState.getBoolean(DATA.STATE_isTestStarted, false);
        // Each flag falls back to false on a fresh launch, because the && short-circuits when
        // savedInstanceState is null; values left by an earlier instance are therefore always
        // replaced.
        DATA.isTestFinished = savedInstanceState != null && savedInstanceState.getBoolean(DATA.STATE_isTestFinished, false);
        DATA.isPendingShowTimeOutAlert = savedInstanceState != null && savedInstanceState.getBoolean(DATA.STATE_isPendingShowTimeOutAlert, false);
        DATA.isPendingCloseTimeOutAlert = savedInstanceState != null && savedInstanceState.getBoolean(DATA.STATE_isPendingCloseTimeOutAlert, false);
        DATA.isPendingCloseTestFinish = savedInstanceState != null && savedInstanceState.getBoolean(DATA.STATE_isPendingCloseTestFinish, false);
        DATA.isPaused = savedInstanceState != null && savedInstanceState.getBoolean(DATA.STATE_isPaused, false);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /*
         *
         * Views
         ************************************************/
        main_layout = findViewById(R.id.main_layout);
        bg_transp = findViewById(R.id.bg_transp);
        TextView title = findViewById(R.id.title);
        background = findViewById(R.id.background);
        logo = findViewById(R.id.logo_image);
        progressBar = findViewById(R.id.progressbar);
        n_question = findViewById(R.id.n_question);
        timer = findViewById(R.id.timer);
        timer.setVisibility(View.GONE);

        // Every branch that lacks a bundle, a Test or a non-empty topic_text closes with
        // RESULT_CANCELED. In those cases mViewPager and countDownTimer stay null, and testModel
        // also stays null when there is no bundle.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // Scoped to this activity through ViewModelProvider and shared with the pager adapter
            // created below.
            testModel = new ViewModelProvider(this).get(TestViewModel.class);
            testModel.setTest((Test) bundle.getSerializable("test"));

            // TEST

            if (testModel.getTest() != null) {
                //
                if (!TextUtils.isEmpty(testModel.getTest().topic_text)) {
                    // TITLE
                    title.setText(testModel.getTest().topic_text);
                    // POSITION
                    n_question.setText(String.format(Locale.getDefault(), "%d / %d ", 1, testModel.getTest().getQuestions().size()));
                    // ADAPTER + TEST
                    MyPagerAdapter mPagerAdapter = new MyPagerAdapter(this, testModel);
                    // The counter text above is set to question 1 before the pager exists;
                    // onPageSelected later rewrites it from the pager's own position.
                    mViewPager = findViewById(R.id.container);
                    mViewPager.setAdapter(mPagerAdapter);
                    // Keeps up to three pages on each side of the current one alive, so nearby
                    // question fragments already exist when the user swipes.
                    mViewPager.setOffscreenPageLimit(3);
                    mViewPager.setPageTransformer(new DepthPageTransformer());

                    mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                        }

                        @Override
                        public void onPageSelected(int position) {
                            super.onPageSelected(position);
                            Log.e(TAG, "onPageSelected");
                            // Swipes and programmatic moves both land here, so the Test's position
                            // follows the visible page. The counter is 1-based: with 20 questions,
                            // position 0 reads "1 / 20" and position 19 reads "20 / 20".
                            testModel.getTest().setPosition(position);
                            n_question.setText(String.format(Locale.getDefault(), "%d / %d", testModel.getTest().getPosition() + 1, testModel.getTest().getQuestions().size()));
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                            super.onPageScrollStateChanged(state);
                        }
                    });

                    // CREATE TIMER
                    countDownTimer = new MyCountDownTimer(testModel.getTest().getMillisUntilFinished(), 1000);
                    // The countdown starts from the Test's stored remaining millis rather than
                    // from total_time, so a Test that already carries a reduced value resumes from
                    // it. total_time is a whole number of seconds held as a string, hence the
                    // parseInt and the factor of 1000 in this log.
                    Log.e(TAG, "MILLIS TOTAL : " + Integer.parseInt(testModel.getTest().total_time) * 1000);
                    Log.e(TAG, "MILLIS UNITIL: " + testModel.getTest().getMillisUntilFinished());

                    // SET PROGRESSBAR
                    progressBar.setPrefixText("");
                    progressBar.setSuffixText("");
                    // Donut units are seconds: max is total_time, and progress starts at the
                    // remaining millis divided by 1000. With total_time "600" and 600000 ms
                    // remaining, the donut starts full at 600 of 600, and each tick then subtracts
                    // one.
                    progressBar.setMax(Integer.parseInt(testModel.getTest().total_time));
                    progressBar.setProgress(testModel.getTest().getMillisUntilFinished() / 1000f);

                    // LOGO
                    Glide.with(this)
                            .load(R.drawable.ic_launcher_round_ok)
                            .into(logo);


                    // Reads the cached InfoApp from the Paper store. When none is stored,
                    // Utils.GetApp is executed instead, and the background is loaded by
                    // onMessageEvent when an InfoApp is posted on the bus.
                    InfoApp infoApp = Paper.book().read("InfoApp", null);


                    // BG RANDOM
                    if (infoApp == null)
                        new Utils.GetApp(this, true).execute();
                    else loadBg(infoApp);

                    // START TEST, unless the saved state says it already finished or timed out
                    if (!DATA.isTestFinished) startTest();

                } else {
                    // SEMBLA QUE NO PASA CAMBIOS
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            } else {
                // SEMBLA QUE NO PASA CAMBIOS
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

        } else {
            // SEMBLA QUE NO PASA CAMBIOS
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        // Banners are requested only when the mode_snapshots integer resource is not 1. The
        // interstitial is loaded in every case, so it can be ready by the time the user confirms
        // the test is finished.
        if (getResources().getInteger(R.integer.mode_snapshots) != 1)
            showBanner();

        loadInterstitial();

    }

    /**
     * Shows the interstitial only if loadInterstitial has already delivered one; otherwise it logs
     * and the flow continues without an ad. The gate mirrors loadInterstitial: either the stored
     * "reviewing_version" value equals the literal, or User.getInstance().algunComprat() returns
     * false.
     */
    private void showInterstitial() {
        if ("1.0.18".equals(Paper.book().read("reviewing_version"))) {
            if (mInterstitialAd != null) {
                mInterstitialAd.show(this);
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
        } else {
            if (!User.getInstance().algunComprat()) {
                if (mInterstitialAd != null) {
                    mInterstitialAd.show(this);
                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.");
                }
            }
        }
    }

    /**
     * Both branches load the same ad unit with the same callback. mInterstitialAd is set on
     * success and cleared on failure, and it stays null when neither condition holds, so
     * showInterstitial then shows nothing.
     */
    private void loadInterstitial() {
        if ("1.0.18".equals(Paper.book().read("reviewing_version"))) {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(this, getString(R.string.ad_mob_banner_test_finish_id), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.
                            mInterstitialAd = interstitialAd;
                            Log.i("TestActivity", "onAdLoaded");

                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // Handle the error
                            Log.i("TestActivity", loadAdError.getMessage());
                            mInterstitialAd = null;
                        }
                    });
        } else {
            if (!User.getInstance().algunComprat()) {
                AdRequest adRequest = new AdRequest.Builder().build();

                InterstitialAd.load(this, getString(R.string.ad_mob_banner_test_finish_id), adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                // The mInterstitialAd reference will be null until
                                // an ad is loaded.
                                mInterstitialAd = interstitialAd;
                                Log.i("TestActivity", "onAdLoaded");

                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                // Handle the error
                                Log.i("TestActivity", loadAdError.getMessage());
                                mInterstitialAd = null;
                            }
                        });
            }
        }
    }

    /**
     * Uses the same two conditions as the interstitial methods. When either holds, the AdView gets
     * a logging listener and a request and is made visible; otherwise it is set INVISIBLE, which
     * keeps its layout space.
     */
    private void showBanner() {

        if ("1.0.18".equals(Paper.book().read("reviewing_version"))) {
            AdView adView = findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.e("TAG", "Loaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Log.e("TAG", "Ad failed: " + adError.toString());
                }

                @Override
                public void onAdOpened() {
                    Log.e("TAG", "Opened");
                }

                @Override
                public void onAdClicked() {
                    Log.e("TAG", "Clicked");
                }

                @Override
                public void onAdClosed() {
                    Log.e("TAG", "closed");
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            adView.setVisibility(View.VISIBLE);
        } else {
            if (!User.getInstance().algunComprat()) {
                AdView adView = findViewById(R.id.adView);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.e("TAG", "Loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.e("TAG", "Ad failed: " + adError.toString());
                    }

                    @Override
                    public void onAdOpened() {
                        Log.e("TAG", "Opened");
                    }

                    @Override
                    public void onAdClicked() {
                        Log.e("TAG", "Clicked");
                    }

                    @Override
                    public void onAdClosed() {
                        Log.e("TAG", "closed");
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                adView.setVisibility(View.VISIBLE);
            } else {
                AdView adView = findViewById(R.id.adView);
                adView.setVisibility(View.INVISIBLE);
            }
        }
    }



    /*
     *
     * CONFIGURATION CHANGE
     */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        stopTimer();
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Picks one background at random: nextInt(size) yields an index from 0 to size - 1, so with 5
     * backgrounds any index from 0 to 4 can be chosen. getBgs() must not be empty, because
     * Random.nextInt throws for a bound of 0. The cross-fade lasts Utils.DELAY_BG, and both
     * listener callbacks return false, which leaves Glide's default handling of the target in
     * place.
     */
    private void loadBg(InfoApp inf) {
        Glide.with(this)
                .load(inf.getBgs().get(new Random().nextInt(inf.getBgs().size())))
                .transition(DrawableTransitionOptions.withCrossFade(Utils.DELAY_BG))
                .apply(RequestOptions.centerCropTransform())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(background);

    }

    /***********************************/
    /**
     * EVENT BUS
     ******************************/


    // Called on the UI thread when an InfoApp is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InfoApp event) {

        // Runs on the main thread for each posted InfoApp, so the background may be reloaded, with
        // a new random pick, more than once.
        if (event != null) {
            loadBg(event);

        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same flags that onCreate reads back. isVisible is left out because onResume
        // sets it again.
        outState.putBoolean(DATA.STATE_isTestStarted, DATA.isTestStarted);
        outState.putBoolean(DATA.STATE_isTestFinished, DATA.isTestFinished);
        outState.putBoolean(DATA.STATE_isPendingShowTimeOutAlert, DATA.isPendingShowTimeOutAlert);
        outState.putBoolean(DATA.STATE_isPendingCloseTimeOutAlert, DATA.isPendingCloseTimeOutAlert);
        outState.putBoolean(DATA.STATE_isPendingCloseTestFinish, DATA.isPendingCloseTestFinish);
        outState.putBoolean(DATA.STATE_isPaused, DATA.isPaused);
    }


    /***********************************/
    /**
     * RESTORE STATE
     ******************************/
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /***********************************/
    /**
     * OPTIONS MENU
     ******************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_test, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here, including the Home/Up button.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_finish:
                // The finish item only asks for confirmation; the test is ended in
                // onDialogPositiveClick.
                showMyDialog(Utils.DIALOG.TEST_COMPLETED);
                return true;
            case R.id.action_search:
                // Opens the options screen with the whole Test and the current position; the
                // chosen position comes back through MapTestResultLauncher.
                Intent intent = new Intent(this, TestOptionsFloatingActivity.class);

                Bundle bundle = new Bundle();
                bundle.putInt("from", 36);
                bundle.putSerializable("test", testModel.getTest());
                bundle.putInt("my_position", testModel.getTest().getPosition());
                intent.putExtras(bundle);

                MapTestResultLauncher.launch(intent);
                return true;
            case android.R.id.home:
                // Up behaves like back, so before the test is finished it also leads to the
                // confirmation dialog.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /***********************************/
    /**
     * FINISH TEST
     ******************************/
    private void onFinish() {
        // Shared entry for ending the test from the question pages and the back button. It only
        // shows the TEST_COMPLETED dialog, and that dialog's positive button is what calls
        // finishTest.
        showMyDialog(Utils.DIALOG.TEST_COMPLETED);
    }

    /***********************************/
    /**
     * GET TIME AS FORMATED STRING
     ******************************/
    @SuppressLint("DefaultLocale")
    public String getTime(long millis) {
        // Formats the time as minutes and seconds and discards hours. For 3725000 ms, toMinutes
        // gives 62, and subtracting 60 for one hour leaves 2. toSeconds gives 3725, and
        // subtracting 62 * 60 = 3720 leaves 5. The result is "02:05".
        return String.format(Locale.getDefault(),
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)), // Reste de les hores amb els minuts
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)) // Reste de la suma d'hores i minuts amb els segons
        );
    }

    /***********************************/
    /**
     * TEST CONTROL
     ******************************/
    public void startTest() {
        // Clears the finished flag before the countdown starts, so a later save records a running
        // test.
        DATA.isTestStarted = true;
        DATA.isTestFinished = false;

        startTimer();
    }

    public void finishTest() {
        DATA.isTestStarted = false;
        DATA.isTestFinished = true;

        // Cancelled first, so no later tick can change the remaining millis that used_time is
        // computed from.
        stopTimer();

        // Used time is total seconds minus remaining seconds: with total_time "600" and 150000 ms
        // left, it stores "450".
        testModel.getTest().used_time = String.valueOf(Integer.parseInt(testModel.getTest().total_time) - testModel.getTest().getMillisUntilFinished() / 1000);
    }

    /**
     * Called by the timer's onFinish when the countdown reaches zero.
     */
    public void finishTestTimeOut() {
        DATA.isTestStarted = false;
        DATA.isTestFinished = true;
        // On a time-out the clock reads zero, and the whole total_time is recorded as used, for
        // example "600" for a 600-second test.
        timer.setText(getText(R.string.zero));
        // GET TEST USED TIME
        testModel.getTest().used_time = String.valueOf(Integer.valueOf(testModel.getTest().total_time));

        // IF IS ACTIVITY PAUSED, THEN PEDING SHOW DIALOG ONRESUME ()
        if (DATA.isVisible) {
            // There are three outcomes. If the activity is visible and resumed, the time-out
            // dialog is shown now, after any open TEST_COMPLETED confirmation is dismissed. If it
            // is visible but not resumed, the dialog is deferred to onResume. If the activity is
            // not visible, or an exception is thrown here, both the dismissal and the dialog are
            // deferred.
            try {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    // Found by the tag that showMyDialog gives it, so a confirmation the user
                    // opened while time ran out is closed and does not compete with the time-out
                    // dialog.
                    FRAG_DIALOG_2 f = (FRAG_DIALOG_2) getSupportFragmentManager().findFragmentByTag(String.valueOf(Utils.DIALOG.TEST_COMPLETED));
                    if (f != null) {
                        f.dismiss();
                        DATA.isPendingCloseTestFinish = false;
                    }
                    //
                    DATA.isPendingShowTimeOutAlert = false;
                    showMyDialog(Utils.DIALOG.TEST_TIME_OUT);

                } else {
                    // SHOW THIS ALERT ONRESUME ()
                    DATA.isPendingShowTimeOutAlert = true;
                }
            } catch (Exception e) {

                // The catch falls back to the same deferred path as the hidden case, so onResume
                // still closes the confirmation and shows the time-out dialog.
                DATA.isPendingCloseTestFinish = true;
                DATA.isPendingShowTimeOutAlert = true;
            }
        } else {
            // SHOW THIS ALERT ONRESUME ()
            DATA.isPendingCloseTestFinish = true;
            DATA.isPendingShowTimeOutAlert = true;
        }
    }

    /*
         *
         * TIMER CONTROL
     ********************************/
    public void startTimer() {

        // In play mode 9 no countdown runs, so neither ticks nor the time-out happen in that mode.
        // stopTimer applies the same test, and both parse playmode_id, which must therefore be
        // numeric.
        if (Integer.parseInt(testModel.getTest().playmode_id) != 9) {
            countDownTimer.start();
        }
    }

    /**
     * The null check is evaluated first, so when onCreate took one of its early-exit branches, the
     * && stops before testModel or its Test is read.
     */
    public void stopTimer() {
        // No timer exists when the activity finished before the test was loaded
        if (countDownTimer != null && Integer.parseInt(testModel.getTest().playmode_id) != 9) {
            countDownTimer.cancel();
        }
    }

    /***********************************/
    /**
     * MANAGE ACTIVITY VISIBILITY
     ******************************/
    @Override
    protected void onPause() {
        // Cleared before super.onPause(), so a timer that finishes from this point on takes the
        // deferred path in finishTestTimeOut.
        DATA.isVisible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Set before super.onResume(); the pending work below runs after that call, once the
        // activity is resumed.
        DATA.isVisible = true;

        super.onResume();

        // Dismisses a TEST_COMPLETED confirmation left open by a time-out that happened while the
        // activity was hidden. The flag is cleared when the dialog is found or when the lookup
        // throws. If no such dialog exists, the flag stays set and is checked again on the next
        // resume.
        if (DATA.isPendingCloseTestFinish) {
            // KILL ALERT DIALOG
            try {
                FRAG_DIALOG_2 f = (FRAG_DIALOG_2) getSupportFragmentManager().findFragmentByTag(String.valueOf(Utils.DIALOG.TEST_COMPLETED));
                if (f != null) {
                    f.dismiss();
                    DATA.isPendingCloseTestFinish = false;
                }
            } catch (Exception e) {

                DATA.isPendingCloseTestFinish = false;
            }

        }

        // Shows the deferred time-out dialog once and marks it as open; its buttons clear
        // isPendingCloseTimeOutAlert.
        if (DATA.isPendingShowTimeOutAlert) {
            // SHOW PENDING TIME OUT ALERT
            showMyDialog(Utils.DIALOG.TEST_TIME_OUT);
            DATA.isPendingShowTimeOutAlert = false;
            DATA.isPendingCloseTimeOutAlert = true;

        }
    }

    @Override
    public void onDestroy() {
        // UNREGISTER BUS EVENT BUS
        EventBus.getDefault().unregister(this);

        // Cancelling here keeps any tick or time-out from reaching the views or dialogs of a
        // destroyed activity.
        stopTimer();
        super.onDestroy();
    }

    /***********************************/
    /**
     * CUSTOM BACK
     ******************************/
    @Override
    public void onBackPressed() {

        // Until the test is finished, back opens the TEST_COMPLETED confirmation instead of
        // leaving.
        if (DATA.isTestFinished) super.onBackPressed();
        else {
            //
            onFinish();
        }

    }


    /***********************************/
    /**
     * MANAGE ALERT DIALOGS
     ******************************/
    public void showMyDialog(int IDD) {

        // The dialog cannot be dismissed by back or by an outside touch, so only its buttons,
        // handled in onDialogPositiveClick and onDialogNegativeClick, move the flow on.
        FRAG_DIALOG_2 f = FRAG_DIALOG_2.newInstance(IDD);
        f.setCancelable(false);
        // The tag is the ID as a string, which is what
        // findFragmentByTag(String.valueOf(Utils.DIALOG.TEST_COMPLETED)) relies on.
        f.show(getSupportFragmentManager(), String.valueOf(IDD));
    }


    public void showMyDialog(int IDD, String title, String text, boolean hasTextView, ArrayList<String> initialValues, String buttonOK, String buttonCANCEL) {

        // The generic dialog gets this activity as its listener explicitly; in this activity it is
        // used for the question info dialog.
        FRAG_DIALOG f = FRAG_DIALOG.newInstance(IDD, title, text, hasTextView, initialValues, buttonOK, buttonCANCEL);
        f.setCancelable(false);
        f.setListener(this);
        f.show(getSupportFragmentManager(), String.valueOf(IDD));
    }


    /***********************************/
    /**
     * DIALOG BUTTONS CLICK LISTENERS
     ******************************/
    @Override
    public void onDialogPositiveClick(int requestCode) {
        // Drives the dialog chain. On TEST_COMPLETED the test is finished, an interstitial may
        // appear and TEST_FINISHED follows. TEST_FINISHED and TEST_TIME_OUT both return the Test,
        // with its used_time, as the "test" extra with RESULT_OK.
        Log.e("Positive", requestCode + ",");

        Intent data;
        Bundle b;
        //
        switch (requestCode) {
            case Utils.DIALOG.TEST_TIME_OUT:
                DATA.isPendingCloseTimeOutAlert = false;
                data = new Intent();
                b = new Bundle();
                b.putSerializable("test", testModel.getTest());

                data.putExtras(b);
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
            case Utils.DIALOG.TEST_COMPLETED:
                // finishTest runs before the interstitial, so the timer is already cancelled and
                // used_time is fixed while the ad covers the screen.
                finishTest();
                showInterstitial();
                showMyDialog(Utils.DIALOG.TEST_FINISHED);
                break;
            case Utils.DIALOG.TEST_FINISHED:
                data = new Intent();
                b = new Bundle();
                b.putSerializable("test", testModel.getTest());

                data.putExtras(b);
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
        }

    }

    @Override
    public void onDialogNegativeClick(int requestCode) {
        // A negative click on TEST_TIME_OUT or TEST_FINISHED closes the activity with
        // RESULT_CANCELED and no Test. Other codes, TEST_COMPLETED included, have no case here, so
        // the test keeps running.
        Log.e("Negative", requestCode + ",");

        switch (requestCode) {
            case Utils.DIALOG.TEST_TIME_OUT:
                DATA.isPendingCloseTimeOutAlert = false;
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case Utils.DIALOG.TEST_FINISHED:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;

        }

    }

    @Override
    public void onDialogItemClick(int requestCode, int which) {

    }

    @Override
    public void onDialogNeutralClick(int requestCode) {

    }

    @Override
    public void onDialogInputClick(int requestCode, String inputText1, String inputText2) {

    }

    /**********************************************************************
     *
     * ADAPTER
     *********************************************************************/
    public static class MyPagerAdapter extends FragmentStateAdapter {
        /**
         * Holds the activity's TestViewModel; the page count and each page's question are read
         * from its Test each time they are requested.
         */
        TestViewModel model;

        private MyPagerAdapter(FragmentActivity fa, TestViewModel model) {
            super(fa);
            this.model = model;

        }


        @Override
        public int getItemCount() {
            return model.getTest().getQuestions().size();
        }


        @SuppressWarnings("unchecked")
        @SuppressLint("LongLogTag")
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Each page gets its question, its index, a last-page flag and the numeric play mode.
            // The flag is true only for the final index: with 20 questions, positions 0 to 18 get
            // false and position 19 gets true.
            return FRAG_QUESTION.newInstance(model.getTest().getQuestions().get(position), position, position >= model.getTest().getQuestions().size() - 1, Integer.parseInt(model.getTest().playmode_id));
        }

    }


    /**
     * Inner class, so its callbacks can reach testModel and the views. The constructor is private,
     * so only this activity creates instances.
     */
    public class MyCountDownTimer extends CountDownTimer {
        private MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            Log.e(TAG, "MyCountDownTimer creator");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // REMEMBER MILLIS UNTIL FINISH
            testModel.getTest().setMillisUntilFinished(millisUntilFinished);
            // The remaining millis written into the Test on the line above are what finishTest
            // reads and what a later MyCountDownTimer starts from.
            Log.e(TAG, testModel.getTest().getMillisUntilFinished() + " muillis");

            timer.setText(getTime(testModel.getTest().getMillisUntilFinished()));
            // The donut drops by one per tick rather than being recomputed, which relies on the
            // one-second interval matching its scale in seconds.
            progressBar.setProgress((progressBar.getProgress() - 1));

        }

        @Override
        public void onFinish() {
            // Forces the donut to zero, whatever value the ticks left it at, before handing over
            // to the time-out handling.
            progressBar.setProgress(0);

            finishTestTimeOut();

        }
    }


}
