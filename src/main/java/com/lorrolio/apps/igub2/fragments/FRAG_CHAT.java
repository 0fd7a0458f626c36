/*
 * Runs a chat screen. After a short delay it logs the current user in to the chat service, opens a
 * socket with the returned token and joins a room, then starts a background thread that sends
 * sample texts both to the socket and to the message list. Room data, user messages and login,
 * logout and welcome notices arrive as EventBus events on the main thread. They either replace or
 * extend the adapters of the two RecyclerViews built in onCreateView. The from argument decides
 * whether the progress bar, empty text and reload menu apply, and much of that happens only when
 * it is 14. A failed login, a missing token or a socket that has not connected in time sends the
 * activity back.
 */
package com.lorrolio.apps.igub2.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.Socket;
import com.lorrolio.apps.igub2.App;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.ChatLoginMessage;
import com.lorrolio.apps.igub2.objects.ChatLogoutMessage;
import com.lorrolio.apps.igub2.objects.ChatMessage;
import com.lorrolio.apps.igub2.objects.ChatMyMessage;
import com.lorrolio.apps.igub2.objects.ChatRoomData;
import com.lorrolio.apps.igub2.objects.ChatUser;
import com.lorrolio.apps.igub2.objects.ChatUserMessage;
import com.lorrolio.apps.igub2.objects.ChatWelcomeMessage;
import com.lorrolio.apps.igub2.objects.User;
import com.lorrolio.apps.igub2.rvas.RVA_ChatMessages;
import com.lorrolio.apps.igub2.rvas.RVA_ChatUsers;
import com.lorrolio.apps.igub2.utils.EdgeDecoration;
import com.lorrolio.apps.igub2.utils.Tools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

