/*
 * Shows the correction of a finished Test in a tabbed ViewPager. onCreate reads the "test" extra,
 * numbers its questions from 1 in their original order, and sorts them into wrong, blank and
 * correct lists. These lists are held in static fields that the inner SectionsPagerAdapter reads
 * when it builds pages. The pages are the result summary followed by the three question lists, or
 * the result alone when the test's purged value is "1", in which case the tabs are also hidden.
 * The selected tab index is saved and restored across recreation.
 */
package com.lorrolio.apps.igub2.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.fragments.FRAG_C_QUESTIONS;
import com.lorrolio.apps.igub2.fragments.FRAG_C_RESULT;
import com.lorrolio.apps.igub2.fragments.FRAG_DIALOG;
import com.lorrolio.apps.igub2.objects.Question;
import com.lorrolio.apps.igub2.objects.Test;
import com.lorrolio.apps.igub2.utils.LocaleHelper;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class CorrectionActivity extends AppCompatActivity implements FRAG_DIALOG.OnFragmentDialogInteractionListener  {

    public static final String TAG = "CorrectionActivity";
    /**
     * Static, so the test and lists are shared by every instance and overwritten each time
     * onCreate runs with extras; the adapter depends on them being set first.
     */
    private static Test test;
    private static ArrayList<Question> error_questions, blank_questions, correct_questions;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Bundle key for the selected tab index written in onSaveInstanceState.
     */
    public static String POSITION = "POSITION";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int mode = getResources().getInteger(R.integer.mode_snapshots);
        setContentView(R.layout.activity_corrections);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_back);
        }

        // Get extras from intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            test = (Test) extras.getSerializable("test");

            // Add questions to proper array
            error_questions = new ArrayList<>();
            blank_questions = new ArrayList<>();
            correct_questions = new ArrayList<>();
            // Numbers are assigned before splitting, so each question keeps its position in the
            // whole test. Results of wrong, correct and blank give n = 1 in errors, 2 in corrects
            // and 3 in blanks.
            int i = 1;
            for (Question question: test.getQuestions()) {
                Log.e(TAG, question.result + " " + question.title +" ");
                question.n = i;
                // Any result other than "wrong" or "blank" counts as correct; a null result throws
                // NullPointerException at the switch.
                switch (question.result) {
                    case "wrong": error_questions.add(question);break;
                    case "blank": blank_questions.add(question);break;
                    default: correct_questions.add(question);break;
                }
                i++;
            }
        } else {
            finish();
            // Returning stops setup, so no view or adapter code runs without a test.
            return;
        }
        TextView title = findViewById(R.id.title);
        title.setText(getString(R.string.title_activity_corrections));

        // Create the adapter that will return a fragment.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With four pages, a limit of 4 keeps every page alive once created, so swiping back never
        // rebuilds a list.
        mViewPager.setOffscreenPageLimit(4);

        mTabLayout = findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(mViewPager);

        // isEmpty guards against a null purged before equals; this must agree with getCount, which
        // then returns a single page.
        if(!TextUtils.isEmpty(test.purged) && test.purged.equals("1")){
            mTabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onRestoreInstanceState moves the ViewPager back to this index, for example to the blanks
        // tab at 2.
        outState.putInt(POSITION,mTabLayout.getSelectedTabPosition() );
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mViewPager.setCurrentItem(savedInstanceState.getInt(POSITION) );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything shows an empty options menu.
        return true;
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

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            // Only the fragment of the visible page is resumed; the others stay at most started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {

            // FragmentPagerAdapter calls this only when no fragment exists yet for the position;
            // position 3, and any higher one, goes to default.
            switch (position) {
                case 0:
                    Log.e("User", "Result");
                    return FRAG_C_RESULT.newInstance(test);
                case 1:
                    Log.e("User", "Errors");
                    return FRAG_C_QUESTIONS.newInstance(error_questions);
                case 2:
                    Log.e("User", "Blanks");
                    return FRAG_C_QUESTIONS.newInstance(blank_questions);
                default:
                    Log.e("User", "Corrects");
                    return FRAG_C_QUESTIONS.newInstance(correct_questions);
            }
        }

        @Override
        public int getCount() {
            // Purged tests expose only the result page, and all others get 4 pages.
            if(!TextUtils.isEmpty(test.purged) && test.purged.equals("1")){
                return 1;
            }
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow getItem's order; position 3 falls through to the corrects title.
            switch (position) {
                case 0:
                    return getString(R.string.result);
                case 1:
                    return getString(R.string.errors);
                case 2:
                    return getString(R.string.blanks);
            }
            return getString(R.string.corrects);
        }

    }
}
