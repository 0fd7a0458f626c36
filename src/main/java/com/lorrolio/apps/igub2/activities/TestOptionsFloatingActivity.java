package com.lorrolio.apps.igub2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Test;
import com.lorrolio.apps.igub2.objects.TestOptions;
import com.lorrolio.apps.igub2.utils.LocaleHelper;

import java.util.ArrayList;

/**
 * A picker started for a result. With "test_options" it lists the options and returns the
 * options' type and only flag with the tapped position; with "test" (from TestActivity) it lists
 * the test's questions and returns the tapped position. Back returns RESULT_CANCELED.
 */
public class TestOptionsFloatingActivity extends AppCompatActivity {

    public static final String TAG = "TestOptionsFloating";

    //DATA FROM PREVIOUS ACTIVITY
    private int from;
    private TestOptions test_options;
    private Test test;
    private int my_position;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_options);

        TextView title = findViewById(R.id.title);
        TextView text = findViewById(R.id.text);
        ListView list = findViewById(R.id.list);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // "from" is only logged: FRAG_LIST passes a list type or a list position in it, so the
            // two uses are told apart by which object came with the call.
            from = extras.getInt("from");
            test_options = (TestOptions) extras.getSerializable("test_options");
            test = (Test) extras.getSerializable("test");
            my_position = extras.getInt("my_position");
            Log.e(TAG, "from: " + from);
        }

        ArrayList<String> items = new ArrayList<>();
        if (test_options != null) {
            title.setText(test_options.getTitle());
            text.setText(test_options.getText());
            for (TestOptions.Option option : test_options.getOptions()) {
                items.add(TextUtils.isEmpty(option.getDescription()) ? option.getTitle() : option.getTitle() + "\n" + option.getDescription());
            }
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        } else if (test != null) {
            title.setText(test.topic_text);
            text.setVisibility(View.GONE);
            for (int i = 0; i < test.getQuestions().size(); i++) {
                items.add((i + 1) + ". " + test.getQuestions().get(i).title);
            }
            // The current question is shown checked.
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, items));
            list.setItemChecked(my_position, true);
            list.setSelection(my_position);
        } else {
            finish();
            return;
        }

        list.setOnItemClickListener((parent, view, position, id) -> {
            Bundle b = new Bundle();
            if (test_options != null) {
                b.putInt("type", test_options.getType());
                b.putBoolean("only", test_options.isOnly());
            }
            b.putInt("position", position);
            Intent intent = new Intent();
            intent.putExtras(b);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }
}