import jp.wasabeef.recyclerview.animators.LandingAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class FRAG_CHAT extends Fragment implements RVA_ChatMessages.OnListFragmentInteractionListener, RVA_ChatUsers.OnListFragmentInteractionListener, FRAG_DIALOG.OnFragmentDialogInteractionListener {
    private static final String TAG = "FRAG_CHAT";

    /**
     * Milliseconds waited before the chat login starts, and again between socket.connect() and the
     * connection check.
     */
    private static final int DELAY_1000 = 1000;

    private ProgressDialog mProgressDialog;

    /**
     * Read from the "from" argument in onCreate and compared against 14 to choose the loading,
     * empty-state and menu behaviour.
     */
    private int from;

    private RecyclerView recyclerView;
    private RecyclerView recyclerView_users;

    private RVA_ChatMessages.OnListFragmentInteractionListener mListener_chat;
    private RVA_ChatUsers.OnListFragmentInteractionListener mListener_chat_users;
    private Socket socket;
    /**
     * Set only by the delayed connection check: true once the socket reported connected, false if
     * it had not.
     */
    private boolean socket_connected;
    /**
     * Thread that emits the sample messages, kept so onDestroy can interrupt its sleep and end it.
     */
    private Thread sender;

    private ShimmerFrameLayout shimmerContainer;
    /**
     * True between showLoading and hideLoading; while it is set, the reload menu item ignores
     * taps.
     */
    private boolean loading = false;
    private ProgressBar progressBar;
    private RelativeLayout empty_content;
    private TextView empty_text;


    public FRAG_CHAT() {
        // Required empty public constructor
    }

    /**
     * Stores from in the argument bundle, from which onCreate reads it back.
     */
    public static FRAG_CHAT newInstance(int from) {
        FRAG_CHAT fragment = new FRAG_CHAT();
        Bundle args = new Bundle();
        args.putInt("from", from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        // socket is only assigned after a successful login; it is disconnected whether or not the
        // delayed check found it connected yet. The sample sender stops with the screen.
        if (socket != null){
            socket.disconnect();
        }
        if (sender != null) sender.interrupt();
        // Pairs with the register call in onCreate, so events stop reaching this fragment once it
        // is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatRoomData message) {
        Log.e(TAG, "onRoomData " + message.toString());
        RVA_ChatUsers mAdapter = (RVA_ChatUsers) recyclerView_users.getAdapter();
        mAdapter.update(message.getUsers());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatUserMessage message) {
        Log.e(TAG, "onMessage " + message.toString());
        RVA_ChatMessages mAdapter = (RVA_ChatMessages) recyclerView.getAdapter();
        mAdapter.addElemento(message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatLogoutMessage message) {
        Log.e(TAG, "onLogout " + message.toString());
        RVA_ChatMessages mAdapter = (RVA_ChatMessages) recyclerView.getAdapter();
        mAdapter.addElemento(message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatLoginMessage message) {
        Log.e(TAG, "onLogin " + message.toString());
        RVA_ChatMessages mAdapter = (RVA_ChatMessages) recyclerView.getAdapter();
        mAdapter.addElemento(message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatWelcomeMessage message) {
        Log.e(TAG, "onWelcome " + message.toString());
        RVA_ChatMessages mAdapter = (RVA_ChatMessages) recyclerView.getAdapter();
        mAdapter.addElemento(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register as a subscriber
        EventBus.getDefault().register(this);
        // The options menu is enabled only when arguments exist, so an instance built without
        // newInstance shows no reload item and keeps from at 0.
        if (getArguments() != null) {
            from = getArguments().getInt("from");
            setHasOptionsMenu(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        shimmerContainer = view.findViewById(R.id.shimmer_view_container);
        empty_content = view.findViewById(R.id.empty_content);
        empty_text = empty_content.findViewById(R.id.empty_text);

        // The message adapter starts empty and receives the listener set in onAttach, which runs
        // before onCreateView.
        recyclerView = view.findViewById(R.id.list);
        // Set the adapter
        recyclerView.setAdapter(new RVA_ChatMessages(new ArrayList<ChatMessage>(), mListener_chat));

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new LandingAnimator(new OvershootInterpolator(3.f)));
        recyclerView.getItemAnimator().setAddDuration(500);
        recyclerView.getItemAnimator().setRemoveDuration(500);

        recyclerView_users= view.findViewById(R.id.list_users);
        // Set the adapter
        recyclerView_users.setAdapter(new RVA_ChatUsers(new ArrayList<ChatUser>(), mListener_chat_users));
        // Spacing around user items comes from two margin dimensions passed through
        // Tools.convertDpToPx.
        recyclerView_users.addItemDecoration(new EdgeDecoration(
                (int) Tools.convertDpToPx(getContext(), getResources().getDimension(R.dimen.fab_margin_8)),
                (int) Tools.convertDpToPx(getContext(), getResources().getDimension(R.dimen.fab_margin_4))));

        recyclerView_users.setHasFixedSize(false);
        recyclerView_users.setItemAnimator(new LandingAnimator(new OvershootInterpolator(3.f)));
        recyclerView_users.getItemAnimator().setAddDuration(500);
        recyclerView_users.getItemAnimator().setRemoveDuration(500);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading stays shown through the login and connection chain; the join and the
        // connection-check branches call hideLoading, while the login-failure and token-error
        // branches only go back.
        showLoading();
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                // Asks the server for a chat token with the stored email and id token; the
                // callback gets a success flag, the JSON response and an error.
                App.getJSON().login_chat(App.getContext(), User.getInstance().email, User.getInstance().id_token, (success, response, error) -> {
                    // A login answer that arrives after the screen is gone is dropped.
                    if (!isAdded()) return;
                    if (success) {
                        try {
                            // The response must hold a string "token"; if it is missing, getString
                            // throws JSONException and the screen goes back.
                            String token = response.getString("token");
                            Log.e(TAG, "Creating socket with token");
                            // The socket for this token comes from the application object and is
                            // stored so onDestroy can disconnect it.
                            socket = ((App) requireContext().getApplicationContext()).getSocketChat(token);
                            socket.connect();
                            // The connection is not awaited; its state is checked one second
                            // later, so a socket that needs longer than that is treated as not
                            // connected.
                            new Handler().postDelayed(() -> {
                                // The screen may be gone by now; onDestroy has closed the socket.
                                if (!isAdded()) return;
                                if (socket.connected()){
                                    socket_connected = true;
                                    // { room: "icnp" }
                                    JSONObject joinRoomConfig = new JSONObject();
                                    try {
                                        // Joins the fixed room "icnp"; the acknowledgement is only
                                        // logged.
                                        joinRoomConfig.put("room", "icnp");
                                        socket.emit("join", joinRoomConfig, (Ack) args -> Log.e(TAG, "join "+args.toString()));
                                        Log.e(TAG, joinRoomConfig.toString());

                                        // Sends a random sample message every 10 seconds, 100 times,
                                        // while the screen is there (onDestroy interrupts it)
                                        new Handler().postDelayed(() -> (sender = new Thread(() -> {
                                            Random rand = new Random();
                                            // Each pass sleeps first, so the first sample goes out
                                            // about 12 seconds after the join (2 s start delay
                                            // plus 10 s); the loop ends after 100 passes or once
                                            // the fragment is no longer added.
                                            for (int i=0; i<100 && isAdded(); i++){
                                                try {
                                                    Thread.sleep(10000);
                                                    // Picks one textos entry at random; with seven
                                                    // entries rand.nextInt(7) returns 0 to 6.
                                                    String message = textos[rand.nextInt(textos.length)];
                                                    socket.emit("send-message", message, (Ack) args -> Log.e(TAG, "join ACK"+args.toString()));
                                                    // The adapter is changed on the main thread, so the
                                                    // local copy is posted through the main Looper and
                                                    // added as the user's own message with id "0" and
                                                    // the current time.
                                                    new Handler(Looper.getMainLooper()).post(()->{
                                                        RVA_ChatMessages mAdapter = (RVA_ChatMessages) recyclerView.getAdapter();
                                                        mAdapter.addElemento(new ChatMyMessage("0", System.currentTimeMillis(), message));
                                                    });
                                                } catch (InterruptedException e) {
                                                    // The interrupt from onDestroy arrives while
                                                    // sleeping and ends the thread.
                                                    return;
                                                }
                                            }
                                        })).start(), 2000);
                                        // Loading is hidden right after the join is emitted,
                                        // without waiting for its acknowledgement.
                                        hideLoading();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        hideLoading();
                                        getActivity().onBackPressed();
                                    }
                                } else {
                                    // Not connected after the wait, so the screen is left.
                                    socket_connected = false;
                                    hideLoading();
                                    getActivity().onBackPressed();
                                }
                            }, DELAY_1000);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            getActivity().onBackPressed();
                        }
                    } else {
                        getActivity().onBackPressed();
                    }
                });
            }
        };
        // The login call starts one second after the view is created, through a Handler created
        // here in onViewCreated.
        handler.postDelayed(r, DELAY_1000);
    }


    /**
     * Builds one indeterminate, non-cancelable dialog on first use and reuses it; each call only
     * sets the message from a string resource id and shows the dialog.
     */
    public void showProgressDialog(int text) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(getString(text));
        mProgressDialog.show();
    }

    /**
     * Dismisses and drops the dialog so the next showProgressDialog builds a fresh one; does
     * nothing if there is none or it is not showing.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void showLoading() {
        // The flag is set whatever from is, but the views change only when from is 14, where the
        // progress bar replaces the shimmer.
        loading = true;
        if (from == 14) {
            progressBar.setVisibility(View.VISIBLE);
            shimmerContainer.setVisibility(View.GONE);
        }
    }

    public void hideLoading() {
        // Hides both indicators and stops the shimmer for any from value, then clears the flag so
        // reload is allowed again.
        progressBar.setVisibility(View.GONE);
        shimmerContainer.stopShimmer();
        shimmerContainer.setVisibility(View.GONE);
        loading = false;
    }

    /*
     **********************************
     *************  DATA  *************
     **********************************
     */

    public void showEmpty() {
        // The text is set only for from 14; otherwise the layout's own empty text is shown.
        if (from == 14) {
            empty_text.setText(getText(R.string.no_modules));
        }
        empty_content.setVisibility(View.VISIBLE);
    }

    private void hideEmpty() {
        empty_content.setVisibility(View.GONE);
    }

    /**
     * Hides the empty view and turns loading on.
     */
    private void getData(int delay) {
        hideEmpty();
        showLoading();
    }


    /**
     * Only for from 14: empties the message list, then calls getData.
     */
    private void renew() {
        if (from == 14) {
            if (recyclerView.getAdapter() != null) {
                RVA_ChatMessages mAdapter = (RVA_ChatMessages) recyclerView.getAdapter();
                mAdapter.clear();
            }
            getData(DELAY_500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /*
     **********************************
     ********  MENU ACTIONS  **********
     **********************************
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (from == 14) {
            // Adds an untitled icon item with id 0, shown in the action bar when there is room.
            MenuItem mnu1 = menu.add(Menu.NONE, 0, Menu.NONE, null);
            mnu1.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            mnu1.setIcon(R.drawable.ic_reload);
            mnu1.setOnMenuItemClickListener(item -> {
                // Returning false while loading leaves the tap unhandled, so no second reload
                // starts during one in progress.
                if (loading) return false;
                else {
                    renew();
                    return true;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /*
       ****************************************
       ********** Dialog Fragment  ************
       ****************************************
    */

    public void showMyDialog(int id, String title, String text, boolean hasInput, ArrayList<String> items, String okText, String koText) {
        // The dialog cannot be cancelled, reports back to this fragment and is tagged in the child
        // manager with its id as a string.
        FRAG_DIALOG myDialog = FRAG_DIALOG.newInstance(id, title, text, hasInput, items, okText, koText);
        myDialog.setCancelable(false);
        myDialog.setListener(FRAG_CHAT.this);
        myDialog.show(getChildFragmentManager(), String.valueOf(id));
    }

    @Override
    public void onDialogPositiveClick(int id) {
        // Only the positive button is logged; the other dialog callbacks do nothing.
        Log.e(TAG, "dialog:" + id);
    }

    @Override
    public void onDialogNegativeClick(int id) {
    }

    @Override
    public void onDialogNeutralClick(int id) {

    }

    @Override
    public void onDialogInputClick(int id, String text, String extra) {
    }

    @Override
    public void onDialogItemClick(int id, int which) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: " + requestCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment is its own item listener for both lists; onCreateView passes these fields
        // to the adapters.
        mListener_chat = this;
        mListener_chat_users = this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener_chat = null;
        mListener_chat_users = null;
    }

    @Override
    public void onListFragmentInteraction(ChatMessage item, int position) {

    }

    @Override
    public void onListFragmentInteraction(ChatUser item, int position) {

    }

    /**
     * Fallback length in milliseconds of the child's hold animation when the parent's next
     * animation cannot be read.
     */
    private static final int DEFAULT_CHILD_ANIMATION_DURATION = 500;
    private static final int DELAY_500 = 500;
    private static final int DELAY_0 = 0;


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // While the parent fragment is being removed, this child exits with an alpha animation
        // from 1 to 1. It changes nothing on screen but lasts as long as the parent's animation,
        // so the view stays shown during it.
        final Fragment parent = getParentFragment();

        // Apply a workaround only if this is a child fragment, and the parent
        // is being removed.
        if (!enter && parent != null && parent.isRemoving()) {
            Animation zeroDurationAnim = new AlphaAnimation(1, 1);
            zeroDurationAnim.setDuration(getNextAnimationDuration(parent, DEFAULT_CHILD_ANIMATION_DURATION));
            return zeroDurationAnim;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    private static long getNextAnimationDuration(Fragment fragment, long defValue) {
        try {
            // Attempt to get the resource ID of the next animation that
            // will be applied to the given fragment.
            Field nextAnimField = Fragment.class.getDeclaredField("mNextAnim");
            nextAnimField.setAccessible(true);
            // Reads Fragment's private mNextAnim field by reflection; if the field is absent or
            // not accessible, the default is returned.
            int nextAnimResource = nextAnimField.getInt(fragment);
            // Loads the animation resource with the parent's activity; an id that cannot be found
            // throws Resources.NotFoundException, which also yields the default.
            Animation nextAnim = AnimationUtils.loadAnimation(fragment.getActivity(), nextAnimResource);

            // ...and if it can be loaded, return that animation's duration
            return (nextAnim == null) ? defValue : nextAnim.getDuration();
        } catch (NoSuchFieldException | IllegalAccessException | Resources.NotFoundException ex) {
            Log.w(TAG, "Unable to load next animation from parent.", ex);
            return defValue;
        }
    }

    /**
     * Pool of sample texts the sender thread picks from.
     */
    private static final String[] textos = {
            "Hola!",
            "Hi ha algú? \uD83D\uDE12",
            "Bueno pos...",
            "Això no va!\uD83E\uDD2C\uD83E\uDD2C",
            "Això és una puta merda! \uD83D\uDE24",
            "La historia de la lengua catalana es el recorrido que ha realizado la lengua catalana, " +
                    "(denominada valenciana en el territorio de la actual Comunidad Valenciana) " +
                    "desde su nacimiento a partir del latín vulgar hasta la actualidad, pasando por periodos de gran creatividad " +
                    "literaria como la Edad Media y la Renaixença y por otros de decadencia de la lengua, como la llamada Decadència.",
            "https://app.example/ \uD83E\uDD70"
    };
}
