package com.lorrolio.apps.igub2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrolio.apps.igub2.activities.MainActivity;
import com.lorrolio.apps.igub2.activities.SignInActivity2;
import com.lorrolio.apps.igub2.objects.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import backend.Backend;

/** What the job tests share: the running backend replacement, the launcher's start and the sign-in. */
public final class TestSupport {

    public static final String ID = "108877665544", EMAIL = "ana@example.com", NAME = "Ana Test";

    private TestSupport() {
    }

    public static Backend backend() {
        return Backend.start();
    }

    /** Idles the main looper until the condition holds, for 15 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The dialog shown under the tag of its type, once it is up. */
    public static DialogFragment dialog(FragmentActivity activity, int type) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(type)) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(type));
    }

    /** The sign-in screen's answer for a Google account. */
    public static Intent account(String id, String email, String name) {
        return new Intent().putExtra("id", id).putExtra("email", email).putExtra("displayName", name)
                .putExtra("photoUrl", "https://avatars.example/" + id + ".png");
    }

    /** Starts the app as a device's launcher does. */
    public static SignInActivity2 launch() {
        backend();
        User.getInstance().destroy();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SignInActivity2.class);
        return Robolectric.buildActivity(SignInActivity2.class, launcher).setup().get();
    }

    /** Taps the sign-in button and answers the sign-in screen with the account (null: cancelled). */
    public static void signIn(SignInActivity2 activity, Intent account) {
        // SignInButton hands its click listener to the button it holds.
        ((ViewGroup) activity.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, account);
        waitFor(() -> activity.findViewById(account == null ? R.id.sign_in_button : R.id.enter).getVisibility() == View.VISIBLE);
    }

    /** Launches, signs in and enters: the sign-in chain ends in MainActivity, started with its module menu. */
    public static MainActivity enterApp() {
        return enterApp(ID, EMAIL, NAME);
    }

    /** enterApp() with an account of the test's own, who has bought nothing unless the test buys. */
    public static MainActivity enterApp(String id, String email, String name) {
        SignInActivity2 activity = launch();
        signIn(activity, account(id, email, name));
        activity.findViewById(R.id.enter).performClick();
        waitFor(activity::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(() -> User.getInstance().modules != null);
        return main;
    }
}
