/*
 * Signs a user in with Google and Firebase Authentication, then shows a greeting, avatar and enter
 * button before passing control on to the main screen. onCreate binds the views, loads a
 * background from a cached InfoApp or from one delivered later through EventBus, and builds the
 * Google sign-in client. onStart and the sign-in result both call updateUI, which switches the
 * screen between a signed-out state and a signed-in state; only the signed-in state sets
 * can_touch_enter and so allows enter() to run. enter() chains a forced Firebase ID-token refresh,
 * a messaging-token fetch and Utils.AddUser. The close button leads through a confirmation dialog
 * to sign-out, and a progress dialog held in mProgressDialog is shown and hidden around each
 * asynchronous step.
 */
package com.lorrolio.apps.igub2.activities;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.appolica.flubber.Flubber;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jetradarmobile.snowfall.SnowfallView;
import com.lorrolio.apps.igub2.App;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.fragments.FRAG_DIALOG;
import com.lorrolio.apps.igub2.fragments.FRAG_DIALOG_2;
import com.lorrolio.apps.igub2.objects.InfoApp;
import com.lorrolio.apps.igub2.objects.NewsLetterLogic;
import com.lorrolio.apps.igub2.objects.Update;
import com.lorrolio.apps.igub2.objects.User;
import com.lorrolio.apps.igub2.ui.MyCircleTransform;
import com.lorrolio.apps.igub2.utils.LocaleHelper;
import com.lorrolio.apps.igub2.utils.Utils;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Demonstrate Firebase Authentication using a Google ID Token.
 */
