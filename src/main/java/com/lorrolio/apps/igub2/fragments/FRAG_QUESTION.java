/*
 * Shows one multiple-choice question with up to four answers and chooses one of four layouts based
 * on whether the question and its answers carry images. onCreate reads the arguments packed by
 * newInstance and fixes the layout kind. onCreateView inflates that layout, builds the button
 * tints and restores any earlier pick from the Question object, then fills the texts and images
 * once the answers area has been measured. A tap either toggles a single pick or colours the pick
 * and the correct answer and locks the buttons. Results reach the host through
 * OnQuestionFragmentInteractionListener, which is bound in onAttach and cleared in onDetach.
 */
package com.lorrolio.apps.igub2.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.lorrolio.apps.igub2.App;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Question;

/**
 * Every mode check in this class groups values the same way: 1 and 5 toggle a single pick, while
 * 2, 4, 6, 7, 8 and 9 score the pick at once and lock the buttons. Any other mode value leaves
 * taps and restored picks without effect.
 */
public class FRAG_QUESTION extends Fragment implements FRAG_DIALOG.OnFragmentDialogInteractionListener {

    /**
     * These are fields because the click handlers, onClickAnswer and disableAllAnswers all work on
     * the same four buttons. Button n matches answer number n in Question's selected and
     * correct-answer values, which run from 1 to 4.
     */
    private MaterialButton answerButton1;
    private MaterialButton answerButton2;
    private MaterialButton answerButton3;
    private MaterialButton answerButton4;

    /**
     * Only the two image-answer layouts fill these, through setImageAnswer. The text-answer
     * branches never touch them.
     */
    private ShapeableImageView answerImage1;
    private ShapeableImageView answerImage2;
    private ShapeableImageView answerImage3;
    private ShapeableImageView answerImage4;

    /**
     * Shared mutable state. getSelected is 0 when nothing is picked, or 1 to 4 for the picked
     * button. The click handlers write it with setSelected, and onCreateView reads it to restore
     * the pick's colours.
     */
    private Question question;
    /**
     * Taken from the arguments in onCreate. It decides how taps and restored picks behave.
     */
    private int mode;
    /**
     * Set once in onCreate from the TYPE_ constants. onCreateView and its layout listener read it,
     * which relies on onCreate running first in the fragment lifecycle.
     */
    private int type_question;
    /**
     * Passed unchanged as the second argument of every onQuestionFragmentInteraction call.
     */
    private boolean last;

    /**
     * These are the layout kinds. TYPE_ALL_TEXT also falls to the default branch of the inflate
     * switch, so any other value gets the plain question layout.
     */
    private static final int TYPE_ALL_TEXT = 0;
    private static final int TYPE_ALL_IMAGES = 1;
    private static final int TYPE_ONLY_IMAGES_ON_QUESTION = 2;
    private static final int TYPE_ONLY_IMAGES_ON_ANSWERS = 3;

    private static final String TAG = "FRAG_QUESTION";



    /**
     * Host callback. It is null before onAttach and after onDetach, and every tap path calls it
     * without a null check.
     */
    private OnQuestionFragmentInteractionListener mListener;

    public FRAG_QUESTION() {

    }

    /**
     * Packs the arguments that onCreate reads back. The keys "question", "mode" and "last" must
     * keep the same names in both places.
     */
    public static FRAG_QUESTION newInstance(Question q, int page_number, boolean last, int mode) {
        FRAG_QUESTION fragmentFirst = new FRAG_QUESTION();
        Bundle bundle = new Bundle();
        bundle.putSerializable("question",q);
        bundle.putInt("position",page_number);
        bundle.putBoolean("last",last);
        bundle.putInt("mode",mode);
        fragmentFirst.setArguments(bundle);
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here. A fragment created without newInstance would throw
        // on this line.
        question = (Question) getArguments().getSerializable("question");
        mode = getArguments().getInt("mode");
        last = getArguments().getBoolean("last");

        // getType() must not be null. Worked cases: type "images" with image0 and image1 both set
        // gives TYPE_ALL_IMAGES; image0 set and image1 empty gives TYPE_ONLY_IMAGES_ON_QUESTION;
        // image0 empty gives TYPE_ONLY_IMAGES_ON_ANSWERS. Any other type gives TYPE_ALL_TEXT,
        // whatever images are present.
        if(question.getType().equals("images")){
            if(!TextUtils.isEmpty(question.getImage0())){
                type_question = TYPE_ONLY_IMAGES_ON_QUESTION;
                if(!TextUtils.isEmpty(question.getImage1())){
                    type_question = TYPE_ALL_IMAGES;
                }
            }else{
                type_question = TYPE_ONLY_IMAGES_ON_ANSWERS;
            }
        }else{
            type_question = TYPE_ALL_TEXT;
        }
    }

