package com.lorrolio.apps.igub2.activities;

import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.lorrolio.apps.igub2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInGreetsTheAccountAndCancelBringsTheButtonBack() {
        SignInActivity2 activity = launch();
        signIn(activity, null);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.enter).getVisibility());

        signIn(activity, account(ID, EMAIL, NAME));
        assertTrue(((TextView) activity.findViewById(R.id.status)).getText().toString().contains(NAME));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.avatar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
    }

    @Test
    public void enterRunsTheChainToTheModuleMenu() {
        MainActivity main = enterApp();
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }
}
