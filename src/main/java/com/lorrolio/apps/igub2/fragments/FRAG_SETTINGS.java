/*
 * Builds the settings screen from the preference XML and ties its entries to the user profile:
 * alias, avatar, stealth and mailing flags, cache clearing and a hidden language choice. Checkbox
 * and alias edits land in SharedPreferences. onSharedPreferenceChanged is registered only between
 * onResume and onPause; it refreshes the Firebase ID token and messaging token, sends the change
 * to the server on a worker thread, then posts the result back to the main thread. An avatar goes
 * through a permission check, the EasyImage picker, a square crop, a Storage upload, a profile
 * update and a server call. A server rejection reverts the checkbox or alias summary while the
 * listener is detached.
 */
package com.lorrolio.apps.igub2.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.lorrolio.apps.igub2.App;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.NewsLetterLogic;
import com.lorrolio.apps.igub2.objects.User;
import com.lorrolio.apps.igub2.utils.LocaleHelper;
import com.lorrolio.apps.igub2.utils.PreferenceAvatar;
import com.lorrolio.apps.igub2.utils.Utils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

import pl.aprilapps.easyphotopicker.ChooserType;
import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;
import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Implements the SharedPreferences listener itself, so the same instance can be registered and
 * unregistered around its own reverts.
 */
