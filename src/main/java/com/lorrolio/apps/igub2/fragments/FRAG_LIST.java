/*
 * Shows one of many lists in a RecyclerView, chosen by the integer from argument, and handles taps
 * on its rows. onCreateView installs the adapter for from; getData then refreshes the Firebase ID
 * and messaging tokens and calls a loader. Each loader fetches on a worker thread, or through a
 * JSON or Storage callback, and puts rows or the empty view back on the main thread. Row taps
 * arrive through adapter listener interfaces implemented here, and topic taps run a chain of
 * option screens that fill t_m, t_q and t_t before a test is generated and launched. FRAG_DIALOG
 * callbacks continue each flow by dialog type, and a DownloadManager receiver keeps document rows
 * in step with their downloads.
 */
package com.lorrolio.apps.igub2.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.lorrolio.apps.igub2.App;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.activities.CollapsingTopicsActivity;
import com.lorrolio.apps.igub2.activities.CorrectionActivity;
import com.lorrolio.apps.igub2.activities.NearestUserActivity;
import com.lorrolio.apps.igub2.activities.TestActivity;
import com.lorrolio.apps.igub2.activities.TestOptionsFloatingActivity;
import com.lorrolio.apps.igub2.objects.ArrayMediaItems;
import com.lorrolio.apps.igub2.objects.Classification;
import com.lorrolio.apps.igub2.objects.ExtraCode;
import com.lorrolio.apps.igub2.objects.ExtraDoc;
import com.lorrolio.apps.igub2.objects.ExtraSigla;
import com.lorrolio.apps.igub2.objects.ExtraSize;
import com.lorrolio.apps.igub2.objects.ExtraTerm;
import com.lorrolio.apps.igub2.objects.ExtraWeight;
import com.lorrolio.apps.igub2.objects.Media;
import com.lorrolio.apps.igub2.objects.Menu;
import com.lorrolio.apps.igub2.objects.Module;
import com.lorrolio.apps.igub2.objects.New;
import com.lorrolio.apps.igub2.objects.NewsLetterLogic;
import com.lorrolio.apps.igub2.objects.PENDING_SETTEST;
import com.lorrolio.apps.igub2.objects.Payment;
import com.lorrolio.apps.igub2.objects.PlayMode;
import com.lorrolio.apps.igub2.objects.Push;
import com.lorrolio.apps.igub2.objects.Results;
import com.lorrolio.apps.igub2.objects.Test;
import com.lorrolio.apps.igub2.objects.TestOptions;
import com.lorrolio.apps.igub2.objects.Topic;
import com.lorrolio.apps.igub2.objects.User;
import com.lorrolio.apps.igub2.rvas.RVA_Classification;
import com.lorrolio.apps.igub2.rvas.RVA_Codes;
import com.lorrolio.apps.igub2.rvas.RVA_Documents;
import com.lorrolio.apps.igub2.rvas.RVA_Historico;
import com.lorrolio.apps.igub2.rvas.RVA_Medias;
import com.lorrolio.apps.igub2.rvas.RVA_Menu;
import com.lorrolio.apps.igub2.rvas.RVA_Modules;
import com.lorrolio.apps.igub2.rvas.RVA_News;
import com.lorrolio.apps.igub2.rvas.RVA_Payments;
import com.lorrolio.apps.igub2.rvas.RVA_Pushs;
import com.lorrolio.apps.igub2.rvas.RVA_Siglas;
import com.lorrolio.apps.igub2.rvas.RVA_Sizes;
import com.lorrolio.apps.igub2.rvas.RVA_Terms;
import com.lorrolio.apps.igub2.rvas.RVA_Topics;
import com.lorrolio.apps.igub2.rvas.RVA_Weights;
import com.lorrolio.apps.igub2.services.MusicService2;
import com.lorrolio.apps.igub2.utils.DividerDecoration;
import com.lorrolio.apps.igub2.utils.LocaleHelper;
import com.lorrolio.apps.igub2.utils.MarginDecorationList;
import com.lorrolio.apps.igub2.utils.Utils;

import io.paperdb.Paper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.recyclerview.animators.LandingAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * One fragment serves every list kind, so it implements each adapter's listener interface itself.
 * The mListener fields all point at this instance from onAttach to onDetach, and those fields are
 * what onCreateView hands to the adapters. A new list kind needs its listener interface added here
 * plus a matching field set in onAttach and cleared in onDetach.
 */
