/*
 * Shows one ranked user's card, passed in as a serialized Classification under the "nearest_user"
 * extra: avatar, alias and a summary line built from points, test count and average score.
 * Snapshot mode (the mode_snapshots integer resource equal to 1) swaps the avatar and all figures
 * for fixed sample values. The stealth flags of the shown user and of the signed-in User singleton
 * decide whether the avatar is cropped to a circle. Tapping the avatar plays a flip animation, and
 * the close view finishes the activity.
 */
package com.lorrolio.apps.igub2.activities;

import android.animation.Animator;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appolica.flubber.Flubber;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Classification;
import com.lorrolio.apps.igub2.objects.User;
import com.lorrolio.apps.igub2.ui.MyCircleTransform;
import com.lorrolio.apps.igub2.utils.LocaleHelper;
import com.lorrolio.apps.igub2.utils.Utils;

import java.text.NumberFormat;
import java.util.Locale;

public class NearestUserActivity extends AppCompatActivity {

    /**
     * Gate for the avatar flip, cleared when a flip starts and set again in onAnimationEnd, so
     * taps during a running flip are ignored.
     */
    private boolean can_animation_avatar  =true;
    private int avatar_counter = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context goes through LocaleHelper.onAttach before being attached, so the
        // getString calls below resolve through the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nearest_user);

        final ImageView avatar = findViewById(R.id.avatar);
        final TextView text_name = findViewById(R.id.name);
        final TextView text_text = findViewById(R.id.text);
        final TextView close = findViewById(R.id.close);

        Bundle extras = getIntent().getExtras();
        // With no extras at all nothing is filled in and the activity stays open on the bare
        // layout; only a missing classification finishes it.
        if(extras != null) {

            Classification classification = (Classification) extras.getSerializable("nearest_user");
            if (classification != null) {

                if(classification.avatar!=null){

                    // In snapshot mode the real avatar request is started first, but the photo_ex
                    // load below targets the same ImageView, and Glide replaces a view's earlier
                    // request, so the sample photo is what ends up shown.
                    if(getResources().getInteger(R.integer.mode_snapshots) == 1) {
                        // Stealth rule: if either the listed user or the current user has stealth
                        // "1", and the entry is not the current user (me is not "1"), the avatar
                        // is drawn without MyCircleTransform; otherwise it is cropped to a circle.
                        // Any of these three strings being null would throw here.
                        if ((classification.stealth.equals("1") || User.getInstance().stealth.equals("1")) && !classification.me.equals("1")) {
                            RequestOptions requestOptions = new RequestOptions()
                                    .error(R.drawable.avatar);
                            Glide.with(this).load(classification.avatar)
                                    .transition(DrawableTransitionOptions.withCrossFade(500))
                                    .apply(requestOptions)
                                    .into(avatar);
                        } else {
                            RequestOptions requestOptions = new RequestOptions()
                                    .error(R.drawable.avatar)
                                    .transform(new MyCircleTransform());
                            Glide.with(this).load(classification.avatar)
                                    .transition(DrawableTransitionOptions.withCrossFade(500))
                                    .apply(requestOptions)
                                    .into(avatar);
                        }
                        RequestOptions requestOptions = new RequestOptions()
                                .error(R.drawable.avatar)
                                .transform(new MyCircleTransform());
                        Glide.with(this).load(Uri.parse(getString(R.string.photo_ex)))
                                .transition(DrawableTransitionOptions.withCrossFade(500))
                                .apply(requestOptions)
                                .into(avatar);
                    }else {
                        if ((classification.stealth.equals("1") || User.getInstance().stealth.equals("1")) && !classification.me.equals("1")) {
                            RequestOptions requestOptions = new RequestOptions()
                                    .error(R.drawable.avatar);
                            Glide.with(this).load(classification.avatar)
                                    .transition(DrawableTransitionOptions.withCrossFade(500))
                                    .apply(requestOptions)
                                    .into(avatar);
                        } else {
                            RequestOptions requestOptions = new RequestOptions()
                                    .error(R.drawable.avatar)
                                    .transform(new MyCircleTransform());
                            Glide.with(this).load(classification.avatar)
                                    .transition(DrawableTransitionOptions.withCrossFade(500))
                                    .apply(requestOptions)
                                    .into(avatar);
                        }
                    }
                }else{
                    // Without an avatar URL a fixed default image is loaded, with the same stealth
                    // rule deciding the circle crop; unlike the branches above, no error drawable
                    // is set.
                    if ((classification.stealth.equals("1") || User.getInstance().stealth.equals("1")) && !classification.me.equals("1")) {
                        RequestOptions requestOptions = new RequestOptions();
                        Glide.with(this).load(Uri.parse("https://avatars.example/cms/resources/images/avatar.png"))
                                .transition(DrawableTransitionOptions.withCrossFade(500))
                                .apply(requestOptions)
                                .into(avatar);
                    } else {
                        RequestOptions requestOptions = new RequestOptions()
                                .transform(new MyCircleTransform());
                        Glide.with(this).load(Uri.parse("https://avatars.example/cms/resources/images/avatar.png"))
                                .transition(DrawableTransitionOptions.withCrossFade(500))
                                .apply(requestOptions)
                                .into(avatar);
                    }
                }

                // Snapshot mode fills the text with constants, for example 1800 points and 316
                // tests formatted for the default locale, giving "1,800" and "316" in English.
                if(getResources().getInteger(R.integer.mode_snapshots) == 1){
                    text_name.setText(getString(R.string.name_ex));
                    text_text.setText(getString(R.string.nearest_user_2,
                            NumberFormat.getNumberInstance(Locale.getDefault()).format(1800),
                            NumberFormat.getNumberInstance(Locale.getDefault()).format(316),
                            Utils.RoundDecimal(Float.parseFloat("8.75".replace(',','.')),2)));
                    avatar.setVisibility(View.VISIBLE);
                    close.setOnClickListener(v -> finish());
                }else{
                    text_name.setText(classification.alias);
                    // points and number_of_tests must be plain integer strings, or Integer.valueOf
                    // throws. In average_score a comma is turned into a dot before parsing, so
                    // "8,75" becomes 8.75, which goes to Utils.RoundDecimal with 2 places.
                    text_text.setText(getString(R.string.nearest_user_2,
                            NumberFormat.getNumberInstance(Locale.getDefault()).format(Integer.valueOf(classification.points)),
                            NumberFormat.getNumberInstance(Locale.getDefault()).format(Integer.valueOf(classification.number_of_tests)),
                            Utils.RoundDecimal(Float.parseFloat(classification.average_score.replace(',','.')),2)));
                    avatar.setVisibility(View.VISIBLE);
                    close.setOnClickListener(v -> finish());
                }

                avatar.setOnClickListener((view) -> {
                    if(can_animation_avatar) {
                        can_animation_avatar = false;

                        // A 500 ms FLIP_Y animation on the tapped view; autoStart runs it as soon
                        // as createFor builds it.
                        Flubber.with()
                                .animation(Flubber.AnimationPreset.FLIP_Y)
                                .interpolator(Flubber.Curve.BZR_EASE_IN_QUAD)
                                .duration(500)                              // Last for 500 milliseconds
                                .autoStart(true)
                                .listener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        can_animation_avatar = true;
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }
                                })
                                .createFor(view)

                        ;



                    }

                });

            }else{
                // A bundle without a "nearest_user" entry has nothing to show, so the activity
                // closes.
                finish();
            }
        }
    }
}
