/*
 * Shows a list of questions passed in as a serializable argument, with an empty notice when the
 * list is null or empty. Tapping a question stores it in item and opens a non-cancelable
 * confirmation dialog. Confirming opens an email to the contact address whose subject names the
 * question, and either button clears item. The dialog reports back through the FRAG_DIALOG
 * listener set in showMyDialog.
 */
package com.lorrolio.apps.igub2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Question;
import com.lorrolio.apps.igub2.rvas.RVA_Questions;
import com.lorrolio.apps.igub2.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class FRAG_C_QUESTIONS extends Fragment implements RVA_Questions.OnListFragmentInteractionListener, FRAG_DIALOG.OnFragmentDialogInteractionListener {

    private ArrayList<Question> questions;

    private RecyclerView recyclerView;
    private RelativeLayout empty_content;
    private TextView empty_text;

    private Question item;

    public FRAG_C_QUESTIONS() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The list is stored with putSerializable, and onCreate casts it back to an ArrayList of
     * Question.
     */
    public static FRAG_C_QUESTIONS newInstance(ArrayList<Question> param1) {
        FRAG_C_QUESTIONS fragment = new FRAG_C_QUESTIONS();
        Bundle args = new Bundle();
        args.putSerializable("questions", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments questions stays null, which onCreateView shows as an empty list.
            questions = (ArrayList<Question>) getArguments().getSerializable("questions");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_correction_questions, container, false);

        recyclerView = view.findViewById(R.id.list);
        // Set the adapter
        recyclerView.setAdapter(new RVA_Questions(questions, this));

        empty_content = view.findViewById(R.id.empty_content);
        empty_text = empty_content.findViewById(R.id.empty_text);

        // Null and zero size both show the no_questions text; otherwise the empty view is hidden.
        if (questions == null || questions.size() == 0) {
            empty_text.setText(getString(R.string.no_questions));
            empty_content.setVisibility(View.VISIBLE);
        } else {
            empty_content.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onListFragmentInteraction(Question item, int position) {
        // Kept until the dialog answers, because the dialog callbacks receive only the dialog id,
        // not the question.
        this.item = item;
        showMyDialog(Utils.DIALOG.IMPUGN, getText(R.string.impugn_title).toString(), getText(R.string.impugn_text).toString(), false, null, getText(R.string.impugn_ok).toString(), getText(R.string.impugn_ko).toString());
    }

    public void showMyDialog(int id, String title, String text, boolean hasInput, ArrayList<String> items, String okText, String koText) {
        FRAG_DIALOG myDialog = FRAG_DIALOG.newInstance(id, title, text, hasInput, items, okText, koText);
        myDialog.setCancelable(false);
        myDialog.setListener(FRAG_C_QUESTIONS.this);
        myDialog.show(getChildFragmentManager(), String.valueOf(id));
    }

    @Override
    public void onDialogPositiveClick(int id) {
        if (id == Utils.DIALOG.IMPUGN) {
            // The subject joins the app name, the fixed phrase, the question id and the title, so
            // id 12 titled "Q" gives "<app name> | Impugnar pregunta: 12 - Q"; the body is empty.
            Utils.email(getActivity(), getText(R.string.contact).toString(), String.format(Locale.getDefault(), "%s | Impugnar pregunta: %s - %s", getText(R.string.app_name).toString(), item.id, item.title), "");
            item = null;
        }
    }

    @Override
    public void onDialogNegativeClick(int id) {
        if (id == Utils.DIALOG.IMPUGN) {
            // Declining drops the stored question without sending anything.
            item = null;
        }
    }

    @Override
    public void onDialogNeutralClick(int id) {

    }

    @Override
    public void onDialogInputClick(int id, String input, String extra) {

    }

    @Override
    public void onDialogItemClick(int id, int which) {

    }
}
