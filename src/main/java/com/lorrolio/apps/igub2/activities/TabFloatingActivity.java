/*
 * Hosts a floating tab screen whose starting tab comes from the "from" extra, with the Module to
 * show passed under "module". onCreate reads both and sets current_menu and new_menu to the
 * starting tab. Each onResume, while first_shown is false, copies new_menu into current_menu and
 * calls newFragment. The action bar's Home button is routed to back navigation.
 */
package com.lorrolio.apps.igub2.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Module;
import com.lorrolio.apps.igub2.utils.LocaleHelper;

public class TabFloatingActivity extends AppCompatActivity {

    public static final String TAG = "TabFloatingActivity";

    private TextView t1;
    private TextView t2;
    private TextView t3;
    private TextView t4;

    private View margin;

    private boolean loading;

    private boolean first_shown;

    private int current_menu;
    private int new_menu;



    private RecyclerView recyclerView;

    //DATA FROM PREVIOUS ACTIVITY
    private Module module;
    /**
     * Starting tab index; getInt gives 0 when the "from" key is absent.
     */
    private int from;

    private boolean resumed = false;

    @Override
    protected void attachBaseContext(Context newBase) {
       super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window resizes when the soft keyboard opens, instead of the keyboard covering
        // content.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.activity_tab_floating);

        margin = findViewById(R.id.margin);


        // Get the intent that started this activity
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            module = (Module)extras.getSerializable("module");
            from = extras.getInt("from");



            Log.e(TAG,"from: "+from);
            // Assumes the "module" extra is present whenever extras exist; a null module throws
            // here.
            Log.e(TAG,"module: "+module.identifier);
        }

        first_shown = false;
        current_menu = new_menu = from;
    }

    @Override
    public void onResume(){
        super.onResume();

        // first_shown is reset to false in onCreate and not set anywhere in the shown code, so
        // this branch runs on every resume.
        if(!first_shown){

            current_menu = new_menu;
            newFragment();

        }

    }

    private void newFragment(){
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            // Home is handled as a back press and consumed by returning true; other items go to
            // the superclass.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void onBackPressed(){
        super.onBackPressed();

    }
}
