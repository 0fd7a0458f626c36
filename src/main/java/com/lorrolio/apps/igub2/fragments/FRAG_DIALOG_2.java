/*
 * Builds an AlertDialog whose title, message and button labels are chosen by a switch on the type
 * stored in its arguments. The caller passes text only where a string needs it. onAttach takes the
 * host activity as the listener and onDetach drops it. Each button click reports the same type
 * back, so one activity can handle several kinds of dialog.
 */
package com.lorrolio.apps.igub2.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.utils.Utils;

/**
 * A dialog whose texts and buttons follow from its type (Utils.DIALOG). The only text passed in
 * is the remote version (80, 90) or the server's message (1000). Clicks go to the host activity.
 */
public class FRAG_DIALOG_2 extends DialogFragment {

    /**
     * Both callbacks get the dialog's type, and the host tells the dialogs apart by that value
     * alone.
     */
    public interface OnFragmentDialogInteractionListener {
        void onDialogPositiveClick(int type);

        void onDialogNegativeClick(int type);
    }

    /**
     * Set only while the dialog is attached. Click handlers check for null, so a click that
     * arrives after onDetach does nothing.
     */
    private OnFragmentDialogInteractionListener mListener;

    public FRAG_DIALOG_2() {
        // Required empty public constructor
    }

    /**
     * For types whose texts come entirely from resources.
     */
    public static FRAG_DIALOG_2 newInstance(int type) {
        return newInstance(type, null);
    }

    /**
     * The text goes into the arguments rather than a field, so it is still there when the dialog
     * is recreated after a configuration change.
     */
    public static FRAG_DIALOG_2 newInstance(int type, String text) {
        FRAG_DIALOG_2 fragment = new FRAG_DIALOG_2();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching throws.
        if (context instanceof OnFragmentDialogInteractionListener) {
            mListener = (OnFragmentDialogInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentDialogInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the activity reference so that the detached fragment does not keep the activity
        // alive.
        mListener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if no arguments were set; both newInstance methods always set
        // them.
        final int type = requireArguments().getInt("type");
        String text = requireArguments().getString("text");

        int title;
        String message;
        int positive;
        // Android resource ids are never 0, so 0 safely means "no negative button"; only the cases
        // that assign it get a second button.
        int negative = 0;
        switch (type) {
            case Utils.DIALOG.AUTH_ERROR:
                title = R.string.dialog2_auth_error_title;
                message = getString(R.string.dialog2_auth_error_text);
                positive = R.string.dialog2_update;
                negative = R.string.dialog2_close;
                break;
            case Utils.DIALOG.NO_NET:
                title = R.string.dialog2_no_net_title;
                message = getString(R.string.dialog2_no_net_text);
                positive = R.string.ok;
                break;
            case Utils.DIALOG.NEW_VERSION:
                title = R.string.dialog2_new_version_title;
                // The passed text fills the placeholder in the resource string, for example the
                // remote version number.
                message = getString(R.string.dialog2_new_version_text, text);
                positive = R.string.dialog2_update;
                negative = R.string.dialog2_later;
                break;
            case Utils.DIALOG.NEW_VERSION_EXPRESS:
                title = R.string.dialog2_new_version_express_title;
                message = getString(R.string.dialog2_new_version_express_text, text);
                positive = R.string.dialog2_update;
                break;
            case Utils.DIALOG.ERROR_USER:
                title = R.string.dialog2_error_user_title;
                // The server's own message wins when there is one; otherwise a generic user error
                // text is shown.
                message = TextUtils.isEmpty(text) ? getString(R.string.dialog2_error_user_text) : text;
                positive = R.string.ok;
                break;
            case Utils.DIALOG.TEST_COMPLETED:
                title = R.string.dialog2_test_completed_title;
                message = getString(R.string.dialog2_test_completed_text);
                positive = R.string.dialog2_test_completed_ok;
                negative = R.string.dialog2_test_completed_ko;
                break;
            case Utils.DIALOG.TEST_TIME_OUT:
                title = R.string.dialog2_test_time_out_title;
                message = getString(R.string.dialog2_test_time_out_text);
                positive = R.string.dialog2_test_send;
                negative = R.string.dialog2_test_discard;
                break;
            case Utils.DIALOG.TEST_FINISHED:
                title = R.string.dialog2_test_finished_title;
                message = getString(R.string.dialog2_test_finished_text);
                positive = R.string.dialog2_test_send;
                negative = R.string.dialog2_test_discard;
                break;
            // Any type not listed shows the app name as the title and the passed text unchanged as
            // the message, with a single OK button.
            default:
                title = R.string.app_name;
                message = text;
                positive = R.string.ok;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(title);
        builder.setMessage(message);
        // Every type has a positive button, so the dialog can always be confirmed.
        builder.setPositiveButton(positive, (dialog, which) -> {
            if (mListener != null) mListener.onDialogPositiveClick(type);
        });
        if (negative != 0) {
            builder.setNegativeButton(negative, (dialog, which) -> {
                if (mListener != null) mListener.onDialogNegativeClick(type);
            });
        }
        return builder.create();
    }
}