    /**
     * When the "id_visu" preference is on, the question uses the alternate font. A tap on the
     * text is forwarded to the host.
     */
    private void setQuestion(String q, TextView questionText) {
        // The preference is read on every call, so a change applies the next time a question view
        // is filled. When it is off, the typeface set by the layout stays.
        if(PreferenceManager.getDefaultSharedPreferences(questionText.getContext()).getBoolean("id_visu",false)){
            questionText.setTypeface(ResourcesCompat.getFont(questionText.getContext(), R.font.helvetica_neue_medium));
        }
        questionText.setText(q);
        // A tap on the question text goes to the host's onQuestionClick. This needs mListener to
        // be set, which holds between onAttach and onDetach.
        questionText.setOnClickListener(v -> {
            mListener.onQuestionClick();
        });
        // Logs the full question text at error level each time a text question is filled.
        Log.e(TAG, q);
    }

    /**
     * Sets the text and loads the image into questionImage. Unlike setQuestion, it does not apply
     * the id_visu font.
     */
    private void setImageQuestion(String q, TextView questionText, String image, ShapeableImageView questionImage){
        questionText.setText(q);

        // Both the memory and disk caches are off, so the image is fetched and decoded again every
        // time the view is filled. centerInside fits the whole image inside the view without
        // cropping.
        RequestOptions options = new RequestOptions()
                .centerInside()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        // Glide.with(this) ties the request to this fragment's lifecycle, so the load stops when
        // the fragment is destroyed. The image fades in over 500 ms.
        Glide.with(this).load(image).transition(DrawableTransitionOptions.withCrossFade(500)).apply(options).into(questionImage);

        questionText.setOnClickListener(v -> {
            mListener.onQuestionClick();
        });
    }

    /**
     * The minimum height is a share of the measured answers area. Callers pass the height divided
     * by six, so a 600 px area gives each button at least 100 px. That value only exists after
     * layout, which is why the calls happen in the global layout listener.
     */
    private void setAnswer(String a, MaterialButton answerButton, int maxHeight) {
        answerButton.setText(a);
        answerButton.setMinHeight(maxHeight);
    }

    /**
     * Loads the answer image into answerImage with the same no-cache, centerInside and cross-fade
     * options as setImageQuestion.
     */
    private void setImageAnswer(String a, MaterialButton answerButton, String image, ShapeableImageView answerImage) {

        RequestOptions options = new RequestOptions()
                .centerInside()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(this).load(image).transition(DrawableTransitionOptions.withCrossFade(500)).apply(options).into(answerImage);
    }

    private boolean isLastQuestion(){
        return last;
    }