@SuppressWarnings("unused")
public class FRAG_LIST extends Fragment implements
        RVA_Documents.OnListFragmentInteractionListener,
        RVA_Sizes.OnListFragmentInteractionListener,
        RVA_Weights.OnListFragmentInteractionListener,
        RVA_Terms.OnListFragmentInteractionListener,
        RVA_Siglas.OnListFragmentInteractionListener,
        RVA_Codes.OnListFragmentInteractionListener,
        RVA_Menu.OnListFragmentInteractionListener,
        RVA_News.OnListFragmentInteractionListener,
        RVA_Pushs.OnListFragmentInteractionListener,
        RVA_Topics.OnListFragmentInteractionListener,
        RVA_Medias.OnListFragmentInteractionListener,
        RVA_Historico.OnListFragmentInteractionListener,
        RVA_Modules.OnListFragmentInteractionListener,
        RVA_Payments.OnListFragmentInteractionListener,
        RVA_Classification.OnListFragmentInteractionListener,
        FRAG_DIALOG.OnFragmentDialogInteractionListener {


    private static final String TAG = "FRAG_LIST";
    /**
     * Fallback length in milliseconds for the hold animation in onCreateAnimation. It is used when
     * the parent's next animation cannot be read by reflection or does not load.
     */
    private static final int DEFAULT_CHILD_ANIMATION_DURATION = 500;
    private static final int DELAY_0 = 0;
    /**
     * Every getData call in this class passes this value. Only the JSON branches and the Storage
     * branch of getData wait for it; the XML and media loaders start at once.
     */
    private static final int DELAY_500 = 500;
    private static final int DELAY_1000 = 500;

    /**
     * Static, so every instance shares one object. Each onCreate builds a fresh one from the dimen
     * resources and replaces the previous one. onCreateView then adds whichever is current to most
     * list kinds; menu and news lists do not get it.
     */
    private static MarginDecorationList marginDecorationList;

    /**
     * Process-wide test and alert state, shared by every instance of this fragment and by any
     * other class that reads it. Of these members, this class itself reads and writes only
     * isVisible and pending_alert.
     */
    public static class DATA {
        public static final String STATE_isTestGet = "aa";
        public static final String STATE_isTestStarted = "bb";
        public static final String STATE_isTestFinished = "cc";
        public static final String STATE_isPaused = "ww";
        public static final String STATE_isPendingShowTimeOutAlert = "kk";
        public static final String STATE_isPendingCloseTimeOutAlert = "ll";
        public static final String STATE_isPendingCloseTestFinish = "zz";
        public static final String STATE_isPendingShowHistoricalFragment = "zz";

        public static boolean isTestGet = false;
        public static boolean isTestStarted = false;
        public static boolean isTestFinished = false;
        public static boolean isPaused = false;
        /**
         * Set true in onResume and false in onPause. Being static, it holds the state of whichever
         * instance resumed or paused last, and showMyDialog checks it before showing anything.
         */
        public static boolean isVisible = false;
        /**
         * Holds the type of the last dialog that showMyDialog skipped because isVisible was false.
         * A later skip overwrites it, and the title, text and button labels of the skipped dialog
         * are not kept anywhere.
         */
        public static int pending_alert;
        public static boolean isPendingShowTimeOutAlert = false;
        public static boolean isPendingCloseTimeOutAlert = false;
        public static boolean isPendingCloseTestFinish = false;
        public static boolean isPendingShowHistoricalFragment = false;
    }


    /**
     * List kind, read from the arguments in onCreate (0 without arguments). The handled values are
     * 1 to 4, 6, 7, 23 to 30 and 33 to 35. onCreateView, getData, renew, showEmpty and
     * onCreateOptionsMenu all switch on it, so a new kind needs a case in each of them; any other
     * value leaves the list without adapter, load or toolbar items.
     */
    private int from;
    /**
     * Read from the arguments, 0 when absent. It is sent as the first argument of the ranking
     * query in getClassification, so the ranking list depends on newInstance(from, position).
     */
    private int position;
    /**
     * Comes from the arguments and is replaced when a menu or module row is tapped. Topic and
     * media loaders, test generation, the payment URL and the finished-test result all read it, so
     * those paths need it non-null.
     */
    private Module module;
    /**
     * Comes from the arguments or from the last tapped topic row. Test generation uses its id and
     * title, and every option screen receives it as an extra.
     */
    private Topic topic;
    /**
     * A generated test with fewer than ten questions waits here while the confirmation dialog is
     * open. The positive button starts it through startTest and the negative one sets this field
     * back to null.
     */
    private Test test;

    private ShimmerFrameLayout shimmerContainer;
    private ProgressBar progressBar;
    /**
     * Created on the first show and set back to null whenever it is hidden, so each show after a
     * hide builds a fresh dialog bound to the current activity.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Obtained in onCreate from the application context; downloadFile enqueues through it and
     * checkDownloadStatus queries it.
     */
    private DownloadManager downloadManager;
    private RecyclerView recyclerView;
    private RelativeLayout empty_content;
    private TextView empty_text;

    /**
     * Last document row tapped. The file dialogs' positive and negative callbacks, downloadFile
     * and deleteDocument all act on it, so they expect a document tap to have happened first.
     */
    private ExtraDoc selected_extradoc = null;
    /**
     * Counts metadata responses during one document listing. getData resets it to 0 and compares
     * it with the item count to know when every document has reported.
     */
    private int counter_docs = 0;
    /**
     * Each listener field is set to this in onAttach and cleared in onDetach. onCreateView always
     * runs after onAttach, so the adapters it builds receive a non-null listener.
     */
    private RVA_Menu.OnListFragmentInteractionListener mListener_menu;
    private RVA_News.OnListFragmentInteractionListener mListener_news;
    private RVA_Pushs.OnListFragmentInteractionListener mListener_pushs;
    private RVA_Topics.OnListFragmentInteractionListener mListener_topics;
    private RVA_Medias.OnListFragmentInteractionListener mListener_medias;
    private RVA_Documents.OnListFragmentInteractionListener mListener_docs;
    private RVA_Sizes.OnListFragmentInteractionListener mListener_sizes;
    private RVA_Weights.OnListFragmentInteractionListener mListener_weights;
    private RVA_Terms.OnListFragmentInteractionListener mListener_terms;
    private RVA_Siglas.OnListFragmentInteractionListener mListener_siglas;
    private RVA_Codes.OnListFragmentInteractionListener mListener_codes;
    private RVA_Historico.OnListFragmentInteractionListener mListener_historico;
    private RVA_Modules.OnListFragmentInteractionListener mListener_modules;
    private RVA_Payments.OnListFragmentInteractionListener mListener_payments;
    private RVA_Classification.OnListFragmentInteractionListener mListener_clasificaciones;

    /**
     * Question counts picked by list index, from an options screen or from the TEST_Q dialog.
     * Index 3, which is 75, is the fixed count used wherever a test is generated without asking.
     */
    static final int[] n_questions = {10, 25, 50, 75};
    /**
     * Read only for topic "330", where index 2 gives 50 questions.
     */
    static final int[] n_questions_alt = {10, 25, 50};
    /**
     * Minutes per test, by index. Every use multiplies by 60 for the total_time string in seconds
     * and by 60000 for the timer in milliseconds, so index 4 gives "3600" and 3600000. Index 5 is
     * assigned only when the play mode is 9.
     */
    static final int[] n_time = {5, 10, 15, 30, 60, 9999};
    /**
     * Play mode ids in the order of the options list, so position 3 on the mode screen becomes
     * mode 6 and position 4 becomes mode 7.
     */
    static final int[] n_modes = {1, 2, 4, 6, 7, 8, 9};
    /**
     * Paired with n_questions_time_t by the same index: position 0 means 10 questions in 1 minute,
     * position 1 means 25 in 5, and position 2 means 50 in 10.
     */
    static final int[] n_questions_time_q = {10, 25, 50};
    static final int[] n_questions_time_t = {1, 5, 10};

    /**
     * Defaults before any choice is made: 25 questions, 5 minutes, mode 1, and 10 questions in 1
     * minute for the paired option.
     */
    private int t_q = n_questions[1];
    private int t_t = n_time[0];
    private int t_m = n_modes[0];
    private int t_q_t_q = n_questions_time_q[0];
    private int t_q_t_t = n_questions_time_t[0];
    /**
     * Ranking filter index chosen in the FILTER dialog and sent with every classification load; it
     * starts at 0.
     */
    private int interval = 0;

    /**
     * True from showLoading until hideLoading. The reload, filter and search handlers return false
     * while it is set, so a running load is not restarted or filtered mid-way.
     */
    private boolean loading = false;


    /**
     * Opens the payment page after CollapsingTopicsActivity returns OK. The module comes from the
     * module_id int extra, which both the subscribe button and a finished preview test hand back.
     */
    ActivityResultLauncher<Intent> PaymentResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Only an OK result carrying extras continues; a cancelled or empty result does nothing.
        if (result != null) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (result.getData() != null && result.getData().getExtras() != null) {
                    // Fills the url_pagos format with "icnp", the module_id extra and the user's
                    // email. getInt returns 0 when module_id is missing, so the page would then
                    // receive module 0.
                    String url_pagos = String.format(Locale.getDefault(), getString(R.string.url_pagos), "icnp", result.getData().getExtras().getInt("module_id"), User.getInstance().email);
                    Log.e(TAG, url_pagos);
                    // ACTION_VIEW hands the URL to whatever app handles it; with no such app
                    // installed, startActivity throws ActivityNotFoundException.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_pagos)));
                }
            }
        }
    });

    /**
     * Receives the finished test from CollapsingTopicsActivity and submits it for grading. After
     * wrapping the returned test in a PENDING_SETTEST, it submits every entry found in Paper's
     * pending_setTest book, one request per key, so entries not destroyed by an earlier successful
     * submission are sent again on this pass.
     */
    ActivityResultLauncher<Intent> WaitingForSendTestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result != null) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (result.getData() != null && result.getData().getExtras() != null) {
                    Test test = (Test) result.getData().getExtras().getSerializable("test");
                    if (test != null) {
                        new PENDING_SETTEST(test);
                        Log.e(TAG, test.toString());
                        Log.e(TAG, "READING pending_setTest");
                        // Each key gets its own token refresh, executor and showProgressDialog
                        // call. All of them share the single dialog field, so the dialog closes
                        // when the first of them finishes and later hides find nothing to close.
                        List<String> keys = Paper.book("pending_setTest").getAllKeys();
                        for (String key : keys) {
                            Log.e(TAG, "key: " + key);
                            PENDING_SETTEST p_test = Paper.book("pending_setTest").read(key);
                            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                // The ID token is force-refreshed first, then the messaging token
                                // is fetched; both go to setTest as its last two arguments. Either
                                // failure only closes the progress dialog and leaves the entry in
                                // the book.
                                FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(authResult -> FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {

                                    showProgressDialog(R.string.loading);

                                    ExecutorService executor = Executors.newSingleThreadExecutor();
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    executor.execute(() -> {
                                        // Blocking call on the worker thread. It sends the module,
                                        // topic and mode ids, question count, total and used time,
                                        // the answers from checkAnswers and the current language;
                                        // a null result is handled as a failed submission.
                                        Results r_test = App.getXML().setTest(p_test.getTest().module_id, p_test.getTest().topic_id, p_test.getTest().playmode_id, p_test.getTest().number_of_questions, p_test.getTest().total_time, p_test.getTest().used_time, p_test.getTest().checkAnswers(), LocaleHelper.getLanguage(App.getContext()), authResult.getToken(), token);
                                        if (r_test != null) {
                                            handler.post(() -> {

                                                // Runs on the main thread through the handler, after
                                                // the worker call. The server's grade, blanks,
                                                // corrects, wrongs and points are copied into the
                                                // stored test before it is shown.
                                                p_test.getTest().nou = true;
                                                p_test.getTest().purged = "0";
                                                p_test.getTest().grade = r_test.grade;
                                                p_test.getTest().blanks = r_test.blanks;
                                                p_test.getTest().corrects = r_test.corrects;
                                                p_test.getTest().wrongs = r_test.wrongs;
                                                p_test.getTest().points = r_test.points;

                                                // Adds the awarded points to the user's total; both
                                                // values are held as strings, so "120" plus "15"
                                                // becomes "135". A value that is not a whole number
                                                // makes parseInt throw here, on the main thread.
                                                User.getInstance().points = String.valueOf(Integer.parseInt(User.getInstance().points) + Integer.parseInt(p_test.getTest().points));
                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable("test", p_test.getTest());
                                                // CorrectionActivity receives the graded test under
                                                // the same "test" key that TestActivity used.
                                                Intent i = new Intent(getContext(), CorrectionActivity.class);
                                                i.putExtras(bundle);
                                                startActivity(i);
                                                // The entry is destroyed only after a successful
                                                // submission. A null result keeps it and calls
                                                // incrementIntents instead, so the next pass of this
                                                // loop sends it again.
                                                p_test.destroy();

                                                hideProgressDialog();
                                            });
                                        } else {
                                            handler.post(() -> {
                                                hideProgressDialog();
                                                p_test.incrementIntents();
                                            });
                                        }
                                    });
                                }).addOnFailureListener(e -> hideProgressDialog())).addOnFailureListener(e -> hideProgressDialog());
                            } else {
                                // With no signed-in user nothing is sent and the entry stays in
                                // the book for the next pass.
                                hideProgressDialog();
                            }
                        }
                    }
                }
            }
        }
    });

    /**
     * Receives the test from TestActivity and hands it up unchanged. The host activity finishes
     * with RESULT_OK and the test and module_id in its extras. In this class that result is
     * received by WaitingForSendTestLauncher, or for a preview by PaymentResultLauncher. A
     * finishing or missing activity drops the result.
     */
    ActivityResultLauncher<Intent> WaitingForFinishTest = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result != null) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (result.getData() != null && result.getData().getExtras() != null) {
                    Test test = (Test) result.getData().getExtras().getSerializable("test");
                    if (test != null) {
                        Log.e("TEST", "topic_id: " + test.topic_id);
                        Log.e("TEST", "topic: " + test.topic_text);
                        Log.e("TEST", "n_q: " + test.number_of_questions);
                        Log.e("TEST", "mode_id: " + test.playmode_id);
                        Log.e("TEST", "total_time: " + test.total_time);
                        Log.e("TEST", "used_time: " + test.used_time);
                        Log.e("TEST", test.checkAnswers() + "_");

                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Intent i = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("test", test);
                            // module.id is read here, so this path needs the module field set, as
                            // it is whenever the test was generated in this fragment.
                            bundle.putInt("module_id", module.id);
                            i.putExtras(bundle);
                            getActivity().setResult(Activity.RESULT_OK, i);
                            getActivity().finish();
                        }
                    }
                }
            }
        }
    });

    /**
     * Handles the combined count-and-time screen, type 4. The returned position indexes both
     * paired arrays, then a test is generated for the current topic with mode t_m. Position 2, for
     * example, requests 50 questions with total_time "600" and a 600000 ms timer.
     */
    ActivityResultLauncher<Intent> WaitingForQuestionsTimeOptionsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result != null) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (result.getData() != null && result.getData().getExtras() != null) {
                    int type = result.getData().getExtras().getInt("type");
                    boolean only = result.getData().getExtras().getBoolean("only");
                    if (type == 4) {
                        Log.e(TAG, "QUESTIONS_TIME");
                        // Both arrays are indexed with the same position, so the options built
                        // from R.array.questions_times must list at most three entries in the same
                        // order.
                        t_q_t_q = n_questions_time_q[result.getData().getExtras().getInt("position")];
                        t_q_t_t = n_questions_time_t[result.getData().getExtras().getInt("position")];

                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(authResult -> FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {

                                showProgressDialog(R.string.loading_test);

                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                Handler handler = new Handler(Looper.getMainLooper());
                                executor.execute(() -> {

                                    // These fields are read on the worker thread; they were all
                                    // set on the main thread before the token request started.
                                    String playmode_id = String.valueOf(t_m);
                                    String n_questions = String.valueOf(t_q_t_q);
                                    String total_time = String.valueOf(t_q_t_t * 60);

                                    long millisUntilFinished = t_q_t_t * 60 * 1000L;

                                    // Blocking request for a new test of the current topic in the
                                    // current language; a null result only closes the progress
                                    // dialog and no test starts.
                                    Test generated_test = App.getXML().generateTest(String.valueOf(topic.id), playmode_id, n_questions, LocaleHelper.getLanguage(App.getContext()), authResult.getToken(), token);

                                    if (generated_test != null) {
                                        // Back on the main thread the test is tagged with module
                                        // and topic. number_of_questions is taken from the
                                        // questions actually returned rather than the count asked
                                        // for: ask for 25, receive 8, and it reads "8", which
                                        // makes checkBeforeStartTest ask before starting.
                                        handler.post(() -> {
                                            hideProgressDialog();
                                            generated_test.module = module;
                                            generated_test.topic = topic;
                                            generated_test.module_id = String.valueOf(module.id);
                                            generated_test.topic_text = topic.title;
                                            generated_test.topic_id = topic.id;
                                            generated_test.playmode_id = playmode_id;
                                            generated_test.number_of_questions = String.valueOf(generated_test.getQuestions().size());
                                            generated_test.total_time = total_time;
                                            generated_test.setMillisUntilFinished(millisUntilFinished);
                                            checkBeforeStartTest(generated_test);
                                        });
                                    } else {
                                        handler.post(() -> {
                                            hideProgressDialog();
                                        });
                                    }
                                });
                            }).addOnFailureListener(e -> hideProgressDialog()));
                        } else {
                            hideProgressDialog();
                        }
                    }
                }
            }
        }
    });

    /**
     * Handles the minutes screen, type 3: it sets t_t, then generates with the t_q and t_m chosen
     * on the earlier screens. With t_q 25 and position 2 the request is 25 questions, total_time
     * "900" and a 900000 ms timer.
     */
    ActivityResultLauncher<Intent> WaitingForTimeOptionsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result != null) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (result.getData() != null && result.getData().getExtras() != null) {
                    int type = result.getData().getExtras().getInt("type");
                    boolean only = result.getData().getExtras().getBoolean("only");
                    if (type == 3) {
                        Log.e(TAG, "TIME");
                        // The position indexes n_time, while R.array.times supplies the labels the
                        // user saw, so both must list the same minutes in the same order.
                        t_t = n_time[result.getData().getExtras().getInt("position")];

                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(authResult -> FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {

                                showProgressDialog(R.string.loading_test);

                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                Handler handler = new Handler(Looper.getMainLooper());
                                executor.execute(() -> {

                                    String playmode_id = String.valueOf(t_m);
                                    String n_questions = String.valueOf(t_q);
                                    String total_time = String.valueOf(t_t * 60);

                                    long millisUntilFinished = t_t * 60 * 1000L;

                                    Test generated_test = App.getXML().generateTest(String.valueOf(topic.id), playmode_id, n_questions, LocaleHelper.getLanguage(App.getContext()), authResult.getToken(), token);

                                    if (generated_test != null) {
                                        handler.post(() -> {
                                            hideProgressDialog();
                                            generated_test.module = module;
                                            generated_test.topic = topic;
                                            generated_test.module_id = String.valueOf(module.id);
                                            generated_test.topic_text = topic.title;
                                            generated_test.topic_id = topic.id;
                                            generated_test.playmode_id = playmode_id;
                                            generated_test.number_of_questions = String.valueOf(generated_test.getQuestions().size());
                                            generated_test.total_time = total_time;
                                            generated_test.setMillisUntilFinished(millisUntilFinished);
                                            checkBeforeStartTest(generated_test);
                                        });
                                    } else {
                                        handler.post(() -> {
                                            hideProgressDialog();
                                        });
                                    }
                                });
                            }).addOnFailureListener(e -> hideProgressDialog()));
                        } else {
                            hideProgressDialog();
                        }
                    }
                }
            }
        }
    });

    /**
     * Handles the question count screen, type 2. Mode 9 skips the minutes screen, takes n_time[5]
     * and generates at once; any other mode opens the minutes screen, whose result arrives in
     * WaitingForTimeOptionsLauncher.
     */
    ActivityResultLauncher<Intent> WaitingForQuestionsOptionsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result != null) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (result.getData() != null && result.getData().getExtras() != null) {
                    int type = result.getData().getExtras().getInt("type");
                    boolean only = result.getData().getExtras().getBoolean("only");
                    if (type == 2) {
                        Log.e(TAG, "QUESTIONS");
                        t_q = n_questions[result.getData().getExtras().getInt("position")];

                        if (t_m == 9) {
                            // For mode 9 the time is fixed at n_time[5]; times 60 that gives a
                            // total_time of "599940" seconds.
                            t_t = n_time[5];

                            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(authResult -> FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {

                                    showProgressDialog(R.string.loading_test);

                                    ExecutorService executor = Executors.newSingleThreadExecutor();
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    executor.execute(() -> {

                                        String playmode_id = String.valueOf(t_m);
                                        String n_questions = String.valueOf(t_q);
                                        String total_time = String.valueOf(t_t * 60);

                                        long millisUntilFinished = t_t * 60 * 1000L;

                                        Test generated_test = App.getXML().generateTest(String.valueOf(topic.id), playmode_id, n_questions, LocaleHelper.getLanguage(App.getContext()), authResult.getToken(), token);

                                        if (generated_test != null) {
                                            handler.post(() -> {
                                                hideProgressDialog();
                                                generated_test.module = module;
                                                generated_test.topic = topic;
                                                generated_test.module_id = String.valueOf(module.id);
                                                generated_test.topic_text = topic.title;
                                                generated_test.topic_id = topic.id;
                                                generated_test.playmode_id = playmode_id;
                                                generated_test.number_of_questions = String.valueOf(generated_test.getQuestions().size());
                                                generated_test.total_time = total_time;
                                                generated_test.setMillisUntilFinished(millisUntilFinished);
                                                checkBeforeStartTest(generated_test);
                                            });
                                        } else {
                                            handler.post(() -> {
                                                hideProgressDialog();
                                            });
                                        }
                                    });
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        hideProgressDialog();
                                    }
                                }));
                            } else {
                                hideProgressDialog();
                            }


                        } else {
                            // The minute options are built from R.array.times, each with id "0";
                            // only the chosen index comes back, as the extra position.
                            Intent intent = new Intent(getActivity(), TestOptionsFloatingActivity.class);
                            Bundle extras = new Bundle();
                            extras.putInt("from", from);
                            extras.putSerializable("module", module);
                            extras.putSerializable("topic", topic);

                            TestOptions test_options = new TestOptions(3, getString(R.string.n_minutes_title), getString(R.string.n_minutes), false);
                            for (String time : getResources().getStringArray(R.array.times)) {
                                test_options.addOption(new TestOptions.Option("0", time, null, null));
                            }
                            extras.putSerializable("test_options", test_options);
                            intent.putExtras(extras);
                            WaitingForTimeOptionsLauncher.launch(intent);
                        }
                    }
                }
            }
        }
    });

    /**
     * Handles the play mode screen, type 1, and picks the next step from the module id and topic.
     * Module 48 gets a shortened question screen; 96, 13, 43 and 82 get the combined screen;
     * module 14 and exam topics generate at once; every other case gets the full question screen.
     */
    ActivityResultLauncher<Intent> WaitingForGamesOptionsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result != null) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (result.getData() != null && result.getData().getExtras() != null) {
                    int type = result.getData().getExtras().getInt("type");
                    boolean only = result.getData().getExtras().getBoolean("only");
                    if (type == 1) {
                        Log.e(TAG, "GAMES");
                        // The position maps onto n_modes in order; position 4 stores mode 7.
                        t_m = n_modes[result.getData().getExtras().getInt("position")];

                        if (module.id == 48) {
                            Intent intent = new Intent(getActivity(), TestOptionsFloatingActivity.class);
                            Bundle extras = new Bundle();
                            extras.putInt("from", from);
                            extras.putSerializable("module", module);
                            extras.putSerializable("topic", topic);

                            TestOptions test_options_original = new TestOptions(2, getString(R.string.n_questions_title), getString(R.string.n_questions), false);

                            // Only the first three question labels are offered, which match
                            // n_questions indexes 0 to 2, that is 10, 25 and 50.
                            for (String n_questions : Arrays.asList(getResources().getStringArray(R.array.questions)).subList(0, 3)) {
                                test_options_original.addOption(new TestOptions.Option("0", n_questions, null, null));
                            }

                            extras.putSerializable("test_options", test_options_original);
                            intent.putExtras(extras);
                            WaitingForQuestionsOptionsLauncher.launch(intent);
                        } else {
                            if (module.id == 96 || module.id == 13 || module.id == 43 || module.id == 82) {
                                Intent intent = new Intent(getActivity(), TestOptionsFloatingActivity.class);
                                Bundle extras = new Bundle();
                                extras.putInt("from", from);
                                extras.putSerializable("module", module);
                                extras.putSerializable("topic", topic);
                                TestOptions test_options = new TestOptions(4, getString(R.string.n_questions_time_title), getString(R.string.n_questions_time), false);
                                for (String questions_time : getResources().getStringArray(R.array.questions_times)) {
                                    test_options.addOption(new TestOptions.Option("0", questions_time, null, null));
                                }

                                extras.putSerializable("test_options", test_options);
                                intent.putExtras(extras);
                                WaitingForQuestionsTimeOptionsLauncher.launch(intent);
                            } else {
                                if (module.id == 14) {

                                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(authResult -> FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {

                                            showProgressDialog(R.string.loading_test);

                                            ExecutorService executor = Executors.newSingleThreadExecutor();
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            executor.execute(() -> {

                                                String playmode_id = String.valueOf(t_m);
                                                // The local String named n_questions is already in
                                                // scope inside its own initializer, so the static
                                                // array has to be reached as FRAG_LIST.n_questions.
                                                // Values used: 75 questions, total_time "3600" and a
                                                // 3600000 ms timer.
                                                String n_questions = String.valueOf(FRAG_LIST.n_questions[3]);
                                                String total_time = String.valueOf(n_time[4] * 60);

                                                long millisUntilFinished = n_time[4] * 60 * 1000L;

                                                Test generated_test = App.getXML().generateTest(String.valueOf(topic.id), playmode_id, n_questions, LocaleHelper.getLanguage(App.getContext()), authResult.getToken(), token);

                                                if (generated_test != null) {

                                                    handler.post(() -> {
                                                        hideProgressDialog();
                                                        generated_test.module = module;
                                                        generated_test.topic = topic;
                                                        generated_test.module_id = String.valueOf(module.id);
                                                        generated_test.topic_text = topic.title;
                                                        generated_test.topic_id = topic.id;
                                                        generated_test.playmode_id = playmode_id;
                                                        generated_test.number_of_questions = String.valueOf(generated_test.getQuestions().size());
                                                        generated_test.total_time = total_time;
                                                        generated_test.setMillisUntilFinished(millisUntilFinished);

                                                        checkBeforeStartTest(generated_test);
                                                    });
                                                } else {
                                                    handler.post(() -> {
                                                        hideProgressDialog();
                                                    });
                                                }
                                            });
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                hideProgressDialog();
                                            }
                                        }));
                                    } else {
                                        hideProgressDialog();
                                    }
                                } else {
                                    // An exam topic on any other module skips the count screen and
                                    // uses the same fixed 75 questions and 60 minutes as module
                                    // 14, with the mode just chosen.
                                    if (topic.exam.equals("1")) {
                                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(authResult -> FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {

                                                showProgressDialog(R.string.loading_test);

                                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                                Handler handler = new Handler(Looper.getMainLooper());
                                                executor.execute(() -> {

                                                    String playmode_id = String.valueOf(t_m);
                                                    String n_questions = String.valueOf(FRAG_LIST.n_questions[3]);
                                                    String total_time = String.valueOf(n_time[4] * 60);

                                                    long millisUntilFinished = n_time[4] * 60 * 1000L;

                                                    Test generated_test = App.getXML().generateTest(String.valueOf(topic.id), playmode_id, n_questions, LocaleHelper.getLanguage(App.getContext()), authResult.getToken(), token);

                                                    if (generated_test != null) {
                                                        handler.post(() -> {
                                                            hideProgressDialog();
                                                            generated_test.module = module;
                                                            generated_test.topic = topic;
                                                            generated_test.module_id = String.valueOf(module.id);
                                                            generated_test.topic_text = topic.title;
                                                            generated_test.topic_id = topic.id;
                                                            generated_test.playmode_id = playmode_id;
                                                            generated_test.number_of_questions = String.valueOf(generated_test.getQuestions().size());
                                                            generated_test.total_time = total_time;
                                                            generated_test.setMillisUntilFinished(millisUntilFinished);

                                                            checkBeforeStartTest(generated_test);
                                                        });
                                                    } else {
                                                        handler.post(() -> {
                                                            hideProgressDialog();
                                                        });
                                                    }
                                                });
                                            }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    hideProgressDialog();
                                                }
                                            }));
                                        } else {
                                            hideProgressDialog();
                                        }
                                    } else {
                                        Intent intent = new Intent(getActivity(), TestOptionsFloatingActivity.class);
                                        Bundle extras = new Bundle();
                                        extras.putInt("from", from);
                                        extras.putSerializable("module", module);
                                        extras.putSerializable("topic", topic);

                                        TestOptions test_options = new TestOptions(2, getString(R.string.n_questions_title), getString(R.string.n_questions), false);
                                        // The full R.array.questions list is offered here; its
                                        // index must line up with n_questions, which holds 10, 25,
                                        // 50 and 75.
                                        for (String n_questions : getResources().getStringArray(R.array.questions)) {
                                            test_options.addOption(new TestOptions.Option("0", n_questions, null, null));
                                        }

                                        extras.putSerializable("test_options", test_options);
                                        intent.putExtras(extras);
                                        WaitingForQuestionsOptionsLauncher.launch(intent);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    });

    /**
     * Called on each download-complete broadcast. The id defaults to -1 when the extra is missing,
     * and checkDownloadStatus treats an id with no matching row as a deleted document.
     */
    private final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.e(TAG, "RECEIVED BROADCAST " + id);
            checkDownloadStatus(id);
        }
    };

    /**
     * Subscribes to the event bus and the download-complete broadcast here and undoes both in
     * onDestroy, so both last for the fragment's whole life rather than its view's. The arguments
     * set from, position, module and topic; without arguments from stays 0 and no list is built.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        downloadManager = (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        requireActivity().registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        if (getArguments() != null) {
            from = getArguments().getInt("from");
            position = getArguments().getInt("position");
            module = (Module) getArguments().getSerializable("module");
            topic = (Topic) getArguments().getSerializable("topic");
            Log.e(TAG, "HOLA SOC EL FRAGMENT: " + from);
            // The options menu is requested only when arguments exist; onCreateOptionsMenu then
            // adds items according to from.
            setHasOptionsMenu(true);
        }

        // applyDimension with COMPLEX_UNIT_PX returns its input unchanged, so each margin is the
        // dimen's pixel size truncated to int, passed in the order the constructor takes them.
        marginDecorationList = new MarginDecorationList(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fab_margin_24), requireContext().getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fab_margin_16), requireContext().getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fab_margin_24), requireContext().getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fab_margin_64), requireContext().getResources().getDisplayMetrics()));
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreate before the fragment is destroyed;
        // requireActivity throws IllegalStateException if the fragment is no longer attached by
        // then.
        EventBus.getDefault().unregister(this);
        requireActivity().unregisterReceiver(onDownloadComplete);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cleared before pausing, so a dialog requested while paused is recorded in
        // DATA.pending_alert instead of being shown.
        DATA.isVisible = false;
        super.onPause();
    }

    /**
     * Binds the views and installs an empty adapter for from, then starts the load. The loaders
     * later fill the adapter through update, or show the empty view when there is nothing to show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        empty_content = view.findViewById(R.id.empty_content);
        empty_text = empty_content.findViewById(R.id.empty_text);

        recyclerView = view.findViewById(R.id.list);
        progressBar = view.findViewById(R.id.progressBar);
        shimmerContainer = view.findViewById(R.id.shimmer_view_container);

        // Tells RecyclerView that adapter changes do not change its own size, so item updates do
        // not trigger a layout of the parent.
        recyclerView.setHasFixedSize(true);
        // Rows land with an overshoot interpolator of tension 2; additions take 250 ms and
        // removals 100 ms.
        recyclerView.setItemAnimator(new LandingAnimator(new OvershootInterpolator(2f)));
        recyclerView.getItemAnimator().setAddDuration(250);
        recyclerView.getItemAnimator().setRemoveDuration(100);

        // Set the adapter
        switch (from) {
            // The menu list uses a divider between rows instead of the shared margin decoration.
            case 1:
                recyclerView.addItemDecoration(new DividerDecoration(App.getContext()));
                recyclerView.setAdapter(new RVA_Menu(new ArrayList<>(), mListener_menu));
                getData(DELAY_500);
                break;
            // News rows get no item decoration.
            case 2:
                recyclerView.setAdapter(new RVA_News(new ArrayList<>(), mListener_news));
                getData(DELAY_500);
                break;
            case 3:
                recyclerView.setAdapter(new RVA_Historico(new ArrayList<>(), mListener_historico));
                recyclerView.addItemDecoration(marginDecorationList);
                getData(DELAY_500);
                break;
            case 4:
                recyclerView.setAdapter(new RVA_Classification(new ArrayList<>(), mListener_clasificaciones));
                recyclerView.addItemDecoration(marginDecorationList);
                getData(DELAY_500);
                break;
            case 6:
                recyclerView.setAdapter(new RVA_Modules(new ArrayList<>(), mListener_modules));
                recyclerView.addItemDecoration(marginDecorationList);
                getData(DELAY_500);
                break;
            case 7:
                recyclerView.setAdapter(new RVA_Payments(new ArrayList<>(), mListener_payments));
                recyclerView.addItemDecoration(marginDecorationList);
                getData(DELAY_500);
                break;
            case 23:
                recyclerView.setAdapter(new RVA_Pushs(new ArrayList<>(), mListener_pushs));
                recyclerView.addItemDecoration(marginDecorationList);
                getData(DELAY_500);
                break;
            // The full and preview topic lists share one adapter class; from is passed to the
            // adapter, and getData calls getTopics or getTopicsPre for the two values.
            case 24:
            case 25:
                recyclerView.setAdapter(new RVA_Topics(new ArrayList<>(), from, mListener_topics));
                recyclerView.addItemDecoration(marginDecorationList);
                getData(DELAY_500);
                break;
            case 26:
                recyclerView.setAdapter(new RVA_Terms(new ArrayList<>(), from, mListener_terms));
                recyclerView.addItemDecoration(marginDecorationList);
                getData(DELAY_500);
                break;
            case 27:
                recyclerView.setAdapter(new RVA_Codes(new ArrayList<>(), from, mListener_codes));
                recyclerView.addItemDecoration(marginDecorationList);
                getData(DELAY_500);
                break;
            case 28:
                recyclerView.setAdapter(new RVA_Documents(new ArrayList<>(), from, mListener_docs));
                recyclerView.addItemDecoration(marginDecorationList);
                getData(DELAY_500);
                break;
            case 29:
                recyclerView.setAdapter(new RVA_Siglas(new ArrayList<>(), from, mListener_siglas));
                recyclerView.addItemDecoration(marginDecorationList);
                getData(DELAY_500);
                break;
            case 30:
                recyclerView.setAdapter(new RVA_Sizes(new ArrayList<>(), from, mListener_sizes));
                recyclerView.addItemDecoration(marginDecorationList);
                getData(DELAY_500);
                break;
            case 33:
            case 34:
                // Media lists 33 and 34 share an adapter in the same way and load through
                // getMedias or getMediasPre.
                recyclerView.setAdapter(new RVA_Medias(new ArrayList<>(), from, mListener_medias));
                recyclerView.addItemDecoration(marginDecorationList);
                getData(DELAY_500);
                break;
            case 35:
                recyclerView.setAdapter(new RVA_Weights(new ArrayList<>(), from, mListener_weights));
                recyclerView.addItemDecoration(marginDecorationList);
                getData(DELAY_500);
                break;
            // Any other kind gets no adapter and no load, so the list stays blank and the empty
            // view is not shown.
            default:
                break;
        }
        return view;
    }

    /**
     * Shows the loading state, refreshes the Firebase ID token, then fetches the messaging token
     * before calling the loader for "from". The ID token goes in as the first argument and the
     * messaging token as the second. delay is used only by the JSON and
     * storage cases (26 to 30 and 35); the others start at once.
     */
    private void getData(int delay) {
        // Hides any earlier empty message before the loading indicator appears, so a reload starts
        // from a clean state.
        hideEmpty();
        showLoading();

        // No signed-in user: no request is made and the empty view appears at once.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(authResult -> FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                switch (from) {
                    case 1:
                        getMenu(authResult.getToken(), token);
                        break;
                    case 2:
                        getNews(authResult.getToken(), token);
                        break;
                    case 3:
                        getHistorical(authResult.getToken(), token);
                        break;
                    case 4:
                        getClassification(authResult.getToken(), token);
                        break;
                    case 6:
                        getModules(authResult.getToken(), token);
                        break;
                    case 7:
                        getPayments(authResult.getToken(), token);
                        break;
                    case 23:
                        getPushs(authResult.getToken(), token);
                        break;
                    case 24:
                        getTopics(authResult.getToken(), token);
                        break;
                    case 25:
                        getTopicsPre(authResult.getToken(), token);
                        break;
                    case 26:
                        // This runs on the main thread, where Task success listeners are called,
                        // so the plain Handler posts to the main looper and the JSON request
                        // starts after delay ms.
                        new Handler().postDelayed(() -> App.getJSON().getTerms(recyclerView.getContext(), (success, response, error) -> {
                            // Each element is parsed on its own with Gson. An element that
                            // getJSONObject cannot read is printed and skipped while the rest are
                            // kept, so three elements with one unreadable give two rows.
                            ArrayList<ExtraTerm> result = new ArrayList<>();
                            if (success) {
                                // An empty array, like a failed request, shows the empty view; in
                                // both cases the loading indicator is hidden below.
                                if (response.length() > 0) {
                                    for (int i = 0; i < response.length(); i++) {
                                        try {
                                            JSONObject obj = response.getJSONObject(i);
                                            result.add(new Gson().fromJson(obj.toString(), ExtraTerm.class));
                                            Log.e(TAG, response.get(i).toString());
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    // The instanceof check drops the result when another adapter
                                    // has been installed by the time the response arrives.
                                    if (recyclerView.getAdapter() instanceof RVA_Terms) {
                                        ((RVA_Terms) recyclerView.getAdapter()).update(result);
                                    }
                                } else {
                                    showEmpty();
                                }
                            } else {
                                showEmpty();
                            }
                            // Loading ends on every path of this callback, success or failure.
                            hideLoading();
                        }), delay);
                        break;
                    case 27:
                        // Same flow as the terms case, producing ExtraCode rows for RVA_Codes.
                        new Handler().postDelayed(() -> App.getJSON().getCodes(recyclerView.getContext(), (success, response, error) -> {
                            ArrayList<ExtraCode> result = new ArrayList<>();
                            if (success) {
                                if (response.length() > 0) {
                                    for (int i = 0; i < response.length(); i++) {
                                        try {
                                            JSONObject obj = response.getJSONObject(i);
                                            result.add(new Gson().fromJson(obj.toString(), ExtraCode.class));
                                            Log.e(TAG, response.get(i).toString());
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    if (recyclerView.getAdapter() instanceof RVA_Codes) {
                                        ((RVA_Codes) recyclerView.getAdapter()).update(result);
                                    }
                                } else {
                                    showEmpty();
                                }
                            } else {
                                showEmpty();
                            }
                            hideLoading();
                        }), delay);
                        break;
                    case 28:
                        new Handler().postDelayed(() -> {
                            // The listing starts only while a user is signed in and the fragment
                            // is attached, since mListener_docs is non-null only between onAttach
                            // and onDetach.
                            if (FirebaseAuth.getInstance().getCurrentUser() != null && mListener_docs != null) {
                                FirebaseStorage storage = FirebaseStorage.getInstance();
                                // Documents live under apps/<app_id>/documents in the default
                                // Storage bucket, with app_id taken from an integer resource.
                                StorageReference ref = storage.getReference().child("apps/" + getResources().getInteger(R.integer.app_id) + "/documents");
                                Log.e(TAG, "apps/" + getResources().getInteger(R.integer.app_id) + "/documents");
                                Task<ListResult> listResultTask = ref.listAll();
                                ArrayList<ExtraDoc> docs = new ArrayList<>();
                                // Reset before listing so a reload counts from zero; docs is a
                                // fresh list for each load.
                                counter_docs = 0;
                                // A failed listing, download URL or metadata read ends the load
                                // with the empty view.
                                OnFailureListener loadFailed = e -> {
                                    Log.e(TAG, e.getLocalizedMessage() + "_");
                                    hideLoading();
                                    showEmpty();
                                };
                                listResultTask.addOnSuccessListener(listResult -> {
                                    Log.e(TAG, "size: " + listResult.getItems().size());
                                    if (listResult.getItems().size() < 1) {
                                        hideLoading();
                                        showEmpty();
                                    } else {
                                        // Target for counter_docs: one metadata response is
                                        // expected per listed item.
                                        int n_docs = listResult.getItems().size();
                                        for (StorageReference s_ref : listResult.getItems()) {
                                            // Two requests per item, download URL then metadata.
                                            // Responses can return in any order, which is why the
                                            // list is sorted only once all have arrived.
                                            s_ref.getDownloadUrl().addOnSuccessListener(uri -> {
                                                s_ref.getMetadata().addOnSuccessListener(storageMetadata -> {
                                                    Log.e(TAG, s_ref.getName() + " -- " + storageMetadata.getContentType() + " --- " + uri.toString());
                                                    Log.e(TAG, Utils.format.format(storageMetadata.getCreationTimeMillis()));
                                                    Log.e(TAG, Utils.format.format(storageMetadata.getUpdatedTimeMillis()));
                                                    Log.e(TAG, storageMetadata.getSizeBytes() + " bytes");
                                                    boolean is_downloaded = false;
                                                    // A document counts as downloaded when a file of the
                                                    // same name exists in the app's external Documents
                                                    // folder, the folder downloadFile writes to. The App
                                                    // context is used when the fragment no longer has
                                                    // one.
                                                    File mydir = (getContext() != null ? getContext() : App.getContext()).getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                                                    File directoryToSearch = new File(mydir, storageMetadata.getName());
                                                    Log.e(TAG, directoryToSearch.getAbsolutePath());
                                                    if (directoryToSearch.exists()) {
                                                        Log.e(TAG, "LO TENEMOS!!!!");
                                                        is_downloaded = true;
                                                    }

                                                    // Task callbacks run on the main thread, so
                                                    // counter_docs and docs are updated one callback at
                                                    // a time.
                                                    counter_docs += 1;
                                                    docs.add(new ExtraDoc(storageMetadata.getName(), storageMetadata.getContentType(), storageMetadata.getCreationTimeMillis(), storageMetadata.getSizeBytes(), uri, is_downloaded));
                                                    // Only when every item has reported does the list go
                                                    // to the adapter. If any URL or metadata request
                                                    // fails, loadFailed shows the empty view and the
                                                    // count never reaches n_docs, so the partial list is
                                                    // never shown.
                                                    if (counter_docs == n_docs) {
                                                        //Hemos acabado de cargar los documentos
                                                        Collections.sort(docs, (o1, o2) -> Long.compare(o2.timestamp_creation, o1.timestamp_creation));
                                                        hideLoading();
                                                        if (recyclerView.getAdapter() instanceof RVA_Documents) {
                                                            ((RVA_Documents) recyclerView.getAdapter()).update(docs);
                                                        }
                                                    }
                                                }).addOnFailureListener(loadFailed);
                                            }).addOnFailureListener(loadFailed);
                                        }
                                    }
                                }).addOnFailureListener(loadFailed);
                            }
                        }, delay);
                        break;
                    case 29:
                        // Same flow as the terms case, producing ExtraSigla rows for RVA_Siglas.
                        new Handler().postDelayed(() -> App.getJSON().getSiglas(recyclerView.getContext(), (success, response, error) -> {
                            ArrayList<ExtraSigla> result = new ArrayList<>();
                            if (success) {
                                if (response.length() > 0) {
                                    for (int i = 0; i < response.length(); i++) {
                                        try {
                                            JSONObject obj = response.getJSONObject(i);
                                            result.add(new Gson().fromJson(obj.toString(), ExtraSigla.class));
                                            Log.e(TAG, response.get(i).toString());
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    if (recyclerView.getAdapter() instanceof RVA_Siglas) {
                                        ((RVA_Siglas) recyclerView.getAdapter()).update(result);
                                    }
                                } else {
                                    showEmpty();
                                }
                            } else {
                                showEmpty();
                            }
                            hideLoading();
                        }), delay);
                        break;
                    case 30:
                        // Same flow as the terms case, producing ExtraSize rows for RVA_Sizes.
                        new Handler().postDelayed(() -> App.getJSON().getSizes(recyclerView.getContext(), (success, response, error) -> {
                            ArrayList<ExtraSize> result = new ArrayList<>();
                            if (success) {
                                if (response.length() > 0) {
                                    for (int i = 0; i < response.length(); i++) {
                                        try {
                                            JSONObject obj = response.getJSONObject(i);
                                            result.add(new Gson().fromJson(obj.toString(), ExtraSize.class));
                                            Log.e(TAG, response.get(i).toString());
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    if (recyclerView.getAdapter() instanceof RVA_Sizes) {
                                        ((RVA_Sizes) recyclerView.getAdapter()).update(result);
                                    }
                                } else {
                                    showEmpty();
                                }
                            } else {
                                showEmpty();
                            }
                            hideLoading();
                        }), delay);
                        break;
                    // The media loaders ignore delay and start at once, like the XML loaders.
                    case 33:
                        getMedias(authResult.getToken(), token);
                        break;
                    case 34:
                        getMediasPre(authResult.getToken(), token);
                        break;
                    case 35:
                        // Same flow as the terms case, producing ExtraWeight rows for RVA_Weights.
                        new Handler().postDelayed(() -> App.getJSON().getWeights(recyclerView.getContext(), (success, response, error) -> {
                            ArrayList<ExtraWeight> result = new ArrayList<>();
                            if (success) {
                                if (response.length() > 0) {
                                    for (int i = 0; i < response.length(); i++) {
                                        try {
                                            JSONObject obj = response.getJSONObject(i);
                                            result.add(new Gson().fromJson(obj.toString(), ExtraWeight.class));
                                            Log.e(TAG, response.get(i).toString());
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    if (recyclerView.getAdapter() instanceof RVA_Weights) {
                                        ((RVA_Weights) recyclerView.getAdapter()).update(result);
                                    }
                                } else {
                                    showEmpty();
                                }
                            } else {
                                showEmpty();
                            }
                            hideLoading();
                        }), delay);
                        break;
                    default:
                        break;

                }
            }).addOnFailureListener(e -> {
                // The messaging token could not be fetched: no list request is made and the empty
                // view is shown.
                hideLoading();
                showEmpty();
            })).addOnFailureListener(e -> {
                // The ID token refresh failed: same outcome as a missing messaging token.
                hideLoading();
                showEmpty();
            });
        } else {
            hideLoading();
            showEmpty();
        }
    }

    private static int compareDocsByName(ExtraDoc a, ExtraDoc b) {
        return a.name.compareToIgnoreCase(b.name);
    }

    /**
     * Delivered on the main thread by the event bus. Forwards the playing item's position to the
     * media adapter and ignores the event for every other list kind.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Utils.SendNewMediaIsPlaying event) {
        if (recyclerView.getAdapter() instanceof RVA_Medias) {
            Log.e(TAG, "Modifiquem llistat en " + event.mediaItem.mediaMetadata.displayTitle);
            ((RVA_Medias) recyclerView.getAdapter()).setAllStopAndPlay(event.position);
        }
    }

    /**
     * Same guard as above; tells the media adapter to mark every row stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Utils.SendAllMediaIsStopped event) {
        if (recyclerView.getAdapter() instanceof RVA_Medias) {
            Log.e(TAG, "Modifiquem llistat a tots stop");
            ((RVA_Medias) recyclerView.getAdapter()).setAllStop();
        }
    }

    /**
     * Same guard; forwards the buffering item's position to the media adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Utils.SendNewMediaIsBuffering event) {
        if (recyclerView.getAdapter() instanceof RVA_Medias) {
            Log.e(TAG, "Modifiquem llistat en buffer " + event.mediaItem.mediaMetadata.displayTitle);
            ((RVA_Medias) recyclerView.getAdapter()).setAllStopAndBuffer(event.position);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Utils.NotificationEvent event) {
        if (event != null) {
            // Only purchase notifications matter, and of the list kinds only the menu, modules and
            // payments lists reload; the others ignore the event.
            if (event.type.equals("purchase")) {
                if (from == 1 || from == 6 || from == 7) {
                    renew();
                }
            }
        }
    }

    /**
     * Clears the current adapter and calls getData again. Each cast assumes the adapter
     * onCreateView installed for from, which holds because both methods switch on the same values.
     */
    private void renew() {
        switch (from) {
            case 1:
                if (recyclerView.getAdapter() != null) {
                    ((RVA_Menu) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            case 2:
                if (recyclerView.getAdapter() != null) {
                    ((RVA_News) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            case 3:
                if (recyclerView.getAdapter() != null) {
                    ((RVA_Historico) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            case 4:
                if (recyclerView.getAdapter() != null) {
                    ((RVA_Classification) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            case 6:
                if (recyclerView.getAdapter() != null) {
                    ((RVA_Modules) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            case 7:
                if (recyclerView.getAdapter() != null) {
                    ((RVA_Payments) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            case 23:
                if (recyclerView.getAdapter() != null) {
                    ((RVA_Pushs) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            case 24:
            case 25:
                if (recyclerView.getAdapter() != null) {
                    ((RVA_Topics) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            case 26:
                if (recyclerView.getAdapter() != null) {
                    ((RVA_Terms) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            case 27:
                if (recyclerView.getAdapter() != null) {
                    ((RVA_Codes) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            case 28:
                if (recyclerView.getAdapter() != null) {
                    ((RVA_Documents) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            case 29:
                if (recyclerView.getAdapter() != null) {
                    ((RVA_Siglas) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            case 30:
                if (recyclerView.getAdapter() != null) {
                    ((RVA_Sizes) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            // Media lists first post SendClearExo on the event bus, then clear and reload; the
            // reload later starts MusicService2 with the new items.
            case 33:
            case 34:
                EventBus.getDefault().post(new Utils.SendClearExo());
                if (recyclerView.getAdapter() != null) {
                    ((RVA_Medias) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            case 35:
                if (recyclerView.getAdapter() != null) {
                    ((RVA_Weights) recyclerView.getAdapter()).clear();
                }
                getData(DELAY_500);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume; from here on showMyDialog shows dialogs directly instead of
        // recording them.
        DATA.isVisible = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows a non-cancelable FRAG_DIALOG while a list instance is visible, tagged with its type as
     * text, and routes its buttons back to the onDialog callbacks in this class. When none is
     * visible only the type is stored. Showing the newsletter dialog also records that it was
     * shown.
     */
    public void showMyDialog(int type, String title, String text, boolean only_accept, ArrayList<String> alt_options, String txt_positive_button, String txt_negative_button) {
        if (DATA.isVisible) {
            FRAG_DIALOG myDialog = FRAG_DIALOG.newInstance(type, title, text, only_accept, alt_options, txt_positive_button, txt_negative_button);
            myDialog.setCancelable(false);
            myDialog.setListener(this);
            myDialog.show(getChildFragmentManager(), String.valueOf(type));
            if (type == Utils.DIALOG.NEWSLETTER_DIALOG) {
                NewsLetterLogic.getInstance().setShown();
            }
        } else {
            // Only the type is kept; the caller's title, text, options and button labels are not
            // stored.
            DATA.pending_alert = type;
        }
    }

    @Override
    public void onDialogInputClick(int type, String dialog_tag, String password) {

    }

    /**
     * Continues a flow by dialog type. Several branches read module or selected_extradoc, so they
     * depend on the tap that opened the dialog having set those fields.
     */
    @Override
    public void onDialogPositiveClick(int type) {
        Log.e(TAG, "dialog:" + type);
        // Payment page for the missing, expiring and offer module types; same URL format as
        // PaymentResultLauncher, but the module id comes from the module field.
        if (type == Utils.DIALOG.MODULE_ERROR || type == Utils.DIALOG.EXPIRE_SOON || type == Utils.DIALOG.EXPIRE_SOON_OFFER) {
            String url_pagos = String.format(Locale.getDefault(), getString(R.string.url_pagos), "icnp", module.id, User.getInstance().email);
            Log.e(TAG, url_pagos);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_pagos)));
        } else {
            // Opens the module's full topic or media list (33 or 24) through
            // WaitingForSendTestLauncher, so a test finished there is submitted for grading.
            if (type == Utils.DIALOG.EXPERIMENTAL_CAN) {
                if (module != null) {
                    boolean isMedia = module.content.equals("media");
                    Intent i = new Intent(getActivity(), CollapsingTopicsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("module", module);
                    bundle.putInt("from", isMedia ? 33 : 24);
                    i.putExtras(bundle);
                    WaitingForSendTestLauncher.launch(i);
                }
            } else {
                if (type == Utils.DIALOG.NEWSLETTER_DIALOG) {
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(authResult -> FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            Handler handler = new Handler(Looper.getMainLooper());
                            executor.execute(() -> {
                                // Blocking request on the worker thread. On success mailing_accept
                                // becomes "1" on the main thread, which is the value getMenu
                                // passes to canShow. Failures are only logged.
                                boolean r_mailing = App.getXML().setMailingMode("true", authResult.getToken(), token);
                                if (r_mailing) {
                                    //Tot ha anat correctament
                                    handler.post(() -> {
                                        User.getInstance().mailing_accept = "1";
                                    });
                                } else {
                                    handler.post(() -> {
                                        Log.e("SetMailing_error", "false");
                                    });
                                }
                            });
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                            }
                        })).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                            }
                        });
                    }
                } else {
                    // Starts the short test held in the test field since checkBeforeStartTest.
                    if (type == Utils.DIALOG.TEST_10) {
                        startTest(test);
                    } else {
                        // Opens the selected document from the folder downloadFile writes to,
                        // using the content type it was listed with.
                        if (type == Utils.DIALOG.FILE_DOWNLOADED) {
                            Context c = getContext() != null ? getContext() : App.getContext();
                            File mydir = c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                            File fileToOpen = new File(mydir, selected_extradoc.name);
                            openFile(c, fileToOpen, selected_extradoc.type);
                        } else {
                            // Enqueues the download of the selected document from its Storage
                            // download URL.
                            if (type == Utils.DIALOG.FILE_NOT_DOWNLOADED) {
                                Context c = getContext() != null ? getContext() : App.getContext();
                                downloadFile(c, selected_extradoc.name, selected_extradoc.type, selected_extradoc.uri.toString());
                            } else {
                                if (type == Utils.DIALOG.LIBROS) {
                                    // Opens the libros_url string resource in whatever app handles
                                    // it.
                                    String libros_url = getString(R.string.libros_url);
                                    Log.e(TAG, libros_url);
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(libros_url)));
                                } else {
                                    switch (type) {
                                        // Both renewal types go to the same payment page as the
                                        // error types above.
                                        case Utils.DIALOG.MODULE_ERROR_RENEW:
                                        case Utils.DIALOG.MODULE_ERROR_RENEW_OFFER:
                                            String url_pagos = String.format(Locale.getDefault(), getString(R.string.url_pagos), "icnp", module.id, User.getInstance().email);
                                            Log.e(TAG, url_pagos);
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_pagos)));
                                            break;
                                        // Preview types open the preview list (34 or 25) through
                                        // PaymentResultLauncher, so an OK result from there opens
                                        // the payment page for the returned module_id.
                                        case Utils.DIALOG.MODULE_ERROR_SHOW_PREVIEW:
                                        case Utils.DIALOG.MODULE_ERROR_OFFER:
                                            boolean isMedia = module.content.equals("media");
                                            Intent intent_exam_secondary = new Intent(getActivity(), CollapsingTopicsActivity.class);
                                            Bundle bundle_exam_secondary = new Bundle();
                                            bundle_exam_secondary.putSerializable("module", module);
                                            bundle_exam_secondary.putInt("from", isMedia ? 34 : 25);
                                            intent_exam_secondary.putExtras(bundle_exam_secondary);
                                            PaymentResultLauncher.launch(intent_exam_secondary);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Negative buttons. For the two expiring-soon types the module opens anyway, as in the
     * positive EXPERIMENTAL_CAN case; the newsletter calls renewDelay, TEST_10 drops the held test
     * and FILE_DOWNLOADED deletes the local copy. Other types do nothing.
     */
    @Override
    public void onDialogNegativeClick(int type) {
        if (type != Utils.DIALOG.EXPIRE_SOON && type != Utils.DIALOG.EXPIRE_SOON_OFFER) {
            if (type == Utils.DIALOG.NEWSLETTER_DIALOG) {
                NewsLetterLogic.getInstance().renewDelay();
            } else {
                if (type == Utils.DIALOG.TEST_10) {
                    test = null;
                } else {
                    if (type == Utils.DIALOG.FILE_DOWNLOADED) {
                        Context c = getContext() != null ? getContext() : App.getContext();
                        File mydir = c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                        File fileToDelete = new File(mydir, selected_extradoc.name);
                        // Deletes the local copy of the selected document; deleteDocument then
                        // resets its row by name.
                        deleteDocument(fileToDelete);
                    }
                }
            }
        } else {
            if (module != null) {
                boolean isMedia = module.content.equals("media");
                Intent i = new Intent(getActivity(), CollapsingTopicsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("module", module);
                bundle.putInt("from", isMedia ? 33 : 24);
                i.putExtras(bundle);
                WaitingForSendTestLauncher.launch(i);
            }
        }
    }

    /**
     * Dialog path to a test: TEST_M stores the mode and asks for a count, TEST_Q stores the count
     * and asks for minutes, and TEST_T stores the minutes and generates. The FILTER choice sets
     * the ranking interval instead.
     */
    @Override
    public void onDialogItemClick(int type, int position) {
        if (type == Utils.DIALOG.TEST_M) {
            t_m = n_modes[position];
            Log.e("mode", t_m + ".");
            Log.e("TOPIC ID", topic.id);
            ArrayList<String> questions = new ArrayList<>();
            // Four count labels, matching n_questions indexes 0 to 3.
            questions.add(String.format(Locale.getDefault(), getString(R.string.questions), "10"));
            questions.add(String.format(Locale.getDefault(), getString(R.string.questions), "25"));
            questions.add(String.format(Locale.getDefault(), getString(R.string.questions), "50"));
            questions.add(String.format(Locale.getDefault(), getString(R.string.questions), "75"));
            showMyDialog(Utils.DIALOG.TEST_Q, getText(R.string.n_questions_title).toString(), null, false, questions, null, getText(R.string.cancel).toString());
        } else if (type == Utils.DIALOG.TEST_Q) {
            t_q = n_questions[position];
            Log.e("questions", t_q + ".");
            ArrayList<String> times = new ArrayList<>();
            // Five minute labels match n_time indexes 0 to 4, so n_time[5] cannot be chosen from
            // this list.
            times.add(String.format(Locale.getDefault(), getString(R.string.minutes), "5"));
            times.add(String.format(Locale.getDefault(), getString(R.string.minutes), "10"));
            times.add(String.format(Locale.getDefault(), getString(R.string.minutes), "15"));
            times.add(String.format(Locale.getDefault(), getString(R.string.minutes), "30"));
            times.add(String.format(Locale.getDefault(), getString(R.string.minutes), "60"));
            showMyDialog(Utils.DIALOG.TEST_T, getText(R.string.n_minutes_title).toString(), null, false, times, null, getText(R.string.cancel).toString());
        } else if (type == Utils.DIALOG.TEST_T) {
            t_t = n_time[position];
            Log.e("time", t_t + ".");
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(authResult -> FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {

                    showProgressDialog(R.string.loading_test);

                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    Handler handler = new Handler(Looper.getMainLooper());
                    executor.execute(() -> {

                        String playmode_id = String.valueOf(t_m);
                        String n_questions = String.valueOf(t_q);
                        // With t_t 15 this gives a total_time of "900" seconds and a 900000 ms
                        // timer.
                        String total_time = String.valueOf(t_t * 60);

                        long millisUntilFinished = t_t * 60 * 1000L;

                        Test generated_test = App.getXML().generateTest(String.valueOf(topic.id), playmode_id, n_questions, LocaleHelper.getLanguage(App.getContext()), authResult.getToken(), token);

                        if (generated_test != null) {
                            handler.post(() -> {
                                hideProgressDialog();
                                generated_test.module = module;
                                generated_test.topic = topic;
                                generated_test.module_id = String.valueOf(module.id);
                                generated_test.topic_text = topic.title;
                                generated_test.topic_id = topic.id;
                                generated_test.playmode_id = playmode_id;
                                generated_test.number_of_questions = String.valueOf(generated_test.getQuestions().size());
                                generated_test.total_time = total_time;
                                generated_test.setMillisUntilFinished(millisUntilFinished);
                                checkBeforeStartTest(generated_test);
                            });
                        } else {
                            handler.post(() -> {
                                hideProgressDialog();
                            });
                        }
                    });
                }).addOnFailureListener(e -> hideProgressDialog())).addOnFailureListener(e -> hideProgressDialog());
            } else {
                hideProgressDialog();
            }
        } else if (type == Utils.DIALOG.FILTER) {
            // Positions 0 to 3 of the filter list become the interval sent to the ranking query,
            // and renew reloads the list with it.
            this.interval = position;
            renew();
        }
    }

    /**
     * Launches the test screen; its result comes back through WaitingForFinishTest, which passes
     * it to the host activity.
     */
    private void startTest(Test test) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("test", test);
        Intent intent = new Intent(getActivity(), TestActivity.class);
        intent.putExtras(bundle);
        WaitingForFinishTest.launch(intent);
    }

    /**
     * Guards against short tests. No questions shows an info dialog and the test is dropped; 1 to
     * 9 questions keep the test in the field and ask first; 10 or more start at once. A test with
     * 7 questions therefore waits for the TEST_10 dialog.
     */
    public void checkBeforeStartTest(Test test) {
        if (test.getQuestions().size() == 0) {
            showMyDialog(Utils.DIALOG.TEST_0, getText(R.string.alert_test_title).toString(), getText(R.string.alert_test_0_text).toString(), true, null, getText(R.string.alert_test_0_ok).toString(), null);
        } else if (test.getQuestions().size() < 10) {
            this.test = test;
            showMyDialog(Utils.DIALOG.TEST_10, getText(R.string.alert_test_title).toString(), getText(R.string.alert_test_10_text).toString(), false, null, getText(R.string.alert_test_10_ok).toString(), getText(R.string.alert_test_10_ko).toString());
        } else {
            startTest(test);
        }
    }

    /**
     * Menu row tap. Looks the module up in the user by id_module and routes it: type 2 modules
     * need plus "1"; disabled modules get a dialog chosen by identifier, beta and offer flags;
     * enabled modules near expiry get an expiry dialog; enabled beta modules get a warning; the
     * rest open their topic or media list.
     */
    @Override
    public void onListFragmentInteraction(Menu item, int position, View view) {
        Log.e(TAG, "position " + position);
        // The module field is replaced here, so later dialog callbacks and result handlers act on
        // this module.
        module = User.getInstance().getModule(item.id_module);
        Log.e(TAG, module.toString());
        // When the stored reviewing_version equals this literal, every module opens the Pre lists
        // directly and all other checks are skipped.
        if ("1.0.18".equals(Paper.book().read("reviewing_version"))) {
            boolean isMedia = module.content.equals("media");
            Intent i = new Intent(getActivity(), CollapsingTopicsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("module", module);
            bundle.putInt("from", isMedia ? 34 : 25);
            i.putExtras(bundle);
            WaitingForSendTestLauncher.launch(i);
        } else {
            boolean isMedia = module.content.equals("media");
            // Type 2 modules open only when plus is "1"; everyone else gets dialog type 4 with the
            // premium error strings.
            if (module.type == 2) {
                if (User.getInstance().plus.equals("1")) {
                    Intent i = new Intent(getActivity(), CollapsingTopicsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("from", isMedia ? 33 : 24);
                    bundle.putSerializable("module", User.getInstance().getModule(item.id_module));
                    i.putExtras(bundle);
                    WaitingForSendTestLauncher.launch(i);
                } else {
                    showMyDialog(4, getText(R.string.alert_premium_error_title).toString(), getText(R.string.alert_premium_error).toString(), true, null, getText(R.string.alert_premium_error_ok).toString(), null);
                }
            } else {
                if (module.enabled != 1) {
                    // Identifiers containing "500", "metodo" or "book" are checked first, ahead of
                    // the beta and offer flags.
                    if (module.identifier.contains("500") || module.identifier.contains("metodo") || module.identifier.contains("book")) {
                        showMyDialog(87, getText(R.string.metodo_cant_title).toString(), getText(R.string.metodo_cant_text).toString(), false, null, getText(R.string.metodo_cant_ok).toString(), getText(R.string.metodo_cant_ko).toString());
                    } else {
                        if (module.beta == 1) {
                            showMyDialog(85, getText(R.string.experi_cant_title).toString(), getText(R.string.experi_cant_text).toString(), true, null, getText(R.string.experi_cant_ok).toString(), null);
                        } else {
                            if (module.offer == 1) {
                                showMyDialog(13, getText(R.string.alert_module_error_offer_title).toString(), module.getOffer_title(), false, null, getText(R.string.alert_module_error_offer_ok).toString(), getText(R.string.alert_module_error_offer_ko).toString());
                            } else {
                                showMyDialog(15, getText(R.string.alert_module_error_title).toString(), getText(R.string.alert_module_error).toString(), false, null, getText(R.string.alert_module_error_ok_new).toString(), getText(R.string.alert_module_error_ko).toString());
                            }
                        }
                    }
                } else {
                    long expiration = module.getExpired_at();
                    // Distance between now and expiry in whole days, truncated and taken as
                    // absolute. Expiry 2 days ahead gives 2 and expiry 3.9 days past gives 3, both
                    // under 4, so both count as expiring soon; 4 or more days either way does not.
                    boolean isExpiringSoon = Math.abs(TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - expiration)) < 4;
                    if (isExpiringSoon) {
                        if (module.offer == 1) {
                            showMyDialog(86, getText(R.string.exsoon_offer_title).toString(), String.format(Locale.getDefault(), getText(R.string.exsoon_offer_text).toString(), module.getOffer_title()), false, null, getText(R.string.exsoon_offer_ok).toString(), getText(R.string.exsoon_offer_ko).toString());
                        } else {
                            showMyDialog(81, getText(R.string.exsoon_title).toString(), getText(R.string.exsoon_text).toString(), false, null, getText(R.string.exsoon_ok).toString(), getText(R.string.exsoon_ko).toString());
                        }
                    } else {
                        // Enabled beta modules get a warning dialog unless their identifier
                        // contains one of the same three markers, in which case they open
                        // directly.
                        if (module.beta == 1 && !(module.identifier.contains("500") || module.identifier.contains("metodo") || module.identifier.contains("book"))) {
                            showMyDialog(84, getText(R.string.experi_can_title).toString(), getText(R.string.experi_can_text).toString(), false, null, getText(R.string.experi_can_ok).toString(), getText(R.string.experi_can_ko).toString());
                        } else {
                            Intent i = new Intent(getActivity(), CollapsingTopicsActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("from", isMedia ? 33 : 24);
                            // Looks the module up again by id, the same lookup already stored in
                            // the module field.
                            bundle.putSerializable("module", User.getInstance().getModule(item.id_module));
                            i.putExtras(bundle);
                            WaitingForSendTestLauncher.launch(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * News tap. After both tokens arrive, the worker thread opens the link in a viewer app and
     * records the view with addViewNews; the posted runnable is empty. Failures only close the
     * progress dialog.
     */
    @Override
    public void onListFragmentInteraction(New item, int position) {
        Log.e("NEW", item.title + " " + position);
        try {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(authResult -> FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    Handler handler = new Handler(Looper.getMainLooper());
                    executor.execute(() -> {

                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link));
                        startActivity(webIntent);
                        App.getXML().addViewNews(String.valueOf(item.id), authResult.getToken(), token);
                        handler.post(() -> {});
                    });
                }).addOnFailureListener(e -> hideProgressDialog())).addOnFailureListener(e -> hideProgressDialog());
            } else {
                hideProgressDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListFragmentInteraction(Push item, int position) {

    }

    @Override
    public void onListFragmentInteraction(Payment item, int position) {

    }

    /**
     * History row tap: fetches the full test by id on the worker thread and shows it in
     * CorrectionActivity; a null result just closes the progress dialog.
     */
    @Override
    public void onListFragmentInteraction(Test item, int position) {

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(authResult -> FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {

                showProgressDialog(R.string.loading);

                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());
                executor.execute(() -> {
                    Test test = App.getXML().getTest(String.valueOf(item.id), LocaleHelper.getLanguage(App.getContext()), authResult.getToken(), token);

                    if (test != null) {
                        handler.post(() -> {
                            hideProgressDialog();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("test", test);
                            Intent intent = new Intent(requireActivity(), CorrectionActivity.class);
                            intent.putExtras(bundle);
                            requireActivity().startActivity(intent);
                        });
                    } else {
                        handler.post(() -> {
                            hideProgressDialog();
                        });
                    }
                });
            }).addOnFailureListener(e -> hideProgressDialog())).addOnFailureListener(e -> hideProgressDialog());
        } else {
            hideProgressDialog();
        }
    }

    /**
     * Module row tap: only non-beta modules of type 1 react, with a renewal dialog that shows the
     * offer title when offer is 1; every other module does nothing.
     */
    @Override
    public void onListFragmentInteraction(Module item, int position) {
        Log.e(TAG, "position " + position);
        module = User.getInstance().getModule(item.id);
        Log.e(TAG, module.toString());
        if (module.type == 1 && module.beta == 0) {
            if (module.offer == 1) {
                showMyDialog(14, getText(R.string.alert_module_error_renew_offer_title).toString(), String.format(Locale.getDefault(), getText(R.string.alert_module_error_renew_offer).toString(), module.getOffer_title()), false, null, getText(R.string.alert_module_error_renew_offer_ok).toString(), getText(R.string.alert_module_error_renew_offer_ko).toString());
            } else {
                showMyDialog(12, getText(R.string.alert_module_error_renew_title).toString(), getText(R.string.alert_module_error_renew).toString(), false, null, getText(R.string.alert_module_error_renew_ok).toString(), getText(R.string.alert_module_error_renew_ko).toString());
            }
        }
    }

    /**
     * Topic row tap. Stores the topic, then either generates a test at once with mode 5 or opens
     * the play mode screen, whose answer continues in WaitingForGamesOptionsLauncher.
     */
    @Override
    public void onListFragmentInteraction(Topic item, int position, int module_id) {
        Log.e("User TEST", item.title + " " + module_id);
        topic = item;
        if ("1.0.18".equals(Paper.book().read("reviewing_version"))) {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(authResult -> FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                    showProgressDialog(R.string.loading_test);
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    Handler handler = new Handler(Looper.getMainLooper());
                    executor.execute(() -> {

                        String playmode_id = String.valueOf(5);
                        String n_questions = String.valueOf(FRAG_LIST.n_questions[3]);
                        String total_time = String.valueOf(n_time[4] * 60);

                        long millisUntilFinished = n_time[4] * 60 * 1000L;

                        // In this path the request always uses topic id 811 and mode 5, while the
                        // tapped topic's id and title are written into the returned test.
                        Test generated_test = App.getXML().generateTest(String.valueOf(811), playmode_id, n_questions, LocaleHelper.getLanguage(App.getContext()), authResult.getToken(), token);

                        if (generated_test != null) {
                            handler.post(() -> {
                                hideProgressDialog();
                                generated_test.module = module;
                                generated_test.topic = topic;
                                generated_test.module_id = String.valueOf(module.id);
                                generated_test.topic_text = topic.title;
                                generated_test.topic_id = topic.id;
                                generated_test.playmode_id = playmode_id;
                                generated_test.number_of_questions = String.valueOf(generated_test.getQuestions().size());
                                generated_test.total_time = total_time;
                                generated_test.setMillisUntilFinished(millisUntilFinished);
                                checkBeforeStartTest(generated_test);
                            });
                        } else {
                            handler.post(() -> {
                                hideProgressDialog();
                            });
                        }
                    });
                }).addOnFailureListener(e -> hideProgressDialog())).addOnFailureListener(e -> hideProgressDialog());
            } else {
                hideProgressDialog();
            }
        } else {

            // Module 7 and type 0 modules skip every option screen and generate 75 questions in 60
            // minutes with mode 5.
            if (module.id != 7 && module.type != 0) {
                if (module.id == 14) {

                    Intent intent = new Intent(getActivity(), TestOptionsFloatingActivity.class);
                    Bundle extras = new Bundle();
                    // The from extra carries the tapped row's position, not this fragment's from
                    // field.
                    extras.putInt("from", position);
                    extras.putSerializable("module", module);
                    extras.putSerializable("topic", topic);

                    TestOptions test_options = new TestOptions(1, getString(R.string.n_mode_title), getString(R.string.n_mode), true);
                    // Modules 14 and 96 offer only the first two play modes, which map through
                    // n_modes to modes 1 and 2.
                    List<PlayMode> modes = User.getInstance().playModes.subList(0, 2);

                    for (PlayMode mode : modes) {
                        test_options.addOption(new TestOptions.Option(mode.id, mode.title, mode.description, mode.icon));
                    }
                    extras.putSerializable("test_options", test_options);
                    intent.putExtras(extras);
                    WaitingForGamesOptionsLauncher.launch(intent);
                } else {
                    if (module.id == 96) {

                        Intent intent = new Intent(getActivity(), TestOptionsFloatingActivity.class);
                        Bundle extras = new Bundle();
                        extras.putInt("from", position);
                        extras.putSerializable("module", module);
                        extras.putSerializable("topic", topic);

                        TestOptions test_options = new TestOptions(1, getString(R.string.n_mode_title), getString(R.string.n_mode), true);
                        List<PlayMode> modes = User.getInstance().playModes.subList(0, 2);

                        for (PlayMode mode : modes) {
                            test_options.addOption(new TestOptions.Option(mode.id, mode.title, mode.description, mode.icon));
                        }
                        extras.putSerializable("test_options", test_options);
                        intent.putExtras(extras);
                        WaitingForGamesOptionsLauncher.launch(intent);
                    } else {
                        if ((module.id == 13 || module.id == 43 || module.id == 82) && !topic.simulation.equals("1")) {
                            Intent intent = new Intent(getActivity(), TestOptionsFloatingActivity.class);
                            Bundle extras = new Bundle();
                            extras.putInt("from", position);
                            extras.putSerializable("module", module);
                            extras.putSerializable("topic", topic);

                            TestOptions test_options = new TestOptions(1, getString(R.string.n_mode_title), getString(R.string.n_mode), true);
                            // Non-simulation topics of modules 13, 43 and 82 offer the first five
                            // modes, which map to modes 1, 2, 4, 6 and 7.
                            List<PlayMode> modes = User.getInstance().playModes.subList(0, 5);

                            for (PlayMode mode : modes) {
                                test_options.addOption(new TestOptions.Option(mode.id, mode.title, mode.description, mode.icon));
                            }
                            extras.putSerializable("test_options", test_options);
                            intent.putExtras(extras);
                            WaitingForGamesOptionsLauncher.launch(intent);
                        } else {
                            // Simulation topics skip the option screens; the topic id picks one of
                            // the fixed sizes below.
                            if (topic.simulation.equals("1")) {
                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                    FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(authResult -> FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {


                                        if (topic.id.equals("330")) {
                                            showProgressDialog(R.string.loading_test);

                                            ExecutorService executor = Executors.newSingleThreadExecutor();
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            executor.execute(() -> {

                                                String playmode_id = String.valueOf(5);
                                                // Topic "330": 50 questions from n_questions_alt in
                                                // 60 minutes.
                                                String n_questions = String.valueOf(n_questions_alt[2]);
                                                String total_time = String.valueOf(n_time[4] * 60);

                                                long millisUntilFinished = n_time[4] * 60 * 1000L;

                                                Test generated_test = App.getXML().generateTest(String.valueOf(topic.id), playmode_id, n_questions, LocaleHelper.getLanguage(App.getContext()), authResult.getToken(), token);

                                                if (generated_test != null) {
                                                    handler.post(() -> {
                                                        hideProgressDialog();
                                                        generated_test.module = module;
                                                        generated_test.topic = topic;
                                                        generated_test.module_id = String.valueOf(module.id);
                                                        generated_test.topic_text = topic.title;
                                                        generated_test.topic_id = topic.id;
                                                        generated_test.playmode_id = playmode_id;
                                                        generated_test.number_of_questions = String.valueOf(generated_test.getQuestions().size());
                                                        generated_test.total_time = total_time;
                                                        generated_test.setMillisUntilFinished(millisUntilFinished);

                                                        checkBeforeStartTest(generated_test);
                                                    });
                                                } else {
                                                    handler.post(() -> {
                                                        hideProgressDialog();
                                                    });
                                                }
                                            });
                                        } else {
                                            if (topic.id.equals("391")) {
                                                showProgressDialog(R.string.loading_test);

                                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                                Handler handler = new Handler(Looper.getMainLooper());
                                                executor.execute(() -> {

                                                    String playmode_id = String.valueOf(5);
                                                    // Topic "391": 25 questions in 5 minutes, index 1 of
                                                    // the paired arrays.
                                                    String n_questions = String.valueOf(n_questions_time_q[1]);
                                                    String total_time = String.valueOf(n_questions_time_t[1] * 60);

                                                    long millisUntilFinished = n_questions_time_t[1] * 60 * 1000L;

                                                    Test generated_test = App.getXML().generateTest(String.valueOf(topic.id), playmode_id, n_questions, LocaleHelper.getLanguage(App.getContext()), authResult.getToken(), token);

                                                    if (generated_test != null) {
                                                        handler.post(() -> {
                                                            hideProgressDialog();
                                                            generated_test.module = module;
                                                            generated_test.topic = topic;
                                                            generated_test.module_id = String.valueOf(module.id);
                                                            generated_test.topic_text = topic.title;
                                                            generated_test.topic_id = topic.id;
                                                            generated_test.playmode_id = playmode_id;
                                                            generated_test.number_of_questions = String.valueOf(generated_test.getQuestions().size());
                                                            generated_test.total_time = total_time;
                                                            generated_test.setMillisUntilFinished(millisUntilFinished);

                                                            checkBeforeStartTest(generated_test);
                                                        });
                                                    } else {
                                                        handler.post(() -> {
                                                            hideProgressDialog();
                                                        });
                                                    }
                                                });

                                            } else {

                                                showProgressDialog(R.string.loading_test);

                                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                                Handler handler = new Handler(Looper.getMainLooper());
                                                executor.execute(() -> {

                                                    String playmode_id = String.valueOf(5);
                                                    // Every other simulation topic: 75 questions in 60
                                                    // minutes.
                                                    String n_questions = String.valueOf(FRAG_LIST.n_questions[3]);
                                                    String total_time = String.valueOf(n_time[4] * 60);

                                                    long millisUntilFinished = n_time[4] * 60 * 1000L;

                                                    Test generated_test = App.getXML().generateTest(String.valueOf(topic.id), playmode_id, n_questions, LocaleHelper.getLanguage(App.getContext()), authResult.getToken(), token);

                                                    if (generated_test != null) {
                                                        handler.post(() -> {
                                                            hideProgressDialog();
                                                            generated_test.module = module;
                                                            generated_test.topic = topic;
                                                            generated_test.module_id = String.valueOf(module.id);
                                                            generated_test.topic_text = topic.title;
                                                            generated_test.topic_id = topic.id;
                                                            generated_test.playmode_id = playmode_id;
                                                            generated_test.number_of_questions = String.valueOf(generated_test.getQuestions().size());
                                                            generated_test.total_time = total_time;
                                                            generated_test.setMillisUntilFinished(millisUntilFinished);

                                                            checkBeforeStartTest(generated_test);
                                                        });
                                                    } else {
                                                        handler.post(() -> {
                                                            hideProgressDialog();
                                                        });
                                                    }
                                                });
                                            }
                                        }
                                    }).addOnFailureListener(e -> hideProgressDialog())).addOnFailureListener(e -> hideProgressDialog());
                                } else {
                                    hideProgressDialog();
                                }
                            } else {
                                if (topic.exam.equals("1")) {


                                    Intent intent = new Intent(getActivity(), TestOptionsFloatingActivity.class);
                                    Bundle extras = new Bundle();
                                    extras.putInt("from", position);
                                    extras.putSerializable("module", module);
                                    extras.putSerializable("topic", topic);

                                    TestOptions test_options = new TestOptions(1, getString(R.string.n_mode_title), getString(R.string.n_mode), true);
                                    // Exam topics offer the first two modes;
                                    // WaitingForGamesOptionsLauncher then generates 75 questions
                                    // in 60 minutes unless the module id routes it elsewhere
                                    // first.
                                    List<PlayMode> modes = User.getInstance().playModes.subList(0, 2);

                                    for (PlayMode mode : modes) {
                                        test_options.addOption(new TestOptions.Option(mode.id, mode.title, mode.description, mode.icon));
                                    }
                                    extras.putSerializable("test_options", test_options);
                                    intent.putExtras(extras);
                                    WaitingForGamesOptionsLauncher.launch(intent);
                                } else {

                                    Intent intent = new Intent(getActivity(), TestOptionsFloatingActivity.class);
                                    Bundle extras = new Bundle();
                                    extras.putInt("from", position);
                                    extras.putSerializable("module", module);
                                    extras.putSerializable("topic", topic);

                                    TestOptions test_options = new TestOptions(1, getString(R.string.n_mode_title), getString(R.string.n_mode), false);
                                    // The remaining topics offer every play mode the user has,
                                    // each index mapping onto n_modes in order.
                                    List<PlayMode> modes = User.getInstance().playModes;

                                    for (PlayMode mode : modes) {
                                        test_options.addOption(new TestOptions.Option(mode.id, mode.title, mode.description, mode.icon, true));
                                    }
                                    extras.putSerializable("test_options", test_options);
                                    intent.putExtras(extras);
                                    WaitingForGamesOptionsLauncher.launch(intent);
                                }
                            }
                        }
                    }
                }
            } else {
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(authResult -> FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {

                        showProgressDialog(R.string.loading_test);

                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        Handler handler = new Handler(Looper.getMainLooper());
                        executor.execute(() -> {

                            String playmode_id = String.valueOf(5);
                            String n_questions = String.valueOf(FRAG_LIST.n_questions[3]);
                            String total_time = String.valueOf(n_time[4] * 60);

                            long millisUntilFinished = n_time[4] * 60 * 1000L;

                            Test generated_test = App.getXML().generateTest(String.valueOf(topic.id), playmode_id, n_questions, LocaleHelper.getLanguage(App.getContext()), authResult.getToken(), token);

                            if (generated_test != null) {
                                handler.post(() -> {
                                    hideProgressDialog();
                                    generated_test.module = module;
                                    generated_test.topic = topic;
                                    generated_test.module_id = String.valueOf(module.id);
                                    generated_test.topic_text = topic.title;
                                    generated_test.topic_id = topic.id;
                                    generated_test.playmode_id = playmode_id;
                                    generated_test.number_of_questions = String.valueOf(generated_test.getQuestions().size());
                                    generated_test.total_time = total_time;
                                    generated_test.setMillisUntilFinished(millisUntilFinished);
                                    checkBeforeStartTest(generated_test);
                                });
                            } else {
                                handler.post(() -> {
                                    hideProgressDialog();
                                });
                            }
                        });
                    }).addOnFailureListener(e -> hideProgressDialog())).addOnFailureListener(e -> hideProgressDialog());
                } else {
                    hideProgressDialog();
                }
            }
        }
    }

    /**
     * Ranking row tap opens NearestUserActivity with the tapped classification under the key
     * nearest_user.
     */
    @Override
    public void onListFragmentInteraction(Classification item, int position) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("nearest_user", item);
        Intent intent = new Intent(getActivity(), NearestUserActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Reference rows open only when algunComprat is true: the row's T becomes the dialog title and
     * D its text. Everyone else gets dialog type 4 with the premium error strings. The sizes,
     * siglas and weights lists below follow the same rule.
     */
    @Override
    public void onListFragmentInteraction(ExtraTerm item, int position, int from) {
        if (User.getInstance().algunComprat()) {
            showMyDialog(0, item.T, item.D, true, null, getString(R.string.ok), null);
        } else {
            showMyDialog(4, getText(R.string.alert_premium_error_title).toString(), getText(R.string.alert_premium_error).toString(), true, null, getText(R.string.alert_premium_error_ok).toString(), null);
        }
    }

    @Override
    public void onListFragmentInteraction(ExtraSize item, int position, int from) {
        if (User.getInstance().algunComprat()) {
            showMyDialog(0, item.T, item.D, true, null, getString(R.string.ok), null);
        } else {
            showMyDialog(4, getText(R.string.alert_premium_error_title).toString(), getText(R.string.alert_premium_error).toString(), true, null, getText(R.string.alert_premium_error_ok).toString(), null);
        }
    }

    @Override
    public void onListFragmentInteraction(ExtraCode item, int position, int from) {
        if (User.getInstance().algunComprat()) {
            // Codes show D, then " -> ", then T as the text, unlike the other reference lists.
            showMyDialog(0, item.T, item.D + " -> " + item.T, true, null, getString(R.string.ok), null);
        } else {
            showMyDialog(4, getText(R.string.alert_premium_error_title).toString(), getText(R.string.alert_premium_error).toString(), true, null, getText(R.string.alert_premium_error_ok).toString(), null);
        }
    }

    @Override
    public void onListFragmentInteraction(ExtraSigla item, int position, int from) {
        if (User.getInstance().algunComprat()) {
            showMyDialog(0, item.T, item.D, true, null, getString(R.string.ok), null);
        } else {
            showMyDialog(4, getText(R.string.alert_premium_error_title).toString(), getText(R.string.alert_premium_error).toString(), true, null, getText(R.string.alert_premium_error_ok).toString(), null);
        }
    }

    /**
     * Document tap. Remembers the row; a non-zero downloadId means a download is in progress and
     * only an info dialog shows. Otherwise, when free_docs is 1 or algunComprat is true, the local
     * file's existence picks between the already-downloaded dialog and the download prompt; anyone
     * else gets the premium error.
     */
    @Override
    public void onListFragmentInteraction(ExtraDoc item, int position, int from) {
        selected_extradoc = item;
        Context c = getContext() != null ? getContext() : App.getContext();
        File mydir = c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // Same path downloadFile writes to; here it is used only to test whether the file exists.
        File fileToDelete = new File(mydir, selected_extradoc.name);
        if (selected_extradoc.downloadId != 0) {
            //El fitxer s'està descarregant
            showMyDialog(8520, getString(R.string.alert_file_downloading_title), getString(R.string.alert_file_downloading_text), true, null, getString(R.string.alert_file_downloading_ok), null);

        } else {
            if (getResources().getInteger(R.integer.free_docs) == 1) {
                if (fileToDelete.exists()) {
                    //El fitxer ja s'ha descarregat
                    showMyDialog(8500, getString(R.string.alert_file_downloaded_title), getString(R.string.alert_file_downloaded_text), false, null, getString(R.string.alert_file_downloaded_ok), getString(R.string.alert_file_downloaded_ko));
                } else {
                    //El fitxer no està descarregat i demanem si és vol descarregar-lo
                    showMyDialog(8510, getString(R.string.alert_file_not_downloaded_title), getString(R.string.alert_file_not_downloaded_text), false, null, getString(R.string.alert_file_not_downloaded_ok), getString(R.string.alert_file_not_downloaded_ko));
                }
            } else {
                if (User.getInstance().algunComprat()) {
                    if (fileToDelete.exists()) {
                        //El fitxer ja s'ha descarregat
                        showMyDialog(8500, getString(R.string.alert_file_downloaded_title), getString(R.string.alert_file_downloaded_text), false, null, getString(R.string.alert_file_downloaded_ok), getString(R.string.alert_file_downloaded_ko));
                    } else {
                        //El fitxer no està descarregat i demanem si és vol descarregar-lo
                        showMyDialog(8510, getString(R.string.alert_file_not_downloaded_title), getString(R.string.alert_file_not_downloaded_text), false, null, getString(R.string.alert_file_not_downloaded_ok), getString(R.string.alert_file_not_downloaded_ko));
                    }
                } else {
                    //Missatge d'error per no estar premium
                    showMyDialog(4, getText(R.string.alert_premium_error_title).toString(), getText(R.string.alert_premium_error).toString(), true, null, getText(R.string.alert_premium_error_ok).toString(), null);
                }
            }
        }
    }

    @Override
    public void onListFragmentInteraction(ExtraWeight item, int position, int from) {
        if (User.getInstance().algunComprat()) {
            showMyDialog(0, item.T, item.D, true, null, getString(R.string.ok), null);
        } else {
            showMyDialog(4, getText(R.string.alert_premium_error_title).toString(), getText(R.string.alert_premium_error).toString(), true, null, getText(R.string.alert_premium_error_ok).toString(), null);
        }
    }

    /**
     * Media tap: posts the adapter-supplied int, named from here and hiding the field, on the
     * event bus as SendClicMediaItemPosition.
     */
    @Override
    public void onListFragmentInteraction(Media item, int position, int from) {
        Log.e(TAG, "post -> SendClicMediaItemPosition(" + from + ")");
        EventBus.getDefault().post(new Utils.SendClicMediaItemPosition(from));
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        final Fragment parent = getParentFragment();

        // While the parent is being removed, keep this child visible for the parent's animation duration
        if (!enter && parent != null && parent.isRemoving()) {
            // Alpha from 1 to 1 changes nothing on screen; it only keeps the child drawn for as
            // long as the parent's exit lasts.
            final Animation animation = new AlphaAnimation(1, 1);
            animation.setDuration(getNextAnimationDuration(parent,
                    DEFAULT_CHILD_ANIMATION_DURATION));
            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Reads Fragment's private mNextAnim field by reflection. A value of 0 makes loadAnimation
     * throw Resources.NotFoundException and a missing field throws NoSuchFieldException; both fall
     * back to defValue, as does an animation that loads as null.
     */
    private static long getNextAnimationDuration(Fragment fragment, long defValue) {
        try {
            // Attempt to get the resource ID of the next animation that
            // will be applied to the given fragment.
            Field nextAnimField = Fragment.class.getDeclaredField("mNextAnim");
            nextAnimField.setAccessible(true);
            int nextAnimResource = nextAnimField.getInt(fragment);
            Animation nextAnim = AnimationUtils.loadAnimation(fragment.getActivity(), nextAnimResource);

            // ...and if it can be loaded, return that animation's duration
            return (nextAnim == null) ? defValue : nextAnim.getDuration();
        } catch (NoSuchFieldException | IllegalAccessException | Resources.NotFoundException ex) {
            Log.w(TAG, "Unable to load next animation from parent.", ex);
            return defValue;
        }
    }

    /**
     * Logs every file and folder below root, depth first. listFiles returns null when root is not
     * a readable directory, so root must be one.
     */
    public void printFiles(File root) {
        for (File file : root.listFiles()) {
            if (file.isDirectory()) {
                Log.d(TAG, "Dir: " + file.getAbsoluteFile());
                printFiles(file);
            } else {
                Log.d(TAG, "File: " + file.getAbsoluteFile());
            }
        }
    }

    /**
     * Opens a local file in another app through a chooser. getUriForFile needs a provider with
     * that authority declared in the manifest and throws IllegalArgumentException for files
     * outside its configured paths; the read grant lets the receiving app open the content URI.
     */
    private void openFile(Context c, File mFilePath, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Get URI and MIME type of the downloaded file.
        Uri uri = FileProvider.getUriForFile(c, "com.lorrolio.apps.iopos.icnp.fileprovider", mFilePath);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Create Intent to Open File.
        Intent pdfOpenIntent = Intent.createChooser(intent, null);
        pdfOpenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(pdfOpenIntent);

    }

    /**
     * Deletes the local file. Only when delete succeeds is the selected document marked not
     * downloaded and its row reset by name, so selected_extradoc must be the document being
     * deleted.
     */
    private void deleteDocument(File fileToDelete) {
        if (fileToDelete != null) {
            String name = fileToDelete.getName();
            boolean deleted = fileToDelete.delete();
            if (deleted) {
                //El fitxer s'ha esborrat correctament
                selected_extradoc.downloaded = false;
                setDocumentDeleted(name);
            }
        }
    }

    /**
     * Maps the DownloadManager row for downloadId onto the document list. Pending and running mark
     * it downloading, success marks it downloaded, and failure, any other status or a missing row
     * reset it as deleted; paused only logs. The cursor is closed on every path.
     */
    @SuppressLint("Range")
    private void checkDownloadStatus(long downloadId) {
        String statuslog = "";
        String reasonlog = "";
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            // getColumnIndex can return -1 for an unknown column; the Range lint check on the
            // method is suppressed for these reads.
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    statuslog = "STATUS_PAUSED";
                    switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON))) {
                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                            reasonlog = "PAUSED_WAITING_TO_RETRY";
                            break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            reasonlog = "PAUSED_WAITING_FOR_NETWORK";
                            break;
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            reasonlog = "PAUSED_QUEUED_FOR_WIFI";
                            break;
                        case DownloadManager.PAUSED_UNKNOWN:
                            reasonlog = "PAUSED_UNKNOWN";
                            break;
                    }

                    break;
                case DownloadManager.STATUS_PENDING:
                    setDocumentDownloading(downloadId);
                    statuslog = "STATUS_PENDING";
                    break;
                case DownloadManager.STATUS_RUNNING:
                    setDocumentDownloading(downloadId);
                    statuslog = "STATUS_RUNNING";
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    setDocumentDownloaded(downloadId);
                    statuslog = "STATUS_SUCCESSFUL";
                    break;
                case DownloadManager.STATUS_FAILED:
                    setDocumentDeleted(downloadId);
                    statuslog = "STATUS_FAILED";
                    switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON))) {
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            reasonlog = "ERROR_TOO_MANY_REDIRECTS";
                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            reasonlog = "ERROR_UNHANDLED_HTTP_CODE";
                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            reasonlog = "ERROR_HTTP_DATA_ERROR";
                            break;
                        case DownloadManager.ERROR_UNKNOWN:
                            reasonlog = "ERROR_UNKNOWN";
                            break;
                        case DownloadManager.ERROR_FILE_ERROR:
                            reasonlog = "ERROR_FILE_ERROR";
                            break;
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            reasonlog = "ERROR_CANNOT_RESUME";
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            reasonlog = "ERROR_INSUFFICIENT_SPACE";
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            reasonlog = "ERROR_DEVICE_NOT_FOUND";
                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            reasonlog = "ERROR_FILE_ALREADY_EXISTS";
                            break;
                    }

                    break;
                default:
                    setDocumentDeleted(downloadId);
                    statuslog = "DEFAULT CANCELLED";
                    break;
            }
            Log.e(TAG, statuslog + " - " + reasonlog);
        } else {
            Log.e(TAG, "NO IA RES");
            setDocumentDeleted(downloadId);
        }
        c.close();
    }

    /**
     * This helper and the three below forward to the documents adapter only while it is installed;
     * for any other list kind the update is dropped.
     */
    private void setDocumentDownloaded(long downloadId) {
        if (recyclerView.getAdapter() instanceof RVA_Documents) {
            ((RVA_Documents) recyclerView.getAdapter()).searchAndChangeToDownloaded(downloadId);
        }
    }

    private void setDocumentDownloading(long downloadId) {
        if (recyclerView.getAdapter() instanceof RVA_Documents) {
            ((RVA_Documents) recyclerView.getAdapter()).searchAndChangeToDownloading(downloadId);
        }
    }

    /**
     * By name; used after a local delete, when no download id is at hand.
     */
    private void setDocumentDeleted(String name) {
        if (recyclerView.getAdapter() instanceof RVA_Documents) {
            ((RVA_Documents) recyclerView.getAdapter()).searchAndChangeToDeleted(name);
        }
    }

    private void setDocumentDeleted(long downloadId) {
        if (recyclerView.getAdapter() instanceof RVA_Documents) {
            ((RVA_Documents) recyclerView.getAdapter()).searchAndChangeToDeleted(downloadId);
        }
    }

    /**
     * Downloads a document with DownloadManager into the app's external Documents folder under its
     * listed name, the path the rest of the class checks. The enqueue id is stored on the selected
     * document, so later taps show the in-progress dialog; the immediate status check marks the
     * row downloading while it is pending or running.
     */
    private void downloadFile(Context c, String name, String type, String url) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(name);
        request.setMimeType(type);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(c, Environment.DIRECTORY_DOCUMENTS, name);
        // enqueue file
        if (downloadManager != null) {
            selected_extradoc.downloadId = downloadManager.enqueue(request);
            checkDownloadStatus(selected_extradoc.downloadId);
        }
    }

    /**
     * Loads the modules, then builds the menu from the user's data. SendModulesReady is posted
     * after success and failure alike. Independently, 2.5 seconds after the call, the newsletter
     * dialog may be offered.
     */
    private void getMenu(String token, String push_id) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // getModules reports only success or failure; the rows come from User afterwards,
            // through createMenu and its menus list.
            if (App.getXML().getModules(LocaleHelper.getLanguage(App.getApplication()), token, push_id)) {
                handler.post(() -> {
                    hideLoading();
                    User.getInstance().showModules();
                    User.getInstance().createMenu(App.getApplication());
                    if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Menu) {
                        ((RVA_Menu) recyclerView.getAdapter()).update(User.getInstance().menus);
                    }
                    EventBus.getDefault().post(new Utils.SendModulesReady());
                });
            } else {
                handler.post(() -> {
                    hideLoading();
                    showEmpty();
                    EventBus.getDefault().post(new Utils.SendModulesReady());
                });
            }
        });

        new Handler().postDelayed(()-> {
            // canShow gets whether mailing is already accepted. If the fragment is paused at that
            // moment, only the type is stored through showMyDialog; once another list has replaced
            // it, nothing is shown.
            if (isAdded() && NewsLetterLogic.getInstance().canShow(User.getInstance().mailing_accept.equals("1"))) {
                showMyDialog(Utils.DIALOG.NEWSLETTER_DIALOG, getText(R.string.alert_newsletter_title).toString(), getText(R.string.alert_newsletter_text).toString(), false, null, getText(R.string.alert_newsletter_ok).toString(), getText(R.string.alert_newsletter_ko).toString());
            }
        }, 2500);

    }

    /**
     * Loads modules and shows a copy of the user's list without ids 10, 11 and 12 and without any
     * module whose enabled is not 1; the user's own list is left unchanged. From ids 10, 20
     * (enabled) and 30 (disabled) only 20 is shown, and an empty result shows the empty view.
     */
    private void getModules(String token, String push_id) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            if (App.getXML().getModules(LocaleHelper.getLanguage(App.getApplication()), token, push_id)) {
                handler.post(() -> {
                    hideLoading();
                    User.getInstance().showModules();
                    ArrayList<Module> modules = new ArrayList<>(User.getInstance().modules);
                    Iterator<Module> iterator = modules.iterator();
                    while (iterator.hasNext()) {
                        Module o = iterator.next();
                        Log.e("MODULE", o.toString());
                        if (o.id == 10 || o.id == 11 || o.id == 12 || o.enabled != 1) {
                            iterator.remove();
                        }
                    }
                    if (modules.size() > 0) {
                        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Modules) {
                            ((RVA_Modules) recyclerView.getAdapter()).update(modules);
                        }
                    } else {
                        hideLoading();
                        showEmpty();
                    }
                });
            } else {
                handler.post(() -> {
                    hideLoading();
                    showEmpty();
                });
            }
        });
    }

    /**
     * Payments list; a null or empty answer shows the empty view.
     */
    private void getPayments(String token, String push_id) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList<Payment> r_payments = App.getXML().getPayments(LocaleHelper.getLanguage(App.getApplication()), token, push_id);
            if (r_payments != null && r_payments.size() > 0) {
                handler.post(() -> {
                    hideLoading();
                    if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Payments) {
                        ((RVA_Payments) recyclerView.getAdapter()).update(r_payments);
                    }
                });
            } else {
                handler.post(() -> {
                    hideLoading();
                    showEmpty();
                });
            }
        });
    }

    /**
     * Push list; only a non-empty answer records the access time and sets count_pushs to 0.
     */
    private void getPushs(String token, String push_id) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList<Push> r_pushs = App.getXML().getPushs(LocaleHelper.getLanguage(App.getApplication()), token, push_id);
            if (r_pushs != null && r_pushs.size() > 0) {
                handler.post(() -> {
                    hideLoading();
                    App.setLastPushsAccess(System.currentTimeMillis());
                    User.getInstance().count_pushs = 0;
                    if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Pushs) {
                        ((RVA_Pushs) recyclerView.getAdapter()).update(r_pushs);
                    }
                });
            } else {
                handler.post(() -> {
                    hideLoading();
                    showEmpty();
                });
            }
        });
    }

    /**
     * News list; only a non-empty answer records the news access time.
     */
    private void getNews(String token, String push_id) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList<New> r_news = App.getXML().getNews(LocaleHelper.getLanguage(App.getApplication()), token, push_id);
            if (r_news != null && r_news.size() > 0) {
                handler.post(() -> {
                    hideLoading();
                    App.setLastNewsAccess(System.currentTimeMillis());
                    if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_News) {
                        ((RVA_News) recyclerView.getAdapter()).update(r_news);
                    }
                });
            } else {
                handler.post(() -> {
                    hideLoading();
                    showEmpty();
                });
            }
        });
    }

    /**
     * Test history filled from getTests; a null or empty answer shows the empty view.
     */
    private void getHistorical(String token, String push_id) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList<Test> r_tests = App.getXML().getTests(LocaleHelper.getLanguage(App.getApplication()), token, push_id);
            if (r_tests != null && r_tests.size() > 0) {
                handler.post(() -> {
                    hideLoading();
                    if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Historico) {
                        ((RVA_Historico) recyclerView.getAdapter()).update(r_tests);
                    }
                });
            } else {
                handler.post(() -> {
                    hideLoading();
                    showEmpty();
                });
            }
        });
    }

    /**
     * Topics of module.identifier, so this kind needs a module in the arguments.
     */
    private void getTopics(String token, String push_id) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            ArrayList<Topic> r_topics = App.getXML().getTopics(module.identifier, LocaleHelper.getLanguage(App.getApplication()), token, push_id);
            if (r_topics != null && r_topics.size() > 0) {
                handler.post(() -> {
                    hideLoading();
                    if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Topics) {
                        ((RVA_Topics) recyclerView.getAdapter()).update(r_topics);
                    }
                });
            } else {
                handler.post(() -> {
                    hideLoading();
                    showEmpty();
                });
            }
        });
    }

    /**
     * Same as getTopics, but through getTopicsPre.
     */
    private void getTopicsPre(String token, String push_id) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList<Topic> r_topics = App.getXML().getTopicsPre(module.identifier, LocaleHelper.getLanguage(App.getApplication()), token, push_id);
            if (r_topics != null && r_topics.size() > 0) {
                handler.post(() -> {
                    hideLoading();
                    if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Topics) {
                        ((RVA_Topics) recyclerView.getAdapter()).update(r_topics);
                    }
                });
            } else {
                handler.post(() -> {
                    hideLoading();
                    showEmpty();
                });
            }
        });
    }

    /**
     * Media of module.id. After the adapter is filled, a step delayed by 600 ms starts
     * MusicService2 with the items wrapped in ArrayMediaItems. It uses startForegroundService from
     * API level O on and startService before, and is skipped when the fragment has no activity by
     * then.
     */
    private void getMedias(String token, String push_id) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList<Media> medias = App.getXML().getMedias(String.valueOf(module.id), LocaleHelper.getLanguage(App.getApplication()), token, push_id);
            if (medias != null && medias.size() > 0) {
                handler.post(() -> {
                    hideLoading();
                    if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Medias) {
                        ((RVA_Medias) recyclerView.getAdapter()).update(medias);

                        new Handler().postDelayed(() -> {
                            if (getActivity() != null) {
                                Intent intent = new Intent(getActivity(), MusicService2.class);
                                Bundle extras = new Bundle();
                                extras.putSerializable("items", new ArrayMediaItems(medias));
                                intent.putExtras(extras);
                                if (medias.size() > 0) {
                                    Log.e(TAG, "TRAKS: " + medias.size());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        getActivity().startForegroundService(intent);
                                    } else {
                                        getActivity().startService(intent);
                                    }
                                } else {
                                    Log.e(TAG, "TRAKS: 0");
                                }
                            }
                        }, 600);
                    }
                });
            } else {
                handler.post(() -> {
                    hideLoading();
                    showEmpty();
                });
            }
        });
    }

    /**
     * Same as getMedias, but through getMediasPre.
     */
    private void getMediasPre(String token, String push_id) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList<Media> medias = App.getXML().getMediasPre(String.valueOf(module.id), LocaleHelper.getLanguage(App.getApplication()), token, push_id);
            if (medias != null && medias.size() > 0) {
                handler.post(() -> {
                    hideLoading();
                    if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Medias) {
                        ((RVA_Medias) recyclerView.getAdapter()).update(medias);

                        new Handler().postDelayed(() -> {
                            if (getActivity() != null) {
                                Intent intent = new Intent(getActivity(), MusicService2.class);
                                Bundle extras = new Bundle();
                                extras.putSerializable("items", new ArrayMediaItems(medias));
                                intent.putExtras(extras);
                                if (medias.size() > 0) {
                                    Log.e(TAG, "TRAKS: " + medias.size());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        getActivity().startForegroundService(intent);
                                    } else {
                                        getActivity().startService(intent);
                                    }
                                } else {
                                    Log.e(TAG, "TRAKS: 0");
                                }
                            }
                        }, 600);

                    }
                });
            } else {
                handler.post(() -> {
                    hideLoading();
                    showEmpty();
                });
            }
        });
    }

    /**
     * Ranking for position and interval; the FILTER dialog changes interval and reloads through
     * renew.
     */
    private void getClassification(String token, String push_id) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList<Classification> r_clas = App.getXML().getClassificationByModuleInterval(String.valueOf(this.position), String.valueOf(this.interval), token, push_id);
            if (r_clas != null && r_clas.size() > 0) {
                handler.post(() -> {
                    hideLoading();
                    if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Classification) {
                        ((RVA_Classification) recyclerView.getAdapter()).update(r_clas);
                    }
                });
            } else {
                handler.post(() -> {
                    hideLoading();
                    showEmpty();
                });
            }
        });
    }


    /**
     * Puts the message for the list kind into the empty view and shows it; unknown kinds show the
     * view with its current text.
     */
    public void showEmpty() {
        switch (from) {
            case 1:
                empty_text.setText(getText(R.string.no_modules));
                empty_content.setVisibility(View.VISIBLE);
                break;
            case 2:
                empty_text.setText(getText(R.string.no_news));
                empty_content.setVisibility(View.VISIBLE);
                break;
            case 3:
                empty_text.setText(getText(R.string.no_historical));
                empty_content.setVisibility(View.VISIBLE);
                break;
            case 4:
                empty_text.setText(getText(R.string.no_rank));
                empty_content.setVisibility(View.VISIBLE);
                break;
            case 6:
                empty_text.setText(getText(R.string.no_modules));
                empty_content.setVisibility(View.VISIBLE);
                break;
            case 7:
                empty_text.setText(getText(R.string.no_modules));
                empty_content.setVisibility(View.VISIBLE);
                break;
            case 23:
                empty_text.setText(getText(R.string.no_pushs));
                empty_content.setVisibility(View.VISIBLE);
                break;
            case 24:
            case 25:
                empty_text.setText(getText(R.string.no_topics));
                empty_content.setVisibility(View.VISIBLE);
                break;
            case 26:
                empty_text.setText(getText(R.string.no_modules));
                empty_content.setVisibility(View.VISIBLE);
                break;
            case 27:
                empty_text.setText(getText(R.string.no_modules));
                empty_content.setVisibility(View.VISIBLE);
                break;
            case 28:
                empty_text.setText(getText(R.string.no_modules));
                empty_content.setVisibility(View.VISIBLE);
                break;
            case 29:
                empty_text.setText(getText(R.string.no_modules));
                empty_content.setVisibility(View.VISIBLE);
                break;
            case 30:
                empty_text.setText(getText(R.string.no_modules));
                empty_content.setVisibility(View.VISIBLE);
                break;
            case 33:
            case 34:
                empty_text.setText(getText(R.string.no_medias));
                empty_content.setVisibility(View.VISIBLE);
                break;
            case 35:
                empty_text.setText(getText(R.string.no_modules));
                empty_content.setVisibility(View.VISIBLE);
                break;
            default:
                empty_content.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void hideEmpty() {
        empty_content.setVisibility(View.GONE);
    }

    /**
     * Reuses the open dialog and only changes its message; the first call builds an indeterminate,
     * non-cancelable dialog with the activity as context.
     */
    public void showProgressDialog(int message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity(), R.style.MyAlertDialogStyle);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(getString(message));
        mProgressDialog.show();
    }

    /**
     * Does nothing unless a dialog is showing; otherwise it dismisses it and drops the reference,
     * so the next show builds a new one.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The menu list uses the progress bar; all other kinds show and start the shimmer placeholder.
     */
    public void showLoading() {
        loading = true;
        if (from == 1) {
            progressBar.setVisibility(View.VISIBLE);
            shimmerContainer.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            shimmerContainer.setVisibility(View.VISIBLE);
            shimmerContainer.startShimmer();
        }
    }

    /**
     * Hides both indicators, whichever showLoading chose, and clears loading so the toolbar
     * handlers accept taps again.
     */
    public void hideLoading() {
        progressBar.setVisibility(View.GONE);
        shimmerContainer.stopShimmer();
        shimmerContainer.setVisibility(View.GONE);
        loading = false;
    }


    /**
     * Builds the toolbar per list kind, clearing the host's items first. Ranking gets filter and
     * reload, the searchable lists get search and reload from menu_search, and menu, news,
     * history, modules, payments and push lists get reload only.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull android.view.Menu menu, @NonNull MenuInflater inflater) {
        switch (from) {
            case 4: {
                menu.clear();
                // Both ranking items use id 0; each has its own click listener, so the ids are not
                // used to tell them apart.
                MenuItem item = menu.add(android.view.Menu.NONE, 0, android.view.Menu.NONE, null);
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(R.drawable.ic_action_filter);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem clickedItem) {
                        // Taps during a load are refused; otherwise the filter dialog opens and
                        // its choice arrives in onDialogItemClick as FILTER.
                        if (loading) return false;
                        else {
                            ArrayList<String> items = new ArrayList<>();
                            items.add(getString(R.string.filter_semanal));
                            items.add(getString(R.string.filter_mensual));
                            items.add(getString(R.string.filter_anual));
                            items.add(getString(R.string.filter_origen));
                            showMyDialog(Utils.DIALOG.FILTER, getString(R.string.filter_title), null, false, items, null, getString(R.string.cancel));
                            return true;
                        }
                    }
                });
                MenuItem reload4 = menu.add(android.view.Menu.NONE, 0, android.view.Menu.NONE, null);
                reload4.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                reload4.setIcon(R.drawable.ic_reload);

                reload4.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem clickedItem) {
                        if (loading) return false;
                        else {
                            renew();
                        }
                        return true;
                    }
                });
                break;
            }
            case 35: {
                menu.clear();
                // menu_search supplies action_update and action_search; the reload item's icon and
                // flags are set again here.
                inflater.inflate(R.menu.menu_search, menu);
                MenuItem reload35 = menu.findItem(R.id.action_update);
                reload35.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                reload35.setIcon(R.drawable.ic_reload);

                reload35.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem clickedItem) {
                        if (loading) return false;
                        else {
                            renew();
                        }
                        return true;
                    }
                });

                final MenuItem myActionMenuItem35 = menu.findItem(R.id.action_search);
                myActionMenuItem35.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

                // The cast needs the item's action view to be the AndroidX SearchView, or it
                // throws ClassCastException.
                SearchView searchView35 = (SearchView) myActionMenuItem35.getActionView();
                searchView35.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submit to the SearchView's default handling;
                        // filtering happens on every text change instead.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Filters the loaded rows on each keystroke, but not while a load runs;
                        // returns false when another adapter is installed.
                        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Weights) {
                            if (loading) return false;
                            else {
                                ((RVA_Weights) recyclerView.getAdapter()).filterList(newText);
                                int filter_count = ((RVA_Weights) recyclerView.getAdapter()).getFilterCount();
                            }
                            return true;

                        }
                        return false;
                    }
                });
                break;
            }
            case 24:
            case 25: {
                menu.clear();
                inflater.inflate(R.menu.menu_search, menu);
                MenuItem reload24_25 = menu.findItem(R.id.action_update);
                reload24_25.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                reload24_25.setIcon(R.drawable.ic_reload);

                reload24_25.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem clickedItem) {
                        if (loading) return false;
                        else {
                            renew();
                        }
                        return true;
                    }
                });

                final MenuItem myActionMenuItem24_25 = menu.findItem(R.id.action_search);
                myActionMenuItem24_25.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

                SearchView searchView24_25 = (SearchView) myActionMenuItem24_25.getActionView();
                searchView24_25.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Same live filter for the topic lists.
                        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Topics) {
                            if (loading) return false;
                            else {
                                ((RVA_Topics) recyclerView.getAdapter()).filterList(newText);
                                int filter_count = ((RVA_Topics) recyclerView.getAdapter()).getFilterCount();
                            }
                            return true;

                        }
                        return false;
                    }
                });
                break;
            }
            case 27: {
                menu.clear();
                inflater.inflate(R.menu.menu_search, menu);
                MenuItem reload27 = menu.findItem(R.id.action_update);
                reload27.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                reload27.setIcon(R.drawable.ic_reload);

                reload27.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem clickedItem) {
                        if (loading) return false;
                        else {
                            renew();
                        }
                        return true;
                    }
                });

                final MenuItem myActionMenuItem27 = menu.findItem(R.id.action_search);
                myActionMenuItem27.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

                SearchView searchView27 = (SearchView) myActionMenuItem27.getActionView();
                searchView27.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Same live filter for codes.
                        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Codes) {
                            if (loading) return false;
                            else {
                                ((RVA_Codes) recyclerView.getAdapter()).filterList(newText);
                                int filter_count = ((RVA_Codes) recyclerView.getAdapter()).getFilterCount();
                            }
                            return true;

                        }
                        return false;
                    }
                });
                break;
            }
            case 30: {
                menu.clear();
                inflater.inflate(R.menu.menu_search, menu);
                MenuItem reload30 = menu.findItem(R.id.action_update);
                reload30.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                reload30.setIcon(R.drawable.ic_reload);

                reload30.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem clickedItem) {
                        if (loading) return false;
                        else {
                            renew();
                        }
                        return true;
                    }
                });

                final MenuItem myActionMenuItem30 = menu.findItem(R.id.action_search);
                myActionMenuItem30.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

                SearchView searchView30 = (SearchView) myActionMenuItem30.getActionView();
                searchView30.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Same live filter for sizes.
                        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Sizes) {
                            if (loading) return false;
                            else {
                                ((RVA_Sizes) recyclerView.getAdapter()).filterList(newText);
                                int filter_count = ((RVA_Sizes) recyclerView.getAdapter()).getFilterCount();
                            }
                            return true;

                        }
                        return false;
                    }
                });
                break;
            }
            case 28: {
                menu.clear();
                inflater.inflate(R.menu.menu_search, menu);
                MenuItem reload28 = menu.findItem(R.id.action_update);
                reload28.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                reload28.setIcon(R.drawable.ic_reload);

                reload28.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem clickedItem) {
                        if (loading) return false;
                        else {
                            renew();
                        }
                        return true;
                    }
                });

                final MenuItem myActionMenuItem28 = menu.findItem(R.id.action_search);
                myActionMenuItem28.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

                SearchView searchView28 = (SearchView) myActionMenuItem28.getActionView();
                searchView28.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Same live filter for documents.
                        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Documents) {
                            if (loading) return false;
                            else {
                                ((RVA_Documents) recyclerView.getAdapter()).filterList(newText);
                                int filter_count = ((RVA_Documents) recyclerView.getAdapter()).getFilterCount();
                            }
                            return true;

                        }
                        return false;
                    }
                });
                break;
            }
            case 29: {
                menu.clear();
                inflater.inflate(R.menu.menu_search, menu);
                MenuItem reload29 = menu.findItem(R.id.action_update);
                reload29.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                reload29.setIcon(R.drawable.ic_reload);

                reload29.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem clickedItem) {
                        if (loading) return false;
                        else {
                            renew();
                        }
                        return true;
                    }
                });

                final MenuItem myActionMenuItem29 = menu.findItem(R.id.action_search);
                myActionMenuItem29.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

                SearchView searchView29 = (SearchView) myActionMenuItem29.getActionView();
                searchView29.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Same live filter for siglas.
                        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Siglas) {
                            if (loading) return false;
                            else {
                                ((RVA_Siglas) recyclerView.getAdapter()).filterList(newText);
                                int filter_count = ((RVA_Siglas) recyclerView.getAdapter()).getFilterCount();
                            }
                            return true;

                        }
                        return false;
                    }
                });
                break;
            }
            case 26: {
                menu.clear();
                inflater.inflate(R.menu.menu_search, menu);
                MenuItem reload26 = menu.findItem(R.id.action_update);
                reload26.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                reload26.setIcon(R.drawable.ic_reload);

                reload26.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem clickedItem) {
                        if (loading) return false;
                        else {
                            renew();
                        }
                        return true;
                    }
                });

                final MenuItem myActionMenuItem26 = menu.findItem(R.id.action_search);
                myActionMenuItem26.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

                SearchView searchView26 = (SearchView) myActionMenuItem26.getActionView();
                searchView26.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Same live filter for terms.
                        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RVA_Terms) {
                            if (loading) return false;
                            else {
                                ((RVA_Terms) recyclerView.getAdapter()).filterList(newText);
                                int filter_count = ((RVA_Terms) recyclerView.getAdapter()).getFilterCount();
                            }
                            return true;

                        }
                        return false;
                    }
                });
                break;
            }
            case 1:
            case 2:
            case 3:
            case 7:
            case 6:
            case 23:
            {
                // Clears the host's items and adds a single reload action that refetches the list
                // through renew.
                menu.clear();
                MenuItem reload = menu.add(android.view.Menu.NONE, 0, android.view.Menu.NONE, null);
                reload.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                reload.setIcon(R.drawable.ic_reload);

                reload.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem clickedItem) {
                        if (loading) return false;
                        else {
                            renew();
                        }
                        return true;
                    }
                });
                break;
            }

            default:
                break;
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Set before any view exists, so onCreateView can hand them to the adapters.
        mListener_docs = this;
        mListener_siglas = this;
        mListener_terms = this;
        mListener_sizes = this;
        mListener_weights = this;
        mListener_codes = this;
        mListener_menu = this;
        mListener_topics = this;
        mListener_medias = this;
        mListener_news = this;
        mListener_pushs = this;
        mListener_modules = this;
        mListener_payments = this;
        mListener_historico = this;
        mListener_clasificaciones = this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after detach; the document listing in getData checks mListener_docs and does
        // nothing once it is null.
        mListener_docs = null;
        mListener_siglas = null;
        mListener_sizes = null;
        mListener_weights = null;
        mListener_terms = null;
        mListener_codes = null;
        mListener_menu = null;
        mListener_topics = null;
        mListener_medias = null;
        mListener_news = null;
        mListener_pushs = null;
        mListener_modules = null;
        mListener_payments = null;
        mListener_historico = null;
        mListener_clasificaciones = null;
    }

    /*----------------------------- MANEJANDO INICIALIZACIONES -----------------------------------*/
    public static FRAG_LIST newInstance(int from) {
        // Sets only from; module, topic and position stay unset, which suits kinds that do not
        // read them, such as menu, news or history.
        FRAG_LIST f = new FRAG_LIST();
        Bundle args = new Bundle();
        args.putInt("from", from);
        f.setArguments(args);
        return f;
    }

    public static FRAG_LIST newInstance(int from, int position) {
        // Adds position, which the ranking list sends to its query.
        FRAG_LIST f = new FRAG_LIST();
        Bundle args = new Bundle();
        args.putInt("from", from);
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    public static FRAG_LIST newInstance(int from, Module module) {
        // Adds module, which the topic and media loaders need.
        FRAG_LIST f = new FRAG_LIST();
        Bundle args = new Bundle();
        args.putInt("from", from);
        args.putSerializable("module", module);
        f.setArguments(args);
        return f;
    }

    public static FRAG_LIST newInstance(int from, Module module, Topic topic) {
        // Adds module and topic, the two fields test generation reads.
        FRAG_LIST f = new FRAG_LIST();
        Bundle args = new Bundle();
        args.putInt("from", from);
        args.putSerializable("module", module);
        args.putSerializable("topic", topic);
        f.setArguments(args);
        return f;
    }

}
