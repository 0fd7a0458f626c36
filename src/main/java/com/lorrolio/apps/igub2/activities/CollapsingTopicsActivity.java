/*
 * Shows one Module on a collapsing-toolbar screen. The intent's "module" and "from" extras drive
 * the header title and image, the price labels for the subscribe button, a FRAG_LIST fragment
 * placed in the content frame, and an optional banner ad. The header image is loaded with Glide,
 * and only once it is ready does the listener grey it out and reveal the subscribe controls, and
 * only when from is 25 or 34. Tapping subscribe hands the module id back to the caller as
 * RESULT_OK and closes the screen. The activity registers with EventBus in onCreate and
 * unregisters in onDestroy, and a SendMediaKilled event closes it for modules whose content is
 * "media".
 */
package com.lorrolio.apps.igub2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.appolica.flubber.Flubber;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.fragments.FRAG_DIALOG;
import com.lorrolio.apps.igub2.fragments.FRAG_LIST;
import com.lorrolio.apps.igub2.objects.Module;
import com.lorrolio.apps.igub2.objects.User;
import com.lorrolio.apps.igub2.utils.LocaleHelper;
import com.lorrolio.apps.igub2.utils.Utils;

import io.paperdb.Paper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;
import static java.util.Locale.getDefault;

public class CollapsingTopicsActivity extends AppCompatActivity implements FRAG_DIALOG.OnFragmentDialogInteractionListener {

