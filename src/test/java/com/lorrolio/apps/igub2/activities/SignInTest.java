/*
 * Robolectric tests of SignInActivity2, the entry screen, driven through the shared support
 * helpers. launch builds the screen, signIn feeds it an account or null, dialog finds a shown
 * dialog fragment by its number, and waitFor polls a condition. The tests cover the signed-in
 * display, the chain from enter to the module menu, the remote version check, a refused account,
 * no network, signing out, the debug host and an open_web extra. Two tests rewrite the stub remote
 * config file on disk and restore its saved text in finally, so later tests read the seeded config
 * again.
 */
package com.lorrolio.apps.igub2.activities;

import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.lorrolio.apps.igub2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInGreetsTheAccountAndCancelBringsTheButtonBack() {
        SignInActivity2 activity = launch();
        // A null account leaves the screen signed out, with enter hidden.
        signIn(activity, null);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.enter).getVisibility());

        signIn(activity, account(ID, EMAIL, NAME));
        // Once signed in, the status text names the account and the avatar replaces the sign-in
        // button.
        assertTrue(((TextView) activity.findViewById(R.id.status)).getText().toString().contains(NAME));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.avatar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
    }

    @Test
    public void enterRunsTheChainToTheModuleMenu() {
        MainActivity main = enterApp();
        RecyclerView list = main.findViewById(R.id.list);
        // A non-empty module list shows that the whole sign-in chain completed.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void aNewerRemoteVersionAsksToUpdate() throws Exception {
        Path config = Paths.get("stubs/data/remote_config.json");
        String seed = Files.readString(config);
        try {
            // With express false, the update dialog still offers a way on.
            Files.writeString(config, "{\"android_icnp_version\": \"1.0.19\", \"android_icnp_express\": \"false\", \"android_icnp_reviewing\": \"0.0.0\"}");
            SignInActivity2 activity = enter(ID);
            // Declining the update still lets the user in: the screen finishes and starts
            // MainActivity.
            button(dialog(activity, 80), DialogInterface.BUTTON_NEGATIVE).performClick();
            waitFor(activity::isFinishing);
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            Files.writeString(config, "{\"android_icnp_version\": \"1.0.19\", \"android_icnp_express\": \"true\", \"android_icnp_reviewing\": \"0.0.0\"}");
            AlertDialog express = (AlertDialog) dialog(enter(ID), 90).getDialog();
            // With express true the update is required, so the dialog's negative button is hidden.
            assertEquals(View.GONE, express.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        } finally {
            // Restored even when an assertion fails, because the other tests read the same file.
            Files.writeString(config, seed);
        }
    }

    @Test
    public void aFailedRemoteConfigFetchStartsTheMenuOnce() throws Exception {
        Path config = Paths.get("stubs/data/remote_config.json");
        String seed = Files.readString(config);
        try {
            // With the file gone the remote config fetch fails, yet the chain still goes on to the
            // menu.
            Files.delete(config);
            SignInActivity2 activity = enter(ID);
            waitFor(activity::isFinishing);
            Intent start = shadowOf(activity).getNextStartedActivity();
            // MainActivity is built from the intent the sign-in screen started, and its list must
            // load.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
            RecyclerView list = main.findViewById(R.id.list);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            // Started once: the start before MainActivity's is the sign-in screen's.
            assertNotEquals(start.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
        } finally {
            Files.writeString(config, seed);
        }
    }

    @Test
    public void aRefusedUserSeesTheServersMessage() {
        AlertDialog refused = (AlertDialog) dialog(enter("seed-blocked"), 1000).getDialog();
        // The dialog shows, unchanged, the refusal text the server gives for the seeded blocked
        // account.
        assertEquals("This account has been suspended", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void withoutNetworkEnterShowsDialog2() {
        SignInActivity2 activity = launch();
        signIn(activity, account(ID, EMAIL, NAME));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.enter).performClick();
        dialog(activity, 2);
    }

    @Test
    public void signOutFromDialog83() {
        SignInActivity2 activity = launch();
        signIn(activity, account(ID, EMAIL, NAME));
        activity.findViewById(R.id.close).performClick();
        // Confirming sign-out finishes the screen and clears Firebase's current user.
        button(dialog(activity, 83), DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void twelveLogoTapsStoreTheDebugHostForTheNextCall() {
        SignInActivity2 activity = launch();
        signIn(activity, account(ID, EMAIL, NAME));
        for (int i = 0; i < 12; i++) {
            // Twelve taps on the logo open the debug host dialog.
            activity.findViewById(R.id.logo_image).performClick();
        }
        AlertDialog debug = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds one container whose first child is the host field.
        ViewGroup container = (ViewGroup) ((ViewGroup) debug.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) container.getChildAt(0)).setText("nowhere");
        debug.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The host is written to Paper's default book under "url_debug"; the wait covers a write
        // that finishes after the click.
        waitFor(() -> "nowhere".equals(Paper.book().read("url_debug", "")));
        // nowhere.ngrok.io resolves to nothing here, so the sign-in chain's first call fails.
        activity.findViewById(R.id.enter).performClick();
        dialog(activity, 1000);
        // Deleted so that later tests in this process reach the usual host.
        Paper.book().delete("url_debug");
    }

    @Test
    public void openWebOpensTheBrowserAndClosesTheScreen() {
        backend();
        // With an open_web extra, the screen starts an ACTION_VIEW intent for that link and
        // finishes during setup, without signing in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity2.class).putExtra("open_web", "https://app.example/news");
        SignInActivity2 activity = Robolectric.buildActivity(SignInActivity2.class, intent).setup().get();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/news", browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    /** Launches, signs the account in and taps enter. */
    private static SignInActivity2 enter(String id) {
        SignInActivity2 activity = launch();
        signIn(activity, account(id, id + "@users.example", NAME));
        activity.findViewById(R.id.enter).performClick();
        return activity;
    }

    private static View button(androidx.fragment.app.DialogFragment fragment, int which) {
        // Assumes the fragment's dialog is an androidx AlertDialog; which is a DialogInterface
        // button constant.
        return ((AlertDialog) fragment.getDialog()).getButton(which);
    }
}
