package com.lorrolio.apps.igub2.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.lorrolio.apps.igub2.R;

/**
 * Base activity for screens that use Google Sign-In. Subclasses implement the when_* callbacks,
 * which connect() and buildGoogleApiClient() hand their results to.
 */
public abstract class Localizable extends AppCompatActivity {

    private static final String TAG = "Localizable";

    protected GoogleSignInClient mGoogleSignInClient;



    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String DIALOG_ERROR = "dialog_error";
    private boolean mResolvingError = false;
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    private ProgressDialog mProgressDialog;

    protected boolean isRunning;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    //Auto login
    public void connect(){

        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // The account is null when no user has signed in, so this overload must accept null.
        when_HANDLE_SIGNIN_RESULT(account);

    }


    @Override
    protected void onStart() {
        super.onStart();
        // isRunning is true only between onStart and onStop.
        isRunning = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.e(TAG,"ON STOP DE LOCALIZABLE");
        // The flag is cleared before super.onStop().
        isRunning = false;
        super.onStop();
    }

    /**
     * Builds the GoogleSignInClient.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.e(TAG,"Building GoogleApiClient");

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // mGoogleSignInClient is assigned before this call, so the subclass can use it from here.
        when_HANDLE_SIGNIN_RESULT();




    }


    //Function to save the state
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the resolving flag across recreation. It is restored only if a subclass calls
        // updateValuesFromBundle, because onCreate here does not.
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
        super.onSaveInstanceState(outState);
    }

    protected void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A null bundle on first launch leaves the flag as it is.
            mResolvingError = savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG,requestCode+"_");
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            //Result from service not available request
            case REQUEST_RESOLVE_ERROR:
                // Any result for the resolution request ends the resolution, whatever resultCode
                // says. Other request codes are ignored here.
                mResolvingError = false;
                break;
        }
    }



    /**
     * Called by the Activity with the result of a permissions request for an specific request_code
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // ErrorDialogFragment reads the code back under the same DIALOG_ERROR key.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /**
     *
     * Actions to be taken according to different states
     *
     */

    abstract void when_CONNECTED();
    abstract void when_HANDLE_SIGNIN_RESULT();
    abstract void when_HANDLE_SIGNIN_RESULT(GoogleSignInAccount account);
    abstract void when_HANDLE_SIGNIN_RESULT(GoogleSignInResult result);
    abstract void when_HANDLE_SIGNIN_RESULT(Task<GoogleSignInAccount> task);
    abstract void when_LAST_KNOW_LOCATION(Location location);
    abstract void when_NOT_GRANTED();
    abstract void when_LOCATION_CHANGED(Location location);
    abstract void when_RESULT_CANCELED();
    abstract void when_SETTINGS_CHANGE_UNAVAILABLE();


    //Service not available dialog
    public static class ErrorDialogFragment extends DialogFragment {
        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // The resolution this dialog starts reports back to onActivityResult with
            // REQUEST_RESOLVE_ERROR.
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            ((Localizable) getActivity()).onDialogDismissed();
        }
    }

    public void onDialogDismissed() {
        mResolvingError = false;
    }

    /**
     *  ProgressDialogs
     */

    public void showProgressDialog(int message) {
        // One dialog is reused across calls, with only the message replaced. It cannot be
        // cancelled, so callers must call hideProgressDialog.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this,R.style.MyAlertDialogStyle);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        }

        mProgressDialog.setMessage(getString(message));
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        // Does nothing if no dialog is showing. Clearing the field makes the next show build a new
        // dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

}