    /**
     * Works in three stages. It inflates the layout for type_question and looks up the widgets,
     * builds the tint lists, and restores any stored pick synchronously. It then defers filling
     * the text and images to a one-shot layout listener and installs the four tap handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view;
        // For example, TYPE_ONLY_IMAGES_ON_ANSWERS inflates question_images_only_on_answers. Every
        // layout must provide the ids looked up below.
        switch (type_question){
            case TYPE_ALL_IMAGES:
                view = inflater.inflate(R.layout.question_images, container, false);
                break;
            case TYPE_ONLY_IMAGES_ON_QUESTION:
                view = inflater.inflate(R.layout.question_image_only_on_question, container, false);
                break;
            case TYPE_ONLY_IMAGES_ON_ANSWERS:
                view = inflater.inflate(R.layout.question_images_only_on_answers, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.question, container, false);
                break;
        }

        // question_i is only loaded in the two kinds that show a question image.
        TextView questionText = view.findViewById(R.id.question);
        ShapeableImageView questionImage = view.findViewById(R.id.question_i);

        // The answer buttons, images and letters are searched inside content_answers, so in every
        // layout they must sit below that view.
        LinearLayout answersLayout = view.findViewById(R.id.content_answers);

        answerButton1 = answersLayout.findViewById(R.id.t1);
        answerButton2 = answersLayout.findViewById(R.id.t2);
        answerButton3 = answersLayout.findViewById(R.id.t3);
        answerButton4 = answersLayout.findViewById(R.id.t4);

        answerImage1 = answersLayout.findViewById(R.id.ti1);
        answerImage2 = answersLayout.findViewById(R.id.ti2);
        answerImage3 = answersLayout.findViewById(R.id.ti3);
        answerImage4 = answersLayout.findViewById(R.id.ti4);

        TextView answerLetter1 = answersLayout.findViewById(R.id.l1);
        TextView answerLetter2 = answersLayout.findViewById(R.id.l2);
        TextView answerLetter3 = answersLayout.findViewById(R.id.l3);
        TextView answerLetter4 = answersLayout.findViewById(R.id.l4);

        // Falls back to the application context when the fragment has none. The context is only
        // used here to resolve colours.
        Context context = getContext() != null ? getContext() : App.getContext();

        int colorNormal = ContextCompat.getColor(context, R.color.answer_normal);
        int colorDisabled = ContextCompat.getColor(context, R.color.answer_disabled_g2);
        int colorSelected = ContextCompat.getColor(context, R.color.answer_selected);
        int colorCorrect = ContextCompat.getColor(context, R.color.answer_correct);
        int colorWrong = ContextCompat.getColor(context, R.color.answer_incorrect);


        // ColorStateList uses the first state set that matches. Every button is either enabled or
        // disabled, so the first two sets between them match every state. Because the correct and
        // wrong arrays repeat a single colour, green or red stays visible after disableAllAnswers
        // turns the button off.
        int[][] colorStates = {
                new int[] { android.R.attr.state_enabled }, // enabled
                new int[] { -android.R.attr.state_enabled }, // disabled
                new int[] { android.R.attr.state_checked }, // checked
                new int[] { -android.R.attr.state_checked   }, // unchecked
                new int[] { android.R.attr.state_pressed }  // pressed
        };

        // Tracing the states: enabled, not pressed and not selected gives entry 0; enabled, not
        // pressed and selected gives entry 1; enabled and pressed gives entry 2; disabled gives
        // entry 3. Each colour array used with these states must therefore have exactly four
        // entries in this order.
        int[][] states = {
                new int[] { android.R.attr.state_enabled, // enabled
                            -android.R.attr.state_pressed, // not pressed
                            -android.R.attr.state_selected // not selected
                }
                ,
                new int[] { android.R.attr.state_enabled, // enabled
                            -android.R.attr.state_pressed, // not pressed
                            android.R.attr.state_selected // selected
                }
                ,
                new int[] { android.R.attr.state_enabled, // enabled
                            android.R.attr.state_pressed  // pressed
                },
                new int[] {-android.R.attr.state_enabled}
        };



        // With csAnswers, a button looks normal at rest and while pressed, takes the selected
        // colour once setSelected(true), and goes grey when disabled.
        int[] selectorColorsAnswers = {
                colorNormal,
                colorSelected,
                colorNormal,
                colorDisabled
        };

        // With csSelected, a button keeps the selected colour in every enabled state and goes grey
        // only after setEnabled(false).
        int[] selectorColorsSelected = {
                colorSelected,
                colorSelected,
                colorSelected,
                colorDisabled
        };

        int[] selectorColorsCorrect = {
                colorCorrect,
                colorCorrect,
                colorCorrect,
                colorCorrect,
                colorCorrect
        };

        int[] selectorColorsWrong = {
                colorWrong,
                colorWrong,
                colorWrong,
                colorWrong,
                colorWrong
        };

        // The two answer lists react to the selected and enabled states. The correct and wrong
        // lists hold one fixed colour.
        ColorStateList csAnswers = new ColorStateList(states, selectorColorsAnswers);
        ColorStateList csSelected = new ColorStateList(states, selectorColorsSelected);
        ColorStateList csCorrect = new ColorStateList(colorStates, selectorColorsCorrect);
        ColorStateList csWrong = new ColorStateList(colorStates, selectorColorsWrong);


        // Every button starts with the neutral list. The restore block and the tap handlers then
        // swap in other lists for individual buttons.
        answerButton1.setBackgroundTintList(csAnswers);
        answerButton2.setBackgroundTintList(csAnswers);
        answerButton3.setBackgroundTintList(csAnswers);
        answerButton4.setBackgroundTintList(csAnswers);

        // The letters are fixed to A to D. Hiding an unused answer hides its letter too.
        answerLetter1.setText("A");
        answerLetter2.setText("B");
        answerLetter3.setText("C");
        answerLetter4.setText("D");

        // Fill in texts and images once the answers layout has been measured
        ViewTreeObserver vto = answersLayout.getViewTreeObserver();
        // If the observer is no longer alive, no listener is added and the question text, answers
        // and images are never filled.
        if(vto.isAlive()){
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener removes itself before doing any work, so it runs once. Later
                    // layout passes, such as those caused by hiding buttons below, do not fill the
                    // views again.
                    answersLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Text answers are counted with getAnswersSize, and image answers by whether
                    // image3 and image4 are present. Answers 1 and 2 are always filled, so every
                    // question must have at least two answers.
                    switch(type_question){
                        case TYPE_ALL_TEXT:
                            setQuestion(question.title, questionText);
                            // getMeasuredHeight is read after layout. For an 840 px answers area,
                            // each button gets a minimum height of 140 px.
                            setAnswer(question.getAnswer(0).getTitle(),answerButton1, answersLayout.getMeasuredHeight()/6);
                            setAnswer(question.getAnswer(1).getTitle(),answerButton2, answersLayout.getMeasuredHeight()/6);
                            // With two answers, buttons and letters 3 and 4 are hidden. With
                            // three, only button and letter 4 are hidden. With four, all are
                            // shown.
                            if(question.getAnswersSize() > 2){
                                setAnswer(question.getAnswer(2).getTitle(),answerButton3, answersLayout.getMeasuredHeight()/6);
                                if(question.getAnswersSize() > 3){
                                    setAnswer(question.getAnswer(3).getTitle(),answerButton4, answersLayout.getMeasuredHeight()/6);
                                }else{
                                    answerLetter4.setVisibility(View.GONE);
                                    answerButton4.setVisibility(View.GONE);
                                }
                            }else{
                                answerLetter3.setVisibility(View.GONE);
                                answerButton3.setVisibility(View.GONE);
                                answerLetter4.setVisibility(View.GONE);
                                answerButton4.setVisibility(View.GONE);
                            }
                            break;
                        case TYPE_ALL_IMAGES:
                            // String.valueOf turns a null title into the text "null", where
                            // setQuestion would pass null straight through.
                            setImageQuestion(String.valueOf(question.title),questionText,question.getImage0(),questionImage);
                            setImageAnswer(question.getAnswer(0).getTitle(),answerButton1,question.getImage1(),answerImage1);
                            setImageAnswer(question.getAnswer(1).getTitle(),answerButton2,question.getImage2(),answerImage2);
                            // The answer count follows the image slots: image3 empty hides answers
                            // 3 and 4, and image4 empty hides only answer 4. Answer titles at
                            // index 2 and 3 are read only when their image exists.
                            if(!TextUtils.isEmpty(question.getImage3())){
                                setImageAnswer(question.getAnswer(2).getTitle(),answerButton3,question.getImage3(),answerImage3);
                                if(!TextUtils.isEmpty(question.getImage4())){
                                    setImageAnswer(question.getAnswer(3).getTitle(),answerButton4,question.getImage4(),answerImage4);
                                }else{
                                    answerLetter4.setVisibility(View.GONE);
                                    answerButton4.setVisibility(View.GONE);
                                }
                            }else{
                                answerLetter3.setVisibility(View.GONE);
                                answerButton3.setVisibility(View.GONE);
                                answerLetter4.setVisibility(View.GONE);
                                answerButton4.setVisibility(View.GONE);
                            }
                            break;
                        case TYPE_ONLY_IMAGES_ON_QUESTION:
                            // The question shows an image, but the answers are plain text buttons,
                            // sized as in TYPE_ALL_TEXT.
                            setImageQuestion(String.valueOf(question.title),questionText,question.getImage0(),questionImage);
                            setAnswer(question.getAnswer(0).getTitle(),answerButton1, answersLayout.getMeasuredHeight()/6);
                            setAnswer(question.getAnswer(1).getTitle(),answerButton2, answersLayout.getMeasuredHeight()/6);
                            if(question.getAnswersSize() > 2){
                                setAnswer(question.getAnswer(2).getTitle(),answerButton3, answersLayout.getMeasuredHeight()/6);
                                if(question.getAnswersSize() > 3){
                                    setAnswer(question.getAnswer(3).getTitle(),answerButton4, answersLayout.getMeasuredHeight()/6);
                                }else{
                                    answerLetter4.setVisibility(View.GONE);
                                    answerButton4.setVisibility(View.GONE);
                                }
                            }else{
                                answerLetter3.setVisibility(View.GONE);
                                answerButton3.setVisibility(View.GONE);
                                answerLetter4.setVisibility(View.GONE);
                                answerButton4.setVisibility(View.GONE);
                            }

                            break;
                        case TYPE_ONLY_IMAGES_ON_ANSWERS:
                            // The question is plain text and can take the id_visu font, while the
                            // answers are images counted by their image slots.
                            setQuestion(question.title,questionText);
                            setImageAnswer(question.getAnswer(0).getTitle(),answerButton1,question.getImage1(),answerImage1);
                            setImageAnswer(question.getAnswer(1).getTitle(),answerButton2,question.getImage2(),answerImage2);
                            if(!TextUtils.isEmpty(question.getImage3())){
                                setImageAnswer(question.getAnswer(2).getTitle(),answerButton3,question.getImage3(),answerImage3);
                                if(!TextUtils.isEmpty(question.getImage4())){
                                    setImageAnswer(question.getAnswer(3).getTitle(),answerButton4,question.getImage4(),answerImage4);
                                }else{
                                    answerLetter4.setVisibility(View.GONE);
                                    answerButton4.setVisibility(View.GONE);
                                }
                            }else{
                                answerLetter3.setVisibility(View.GONE);
                                answerButton3.setVisibility(View.GONE);
                                answerLetter4.setVisibility(View.GONE);
                                answerButton4.setVisibility(View.GONE);
                            }
                            break;
                    }
                }
            });
        }

        // Restores a pick stored on the question object, for example after the view is rebuilt.
        // This runs before the layout listener, so the tints set here stay when the texts are
        // filled later. A stored value of 0 matches no case and leaves every button neutral.
        switch (question.getSelected()){
            case 1:
                switch (mode) {
                    case 2:
                    case 4:
                    case 6:
                    case 7:
                    case 8:
                    case 9:

                        // getCorrectAnswer must be between 1 and 4 because it indexes the button
                        // array after subtracting one. For example, a stored pick of 1 with
                        // correct answer 3 turns button 1 red and button 3 green.
                        if(question.getCorrectAnswer() == 1)
                            answerButton1.setBackgroundTintList(csCorrect);
                        else {
                            answerButton1.setBackgroundTintList(csWrong);
                            MaterialButton[] answerButtons = {answerButton1,answerButton2,answerButton3,answerButton4};
                            answerButtons[question.getCorrectAnswer() - 1].setBackgroundTintList(csCorrect);
                        }
                        // Locks all four buttons so a scored question cannot be answered again.
                        // The red and green tints survive because they ignore the enabled state.
                        disableAllAnswers();
                        break;
                    // Mode 1 sets the selected tint explicitly. Mode 5 only marks the button
                    // selected, and csAnswers then shows the same selected colour through its
                    // selected entry.
                    case 1:
                        answerButton1.setBackgroundTintList(csSelected);
                        answerButton1.setSelected(true);
                        // Keeps the button tappable so that a second tap can clear the pick.
                        answerButton1.setClickable(true);
                        break;
                    case 5:
                        answerButton1.setSelected(true);
                        answerButton1.setClickable(true);
                        break;
                }
                break;
            // Same restoration as above, for a stored pick on the second button.
            case 2:
                switch (mode) {
                    case 2:
                    case 4:
                    case 6:
                    case 7:
                    case 8:
                    case 9:

                        if(question.getCorrectAnswer() == 2)
                            answerButton2.setBackgroundTintList(csCorrect);
                        else {
                            answerButton2.setBackgroundTintList(csWrong);
                            MaterialButton[] answerButtons = {answerButton1, answerButton2, answerButton3, answerButton4};
                            answerButtons[question.getCorrectAnswer() - 1].setBackgroundTintList(csCorrect);
                        }
                        disableAllAnswers();
                        break;
                    case 1:
                        answerButton2.setBackgroundTintList(csSelected);
                        answerButton2.setSelected(true);
                        answerButton2.setClickable(true);
                        break;
                    case 5:
                        answerButton2.setSelected(true);
                        answerButton2.setClickable(true);
                        break;
                }
                break;
            // Same restoration, for a stored pick on the third button.
            case 3:
                switch (mode) {
                    case 2:
                    case 4:
                    case 6:
                    case 7:
                    case 8:
                    case 9:

                        if(question.getCorrectAnswer() == 3)
                            answerButton3.setBackgroundTintList(csCorrect);
                        else {
                            answerButton3.setBackgroundTintList(csWrong);
                            MaterialButton[] answerButtons = {answerButton1,answerButton2,answerButton3,answerButton4};
                            answerButtons[question.getCorrectAnswer() - 1].setBackgroundTintList(csCorrect);
                        }
                        disableAllAnswers();
                        break;
                    case 1:
                        answerButton3.setBackgroundTintList(csSelected);
                        answerButton3.setSelected(true);
                        answerButton3.setClickable(true);
                        break;
                    case 5:
                        answerButton3.setSelected(true);
                        answerButton3.setClickable(true);
                        break;
                }

                break;
            // Same restoration, for a stored pick on the fourth button.
            case 4:
                switch (mode) {
                    case 2:
                    case 4:
                    case 6:
                    case 7:
                    case 8:
                    case 9:

                        if(question.getCorrectAnswer() == 4)
                            answerButton4.setBackgroundTintList(csCorrect);
                        else {
                            answerButton4.setBackgroundTintList(csWrong);
                            MaterialButton[] answerButtons = {answerButton1,answerButton2,answerButton3,answerButton4};
                            answerButtons[question.getCorrectAnswer() - 1].setBackgroundTintList(csCorrect);
                        }
                        disableAllAnswers();
                        break;

                    case 1:
                        answerButton4.setBackgroundTintList(csSelected);
                        answerButton4.setSelected(true);
                        answerButton4.setClickable(true);
                        break;

                    case 5:
                        answerButton4.setSelected(true);
                        answerButton4.setClickable(true);
                        break;

                }
                break;
        }

        // Button 1 delegates to onClickAnswer, while buttons 2 to 4 repeat the same logic inline
        // with their own index. A change to tap behaviour has to be made in all four places.
        answerButton1.setOnClickListener(v -> onClickAnswer(answerButton1,csAnswers,csSelected,csCorrect,csWrong));

        // Handles taps on the second answer, in the same way as onClickAnswer does for the first.
        answerButton2.setOnClickListener(v -> {
            switch (mode){
                case 1:
                case 5:
                    // A tap on the button that is already picked clears the pick back to 0 and
                    // sends no callback. Any other tap picks this button and notifies the host.
                    if (question.getSelected() == 2){
                        answerButton2.setBackgroundTintList(csAnswers);
                        answerButton2.setSelected(false);
                        question.setSelected(0);
                    }else{
                        answerButton2.setBackgroundTintList(csSelected);
                        answerButton2.setSelected(true);
                        question.setSelected(2);
                        // The first argument is true only when none of the other three buttons is
                        // marked selected. It is computed before the lines below clear them, so it
                        // reflects their state just before this tap.
                        mListener.onQuestionFragmentInteraction(!answerButton1.isSelected() &&
                                !answerButton3.isSelected() &&
                                !answerButton4.isSelected(),
                                isLastQuestion());
                    }
                    // Whether the pick was set or cleared, the other three buttons go back to
                    // neutral. At most one button therefore stays selected.
                    answerButton1.setBackgroundTintList(csAnswers);
                    answerButton1.setSelected(false);
                    answerButton3.setBackgroundTintList(csAnswers);
                    answerButton3.setSelected(false);
                    answerButton4.setBackgroundTintList(csAnswers);
                    answerButton4.setSelected(false);
                    break;
                case 2:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                    // The pick is stored before scoring so the rebuilt view restores it. It also
                    // lets the check below read the answer at getSelected() - 1, which is index 1
                    // here.
                    question.setSelected(2);
                    if(question.getCorrectAnswer() == 2){
                        answerButton2.setBackgroundTintList(csCorrect);
                    }else{
                        answerButton2.setBackgroundTintList(csWrong);
                        MaterialButton[] answerButtons = {answerButton1,answerButton2,answerButton3,answerButton4};
                        answerButtons[question.getCorrectAnswer() - 1].setBackgroundTintList(csCorrect);

                    }
                    // The host is told only when the picked answer's getMyId equals
                    // getCorrectAnswer. A pick that does not match sends no callback at all. The
                    // colours above compare the button number instead, so the two checks only
                    // agree when each answer's id equals its position.
                    if(question.getAnswer(question.getSelected()-1).getMyId() == question.getCorrectAnswer()){
                        mListener.onQuestionFragmentInteraction(true, isLastQuestion());
                    }
                    // Locking here also clears the selected flags, so tapping again does nothing.
                    disableAllAnswers();
                    break;
            }

        });

        // Handles taps on the third answer with the same toggle and scoring rules, using index 3.
        answerButton3.setOnClickListener(v -> {
            switch (mode) {
                case 1:
                case 5:
                    if (question.getSelected() == 3){
                        answerButton3.setBackgroundTintList(csAnswers);
                        answerButton3.setSelected(false);
                        question.setSelected(0);
                    }else{
                        answerButton3.setBackgroundTintList(csSelected);
                        answerButton3.setSelected(true);
                        question.setSelected(3);
                        // True only if buttons 1, 2 and 4 were all unselected at the moment of
                        // this tap.
                        mListener.onQuestionFragmentInteraction(!answerButton1.isSelected() &&
                                !answerButton2.isSelected() &&
                                !answerButton4.isSelected(),
                                isLastQuestion());
                    }
                    answerButton1.setBackgroundTintList(csAnswers);
                    answerButton1.setSelected(false);
                    answerButton2.setBackgroundTintList(csAnswers);
                    answerButton2.setSelected(false);
                    answerButton4.setBackgroundTintList(csAnswers);
                    answerButton4.setSelected(false);
                    break;
                case 2:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                    question.setSelected(3);
                    if (question.getCorrectAnswer() == 3) {
                        answerButton3.setBackgroundTintList(csCorrect);
                    } else {
                        answerButton3.setBackgroundTintList(csWrong);
                        MaterialButton[] answerButtons = {answerButton1,answerButton2,answerButton3,answerButton4};
                        answerButtons[question.getCorrectAnswer() - 1].setBackgroundTintList(csCorrect);
                    }
                    // The answer read here is the one at index 2. The callback fires only when its
                    // id matches the correct answer.
                    if (question.getAnswer(question.getSelected() - 1).getMyId() == question.getCorrectAnswer()) {
                        mListener.onQuestionFragmentInteraction(true, isLastQuestion());
                    }
                    disableAllAnswers();
                    break;
            }
        });

        // Handles taps on the fourth answer with the same rules, using index 4.
        answerButton4.setOnClickListener(v -> {
            switch (mode) {
                case 1:
                case 5:
                    if (question.getSelected() == 4){
                        answerButton4.setBackgroundTintList(csAnswers);
                        answerButton4.setSelected(false);
                        question.setSelected(0);
                    }else {
                        answerButton4.setBackgroundTintList(csSelected);
                        answerButton4.setSelected(true);
                        question.setSelected(4);
                        // True only if buttons 1, 2 and 3 were all unselected at the moment of
                        // this tap.
                        mListener.onQuestionFragmentInteraction(!answerButton1.isSelected() &&
                                !answerButton2.isSelected() &&
                                !answerButton3.isSelected(),
                                isLastQuestion());
                    }
                    answerButton1.setBackgroundTintList(csAnswers);
                    answerButton1.setSelected(false);
                    answerButton2.setBackgroundTintList(csAnswers);
                    answerButton2.setSelected(false);
                    answerButton3.setBackgroundTintList(csAnswers);
                    answerButton3.setSelected(false);
                    break;
                case 2:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                    question.setSelected(4);
                    if (question.getCorrectAnswer() == 4) {
                        answerButton4.setBackgroundTintList(csCorrect);
                    } else {
                        answerButton4.setBackgroundTintList(csWrong);
                        MaterialButton[] answerButtons = {answerButton1,answerButton2,answerButton3,answerButton4};
                        answerButtons[question.getCorrectAnswer() - 1].setBackgroundTintList(csCorrect);
                    }
                    // The answer read here is the one at index 3. The callback fires only when its
                    // id matches the correct answer.
                    if (question.getAnswer(question.getSelected() - 1).getMyId() == question.getCorrectAnswer()) {
                        mListener.onQuestionFragmentInteraction(true, isLastQuestion());
                    }
                    disableAllAnswers();
                    break;
            }
        });


        return view;
    }

    /**
     * Handles taps on the first answer. It works on the button fields directly, so the tint lists
     * built in onCreateView are passed in because they are not stored as fields.
     */
    private void onClickAnswer(MaterialButton answer, ColorStateList csAnswers, ColorStateList csSelected, ColorStateList csCorrect, ColorStateList csWrong) {
        switch (mode){
            case 1:
            case 5:
                // The second tap on a picked button undoes the pick and resets question's stored
                // selection to 0 without telling the host.
                if (question.getSelected() == 1){
                    answerButton1.setBackgroundTintList(csAnswers);
                    answerButton1.setSelected(false);
                    question.setSelected(0);
                }else{
                    answerButton1.setBackgroundTintList(csSelected);
                    answerButton1.setSelected(true);
                    question.setSelected(1);
                    // True only if buttons 2, 3 and 4 were all unselected at this moment, which is
                    // read before they are cleared below.
                    mListener.onQuestionFragmentInteraction(!answerButton2.isSelected() &&
                            !answerButton3.isSelected() &&
                            !answerButton4.isSelected(),
                            isLastQuestion());
                }

                answerButton2.setBackgroundTintList(csAnswers);
                answerButton2.setSelected(false);
                answerButton3.setBackgroundTintList(csAnswers);
                answerButton3.setSelected(false);
                answerButton4.setBackgroundTintList(csAnswers);
                answerButton4.setSelected(false);
                break;
            case 2:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
                // Stored first so that the check below reads the answer at index 0 and a rebuilt
                // view can restore the colours.
                question.setSelected(1);
                if(question.getCorrectAnswer() == 1){
                    answerButton1.setBackgroundTintList(csCorrect);
                }else{
                    answerButton1.setBackgroundTintList(csWrong);
                    MaterialButton[] answerButtons = {answerButton1,answerButton2,answerButton3,answerButton4};
                    answerButtons[question.getCorrectAnswer() - 1].setBackgroundTintList(csCorrect);
                }
                // The host hears about this tap only when answer 0's id equals the correct answer
                // number.
                if(question.getAnswer(question.getSelected()-1).getMyId() == question.getCorrectAnswer()){
                    mListener.onQuestionFragmentInteraction(true, isLastQuestion());
                }
                disableAllAnswers();

                break;
        }

    }