public class FRAG_SETTINGS extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "FRAG_SETTINGS";

    /**
     * Fallback length in milliseconds for the hold-still exit animation, used when the parent's
     * next animation cannot be read.
     */
    private static final int DEFAULT_CHILD_ANIMATION_DURATION = 500;

    /**
     * Built in onCreatePreferences and shared by the avatar click handler, which opens the
     * chooser, and by onActivityResult, which decodes the chooser's result; both rely on it being
     * built first.
     */
    private EasyImage easyImage;
    /**
     * Created lazily by showProgressDialog and set back to null by hideProgressDialog, so a later
     * show creates a fresh dialog.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preferences must be inflated before any of the findPreference lookups below.
        setPreferencesFromResource(R.xml.pref, rootKey);

        // A single-image chooser offering camera and gallery, with files kept out of the public
        // gallery. allowMultiple(false) is what lets onPhotosReturned read only index 0.
        easyImage = new EasyImage.Builder(App.getContext())
                .setCopyImagesToPublicGalleryFolder(false)
                .setChooserType(ChooserType.CAMERA_AND_GALLERY)
                .setFolderName("icnp")
                .allowMultiple(false)
                .build();

        EditTextPreference preference = getPreferenceManager().findPreference("id_alias");
        if (preference != null) {
            // The summary shows the alias from the User singleton rather than the preference's
            // stored text; uploadAlias updates that alias only after the server accepts a change.
            preference.setSummary(String.format(Locale.getDefault(), getString(R.string.settings_alias_text), User.getInstance().alias));
            preference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    // Each time the dialog opens, the field is reset to the current alias and
                    // fully selected so typing replaces it. setFilters replaces any existing
                    // filters with a 24-character cap.
                    editText.setText(User.getInstance().alias);
                    editText.selectAll();
                    editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(24) });
                }
            });
        }

        PreferenceAvatar avatarPreference = getPreferenceManager().findPreference("id_avatar");
        if (avatarPreference != null) {
            avatarPreference.setOnPreferenceClickListener(preference1 -> {

                // Without an activity, no permission request or chooser can be shown, so the click
                // does nothing.
                if (getActivity() != null) {
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    int permissionCam = ContextCompat.checkSelfPermission(App.getApplication(),Manifest.permission.CAMERA);
                    int permissionWrite = ContextCompat.checkSelfPermission(App.getApplication(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    Log.e(TAG, "ACT != NULL");
                    // Camera and storage write must both already be granted to skip the prompt. If
                    // either is missing, both are requested together through Nammu, whose callback
                    // opens the chooser once they are granted; the result reaches Nammu through
                    // onRequestPermissionsResult.
                    if (permissionCam == PackageManager.PERMISSION_GRANTED && permissionWrite == PackageManager.PERMISSION_GRANTED) {
                        easyImage.openChooser(this);
                    } else {
                        Nammu.INSTANCE.askForPermission(this, perms, new PermissionCallback() {
                            @Override
                            public void permissionGranted() {
                                Log.e(TAG, "GRANTED CALLBACK");
                                // Inside the anonymous callback, this would refer to the callback,
                                // so the fragment is named explicitly.
                                easyImage.openChooser(FRAG_SETTINGS.this);
                            }

                            @Override
                            public void permissionRefused() {
                                // A refusal only logs; the chooser stays closed until the user
                                // taps again.
                                Log.e(TAG, "REDUSED");
                            }
                        });
                    }
                }
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs.
                return false;
            });
        }

        ListPreference preferenceLanguage = getPreferenceManager().findPreference("id_language");
        if (preferenceLanguage != null) {
            preferenceLanguage.setSummary(String.format(Locale.getDefault(), getString(R.string.settings_language_text), LocaleHelper.getLanguage(App.getContext())));
            preferenceLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    Log.e(TAG, o.toString());
                    // LocaleHelper stores and applies the chosen code, and recreating the activity
                    // reloads resources in that language. Returning false stops the ListPreference
                    // from saving the value itself.
                    LocaleHelper.setLocale(App.getContext(), o.toString());
                    getActivity().recreate();
                    return false;
                }
            });
        }

        // The language entry is kept hidden from the screen, whatever its setup above.
        preferenceLanguage.setVisible(false);

        CheckBoxPreference preferenceStealth = getPreferenceManager().findPreference("id_stealth");
        if (preferenceStealth != null) {
            // A missing or empty flag defaults to "0". The checkbox is ticked only for exactly
            // "1", so any other value shows unchecked; the same "1"/"0" form is written back after
            // a server change in onSharedPreferenceChanged.
            if (TextUtils.isEmpty(User.getInstance().stealth))
                User.getInstance().stealth = "0";
            preferenceStealth.setChecked(User.getInstance().stealth.equals("1"));
        }

        CheckBoxPreference preferenceInTouch = getPreferenceManager().findPreference("id_inTouch");
        if (preferenceInTouch != null) {
            // Same defaulting as the stealth flag: empty becomes "0", and only "1" ticks the box.
            if (TextUtils.isEmpty(User.getInstance().mailing_accept))
                User.getInstance().mailing_accept = "0";
            preferenceInTouch.setChecked(User.getInstance().mailing_accept.equals("1"));
        }

        CheckBoxPreference preferenceVisu = getPreferenceManager().findPreference("id_visu");
        Preference preferenceCache = getPreferenceManager().findPreference("id_cache");
        if (preferenceCache != null) {
            preferenceCache.setOnPreferenceClickListener(preference1 -> {
                // Glide's memory cache must be cleared on the main thread and its disk cache off
                // it, hence the split between this call and the new thread.
                Glide.get(App.getContext()).clearMemory();
                new Thread(() -> Glide.get(App.getContext()).clearDiskCache()).start();

                // Falls back to the application context when the fragment is detached, so the
                // directory can still be resolved.
                File dir = (getContext() != null? getContext(): App.getContext())
                        .getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                // getExternalFilesDir can return null when external storage is unavailable.
                // deleteDirectory removes the app's Documents folder together with its contents; a
                // failure is only printed, and the click still returns false.
                if (dir != null && dir.exists()) {
                    try {
                        FileUtils.deleteDirectory(dir);
                        Log.e(TAG, "DIR CLEARED");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            });
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The framework delivers the permission result here. Forwarding it to Nammu is what fires
        // the permissionGranted or permissionRefused callback registered by the avatar click.
        Nammu.INSTANCE.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e(TAG, "GRANTED CALLBACK onRequestPermissionsResult");
    }

    @Override
    public void onSharedPreferenceChanged(@NonNull SharedPreferences sharedPreferences, @NonNull String key) {
        Log.e(TAG, key + " -- " + sharedPreferences.toString());

        // Each handled key needs a signed-in user. Without one, or when the messaging token
        // request fails, the only effect is hiding any open progress dialog.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // getIdToken(true) forces a fresh ID token, then the Firebase Messaging token is
            // fetched; both tokens are passed to the server calls below.
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                    .addOnSuccessListener(getTokenResult -> FirebaseMessaging.getInstance().getToken()
                            .addOnSuccessListener(s -> {

                                // Any key other than id_stealth, id_inTouch or id_alias is
                                // ignored.
                                if (key.equals("id_stealth")) {

                                    // The new checkbox state is read back from SharedPreferences
                                    // and sent as the string "true" or "false". For example, a
                                    // ticked box sends "true" and, on success, stores "1" in User.
                                    String value = sharedPreferences.getBoolean("id_stealth", false) ? "true" : "false";

                                    // A one-off single-thread executor keeps the server call off
                                    // the main thread. Calling shutdown right after execute still
                                    // lets the queued task run and then lets the thread end.
                                    // Results are posted through a main-looper Handler because
                                    // User, the preferences and the EventBus posts are touched
                                    // there.
                                    ExecutorService executor = Executors.newSingleThreadExecutor();
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    executor.execute(() -> {
                                        if (App.getXML().setStealthMode(value, getTokenResult.getToken(), s)) {

                                            handler.post(() -> {
                                                Log.e("SetStealth", "true");

                                                if (value.equals("true"))
                                                    User.getInstance().stealth = "1";
                                                else
                                                    User.getInstance().stealth = "0";
                                                // Subscribers learn of the new stealth state only
                                                // after the server has accepted it.
                                                EventBus.getDefault().post(new Utils.MessageEventStealth());
                                            });

                                        } else {
                                            handler.post(() -> {
                                                Log.e("SetStealth_error", "false");
                                                // On rejection, the checkbox is flipped back so it
                                                // again matches the value the server holds.
                                                reinitStealth();
                                            });
                                        }
                                    });
                                    executor.shutdown();

                                } else if (key.equals("id_inTouch")) {

                                    // Same pattern as the stealth branch, applied to the mailing
                                    // flag.
                                    String value = sharedPreferences.getBoolean("id_inTouch", false) ? "true" : "false";

                                    ExecutorService executor = Executors.newSingleThreadExecutor();
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    executor.execute(() -> {
                                        if (App.getXML().setMailingMode(value, getTokenResult.getToken(), s)) {

                                            handler.post(() -> {
                                                Log.e("SetMailing", "true");

                                                if (value.equals("true"))
                                                    User.getInstance().mailing_accept = "1";
                                                else {
                                                    User.getInstance().mailing_accept = "0";
                                                    // Opting out also calls renewDelay on
                                                    // NewsLetterLogic; opting in does not.
                                                    NewsLetterLogic.getInstance().renewDelay();
                                                }
                                            });

                                        } else {
                                            handler.post(() -> {
                                                Log.e("SetMailing_error", "false");
                                                // A rejection flips the mailing checkbox back, as
                                                // reinitStealth does for stealth.
                                                reinitInTouch();
                                            });
                                        }
                                    });
                                    executor.shutdown();

                                } else if (key.equals("id_alias")) {
                                    // The stored text may be null if the key holds no string. It
                                    // goes to uploadAlias, which sets the Firebase display name
                                    // before contacting the server.
                                    uploadAlias(sharedPreferences.getString(key, null));
                                }

                            }).addOnFailureListener(e -> hideProgressDialog()));
        } else
            hideProgressDialog();
    }

    /**
     * Runs on the main thread after the server refuses a stealth change.
     */
    public void reinitStealth() {
        // The listener is detached so that flipping the checkbox back does not fire
        // onSharedPreferenceChanged again and resend the rejected value to the server; it is
        // reattached once the box shows the old state, if the fragment is still resumed (otherwise
        // onResume reattaches it).
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        CheckBoxPreference preference = getPreferenceManager().findPreference("id_stealth");

        // The preference already holds the rejected value, so negating it restores the previous
        // one. For example, a box ticked to request stealth is unticked again.
        if (preference != null)
            preference.setChecked(!preference.isChecked());

        if (isResumed()) getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public void reinitInTouch() {
        // The listener is detached so that reverting the checkbox does not trigger a second server
        // request; it is reattached after the old state is restored, while the fragment is resumed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        CheckBoxPreference preference = getPreferenceManager().findPreference("id_inTouch");

        // Negation restores the state held before the rejected mailing change.
        if (preference != null)
            preference.setChecked(!preference.isChecked());

        if (isResumed()) getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called after the server rejects an alias. User still holds the previous alias, so rebuilding
     * the summary from it shows the old name again.
     */
    public void reinitAlias() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        EditTextPreference preference = getPreferenceManager().findPreference("id_alias");

        // isAdded guards getString, which needs the fragment to be attached.
        if (preference != null && isAdded()) {
            preference.setSummary(String.format(Locale.getDefault(), getString(R.string.settings_alias_text), User.getInstance().alias));
        }

        if (isResumed()) getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called after the server accepts an alias and User.alias has been set, so the summary shows
     * the new name. It uses the same detach and resumed-only reattach as reinitAlias.
     */
    public void changeAlias() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        EditTextPreference preference = getPreferenceManager().findPreference("id_alias");
        if (preference != null && isAdded()) {
            preference.setSummary(String.format(Locale.getDefault(), getString(R.string.settings_alias_text), User.getInstance().alias));
        }
        if (isResumed()) getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Redraws the avatar preference from the given URI once an upload has fully succeeded.
     */
    public void changeAvatar(Uri avatorUri) {
        PreferenceAvatar avatarPreference = getPreferenceManager().findPreference("id_avatar");
        if (avatarPreference != null) {
            avatarPreference.load(App.getContext(), avatorUri);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is first offered to EasyImage, then checked separately for the
        // crop request code below, so one method handles both the picker step and the crop step.
        easyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
            @Override
            public void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source) {
                for (MediaFile imageFile : imageFiles) {
                    Log.d("EasyImage", "Image file returned: " + imageFile.getFile().toString());
                }
                // The picked file moves on to the crop screen, whose result returns to this method
                // with the crop request code.
                onPhotosReturned(imageFiles);
            }

            @Override
            public void onImagePickerError(@NonNull Throwable error, @NonNull MediaSource source) {
                error.printStackTrace();
            }

            @Override
            public void onCanceled(@NonNull MediaSource source) {
            }
        });
        Log.e(TAG, "REQUEST CODEEEE " + requestCode);
        // A successful crop yields a local file URI, which is uploaded. A crop error is only
        // printed, and a cancel does nothing.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                uploadAvatar(resultUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                error.printStackTrace();
            }
        }
    }

    private void onPhotosReturned(MediaFile[] returnedPhotos) {
        // Only the first file is used, matching allowMultiple(false). The crop is locked to a 1:1
        // square, scaled to 500 by 500 pixels at compression quality 80, and started for this
        // fragment so its result returns to this fragment's onActivityResult.
        CropImage.activity(Uri.fromFile(returnedPhotos[0].getFile()))
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1, 1)
                .setScaleType(CropImageView.ScaleType.CENTER_CROP)
                .setCropMenuCropButtonTitle(getString(R.string.crop))
                .setRequestedSize(500, 500)
                .setOutputCompressQuality(80)
                .start(App.getContext(), this);
    }

    /**
     * Runs four asynchronous steps in order: refresh the ID token, fetch the messaging token, set
     * the Firebase display name, then call setAlias on a worker thread. User.alias changes only
     * after every step succeeds. Each failure shows a generic error toast, and a server refusal
     * also resets the summary.
     */
    private void uploadAlias(String alias) {
        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                .setDisplayName(alias)
                .build();

        // With no signed-in user, nothing happens and no toast appears.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                    .addOnSuccessListener(getTokenResult -> FirebaseMessaging.getInstance().getToken()
                            .addOnSuccessListener(s -> FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates)
                                    .addOnCompleteListener(task -> {

                        if (task.isSuccessful()) {

                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            Handler handler = new Handler(Looper.getMainLooper());
                            executor.execute(() -> {
                                if (App.getXML().setAlias(alias, getTokenResult.getToken(), s)) {
                                    handler.post(() -> {
                                        Log.e("SetAlias", "true");
                                        // User.alias is replaced only here, after server success,
                                        // so summaries built from it never show a rejected alias.
                                        User.getInstance().alias = alias;
                                        changeAlias();
                                        EventBus.getDefault().post(new Utils.MessageEventAlias());
                                        // Toasts check isAdded because getString throws once the
                                        // fragment is detached.
                                        if (isAdded()) Toast.makeText(App.getContext(), getString(R.string.changes_ok), Toast.LENGTH_SHORT).show();
                                    });
                                } else {
                                    handler.post(() -> {
                                        Log.e("SetAlias_error", "false");
                                        reinitAlias();
                                        if (isAdded()) Toast.makeText(App.getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                                    });
                                }
                            });
                            executor.shutdown();

                        } else {
                            // If the display-name update fails, the server call is skipped
                            // entirely.
                            if (isAdded()) Toast.makeText(App.getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                        }
                    })).addOnFailureListener(e -> { if (isAdded()) Toast.makeText(App.getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show(); }))
                            .addOnFailureListener(e -> { if (isAdded()) Toast.makeText(App.getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show(); });
        }
    }

    /**
     * Chains the Storage upload, download URL lookup, token refresh, messaging token, Firebase
     * photo update and setAvatar on a worker thread. Each failure ends in a generic error toast,
     * and only full success changes User and the preference.
     */
    private void uploadAvatar(Uri avatorUri) {

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Each upload writes to the same object path under the user's uid, so a later upload
            // replaces the earlier image.
            StorageReference imgRef = FirebaseStorage.getInstance().getReference().child("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/profile.jpg");

            StorageMetadata metaData = new StorageMetadata.Builder()
                    .setContentType("image/jpg")
                    .build();

            imgRef.putFile(avatorUri, metaData)
                    .addOnProgressListener(taskSnapshot -> {
                        // Percentage of bytes sent; for example, 250,000 of 1,000,000 bytes gives
                        // 25.0. The value is only logged.
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        Log.e(TAG, "Upload is " + progress + "% done");
                    })
                    .addOnSuccessListener(taskSnapshot -> {
                        // The Firebase profile and the server receive the download URL, not the
                        // local file URI.
                        StorageReference storageRef = taskSnapshot.getStorage();

                        storageRef.getDownloadUrl()
                                .addOnSuccessListener(downloadedUri -> {
                                    UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                            .setPhotoUri(downloadedUri)
                                            .build();

                                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                                                .addOnSuccessListener(getTokenResult -> FirebaseMessaging.getInstance().getToken()
                                                        .addOnSuccessListener(s -> FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates)
                                                                .addOnCompleteListener(task -> {
                                                                    if (task.isSuccessful()) {

                                                                        ExecutorService executor = Executors.newSingleThreadExecutor();
                                                                        Handler handler = new Handler(Looper.getMainLooper());
                                                                        executor.execute(() -> {
                                                                            if (App.getXML().setAvatar(downloadedUri, getTokenResult.getToken(), s)) {
                                                                                handler.post(() -> {
                                                                                    Log.e("SetAvatar", "true");
                                                                                    // User.avatar and the preference keep the local
                                                                                    // cropped file URI, while the download URL went to
                                                                                    // the server.
                                                                                    User.getInstance().avatar = avatorUri;
                                                                                    changeAvatar(avatorUri);
                                                                                    EventBus.getDefault().post(new Utils.MessageEventAvatar());
                                                                                    if (isAdded()) Toast.makeText(App.getContext(), getString(R.string.changes_ok), Toast.LENGTH_SHORT).show();
                                                                                });
                                                                            } else {
                                                                                handler.post(() -> {
                                                                                    Log.e("SetAvatar_error", "false");
                                                                                    if (isAdded()) Toast.makeText(App.getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                                                                                });
                                                                            }
                                                                        });
                                                                        executor.shutdown();

                                                                    } else {
                                                                        if (isAdded()) Toast.makeText(App.getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                                                                    }
                                                                })).addOnFailureListener(e -> { if (isAdded()) Toast.makeText(App.getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show(); }))
                                                .addOnFailureListener(e -> { if (isAdded()) Toast.makeText(App.getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show(); });
                                    } else
                                        if (isAdded()) Toast.makeText(App.getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                                }).addOnFailureListener(e -> { if (isAdded()) Toast.makeText(App.getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show(); });
                    }).addOnFailureListener(e -> { if (isAdded()) Toast.makeText(App.getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show(); });
        } else
            Toast.makeText(App.getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reuses one indeterminate, non-cancelable dialog and changes only its message. For example,
     * showing twice with different string ids leaves one dialog displaying the second text.
     */
    public void showProgressDialog(int idString) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(getString(idString));
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        // Does nothing when no dialog exists or it is not showing. Clearing the field makes the
        // next show build a new dialog with the current context.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The change listener is active only while resumed; the reinit and change methods rely on
        // this by reattaching only when isResumed is true.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Detaching here pairs with onResume, so no preference change starts a server call while
        // the screen is paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // When the parent fragment is being removed, this child's exit is replaced by a fully
        // opaque alpha 1-to-1 animation. The child then stays drawn unchanged for as long as the
        // parent's next animation runs.
        Fragment parent = getParentFragment();
        if (!enter && parent != null && parent.isRemoving()) {
            Animation doNothingAnim = new AlphaAnimation(1, 1);
            // The duration comes from the parent's pending animation, or 500 ms if that cannot be
            // read.
            doNothingAnim.setDuration(getNextAnimationDuration(parent, DEFAULT_CHILD_ANIMATION_DURATION));
            return doNothingAnim;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * Reads the mNextAnim field declared on the Fragment class by reflection and loads that
     * animation resource to learn its duration. A missing field, blocked access or unknown
     * resource id falls back to defValue with a warning, and so does a resource that loads as
     * null.
     */
    private static long getNextAnimationDuration(Fragment fragment, long defValue) {
        try {
            // Attempt to get the resource ID of the next animation that
            // will be applied to the given fragment.
            Field nextAnimField = Fragment.class.getDeclaredField("mNextAnim");
            // setAccessible lets the declared field be read even though it is not public.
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

}
