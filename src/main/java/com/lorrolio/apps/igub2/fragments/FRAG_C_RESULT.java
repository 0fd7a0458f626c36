/*
 * Shows the score summary of one test. newInstance puts the Test into the fragment's arguments,
 * onCreate reads it back, and onCreateView fills six text views from it. value and time put the
 * "none" string in place of any empty field; time also turns a count of seconds into minutes and
 * seconds.
 */
package com.lorrolio.apps.igub2.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Test;

import java.util.Locale;

/**
 * The result page of a finished test: grade, correct, wrong and blank answers, points and the
 * time used of the time allowed. A value the test lacks is shown as a dash.
 */
public class FRAG_C_RESULT extends Fragment {

    /**
     * Null when the fragment was created without arguments; the view then keeps the layout's own
     * texts.
     */
    private Test test;

    public FRAG_C_RESULT() {
        // Required empty public constructor
    }

    /**
     * The Test travels in the arguments bundle as a Serializable, so the fragment can be recreated
     * by the system with the same test.
     */
    public static FRAG_C_RESULT newInstance(Test test) {
        FRAG_C_RESULT fragment = new FRAG_C_RESULT();
        Bundle args = new Bundle();
        args.putSerializable("test", test);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            test = (Test) getArguments().getSerializable("test");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_c_result, container, false);

        // Every field is a String, so the numbers from the test are shown as received, without any
        // formatting.
        if (test != null) {
            ((TextView) view.findViewById(R.id.grade)).setText(getString(R.string.c_result_grade, value(test.grade)));
            ((TextView) view.findViewById(R.id.corrects)).setText(getString(R.string.c_result_corrects, value(test.corrects)));
            ((TextView) view.findViewById(R.id.wrongs)).setText(getString(R.string.c_result_wrongs, value(test.wrongs)));
            ((TextView) view.findViewById(R.id.blanks)).setText(getString(R.string.c_result_blanks, value(test.blanks)));
            ((TextView) view.findViewById(R.id.points)).setText(getString(R.string.c_result_points, value(test.points)));
            ((TextView) view.findViewById(R.id.time)).setText(getString(R.string.c_result_time, time(test.used_time), time(test.total_time)));
        }

        return view;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a missing field and a blank one look the
     * same.
     */
    private String value(String s) {
        return TextUtils.isEmpty(s) ? getString(R.string.c_result_none) : s;
    }

    /**
     * Seconds as m:ss, for example "95" gives "1:35".
     */
    private String time(String seconds) {
        // Minutes are not folded into hours: "3600" gives "60:00". A value that is not an integer
        // makes parseInt throw NumberFormatException.
        if (TextUtils.isEmpty(seconds)) return getString(R.string.c_result_none);
        int s = Integer.parseInt(seconds);
        return String.format(Locale.getDefault(), "%d:%02d", s / 60, s % 60);
    }
}
