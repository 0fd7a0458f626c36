/*
 * Test-side stand-in for the app's chat server (not app code): socket.io 1.x (Engine.IO v3, as
 * socket.io-client 0.6.0 speaks it) over TLS on 127.0.0.2:443, where stubs/hosts sends
 * chat-service.example, served by netty-socketio. The same port answers the chat login
 * (GET /api/public/login-google-account/?email=&token=, JSON.login_chat) with {"token": ...}; the
 * socket's handshake must carry that token (query "token"), which Backend checks.
 *
 * Namespace /chat (the path of JSON.URL_CHAT). From the app: "join" {room} and "send-message" text.
 * To the app: "welcome" {id, time, name} to the one who joins, "login" / "logout" {id, time, name}
 * and "room-data" {users: [{id, name, avatar}]} to the room, "message" {id, time, user, text} to the
 * room's others.
 */
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ChatServer {

    private static final String LOGIN_PATH = "/api/public/login-google-account/";

    private static ChatServer running;

    private final Backend backend;
    private final SocketIOServer server;
    private final SocketIONamespace chat;

    private ChatServer(Backend backend) throws IOException {
        this.backend = backend;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.2");
        config.setPort(443);
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("backend.keystore", "stubs/host/backend.p12")))) {
            config.setKeyStore(new ByteArrayInputStream(in.readAllBytes()));
        }
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStorePassword("changeit");
        config.setSSLProtocol("TLS");
        config.setAuthorizationListener(data -> backend.chatUser(data.getSingleUrlParam("token")) != null);

        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(AUTHORIZE_HANDLER, "chatLogin", new Login());
            }
        });
        chat = server.addNamespace("/chat");
        chat.addConnectListener(client -> client.set("user", backend.chatUser(client.getHandshakeData().getSingleUrlParam("token"))));
        chat.addEventListener("join", Map.class, (client, data, ack) -> {
            String room = String.valueOf(data.get("room"));
            client.joinRoom(room);
            client.set("room", room);
            Map<String, String> user = client.get("user");
            client.sendEvent("welcome", notice(user));
            chat.getRoomOperations(room).sendEvent("login", client, notice(user));
            chat.getRoomOperations(room).sendEvent("room-data", roomData(room));
            if (ack.isAckRequested()) {
                ack.sendAckData(room);
            }
        });
        chat.addEventListener("send-message", String.class, (client, text, ack) -> {
            String room = client.get("room");
            if (room != null) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", UUID.randomUUID().toString());
                m.put("time", System.currentTimeMillis());
                m.put("user", client.get("user"));
                m.put("text", text);
                chat.getRoomOperations(room).sendEvent("message", client, m);
            }
            if (ack.isAckRequested()) {
                ack.sendAckData(room != null);
            }
        });
        // The client has already left its rooms when this runs, so the room comes from its store.
        chat.addDisconnectListener(client -> {
            String room = client.has("room") ? client.get("room") : null;
            if (room != null) {
                Map<String, String> user = client.get("user");
                chat.getRoomOperations(room).sendEvent("logout", notice(user));
                chat.getRoomOperations(room).sendEvent("room-data", roomData(room));
            }
        });
        server.start();
    }

    /** Starts the chat server (and the backend) once per JVM and returns it. */
    public static synchronized ChatServer start() {
        if (running == null) {
            try {
                running = new ChatServer(Backend.start());
            } catch (Exception e) {
                throw new IllegalStateException("chat server did not start", e);
            }
        }
        return running;
    }

    /** How many sockets are connected to /chat. */
    public int connections() {
        return chat.getAllClients().size();
    }

    private static Map<String, Object> notice(Map<String, String> user) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", UUID.randomUUID().toString());
        m.put("time", System.currentTimeMillis());
        m.put("name", user.get("name"));
        return m;
    }

    /** The room's users, each once however many sockets it has open. */
    private Map<String, Object> roomData(String room) {
        Map<String, Map<String, String>> users = new LinkedHashMap<>();
        for (SocketIOClient c : chat.getRoomOperations(room).getClients()) {
            Map<String, String> user = c.get("user");
            users.putIfAbsent(user.get("id"), user);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("users", new ArrayList<>(users.values()));
        return m;
    }

    /** Answers the chat login; every other request goes on to socket.io. */
    private final class Login extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest)) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;
            QueryStringDecoder uri = new QueryStringDecoder(request.uri());
            if (!request.method().equals(HttpMethod.GET) || !uri.path().equals(LOGIN_PATH)) {
                ctx.fireChannelRead(msg);
                return;
            }
            request.release();
            String token = backend.chatLogin(first(uri, "email"), first(uri, "token"));
            String body = token == null ? "{\"error\":\"unknown user\"}" : Backend.GSON.toJson(Map.of("token", token));
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    token == null ? HttpResponseStatus.UNAUTHORIZED : HttpResponseStatus.OK,
                    Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            ctx.writeAndFlush(response);
        }

        private String first(QueryStringDecoder uri, String name) {
            List<String> values = uri.parameters().get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }
}
