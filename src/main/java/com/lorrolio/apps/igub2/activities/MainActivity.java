package com.lorrolio.apps.igub2.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.fragments.FRAG_CHAT;
import com.lorrolio.apps.igub2.fragments.FRAG_LIST;
import com.lorrolio.apps.igub2.fragments.FRAG_SETTINGS;
import com.lorrolio.apps.igub2.utils.LocaleHelper;

/**
 * The screen after sign-in. It shows the module menu (list 1) first; each options-menu item
 * replaces it with another list, the chat or the settings, and back returns to the module menu.
 */
public class MainActivity extends AppCompatActivity {

    public static final String TAG = "MainActivity";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // After a recreation the fragment manager restores the list that was shown.
        if (savedInstanceState == null) {
            newFragment(1);
        }
    }

    /**
     * FRAG_LIST clears the menu in its onCreateOptionsMenu, which runs after the activity's, so
     * the list items are added here, after the fragments have built theirs.
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, @NonNull Menu menu) {
        boolean show = super.onCreatePanelMenu(featureId, menu);
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            return true;
        }
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_news:
                newFragment(2);
                return true;
            case R.id.main_history:
                newFragment(3);
                return true;
            case R.id.main_ranking:
                newFragment(4);
                return true;
            case R.id.main_my_modules:
                newFragment(6);
                return true;
            case R.id.main_payments:
                newFragment(7);
                return true;
            case R.id.main_notifications:
                newFragment(23);
                return true;
            case R.id.main_terms:
                newFragment(26);
                return true;
            case R.id.main_codes:
                newFragment(27);
                return true;
            case R.id.main_documents:
                newFragment(28);
                return true;
            case R.id.main_acronyms:
                newFragment(29);
                return true;
            case R.id.main_sizes:
                newFragment(30);
                return true;
            case R.id.main_weights:
                newFragment(35);
                return true;
            case R.id.main_chat:
                showFragment(FRAG_CHAT.newInstance(14), String.valueOf(14));
                return true;
            case R.id.main_settings:
                showFragment(new FRAG_SETTINGS(), "settings");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The fragment's tag is its list type; any list but the module menu goes back to it.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (current != null && !String.valueOf(1).equals(current.getTag())) {
            newFragment(1);
        } else {
            super.onBackPressed();
        }
    }

    private void newFragment(int from) {
        // Tagged with the list type, replacing whatever is in the frame, as in
        // CollapsingTopicsActivity.
        showFragment(FRAG_LIST.newInstance(from), String.valueOf(from));
    }

    private void showFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_bottom_fast, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.replace(R.id.content_frame, fragment, tag);
        transaction.commit();
    }
}