    protected static final String TAG = "CollapTopicsActivity";
    /**
     * Read from the intent's "module" extra; it feeds the header, the prices, the fragment and the
     * module id returned when subscribe is tapped.
     */
    private Module module;
    /**
     * Copied from the "from" extra, and 0 when that key is absent, as Bundle.getInt defaults; the
     * values 25 and 34 switch on the greyed image and the subscribe controls, and the value is
     * also passed to FRAG_LIST and used as the fragment tag.
     */
    private int from;
    private FRAG_LIST frag_list;
    private FloatingActionButton fab;
    private MaterialButton button_subscribe;
    /**
     * Both stay hidden until showSubscribe reveals them; price_month_container holds the per-month
     * price text filled in by onCreate.
     */
    private RelativeLayout locked, price_month_container;
    /**
     * Overlay view that is dimmed to 0.6 alpha when the subscribe controls are shown.
     */
    private View alpha;

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate; without it EventBus would keep a reference to
        // the destroyed activity and keep delivering events to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view work, so SendMediaKilled events can reach onMessageEvent for
        // the whole lifetime of this screen.
        EventBus.getDefault().register(this);
        // Compared with 1 at the end of onCreate; any other value leads to showBanner.
        int mode = getResources().getInteger(R.integer.mode_snapshots);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            module = (Module) extras.getSerializable("module");
            from = extras.getInt("from");
            // finish() only schedules closing and onCreate keeps running, which is why the module
            // is checked again before it is used below.
            if (this.module == null || TextUtils.isEmpty(this.module.title)) {
                finish();
            }
        } else {
            finish();
        }
        setContentView(R.layout.collapsing_app_bar_menu);

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The home tap produced by this back icon is handled in onOptionsItemSelected.
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setContentInsetStartWithNavigation(0);
        }
        TextView title = findViewById(R.id.title);
        final ImageView image = findViewById(R.id.image);
        this.button_subscribe = findViewById(R.id.subscribe);
        this.locked = findViewById(R.id.locked);
        this.price_month_container = findViewById(R.id.price_month_container);
        this.alpha = findViewById(R.id.alpha);

        if (module != null && !TextUtils.isEmpty(module.title)) {
            title.setText(module.title);
            RequestOptions transform = new RequestOptions()
                    .transform(new CenterCrop());
            // CenterCrop fills the header image view and a 500 ms cross-fade blends the picture
            // in; the image source comes from User.getModuleImage for this module.
            Glide.with(this).load(User.getInstance().getModuleImage(module))
                    .transition(withCrossFade(500))
                    .apply(transform)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                            // Returning false lets Glide carry on with its normal failure
                            // handling; the subscribe controls then stay hidden, because
                            // showSubscribe is only reached from onResourceReady.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Runs only after the image is ready, so the grey-scale state and the
                            // subscribe controls appear together with the picture; both depend on
                            // from being 25 or 34.
                            Utils.setBW(image, (from==25 || from==34));
                            showSubscribe((from==25 || from==34));
                            // Returning false lets Glide still place the drawable into the image
                            // view with the cross-fade.
                            return false;
                        }
                    })
                    .into(image);

            // The button text and per-month price depend on the offer. offer == 1 uses
            // offer_months, and every other value treats the price as a yearly amount divided by
            // 12. Float.parseFloat throws NumberFormatException when price is not a number and
            // NullPointerException when it is null.
            if (module.offer == 1) {
                // With a one-month offer the per-month price equals the full price, so a price of
                // "4.99" shows 4.99 per month.
                if (module.offer_months == 1) {
                    button_subscribe.setText(String.format(getDefault(), getText(R.string.button_suscribeme_offer_1).toString(), module. offer_months, Float.parseFloat(module.price)));
                    ((TextView)price_month_container.findViewById(R.id.price_month)).setText(String.format(getDefault(), getText(R.string.button_suscribeme_by_month).toString(), (Float.parseFloat(module.price)/module.offer_months)));
                } else {
                    // Offers shorter than 12 months divide by the offer length, so a price of "30"
                    // with offer_months 3 gives 10.0 per month. At 12 months or more, the plain
                    // subscribe text is used and the price is spread over 12 months.
                    if (module.offer_months < 12) {
                        button_subscribe.setText(String.format(getDefault(), getText(R.string.button_suscribeme_offer).toString(), module. offer_months, Float.parseFloat(module.price)));
                        ((TextView)price_month_container.findViewById(R.id.price_month)).setText(String.format(getDefault(), getText(R.string.button_suscribeme_by_month).toString(), (Float.parseFloat(module.price)/module.offer_months)));
                    } else {
                        button_subscribe.setText(String.format(getDefault(), getText(R.string.button_suscribeme).toString(), Float.parseFloat(module.price)));
                        ((TextView)price_month_container.findViewById(R.id.price_month)).setText(String.format(getDefault(), getText(R.string.button_suscribeme_by_month).toString(), (Float.parseFloat(module.price)/12)));
                    }
                }

            } else {
                // With no offer, a price of "24" shows 2.0 per month (24 / 12). The formats use
                // the default locale, so decimal separators follow it.
                button_subscribe.setText(String.format(getDefault(), getText(R.string.button_suscribeme).toString(), Float.parseFloat(module.price)));
                ((TextView)price_month_container.findViewById(R.id.price_month)).setText(String.format(getDefault(), getText(R.string.button_suscribeme_by_month).toString(), (Float.parseFloat(module.price)/12)));
            }

        } else {
            finish();
        }

        // Runs even when finish() was requested above; the fragment receives the same module and
        // from values.
        newFragment();

        if(mode != 1){
            showBanner();
        }
    }

    /**
     * Decides whether the banner ad loads. When Paper's "reviewing_version" entry equals the
     * literal checked here, the ad always loads. Otherwise it loads only when User.algunComprat()
     * returns false, and when that returns true the view is made INVISIBLE, which keeps its layout
     * space.
     */
    private void showBanner() {

        if ("1.0.18".equals(Paper.book().read("reviewing_version"))) {

            AdView mAdView = findViewById(R.id.adView);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Log.e("TAG","Loaded");
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                    Log.e("TAG", "Ad failed: " + adError.toString());
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    Log.e("TAG", "Opened");
                }

                @Override
                public void onAdClicked() {
                    // Code to be executed when the user clicks an ad.
                    Log.e("TAG", "Clicked");
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    Log.e("TAG", "closed");
                }
            });
            // A default request with no extra settings; loadAd is asynchronous, and the view is
            // made visible right after the request starts.
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);

        } else {
            if( ! User.getInstance().algunComprat() ){
                AdView mAdView = findViewById(R.id.adView);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        Log.e("TAG","Loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        // Code to be executed when an ad request fails.
                        Log.e("TAG", "Ad failed: " + adError.toString());
                    }

                    @Override
                    public void onAdOpened() {
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                        Log.e("TAG", "Opened");
                    }

                    @Override
                    public void onAdClicked() {
                        // Code to be executed when the user clicks an ad.
                        Log.e("TAG", "Clicked");
                    }

                    @Override
                    public void onAdClosed() {
                        // Code to be executed when the user is about to return
                        // to the app after tapping on an ad.
                        Log.e("TAG", "closed");
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
                mAdView.setVisibility(View.VISIBLE);
            } else {
                // Typed as a plain View because it only needs hiding; INVISIBLE rather than GONE
                // keeps the ad's space in the layout.
                View mAdView = findViewById(R.id.adView);
                mAdView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * When the reviewing version matches, the button and lock are hidden whatever the argument.
     * Otherwise subscribe == true tints, animates and shows the button, the per-month price and
     * the lock, and wires up the button's click.
     */
    private void showSubscribe(boolean subscribe) {

        if ("1.0.18".equals(Paper.book().read("reviewing_version"))) {
            this.button_subscribe.setVisibility(View.GONE);
            this.locked.setVisibility(View.GONE);
        } else {
            if (subscribe) {

                int answer_color = ContextCompat.getColor(this, R.color.subscribe_color);
                int answer_color_disabled = ContextCompat.getColor(this, R.color.answer_disabled_g2);
                int answer_color_selected = ContextCompat.getColor(this, R.color.answer_selected);

                // ColorStateList picks the first row that matches, so the order matters. Enabled,
                // not pressed and not selected gets the subscribe colour; enabled and selected
                // gets the selected colour; pressed gets the subscribe colour again; any disabled
                // state gets the disabled colour. A minus sign means that state must be absent.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed, -android.R.attr.state_selected},
                        new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed, android.R.attr.state_selected},
                        new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                        new int[]{-android.R.attr.state_enabled},
                };

                // One colour per row of states, in the same order; the two arrays must stay the
                // same length.
                int[] colors = new int[]{
                        answer_color,
                        answer_color_selected,
                        answer_color,
                        answer_color_disabled
                };

                ColorStateList myList = new ColorStateList(states, colors);
                this.button_subscribe.setBackgroundTintList(myList);

                this.alpha.setAlpha(0.6f);

                // Each view fades in upward with autoStart. Durations of 600, 700 and 800 ms
                // stagger the button, the price and the lock, so they finish one after another.
                Flubber.with()
                        .animation(Flubber.AnimationPreset.FADE_IN_UP)
                        .interpolator(Flubber.Curve.BZR_EASE_IN_OUT_SINE)
                        .duration(600)
                        .autoStart(true)
                        .delay(0) // # The time *in milliseconds* that Flubber should wait before starting the animation, default is 0.
                        .createFor(this.button_subscribe);
                this.button_subscribe.setVisibility(View.VISIBLE);

                Flubber.with()
                        .animation(Flubber.AnimationPreset.FADE_IN_UP)
                        .interpolator(Flubber.Curve.BZR_EASE_IN_OUT_SINE)
                        .duration(700)
                        .autoStart(true)
                        .delay(0) // # The time *in milliseconds* that Flubber should wait before starting the animation, default is 0.
                        .createFor(this.price_month_container);
                this.price_month_container.setVisibility(View.VISIBLE);

                Flubber.with()
                        .animation(Flubber.AnimationPreset.FADE_IN_UP)
                        .interpolator(Flubber.Curve.BZR_EASE_IN_OUT_SINE)
                        .duration(800)
                        .delay(0) // # The time *in milliseconds* that Flubber should wait before starting the animation, default is 0.
                        .autoStart(true)
                        .createFor(this.locked);
                this.locked.setVisibility(View.VISIBLE);

                // The caller receives module_id with RESULT_OK and then the activity closes;
                // module is non-null here, since this path starts only from the image load of a
                // non-null module.
                this.button_subscribe.setOnClickListener(v -> {
                    Bundle b = new Bundle();
                    Intent intent = new Intent();
                    b.putInt("module_id", module.id);
                    intent.putExtras(b);
                    setResult(Activity.RESULT_OK, intent); // set result code and bundle data for response
                    finish(); // closes the activity, pass data to parent
                });
            } else {
                // Taken when from is neither 25 nor 34; the button and lock are removed from the
                // layout.
                this.button_subscribe.setVisibility(View.GONE);
                this.locked.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleHelper.onAttach before the activity uses it, so every
        // getText and getString call here resolves through the returned context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onBackPressed() {
        // Closes without setting a result, so the caller sees the default cancelled result, unlike
        // the subscribe button path.
        super.onBackPressed();
    }

    @Override
    public void onDialogPositiveClick(int request) {

    }

    @Override
    public void onDialogNegativeClick(int request) {

    }

    @Override
    public void onDialogNeutralClick(int request) {

    }

    @Override
    public void onDialogInputClick(int request, @NotNull String value, @NotNull String extra) {

    }

    @Override
    public void onDialogItemClick(int request, int selected) {

    }

    // Called on the main thread when a SendMediaKilled event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Utils.SendMediaKilled event) {
        Log.e(TAG, "MEDIA KILLED");
        // Only modules whose content is "media" close on this event, and others ignore it; module
        // must be non-null here, as it is whenever onCreate got past its checks.
        if (module.content.equals("media")) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void newFragment() {
        // Creates a fresh FRAG_LIST on each call. replace removes whatever was in content_frame,
        // and the tag String.valueOf(from), for example "25", lets the fragment be looked up later
        // by its from value.
        frag_list = FRAG_LIST.newInstance(from, module);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Must be set before replace so that the enter, exit and pop animations apply to this
        // transaction.
        transaction.setCustomAnimations(R.anim.enter_from_bottom_fast, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // Replace whatever is in the content frame with this fragment
        transaction.replace(R.id.content_frame, frag_list, String.valueOf(from));
        // Commit the transaction
        transaction.commit();
    }
}
