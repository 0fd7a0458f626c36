package com.lorrolio.apps.igub2.fragments;

import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.JsonParser;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.activities.MainActivity;
import com.lorrolio.apps.igub2.utils.JSON;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Like waitFor, but the main looper's clock runs too (at about half the real pace), for the screen's delayed steps. */
    private static void waitClock(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
    }

    private static List<String> messages(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.message)).getText().toString());
        }
        return texts;
    }

    /** Scrolls the list down a little, as a user's finger does; true once the text is on screen. */
    private static boolean scrolledTo(RecyclerView list, String text) {
        list.scrollBy(0, 40);
        return messages(list).contains(text);
    }

    /** Another user of the chat (a seed user), logged in as the app logs in, on its own socket. */
    private static Socket otherUser() throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String google = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString("{\"sub\":\"seed-luis\",\"email\":\"luis@users.example\"}".getBytes(StandardCharsets.UTF_8)) + ".";
        String token;
        try (InputStream in = new URL("https://chat-service.example/api/public/login-google-account/?email=luis%40users.example&token=" + google).openStream()) {
            token = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("token").getAsString();
        }
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = "token=" + token;
        Socket socket = IO.socket(JSON.URL_CHAT, options);
        socket.connect();
        return socket;
    }

    @Test
    public void theChatJoinsTheRoomAndShowsWhatTheOthersDo() throws Exception {
        ChatServer.start();
        Socket luis = otherUser();
        waitClock(luis::connected);

        MainActivity main = enterApp();
        // The module menu's newsletter check runs 2.5 s after it loads and needs the menu still there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(main).clickMenuItem(R.id.main_chat);
        waitClock(() -> main.findViewById(R.id.list_users) != null);
        RecyclerView users = main.findViewById(R.id.list_users);
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("14").requireView().findViewById(R.id.list);
        waitClock(() -> users.getChildCount() == 1 && messages(list).contains(main.getString(R.string.chat_welcome, NAME)));

        luis.emit("join", new JSONObject().put("room", "icnp"));
        waitClock(() -> users.getChildCount() == 2 && messages(list).contains(main.getString(R.string.chat_login, "Luis")));
        luis.emit("send-message", "Hola Ana");
        waitClock(() -> messages(list).contains("Hola Ana"));
        for (int i = 0; i < 10; i++) {
            luis.emit("send-message", "¿Estás?");
        }
        luis.disconnect();
        waitClock(() -> users.getChildCount() == 1 && scrolledTo(list, main.getString(R.string.chat_logout, "Luis")));

        // Luis comes back: his next message starts a new run of his and shows his name, in a row
        // the scrolling recycles.
        luis = otherUser();
        waitClock(luis::connected);
        luis.emit("join", new JSONObject().put("room", "icnp"));
        waitClock(() -> users.getChildCount() == 2);
        luis.emit("send-message", "Ya estoy");
        waitClock(() -> scrolledTo(list, "Ya estoy"));
        View row = list.getChildAt(messages(list).indexOf("Ya estoy"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.name).getVisibility());
        assertEquals("Luis", ((TextView) row.findViewById(R.id.name)).getText().toString());
        luis.disconnect();

        // Back leaves the chat (its socket closes) for the module menu, and its sample sender stops.
        main.onBackPressed();
        waitClock(() -> main.findViewById(R.id.list_users) == null);
        int shown = list.getAdapter().getItemCount();
        long end = System.currentTimeMillis() + 11000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(shown, list.getAdapter().getItemCount());
    }

    @Test
    public void leavingTheChatBeforeItIsConnectedLeavesNothingBehind() throws Exception {
        ChatServer chat = ChatServer.start();
        MainActivity main = enterApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Back before the chat's delayed login: its answer comes to a screen that is gone.
        shadowOf(main).clickMenuItem(R.id.main_chat);
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        long answered = System.currentTimeMillis() + 3000;
        waitClock(() -> System.currentTimeMillis() > answered);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Back once its socket is connected, before the chat's check of it a second later: the socket
        // closes, and the check finds the screen gone.
        shadowOf(main).clickMenuItem(R.id.main_chat);
        waitFor(() -> chat.connections() == 1);
        main.onBackPressed();
        waitClock(() -> chat.connections() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
