/*
 * Checks the settings screen against the backend: an alias change, the stealth and mailing
 * switches, an avatar picked, cropped and uploaded, cache clearing, a refused alias, and the
 * question-font choice as the test screen applies it. openSettings opens the screen from
 * MainActivity's menu and waits for FRAG_SETTINGS in the content frame, since the fragment
 * transaction completes later. Each preference change is made on the preference object itself, and
 * the test then waits for the User singleton to reflect the backend's answer. The avatar path is
 * driven by hand: the chooser's and the cropper's results are fed back to MainActivity through
 * Robolectric's shadows.
 */
package com.lorrolio.apps.igub2.fragments;

import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorrolio.apps.igub2.App;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.activities.MainActivity;
import com.lorrolio.apps.igub2.activities.SignInActivity2;
import com.lorrolio.apps.igub2.activities.TestActivity;
import com.lorrolio.apps.igub2.objects.Test;
import com.lorrolio.apps.igub2.objects.User;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static FRAG_SETTINGS openSettings(MainActivity main) {
        // Clicks the menu item through the activity's shadow, as if it were picked from the
        // options menu.
        shadowOf(main).clickMenuItem(R.id.main_settings);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FRAG_SETTINGS);
        return (FRAG_SETTINGS) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @org.junit.Test
    public void settingsReachTheBackendAndPickCropAndUploadTheAvatar() throws Exception {
        MainActivity main = enterApp("settings-1", "sofia@example.com", "Sofia");
        FRAG_SETTINGS settings = openSettings(main);

        ((EditTextPreference) settings.findPreference("id_alias")).setText("Sofi");
        // The alias reaches User only after the backend answers, so it is awaited.
        waitFor(() -> "Sofi".equals(User.getInstance().alias));
        // The summary is the settings_alias_text format applied to the new alias.
        assertEquals(main.getString(R.string.settings_alias_text, "Sofi"), settings.findPreference("id_alias").getSummary().toString());
        // Each click toggles a flag that User holds as the string "1" once the backend answers.
        settings.findPreference("id_stealth").performClick();
        waitFor(() -> "1".equals(User.getInstance().stealth));
        settings.findPreference("id_inTouch").performClick();
        waitFor(() -> "1".equals(User.getInstance().mailing_accept));

        // Avatar: the chooser's picture is cropped, uploaded to Storage and handed to the backend.
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the avatar click goes straight to the chooser instead of asking for
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The picture is saved into the cache directory so the chooser's result can point at a
        // local file.
        File picture = new File(app.getCacheDir(), "picture.png");
        try (InputStream in = new URL("https://avatars.example/picture.png").openStream()) {
            Files.write(picture.toPath(), in.readAllBytes());
        }
        settings.findPreference("id_avatar").performClick();
        // The chooser is answered by hand with the local picture, which makes the app start the
        // cropper next.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // The cropper runs as its own activity from the intent the app built; button1 confirms the
        // crop, and its result is handed back as the app would receive it.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(android.R.id.button1).performClick();
        Intent cropped = shadowOf(cropper).getResultIntent();
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), cropped);
        // Ready once User's avatar points at a local file, the cropped image.
        waitFor(() -> User.getInstance().avatar != null && User.getInstance().avatar.getScheme().equals("file"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The bytes stored under the user's uid have to equal the local cropped file's bytes.
        try (InputStream in = new URL("https://firebase.example/storage/o/users/" + uid + "/profile.jpg").openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(User.getInstance().avatar.getPath()).toPath()), in.readAllBytes());
        }

        // A file is written so the cache setting has something to delete; the whole documents
        // directory goes, not just the file.
        File documents = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        Files.write(new File(documents, "guide.txt").toPath(), new byte[] {1});
        settings.findPreference("id_cache").performClick();
        assertFalse(documents.exists());

        // An alias the server accepts after the screen was left still counts; the screen is not touched.
        ((EditTextPreference) settings.findPreference("id_alias")).setText("Sofia B");
        // Leaves for the history screen before the answer arrives.
        shadowOf(main).clickMenuItem(R.id.main_history);
        waitFor(() -> "Sofia B".equals(User.getInstance().alias));
    }

    @org.junit.Test
    public void aRefusedAliasKeepsTheOldOne() {
        MainActivity main = enterApp("settings-2", "teo@example.com", "Teo");
        FRAG_SETTINGS settings = openSettings(main);
        ((EditTextPreference) settings.findPreference("id_alias")).setText("   ");
        waitFor(() -> main.getString(R.string.generic_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Teo", User.getInstance().alias);
        // The summary still shows the old alias.
        assertEquals(main.getString(R.string.settings_alias_text, "Teo"), settings.findPreference("id_alias").getSummary().toString());
    }

    @org.junit.Test
    public void theQuestionFontSettingReachesTheQuestions() throws Exception {
        MainActivity main = enterApp("settings-3", "iris@example.com", "Iris");
        CheckBoxPreference font = openSettings(main).findPreference("id_visu");
        // Checks the box; TestActivity reads the setting when it shows a question.
        font.performClick();
        assertTrue(font.isChecked());

        // A test of topic 105 (text questions), as the topic screen would start it.
        String token = FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken();
        Test test = App.getXML().generateTest("105", "9", "10", "es", token, FirebaseMessaging.getInstance().getToken().getResult());
        // Set as the topic screen would set them; 600,000 ms left matches a total_time of 600 s.
        test.topic_text = "Tema 3";
        test.playmode_id = "9";
        test.total_time = "600";
        test.setMillisUntilFinished(600000);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class,
                new Intent(main, TestActivity.class).putExtra("test", test)).setup().get();
        // The question view exists and shows the first question's title once the activity has
        // loaded.
        waitFor(() -> activity.findViewById(R.id.question) != null
                && test.getQuestions().get(0).title.equals(((TextView) activity.findViewById(R.id.question)).getText().toString()));
        // The question's typeface is the medium font resource, compared by instance.
        assertSame(ResourcesCompat.getFont(activity, R.font.helvetica_neue_medium), ((TextView) activity.findViewById(R.id.question)).getTypeface());
    }
}