public class SignInActivity2 extends AppCompatActivity
        implements View.OnClickListener,
        FRAG_DIALOG_2.OnFragmentDialogInteractionListener,
        FRAG_DIALOG.OnFragmentDialogInteractionListener {

    /**
     * Request code for the Google account picker launched by signIn; onActivityResult routes
     * results with this code to the Firebase credential exchange. Each code handled there must
     * stay distinct from the others.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1972;
    /**
     * When a result with this code comes back with RESULT_OK, onActivityResult only hides the
     * progress dialog.
     */
    private static final int REQUEST_INITIAL_ACTIVITY = 9876;
    protected static final String TAG = "SignInActivity2";

    /**
     * True between onResume and onPause. Both single-dialog showMyDialog overloads do nothing
     * while it is false, so no FRAG_DIALOG_2 is shown while the activity is paused.
     */
    public boolean isVisible = false;
    /**
     * Cleared when the avatar is tapped and set again only at the end of the second flip
     * animation, so taps made during a flip are ignored.
     */
    private boolean can_animation_avatar = true;
    /**
     * Counts taps on the logo. On the twelfth tap it resets to 0 and opens the debug URL dialog.
     */
    private int logo_counter = 0;
    private int avatar_counter = 0;
    private int title_counter = 0;
    /**
     * Set to true only by updateUI with a non-null user and to false for a null user. onClick
     * ignores the enter button while it is false.
     */
    private boolean can_touch_enter = false;

    private Update update;
    /**
     * Four state specs for the enter button's ripple ColorStateList. The colors array built in
     * onCreate needs one entry per spec, so the two arrays must stay the same length.
     */
    private static final int[][] states = new int[][] {
            new int[] { android.R.attr.state_enabled}, // enabled
            new int[] {-android.R.attr.state_enabled}, // disabled
            new int[] {-android.R.attr.state_checked}, // unchecked
            new int[] { android.R.attr.state_pressed}  // pressed
    };
    private boolean disconnect = false;

    // [START declare_auth]
    private FirebaseAuth mAuth;
    // [END declare_auth]

    private ProgressDialog mProgressDialog;
    /**
     * Built in onCreate from options that request an ID token and email. It is used to launch the
     * account picker and for the Google half of sign-out.
     */
    private GoogleSignInClient mGoogleSignInClient;

    private SnowfallView snow;
    private ImageView avatar;
    private TextView copright;
    private TextView version;
    private TextView status;
    private TextView title_text;
    private ImageView title;
    private MaterialTextView subtitle;
    private MaterialButton button_enter;
    private SignInButton button_signin;
    private ImageView close;
    ImageView splash_image;
    RelativeLayout content_magic;
    RelativeLayout all_content_magic;
    RelativeLayout main_layout;
    /**
     * Reset to false in onCreate and set to true only when the Play Services request returns
     * RESULT_OK.
     */
    private boolean can_access;
    private boolean mIsPlaying;

    public void setUpdate(Update update) {
        this.update = update;
    }

    public Update getUpdate() {
        return update;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleHelper.onAttach before attaching, so every
        // resource lookup in this activity uses the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }


    @Override
    public void onDestroy() {
        // Matches the register call in onCreate. Without it, EventBus would keep a reference to
        // the destroyed activity and keep delivering InfoApp events to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so Glide and view access are safe here. When onCreate finds no
     * cached InfoApp it starts Utils.GetApp, and an InfoApp arriving here then sets the
     * background. Null events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InfoApp app) {
        if(app != null){
            loadBg(app);
        }
    }

    private void loadBg(InfoApp app) {
        // Picks one background URL uniformly at random: with three entries, nextInt(3) yields
        // index 0, 1 or 2. An empty list makes nextInt(0) throw IllegalArgumentException. The
        // image cross-fades in over Utils.DELAY_BG and is center-cropped into splash_image.
        Glide.with(this)
                .load(app.getBgs().get(new Random().nextInt(app.getBgs().size())))
                .transition(DrawableTransitionOptions.withCrossFade(Utils.DELAY_BG))
                .apply(RequestOptions.centerCropTransform())
                .listener(new RequestListener<Drawable>() {
                    // Both callbacks return false, so Glide carries on with its default handling
                    // for failures and for ready images.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(splash_image);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, which is why it precedes the
        // layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        EventBus.getDefault().register(this);

        Bundle bundle = getIntent().getExtras();
        // An extras "type" of "purchase" calls finish(). The rest of onCreate still runs, and the
        // activity ends once the lifecycle proceeds.
        if(bundle != null){
            String type = bundle.getString("type");
            if(!TextUtils.isEmpty(type)){
                if(type.equals("purchase")){
                    finish();
                }
            }
        }

        setContentView(R.layout.sign_in);
        main_layout = findViewById(R.id.main_layout);

        splash_image = findViewById(R.id.splash_image);

        copright = findViewById(R.id.copyright);
        version = findViewById(R.id.version);
        title_text = findViewById(R.id.title_text);
        title = findViewById(R.id.logo_image);
        subtitle = findViewById(R.id.subtitle);
        status = findViewById(R.id.status);
        avatar = findViewById(R.id.avatar);
        button_enter = findViewById(R.id.enter);
        button_signin = findViewById(R.id.sign_in_button);

        can_access = false;

        // All four ripple colors are colorAccent, so the ripple looks the same whatever state spec
        // matches.
        int colorAccent = ContextCompat.getColor(this, R.color.colorAccent);
        int[] colors = new int[] {
                colorAccent,
                colorAccent,
                colorAccent,
                colorAccent
        };

        button_enter.setRippleColor(new ColorStateList(states, colors));

        subtitle.setText(R.string.app_subtitle);
        // Tapping the logo 12 times opens the debug URL dialog
        title.setOnClickListener(view -> {
            logo_counter++;
            if(logo_counter == 12){
                logo_counter = 0;
                showDebugURL();
            }
        });
        // UI
        Glide
                .with(this)
                .load(R.drawable.logo)
                .into(title);

        // The same version string is written to User.app_version after sign-in; keep the two in
        // step.
        version.setText("1.0.18");

        all_content_magic = findViewById(R.id.all_content_magic);
        content_magic = findViewById(R.id.content_magic);

        button_signin.setOnClickListener(this);
        button_enter.setOnClickListener(this);

        button_signin.setSize(SignInButton.SIZE_WIDE);

        // Catch Open Notification
        try{
            Bundle extras = getIntent().getExtras();
            // A notification can carry an "open_web" URL. The URL is opened in a viewer and this
            // activity finishes. Any exception, such as no app to handle the URL, is printed and
            // onCreate continues.
            if(extras != null){
                if(!TextUtils.isEmpty(extras.getString("open_web"))){
                    Log.e("open_web", extras.getString("open_web"));
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getString("open_web")));
                    startActivity(browserIntent);
                    finish();
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // Reads the InfoApp cached by Paper under the key "InfoApp", with null as the default when
        // none is stored.
        InfoApp app = Paper.book().read("InfoApp", null);
        if(app == null){
            new Utils.GetApp(this, true).execute();
        } else {
            loadBg(app);
        }

        // [START config_google_sign_in]
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // [END config_google_sign_in]

        // [START initialize_auth]
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        // [END initialize_auth]

        // [START config_google_mGoogleSignInClient]
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // [END config_google_mGoogleSignInClient]

        close = findViewById(R.id.close);
        close.setOnClickListener(this);

        if (getResources().getInteger(R.integer.mode_snapshots) == 1){ // SNAPSHOTS
            copright.setVisibility(View.INVISIBLE);
            version.setVisibility(View.INVISIBLE);
            close.setVisibility(View.INVISIBLE);
        }

        showSnow();
    }

    private void showSnow() {
        snow = findViewById(R.id.snow);
        Calendar c = Calendar.getInstance();
        // The snow shows only when WEEK_OF_YEAR is 52 or more, or 2 or less. For example, week 10
        // gives GONE and week 1 gives VISIBLE. The week number follows Calendar's locale rules.
        if(c.get(Calendar.WEEK_OF_YEAR)<52 && c.get(Calendar.WEEK_OF_YEAR)>2){
            snow.setVisibility(View.GONE);
        }
        else{
            snow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the single-dialog overloads, this one does not check isVisible. It registers this
     * activity as listener, so button clicks arrive in onDialogPositiveClick and
     * onDialogNegativeClick. The request code, as a string, is the fragment tag.
     */
    public void showMyDialog(int code, String title, String body, boolean hasButtons, ArrayList<String> items, String positive, String negative){
        FRAG_DIALOG dialog = FRAG_DIALOG.newInstance(code, title, body, hasButtons, items, positive, negative);
        dialog.setCancelable(false);
        dialog.setListener(SignInActivity2.this);
        dialog.show(getSupportFragmentManager(), String.valueOf(code));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "-- onStart() --");

        // Runs on every start, so the logo and subtitle zoom in again each time the activity
        // returns to the foreground.
        startAnimations();

        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // A user already signed in to Firebase sees the greeting straight away, without going
        // through the account picker again.
        updateUI(currentUser);
        Log.e(TAG, "-- onStart() --");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Starts both zoom-ins immediately and together: the logo over 500 ms and the subtitle over
     * 250 ms. The listeners do nothing.
     */
    private void startAnimations() {
        title.setVisibility(View.VISIBLE);
        Flubber.with()
                .animation(Flubber.AnimationPreset.ZOOM_IN)
                .interpolator(com.appolica.flubber.Flubber.Curve.BZR_EASE_IN_OUT)
                .duration(500)
                .autoStart(true)
                .listener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) { }
                    @Override public void onAnimationEnd(Animator animation) { }
                    @Override public void onAnimationCancel(Animator animation) { }
                    @Override public void onAnimationRepeat(Animator animation) { }
                })
                .createFor(title);                              // The view you want to animate.

        subtitle.setVisibility(View.VISIBLE);
        Flubber.with()
                .animation(Flubber.AnimationPreset.ZOOM_IN)
                .interpolator(com.appolica.flubber.Flubber.Curve.BZR_EASE_IN)
                .duration(250)
                .autoStart(true)
                .listener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) { }
                    @Override public void onAnimationEnd(Animator animation) { }
                    @Override public void onAnimationCancel(Animator animation) { }
                    @Override public void onAnimationRepeat(Animator animation) { }
                })
                .createFor(subtitle);                              // The view you want to animate.

    }
    @Override
    protected void onResume() {
        super.onResume();

        this.isVisible = true;
        // Dismisses any progress dialog still showing when the activity resumes.
        hideProgressDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.isVisible = false;
    }

    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The picker's result comes back in onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult, "+requestCode);
        switch (requestCode) {
            case RC_SIGN_IN:
                // The sign-in button is hidden while the tasks below run, so it cannot be tapped
                // again. Every success and failure path ends in updateUI and hideProgressDialog,
                // and updateUI(null) brings the button back.
                showProgressDialog(R.string.loading);
                button_signin.setVisibility(View.INVISIBLE);

                // This task fails when the picker was cancelled or returned an error, and the
                // outer failure listener then resets the screen.
                GoogleSignIn.getSignedInAccountFromIntent(data)
                    .addOnSuccessListener(acct -> {
                        // The account's ID token, available because the options request one with
                        // the web client id, becomes a Firebase credential. The access-token
                        // argument is null.
                        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
                        mAuth.signInWithCredential(credential).addOnSuccessListener(authResult -> {
                            FirebaseUser firebaseUser = authResult.getUser();
                            if(firebaseUser != null){
                                Log.e(TAG, "-- onActivityResult() RC_SIGNIN --");

                                Log.e(TAG, "-- onActivityResult() RC_SIGNIN --");
                                // Fills the shared User instance with the Google account id, ID
                                // token, Firebase profile fields and device details, then persists
                                // it with save().
                                User.getInstance().user_id = acct.getId();
                                User.getInstance().id_token = acct.getIdToken();
                                User.getInstance().alias = firebaseUser.getDisplayName();
                                User.getInstance().email = firebaseUser.getEmail();
                                User.getInstance().avatar = firebaseUser.getPhotoUrl();
                                User.getInstance().mobile_uuid = App.getDevice_uuid();
                                User.getInstance().mobile_model = App.getRealDeviceName();
                                User.getInstance().app_version = "1.0.18";
                                User.getInstance().app_build = String.valueOf(2022022115);
                                User.getInstance().system = "android";
                                User.getInstance().save();

                                updateUI(firebaseUser);
                                hideProgressDialog();

                            } else {
                                updateUI(null);
                                hideProgressDialog();
                            }
                        })
                        .addOnFailureListener(e -> {
                            updateUI(null);
                            hideProgressDialog();
                        });
                    })
                    .addOnFailureListener(e -> {
                        updateUI(null);
                        hideProgressDialog();
                    });
                break;
            // Results for request code 2020 are only checked for RESULT_OK, and a failure is
            // logged.
            case REQUEST_INITIAL_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // If the request code matches, handle the result of initial
                    // activity.
                    hideProgressDialog();
                }
                break;
            case 2020:
                if (resultCode != RESULT_OK) {
                    Log.e(TAG, "Update flow failed! Result code: " + resultCode);
                }
                break;
            // Only a RESULT_OK from the Play Services request grants can_access.
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == RESULT_OK) {
                    Log.e("onActivityResult","OK");
                    can_access = true;
                }
                break;
            default:
                // Unhandled codes hide the progress dialog and go to super, which lets the
                // framework deliver results meant for fragments.
                hideProgressDialog();
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Chains three asynchronous steps. It forces a refresh of the Firebase ID token, fetches the
     * messaging token, then runs Utils.AddUser with both tokens and the current language. Any
     * failure hides the progress dialog. On success this method leaves the dialog up.
     */
    private void enter(){
        // Without connectivity nothing is requested, and the no-connection dialog is shown instead.
        if(Utils.checkInternetConnection(this)){
            showProgressDialog(R.string.loading_user);
            // With no Firebase user there is nothing to send, so the dialog is hidden at once.
            if(FirebaseAuth.getInstance().getCurrentUser() != null){
                FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(result -> {
                    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String s) {
                            new Utils.AddUser(SignInActivity2.this, result.getToken(), s, LocaleHelper.getLanguage(SignInActivity2.this)).execute();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            hideProgressDialog();
                        }
                    });

                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        hideProgressDialog();
                    }
                });
            } else {
                hideProgressDialog();
            }
        } else {
            // The no-connection dialog appears only while isVisible is true.
            showMyDialog(Utils.DIALOG.NO_NET);
        }
    }

    /**
     * Opens a dialog with one text field, prefilled from the Paper key "url_debug" (empty by
     * default). OK writes the field back to that key; cancel leaves the stored value alone. If no
     * InputMethodManager is available, no dialog is shown.
     */
    private void showDebugURL() {
        Resources r = getResources();
        float margin_6 = r.getDimension(R.dimen.fab_margin_6);
        FrameLayout container = new FrameLayout(getApplication());
        final FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The fab_margin_6 dimension, rounded to pixels, is applied on both sides so the field
        // sits inset from the dialog edges.
        params.setMargins(Math.round(margin_6), 0, Math.round(margin_6), 0);
        final InputMethodManager inputMethodManager = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputMethodManager != null){
            final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            alert.setCancelable(false);
            alert.setTitle(getString(R.string.debug_url));

            final EditText edittext = new EditText(this);
            edittext.setText(Paper.book().read("url_debug", ""));
            edittext.setSingleLine(true);
            edittext.setLayoutParams(params);
            container.addView(edittext);
            alert.setView(container);
            alert.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> {
                String t = edittext.getText().toString();
                Paper.book().write("url_debug", t);
                // The keyboard is toggled when the dialog opens and again on each button, so
                // closing the dialog toggles the keyboard back.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            });

            alert.setNegativeButton(getString(R.string.ko), (dialog, whichButton) -> {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            });

            AlertDialog alertDialog = alert.create();
            alertDialog.show();
            // Focus and cursor placement come after show(), putting the cursor after the stored
            // text.
            edittext.requestFocus();
            edittext.setSelection(edittext.getText().length());
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Switches between two screen states. For a user, it shows avatar, greeting, enter and close.
     * For null, it shows only the sign-in button. It also sets can_touch_enter to match.
     */
    private void updateUI(FirebaseUser user) {
        if (user != null) {
            button_signin.setVisibility(View.INVISIBLE);
            close.setVisibility(View.VISIBLE);
            if (getResources().getInteger(R.integer.mode_snapshots) == 1){ // SNAPSHOTS
                close.setVisibility(View.INVISIBLE);
            }
            status.setVisibility(View.VISIBLE);
            avatar.setVisibility(View.VISIBLE);
            button_enter.setVisibility(View.VISIBLE);
            Calendar c = Calendar.getInstance();
            int t = c.get(Calendar.HOUR_OF_DAY);
            RequestOptions requestOptions = new RequestOptions().transform(new MyCircleTransform());
            // Snapshot mode shows a sample name and photo from resources instead of the user's
            // own.
            if (getResources().getInteger(R.integer.mode_snapshots) == 1){ // SNAPSHOTS
                status.setText(getString(R.string.app_welcome_morning, getString(R.string.name_ex)));
                Glide.with(this)
                        .load(Uri.parse(getString(R.string.photo_ex)))
                        .transition(DrawableTransitionOptions.withCrossFade(500))
                        .apply(requestOptions)
                        .into(avatar);
            } else {
                // Greeting by hour: 0–5 gives night, 6–15 morning, 16–20 afternoon and 21–23
                // night. For example, hour 14 picks the morning string and hour 18 the afternoon
                // one.
                if(t<=5){
                    status.setText(getString(R.string.app_welcome_night, user.getDisplayName()));
                } else if(t<=15){
                    status.setText(getString(R.string.app_welcome_morning, user.getDisplayName()));
                } else if(t<=20){
                    status.setText(getString(R.string.app_welcome_afternon, user.getDisplayName()));
                } else {
                    status.setText(getString(R.string.app_welcome_night, user.getDisplayName()));
                }
                Glide.with(this)
                        .load(user.getPhotoUrl())
                        .transition(DrawableTransitionOptions.withCrossFade(500))
                        .apply(requestOptions)
                        .into(avatar);
            }

            // A tap plays two 500 ms X-flips back to back, ease-in then ease-out.
            // can_animation_avatar blocks further taps until the second flip ends.
            avatar.setOnClickListener(v -> {
                if(can_animation_avatar){
                    can_animation_avatar = false;
                        Flubber.with()
                                .animation(Flubber.AnimationPreset.FLIP_X)
                                .interpolator(Flubber.Curve.BZR_EASE_IN_QUAD)
                                .duration(500)
                                .autoStart(true)
                                .listener(new Animator.AnimatorListener() {
                                    @Override public void onAnimationStart(Animator animation) { }
                                    @Override public void onAnimationEnd(Animator animation) {
                                        Flubber.with()
                                                .animation(Flubber.AnimationPreset.FLIP_X)
                                                .interpolator(Flubber.Curve.BZR_EASE_OUT_QUAD)
                                                .duration(500)
                                                .autoStart(true)
                                                .listener(new Animator.AnimatorListener() {
                                                    @Override public void onAnimationStart(Animator animation) { }
                                                    @Override public void onAnimationEnd(Animator animation) {
                                                        can_animation_avatar = true;
                                                        // After each completed double flip, avatar_counter
                                                        // cycles 0, 1, 2 and back to 0.
                                                        avatar_counter++;
                                                        if(avatar_counter == 3){
                                                            avatar_counter = 0;
                                                        }
                                                    }
                                                    @Override public void onAnimationCancel(Animator animation) { }
                                                    @Override public void onAnimationRepeat(Animator animation) { }
                                                })
                                                .createFor(v);                              // The view you want to animate.
                                    }
                                    @Override public void onAnimationCancel(Animator animation) { }
                                    @Override public void onAnimationRepeat(Animator animation) { }
                                })
                                .createFor(v);                              // The view you want to animate.
                    }
            });

            // One fade-in is shared by all faded views. It runs from alpha 0 to 1 over one second,
            // and fillAfter keeps them at full opacity afterwards.
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1000);
            anim.setFillAfter(true);
            avatar.startAnimation(anim);
            status.startAnimation(anim);
            button_enter.startAnimation(anim);

            // Close is hidden again in snapshot mode; otherwise it fades in with the rest.
            if (getResources().getInteger(R.integer.mode_snapshots) == 1){ // SNAPSHOTS
                close.setVisibility(View.INVISIBLE);
            } else {
                close.startAnimation(anim);
            }

            // The enter button is enabled only after the signed-in views are in place.
            can_touch_enter = true;

        }else{
            Log.e(TAG, "updateUI null");
            // The signed-out state disables enter first, then leaves only the sign-in button
            // visible.
            can_touch_enter = false;
            avatar.setVisibility(View.INVISIBLE);
            status.setVisibility(View.INVISIBLE);
            button_enter.setVisibility(View.INVISIBLE);
            button_signin.setVisibility(View.VISIBLE);
            close.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id. Enter does nothing until updateUI has marked a user as signed
        // in.
        switch (v.getId()) {
            case R.id.sign_in_button:
                signIn();
                break;
            case R.id.enter:
                if(can_touch_enter){
                    enter();
                }
                break;
            case R.id.close:
                // Asks for confirmation before signing out. A positive answer arrives in
                // onDialogPositiveClick with the SIGN_OUT code.
                showMyDialog(Utils.DIALOG.SIGN_OUT,
                        getText(R.string.logout_title).toString(),
                        getText(R.string.logout_text).toString(),
                        false,
                        null,
                        getText(R.string.logout_ok).toString(),
                        getText(R.string.logout_ko).toString());
                break;
        }
    }

    public void showProgressDialog(int title) {
        // An existing dialog is reused and only its message changes. Otherwise a new
        // non-cancelable, indeterminate one is created.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        }

        mProgressDialog.setMessage(getString(title));
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        // Does nothing unless a dialog is showing. The reference is cleared after dismiss, so the
        // next show builds a fresh dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void showMyDialog(int type){
        // No listener is set on this dialog here, and it is shown only while the activity is
        // visible. The type, as a string, is the fragment tag.
        if(isVisible){
            FRAG_DIALOG_2 dialog = FRAG_DIALOG_2.newInstance(type);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), String.valueOf(type));
        }
    }

    public void showMyDialog(int type, String text){
        if (isVisible) {
            FRAG_DIALOG_2 dialog = FRAG_DIALOG_2.newInstance(type, text);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), String.valueOf(type));
        }
    }

    @Override
    public void onDialogPositiveClick(int type) {
        Log.e("User Positive", type+".");
        // Auth error and both update dialogs open the store listing. The market URI is tied to the
        // store app's package, and an ActivityNotFoundException falls back to the https listing in
        // any viewer.
        switch (type) {
            case Utils.DIALOG.AUTH_ERROR:
            case Utils.DIALOG.NEW_VERSION:
            case Utils.DIALOG.NEW_VERSION_EXPRESS:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorrolio.apps.iopos.icnp"));
                    intent.setPackage("com.android.vending");
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lorrolio.apps.iopos.icnp"));
                    startActivity(intent);
                }
                break;
            case Utils.DIALOG.SIGN_OUT: //result logout
                // Posts a SendKillService event for subscribers, then signs out of Firebase and
                // Google. The completion listener runs on success and on failure alike. It clears
                // the NewsLetterLogic and User instances and finishes. Being bound to this
                // activity, it is dropped if the activity stops first.
                EventBus.getDefault().post(new Utils.SendKillService());
                // Firebase sign out
                mAuth.signOut();
                // Google sign out
                mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> {
                    Log.e(TAG, "signOut onComplete");
                    NewsLetterLogic.getInstance().destroy();
                    User.getInstance().destroy();
                    finish();
                }).addOnFailureListener(e -> {
                    e.printStackTrace();
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogNegativeClick(int type) {
        Log.e("Negative", type+".");
        switch (type) {
            // The new-version dialog's negative button continues into the app; its positive
            // button opens the store listing like the auth error and express update dialogs.
            case Utils.DIALOG.NEW_VERSION:
                startApp();
                break;
            default:
                // nothing, dismiss;
                break;
        }
    }

    /**
     * The neutral, item and input callbacks are required by the implemented dialog listener
     * interfaces and do nothing here.
     */
    @Override
    public void onDialogNeutralClick(int type) {

    }

    @Override
    public void onDialogItemClick(int type, int item) {

    }

    @Override
    public void onDialogInputClick(int type, String title, String body) {
    }

    /**
     * Saves the User instance before leaving. It then finishes, so Back from MainActivity does not
     * return to this screen.
     */
    public void startApp(){
        User.getInstance().save();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