    /**
     * Ends a scored question. Turning off clickable, selected and enabled makes csAnswers and
     * csSelected show their grey entry, while csCorrect and csWrong keep their colour. The buttons
     * also stop reacting to taps.
     */
    private void disableAllAnswers() {
        answerButton1.setClickable(false);
        answerButton2.setClickable(false);
        answerButton3.setClickable(false);
        answerButton4.setClickable(false);
        answerButton1.setSelected(false);
        answerButton2.setSelected(false);
        answerButton3.setSelected(false);
        answerButton4.setSelected(false);
        answerButton1.setEnabled(false);
        answerButton2.setEnabled(false);
        answerButton3.setEnabled(false);
        answerButton4.setEnabled(false);
    }


    /**
     * The host activity must implement OnQuestionFragmentInteractionListener. Otherwise attaching
     * throws a RuntimeException and the fragment cannot be shown.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnQuestionFragmentInteractionListener) {
            mListener = (OnQuestionFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference. A tap or layout callback that reached the listener after this
        // point would hit a null mListener.
        mListener = null;
    }

    @Override
    public void onDialogItemClick(int requestCode, int item) {

    }

    @Override
    public void onDialogPositiveClick(int requestCode) {

    }

    @Override
    public void onDialogNegativeClick(int requestCode) {

    }

    @Override
    public void onDialogNeutralClick(int requestCode) {

    }

    @Override
    public void onDialogInputClick(int requestCode, String tag, String input) {

    }


    /**
     * Events the host receives. onQuestionFragmentInteraction gets the per-mode flag worked out in
     * the tap handlers along with the "last" argument. onQuestionClick fires on every tap of the
     * question text.
     */
    public interface OnQuestionFragmentInteractionListener {
        /**
         * In the scoring modes, correct is only ever sent as true. In modes 1 and 5, it reports
         * whether no other button was selected when the new pick was made.
         */
        void onQuestionFragmentInteraction(boolean correct, boolean last);

        void onQuestionClick();
    }
}
