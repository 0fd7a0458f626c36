package com.lorrolio.apps.igub2.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * A dialog built from the texts its caller passes in: a title, a message or a list of items, and
 * an accept button with an optional cancel button. Every click goes back to the listener with the
 * dialog's type.
 */
public class FRAG_DIALOG extends DialogFragment {

    public interface OnFragmentDialogInteractionListener {
        void onDialogPositiveClick(int type);

        void onDialogNegativeClick(int type);

        default void onDialogNeutralClick(int type) {
        }

        void onDialogItemClick(int type, int index);

        void onDialogInputClick(int type, String s1, String s2);
    }

    private OnFragmentDialogInteractionListener mListener;

    public FRAG_DIALOG() {
        // Required empty public constructor
    }

    /**
     * onlyAccept leaves only the positive button. A non-null items list makes a list dialog whose
     * taps call onDialogItemClick(type, index); text is then not shown.
     */
    public static FRAG_DIALOG newInstance(int type, String title, String text, boolean onlyAccept, ArrayList<String> items, String positiveText, String negativeText) {
        FRAG_DIALOG fragment = new FRAG_DIALOG();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putString("text", text);
        args.putBoolean("only_accept", onlyAccept);
        args.putStringArrayList("items", items);
        args.putString("positive", positiveText);
        args.putString("negative", negativeText);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnFragmentDialogInteractionListener listener) {
        mListener = listener;
    }

    /**
     * The field is lost when the dialog is recreated, so the parent fragment or the activity
     * takes its place when it implements the interface.
     */
    private OnFragmentDialogInteractionListener getListener() {
        if (mListener == null) {
            if (getParentFragment() instanceof OnFragmentDialogInteractionListener) {
                mListener = (OnFragmentDialogInteractionListener) getParentFragment();
            } else if (getActivity() instanceof OnFragmentDialogInteractionListener) {
                mListener = (OnFragmentDialogInteractionListener) getActivity();
            }
        }
        return mListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final int type = args.getInt("type");
        ArrayList<String> items = args.getStringArrayList("items");
        String positive = args.getString("positive");
        String negative = args.getString("negative");

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(args.getString("title"));
        // A message would hide the list, so a list dialog shows only its items.
        if (items != null) {
            builder.setItems(items.toArray(new String[0]), (dialog, which) -> {
                if (getListener() != null) getListener().onDialogItemClick(type, which);
            });
        } else {
            builder.setMessage(args.getString("text"));
        }
        if (positive != null) {
            builder.setPositiveButton(positive, (dialog, which) -> {
                if (getListener() != null) getListener().onDialogPositiveClick(type);
            });
        }
        if (!args.getBoolean("only_accept") && negative != null) {
            builder.setNegativeButton(negative, (dialog, which) -> {
                if (getListener() != null) getListener().onDialogNegativeClick(type);
            });
        }
        return builder.create();
    }
}
