package com.lorrolio.apps.igub2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.lorrolio.apps.igub2.objects.ChatLoginMessage;
import com.lorrolio.apps.igub2.objects.ChatLogoutMessage;
import com.lorrolio.apps.igub2.objects.ChatRoomData;
import com.lorrolio.apps.igub2.objects.ChatTextMessage;
import com.lorrolio.apps.igub2.objects.ChatUser;
import com.lorrolio.apps.igub2.objects.ChatUserMessage;
import com.lorrolio.apps.igub2.objects.ChatWelcomeMessage;
import com.lorrolio.apps.igub2.utils.JSON;
import com.lorrolio.apps.igub2.utils.XML;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;

import io.paperdb.Paper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application class: initialises Paper and gives the rest of the app one shared XML and JSON
 * client, the chat socket, the device facts sent to the server, the screen metrics and the last time
 * the news and push lists were opened.
 */
public class App extends Application {

    private static final String PREFS = "app";
    private static final String KEY_UUID = "device_uuid";
    private static final String KEY_LAST_NEWS = "last_news_access";
    private static final String KEY_LAST_PUSHS = "last_pushs_access";
    // Until a list has been opened once, items of the last 30 days count as new.
    private static final long FIRST_ACCESS_WINDOW = 30L * 24 * 60 * 60 * 1000;

    private static App instance;
    private static XML xml;
    private static JSON json;

    @Override
    public void onCreate() {
        super.onCreate();
        // Paper must be ready before any Paper.book() call of the activities and User.
        Paper.init(this);
        instance = this;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Application getApplication() {
        return instance;
    }

    public static synchronized XML getXML() {
        if (xml == null) {
            xml = new XML();
        }
        return xml;
    }

    public static synchronized JSON getJSON() {
        if (json == null) {
            json = new JSON();
        }
        return json;
    }

    private static SharedPreferences prefs() {
        return instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getOs_version() {
        return Build.VERSION.RELEASE;
    }

    public static String getDevice_name() {
        return Build.MANUFACTURER;
    }

    public static String getDevice_model() {
        return Build.MODEL;
    }

    /**
     * A random id made on the first call after install and kept in the app's preferences.
     */
    public static synchronized String getDevice_uuid() {
        String uuid = prefs().getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * Manufacturer and model, e.g. "Google Pixel 7"; the model alone when it already starts with
     * the manufacturer.
     */
    public static String getRealDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String name = model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model : manufacturer + " " + model;
        name = name.trim();
        if (name.isEmpty()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public static int getScreen_height() {
        return instance.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreen_width() {
        return instance.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The theme's action bar size in px, 0 when the theme has none.
     */
    public static int getActionbar_height() {
        TypedValue tv = new TypedValue();
        if (instance.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, instance.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static int getStatusbar_height() {
        return getSystemDimen("status_bar_height");
    }

    public static int getNavigation_height() {
        return getSystemDimen("navigation_bar_height");
    }

    private static int getSystemDimen(String name) {
        Resources res = instance.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Epoch ms of the last time the news list was loaded; never null.
     */
    public static Long getLastNewsAccess() {
        return prefs().getLong(KEY_LAST_NEWS, System.currentTimeMillis() - FIRST_ACCESS_WINDOW);
    }

    public static void setLastNewsAccess(long millis) {
        prefs().edit().putLong(KEY_LAST_NEWS, millis).apply();
    }

    /**
     * Epoch ms of the last time the push list was loaded; never null.
     */
    public static Long getLastPushsAccess() {
        return prefs().getLong(KEY_LAST_PUSHS, System.currentTimeMillis() - FIRST_ACCESS_WINDOW);
    }

    public static void setLastPushsAccess(long millis) {
        prefs().edit().putLong(KEY_LAST_PUSHS, millis).apply();
    }

    /**
     * A new, not yet connected socket.io socket to the chat (JSON.URL_CHAT, whose path is the
     * namespace) that carries the chat login's token. What the chat server sends is posted on
     * EventBus: "room-data" {users: [user]} as ChatRoomData, "message" {id, time, user, text} as
     * ChatUserMessage, "welcome", "login" and "logout" {id, time, name} as the notices; a user is
     * {id, name, avatar} and time is epoch ms.
     */
    public Socket getSocketChat(String token) {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = "token=" + Uri.encode(token);
        Socket socket;
        try {
            socket = IO.socket(JSON.URL_CHAT, options);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        socket.on("room-data", args -> {
            JSONArray list = ((JSONObject) args[0]).optJSONArray("users");
            ArrayList<ChatUser> users = new ArrayList<>();
            for (int i = 0; list != null && i < list.length(); i++) {
                users.add(chatUser(list.optJSONObject(i)));
            }
            EventBus.getDefault().post(new ChatRoomData(users));
        });
        socket.on("message", args -> {
            JSONObject m = (JSONObject) args[0];
            EventBus.getDefault().post(new ChatUserMessage(m.optString("id"), m.optLong("time"),
                    chatUser(m.optJSONObject("user")), new ChatTextMessage(m.optString("text"))));
        });
        socket.on("welcome", args -> {
            JSONObject m = (JSONObject) args[0];
            EventBus.getDefault().post(new ChatWelcomeMessage(m.optString("id"), m.optLong("time"), m.optString("name")));
        });
        socket.on("login", args -> {
            JSONObject m = (JSONObject) args[0];
            EventBus.getDefault().post(new ChatLoginMessage(m.optString("id"), m.optLong("time"), m.optString("name")));
        });
        socket.on("logout", args -> {
            JSONObject m = (JSONObject) args[0];
            EventBus.getDefault().post(new ChatLogoutMessage(m.optString("id"), m.optLong("time"), m.optString("name")));
        });
        return socket;
    }

    private static ChatUser chatUser(JSONObject user) {
        if (user == null) {
            user = new JSONObject();
        }
        return new ChatUser(user.optString("id"), user.optString("name"), user.optString("avatar"));
    }
}
