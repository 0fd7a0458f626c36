/*
 * Client for an XML web service: each public method sends one request and turns the XML reply into
 * app objects or a status. Every call follows the same path. It picks a base address through
 * getURL_BASE2 or getURL_BASE3, opens a connection instrumented by Firebase Performance and sets
 * headers through setConnection. It then usually writes a form-encoded body and parses the reply
 * with a SAX handler made for that endpoint. The handler's error, message and timeout go into
 * static fields that every XML instance shares. When the server reports an error, the message is
 * also copied into User.getInstance().message_error and the method returns null, false or 0. The
 * User singleton is read for credentials and request data, and some calls write results back into
 * it.
 */
package com.lorrolio.apps.igub2.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.lorrolio.apps.igub2.handlers.AddUserHandler;
import com.lorrolio.apps.igub2.handlers.AddViewHandler;
import com.lorrolio.apps.igub2.handlers.GenerateTestHandler;
import com.lorrolio.apps.igub2.handlers.GetAppHandler;
import com.lorrolio.apps.igub2.handlers.GetCountNewsHandler;
import com.lorrolio.apps.igub2.handlers.GetModulesHandler;
import com.lorrolio.apps.igub2.handlers.GetNewsHandler;
import com.lorrolio.apps.igub2.handlers.GetPaymentsHandler;
import com.lorrolio.apps.igub2.handlers.GetPlayModesHandler;
import com.lorrolio.apps.igub2.handlers.GetPushsHandler;
import com.lorrolio.apps.igub2.handlers.GetRankHandler;
import com.lorrolio.apps.igub2.handlers.GetTestHandler;
import com.lorrolio.apps.igub2.handlers.GetTestsHandler;
import com.lorrolio.apps.igub2.handlers.GetTopicsHandler;
import com.lorrolio.apps.igub2.handlers.GetTopicsPlayPreHandler;
import com.lorrolio.apps.igub2.handlers.GetTopicsPreHandler;
import com.lorrolio.apps.igub2.handlers.GetUserHandler;
import com.lorrolio.apps.igub2.handlers.SetAliasHandler;
import com.lorrolio.apps.igub2.handlers.SetAvatarHandler;
import com.lorrolio.apps.igub2.handlers.SetMailingHandler;
import com.lorrolio.apps.igub2.handlers.SetStealthModeHandler;
import com.lorrolio.apps.igub2.handlers.SetTestHandler;
import com.lorrolio.apps.igub2.objects.Classification;
import com.lorrolio.apps.igub2.objects.InfoApp;
import com.lorrolio.apps.igub2.objects.Media;
import com.lorrolio.apps.igub2.objects.New;
import com.lorrolio.apps.igub2.objects.Payment;
import com.lorrolio.apps.igub2.objects.PlayMode;
import com.lorrolio.apps.igub2.objects.Push;
import com.lorrolio.apps.igub2.objects.Results;
import com.lorrolio.apps.igub2.objects.Test;
import com.lorrolio.apps.igub2.objects.Topic;
import com.lorrolio.apps.igub2.objects.User;

import io.paperdb.Paper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/*
    VARIABLES DE ESTADO DE LA ÚLTIMA LLAMADA:
        error: devuelve si hubo o no error en la transacción
        message: contiene el mensaje de error si lo hubiera
        timeout: contiene el timeout devuelto por el servidor
 */
public final class XML
{
    /**
     * Log tag for the connection-header dump in setConnection and the URL and params dumps. The
     * per-call ERROR, MESSAGE and TIMEOUT lines use their own literal tags instead.
     */
    private static final String TAG = "XML";

    /**
     * App-level credentials. setConnection joins them as "user:pass" and Base64-encodes them when
     * its method flag is true. Only addUser and getApp pass true; every other call authenticates
     * with the caller's token.
     */
    private static final String AUTH_USER = "YOUR_AUTH_USER";
    private static final String AUTH_PASS = "YOUR_AUTH_PASS";

    /**
     * 30 * 1000 = 30000 ms, used as both the connect timeout and the read timeout. The read
     * timeout applies to each blocking read, so a slow but steady reply can keep a call busy
     * longer than 30 s in total.
     */
    private static final int con_out = 30 * 1000;   // Timeout milliseconds

    /**
     * Default base for getTopics, getTopicsPre, getPlayModes, addViewNews, getTests, getTest,
     * getClassificationByModuleInterval, generateTest and setTest. getURL_BASE2 returns it unless
     * a debug host is stored.
     */
    private static final String URL_BASE_2 = "https://service.example/webservice/WebService2.asmx";
    /**
     * Default base for the remaining calls: addUser, getUser, getApp, getModules, getMedias,
     * getMediasPre, getPayments, getNews, getPushs, the two count calls and the four user setters.
     * getURL_BASE3 returns it unless a debug host is stored.
     */
    private static final String URL_BASE_3 = "https://service.example/webservice/WebService3.asmx";

    /*
        1. AÑADIR USUARIO
     */
    private static final String URL_ADDUSER2 = "/user_addUser2";

    /*
        2. OBTENER USUARIO
     */
    private static final String URL_GETUSER = "/user_getUser";

    /*
        3. OBTENER INFO DE LA APP
     */
    private static final String URL_GET_APP = "/app_getApp";

    /*
        4. OBTENER MÓDULOS
     */
    private static final String URL_GETMODULES = "/module_getModules";

    /*
        5. OBTENER TEMAS
     */
    private static final String URL_GET_TOPICS = "/topic_getTopics";

    /*
        6. OBTENER TEMAS MODO PREVISUALIZADO
     */
    private static final String URL_GET_TOPICS_PRE = "/topic_getTopicsPre";

    /*
        7. REPRODUCIR MULTIMEDIAS
     */
    private static final String URL_GET_MEDIA_FILES = "/media_getMediaFiles";

    /*
        8. PREVISUALIZAR MULTIMEDIAS
     */
    private static final String URL_GET_MEDIA_FILES_PRE = "/media_getMediaFilesPre";

    /*
        9. GET PAYMENTS
     */
    private static final String URL_GET_PAYMENTS = "/user_getPayments";

    /*
        10. GET PLAYMODES
     */
    private static final String URL_GET_PLAYMODES = "/playmode_getPlayModes";

    /*
        11. GET NOTICIAS
     */
    private static final String URL_GET_NEWS = "/news_getNews";

    /*
        12. LEER NOTICIA
     */
    private static final String URL_NEWS_ADD_VIEW = "/news_addView";

    /*
        13. GET NOTIFICATIONS
     */
    private static final String URL_GET_PUSHS = "/push_getPushs";

    /*
        14. CHECK READ NEWS
     */
    private static final String URL_GET_COUNT_NEWS = "/news_countNews";

    /*
        15. CHECK READ PUSHS
     */
    private static final String URL_GET_COUNT_PUSHS = "/push_countPushs";

    /*
        16. OBTENER LISTADO TESTS
     */
    private static final String URL_GET_TESTS = "/test_getTests";

    /*
        17. GET TEST
     */
    private static final String URL_GET_TEST = "/test_getTest";

    /*
        18. GET RANK
     */
    private static final String URL_GETCLASSIFICATION_BY_MODULE_INTERVAL = "/classification_getClassificationsByModuleInterval";

    /*
        19. GENERATE TEST
     */
    private static final String URL_GENERATE_TEST = "/test_generateTest";

    /*
        20. SET TEST
     */
    private static final String URL_SETTEST3 = "/test_setTest3";

    /*
        21. SET STEALTH MODE
     */
    private static final String URL_SETSTEALTH = "/user_setStealthMode";

    /*
        22. SET MAILING MODE
     */
    private static final String URL_SETMAILING = "/user_setMailingMode";

    /*
        23. SET ALIAS
     */
    private static final String URL_SETALIAS = "/user_setAlias";

    /*
        24. SET AVATAR
     */
    private static final String URL_SETAVATAR = "/user_setAvatar";

    /**
     * Outcome of the most recent call, static, so it is shared by all XML instances. Read it
     * through getError right after the call you care about, because the next call from anywhere
     * overwrites it.
     */
    private static boolean error;
    /**
     * Server message from the last successful parse. The catch blocks don't touch it, so after an
     * exception getMessage still returns the previous call's message.
     */
    private static String message;
    /**
     * Timeout value reported by the server, kept as a String. In this class it is only logged and
     * attached to the performance trace; no control decision reads it.
     */
    private static String timeout;

    /**
     * Resolves the base address for the WebService3 calls. It reads the "url_debug" entry from the
     * default Paper book on every call, so changing that stored value redirects the very next
     * request without restarting anything.
     */
    private static String getURL_BASE3()
    {
        // The second argument "" is the fallback when the key was never written. The check below
        // therefore sees either the stored string or an empty one.
        String urlDebug = Paper.book().read("url_debug","");

        // TextUtils.isEmpty is true for both null and "", so a cleared entry falls back to the
        // fixed production base. Any non-empty value is used as the subdomain of the debug tunnel
        // host.
        if(TextUtils.isEmpty(urlDebug))
            return URL_BASE_3;
        else
            return "https://" + urlDebug + ".ngrok.io/WebService3.asmx";
    }

    /**
     * Same resolution as getURL_BASE3, sharing the same "url_debug" key, but the result ends in
     * WebService2.asmx. Setting the key therefore sends both services to the same debug host.
     */
    private static String getURL_BASE2()
    {
        // Read per call, like in getURL_BASE3, so the two bases can't drift apart between requests
        // made at the same moment the key changes.
        String urlDebug = Paper.book().read("url_debug","");

        // An empty or missing debug entry keeps the production WebService2 address.
        if(TextUtils.isEmpty(urlDebug))
            return URL_BASE_2;
        else
            return "https://" + urlDebug + ".ngrok.io/WebService2.asmx";
    }

    /* CONSTRUCTORES */

    public XML()
    {
        // error is static, so building a new XML resets the flag that every other instance sees.
        // Construct one before reading getError only if you accept losing a previous call's
        // outcome.
        error = false;
    }

    /**
     * Devuelve el Mensaje de error/informativo de la última transacción
     * @return mensaje
     */
    public String getMessage()
    {
        // Returns whatever the handler of the last successfully parsed call reported. It may be
        // null if the handler gave none, or stale if the last call ended in an exception.
        return message;
    }

    /**
     * Devuelve si hubo error en la última transacción
     * @return error
     */
    public boolean getError()
    {
        // true after a server-reported error or after any caught exception (parser setup, SAX or
        // I/O, including timeouts). false after a clean parse that reported no error, or right
        // after construction.
        return error;
    }

    /**
     * Devuelve el token de autorización del servidor para autorizar la transacción
     * @return String token de autorización
     */
    private String getAuthorization()
    {
        // Builds a Basic header from User.getInstance().user_id and key joined with ':'. For
        // example, user_id "a" and key "b" give "a:b", which Base64-encodes to "YTpi", so the
        // header is "Basic YTpi". NO_WRAP keeps the value on one line so it is a valid header.
        // getBytes() uses the platform default charset. setConnection calls the one-argument
        // overload instead of this one.
        return "Basic " + Base64.encodeToString((User.getInstance().user_id + ":" + User.getInstance().key).getBytes(), Base64.NO_WRAP);
    }

    /**
     * Setea los parámetros y cabeceras de la llamada al servidor
     * @param con conexión
     * @param method true -> Autorización APP
     *               false -> Autorización usuario
     * @param token cabecera de autorización del usuario
     * @param pushId push id del móvil
     */
    private void setConnection(HttpURLConnection con, boolean method, String token, String pushId)
    {
        // Must be set before the connection is opened. Callers invoke setConnection right after
        // instrumenting and before any stream is requested, which keeps that order.
        con.setReadTimeout(con_out);
        // Bounds the TCP/TLS connect phase. A timeout here surfaces as an IOException and lands in
        // the caller's IOException catch.
        con.setConnectTimeout(con_out);

        // true selects the app credentials, false the caller's token. The two branches set
        // identical headers apart from Authorization.
        if(method)
        {
            // addRequestProperty is used for Authorization while the rest use setRequestProperty.
            // On a fresh connection both leave a single Authorization value. The encoded pair is
            // "AUTH_USER:AUTH_PASS" with no line wrapping.
            con.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((AUTH_USER + ":" + AUTH_PASS).getBytes(), Base64.NO_WRAP));
            // Matches the key=value&key=value body the callers build with URLEncoder. Changing the
            // body format means changing this header too.
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("charset", "UTF-8");
            // Fixed application identifier sent with every request, whichever auth branch is
            // taken.
            con.setRequestProperty("AppName", "icnp");
            // getApp passes null here because it has no push id. addUser passes the push_id it
            // also sends in the form body.
            con.setRequestProperty("PushId", pushId);
            con.setRequestProperty("Type", "android");
            con.setRequestProperty("system", "android");

            // These two debug lines log only the header names (keySet), not their values. That is
            // why the Authorization value doesn't appear in the log.
            Log.e(TAG,"<--CONNECTION PARAMS-->");
            // getRequestProperties is only allowed before the connection is made. Calling
            // setConnection after writing the body would throw an IllegalStateException.
            Log.e(TAG,con.getRequestProperties().keySet().toString());

            // Enables getOutputStream, which every caller except getApp and getUser uses to send
            // the form body.
            con.setDoOutput(true);
            // A redirect reply is not followed. Whatever the server sends with it is passed to the
            // XML parser or fails in getInputStream.
            con.setInstanceFollowRedirects(false);
            // Disables response caching, so repeated reads such as the news and push counts always
            // reach the server.
            con.setUseCaches(false);
        }
        else
        {
            // getAuthorization(token) returns token unchanged, so the caller must supply the
            // complete header value, including any scheme prefix.
            con.addRequestProperty("Authorization", getAuthorization(token));
            // Same form content type as the app branch. The caller's body encoding is identical in
            // both cases.
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("charset", "UTF-8");
            con.setRequestProperty("AppName", "icnp");
            // Sends the caller's push_id. getPushs and getCountPushs also repeat it as a form
            // field.
            con.setRequestProperty("PushId", pushId);
            con.setRequestProperty("Type", "android");
            con.setRequestProperty("system", "android");

            // Same header-name dump as the app branch, logged at error level like the rest of the
            // class's diagnostics.
            Log.e(TAG,"<--CONNECTION PARAMS-->");
            Log.e(TAG,con.getRequestProperties().keySet().toString());

            // Set for GET calls too, so callers can obtain the output stream and write parameters
            // into the body.
            con.setDoOutput(true);
            con.setInstanceFollowRedirects(false);
            con.setUseCaches(false);
        }
    }

    /*

    MÉTODOS

     */

    /**
     * Registra/añade nuevo usuario con los datos de User.getInstance()
     * @param token cabecera de autorización (no se usa con autorización APP)
     * @param push_id push_id del móvil
     * @return true -> todo ok, la key queda en User.getInstance().key
     *         false -> hubo error. El mensaje queda en User.getInstance().message_error
     */
    boolean addUser(String token, String push_id)
    {
        // The three catch blocks cover parser setup, malformed XML, and all I/O. I/O includes a
        // malformed URL, an unsupported encoding, connect or read timeouts, and HTTP error
        // statuses thrown by getInputStream. Unchecked exceptions are not caught.
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            // The trace measures the whole round trip, including body encoding and XML parsing,
            // not just the network time. It is stopped only on the normal path further down.
            myTrace.start();
            // "%s%s" simply concatenates base and path. Locale.getDefault() has no effect on plain
            // %s arguments.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_ADDUSER2);
            URL obj = new URL(url);

            // Wrapping with FirebasePerfUrlConnection.instrument records network metrics for this
            // request alongside the custom trace. The cast relies on the https URL producing an
            // HttpURLConnection.
            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // true selects the app credentials, so the token argument is ignored here; only
            // push_id reaches the PushId header.
            setConnection(con, true, token, push_id);
            // addUser sends a POST. Many other calls set GET yet still write a body.
            con.setRequestMethod("POST");

            // HashMap iteration order is unspecified, so the field order in the body is not fixed.
            // The server must read fields by name.
            Map<String,Object> params = new HashMap<>();
            params.put("user_id", User.getInstance().user_id);
            params.put("alias", User.getInstance().alias);
            params.put("email", User.getInstance().email);
            // A null avatar is replaced by a fixed default image address before sending, so the
            // server always receives some avatar value. A non-null Uri is sent as its toString()
            // form.
            params.put("avatar", (User.getInstance().avatar == null) ? "https://service.example/cms/resources/images/avatar.png" : User.getInstance().avatar.toString());
            params.put("mobile_uuid", User.getInstance().mobile_uuid);
            params.put("mobile_model", User.getInstance().mobile_model);
            params.put("app_version", User.getInstance().app_version);
            params.put("app_build", User.getInstance().app_build);
            params.put("system", User.getInstance().system);
            params.put("push_id", push_id);
            // Logs the full registration payload, including email and push id, at error level.
            Log.e(TAG, params.toString());

            // Builds an application/x-www-form-urlencoded body. The first flag puts '&' only
            // between pairs. For example, {alias="a b", system="android"} becomes
            // "alias=a+b&system=android", or the reverse order depending on the HashMap.
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                // String.valueOf turns a null value into the four letters "null", so missing User
                // fields are sent as that text rather than omitted. URLEncoder.encode turns spaces
                // into '+' and non-ASCII into %XX of its UTF-8 bytes; for example, é becomes
                // "%C3%A9".
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            // The body is all ASCII after URL-encoding, so UTF-8 and ASCII bytes are identical
            // here.
            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            // Asking for the output stream opens the connection. From here on, request headers and
            // the method can no longer be changed.
            con.getOutputStream().write(postDataBytes);

            // A new factory, parser and reader are made per call. No parser state is shared
            // between requests, at the cost of rebuilding them each time.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // The handler collects fields during parsing. Its getters are only meaningful after
            // parse returns normally.
            AddUserHandler postHandler = new AddUserHandler();
            xr.setContentHandler(postHandler);
            // getInputStream waits for the reply. A 4xx or 5xx status makes it throw an
            // IOException, which is caught below. A 2xx reply that is not well-formed XML raises
            // SAXException instead.
            xr.parse(new InputSource(con.getInputStream()));

            // These three assignments update the shared static state used by getError and
            // getMessage. They happen before the error check, so a server-side error still leaves
            // its message readable.
            error = postHandler.getError();
            message = postHandler.getMessage();
            timeout = postHandler.getTimeout();

            // Diagnostic dump of the parsed status. These three lines repeat in every call with
            // the same literal tags.
            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            // Logs the reply headers and the request params after parsing has consumed the
            // response.
            Log.e("addUser headers",con.getHeaderFields().toString());
            Log.e("addUser params",params.toString());

            // Releases the connection. It is reached only on the normal path; when an exception is
            // thrown above, control skips straight to a catch.
            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            // The shared trace name "server_connection" is told apart per endpoint only by the
            // "url" attribute. Error, message and timeout are attached so failed calls can be
            // filtered.
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // A server-reported error returns false and mirrors the message into the User
            // singleton, which is where the UI side reads it.
            if (error)
            {
                User.getInstance().message_error = message;
                return false;
            }

            // On success the server-issued key is stored on the User singleton. Later Basic
            // credentials built by the no-argument getAuthorization read that key.
            User.getInstance().key = postHandler.getKey();
            // message_error is overwritten even on success, so it holds the server's informative
            // message rather than keeping a stale error.
            User.getInstance().message_error = message;

            return true;
        }
        catch (ParserConfigurationException err)
        {
            // On any caught exception only the static error flag is set. message, timeout and
            // User.message_error keep their previous values, and the trace started above is never
            // stopped.
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return false;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return false;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            return false;
        }
    }

    public boolean getUser(String token, String push_id)
    {
        // Authorised as the user: token is sent unchanged as the Authorization value and push_id
        // as the PushId header. No form body is written for this call.
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            // Started before the URL is built, so a bad base from the debug setting still opens a
            // trace that the catch path leaves running.
            myTrace.start();
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_GETUSER);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Uses the user branch: token becomes the Authorization header as given.
            setConnection(con, false, token, push_id);
            // A plain GET with no body. The output stream is never requested, so the connection
            // opens at getInputStream below.
            con.setRequestMethod("GET");

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            GetUserHandler postHandler = new GetUserHandler();
            xr.setContentHandler(postHandler);
            // The GetUserHandler collects the profile fields from the XML. They are copied into
            // the User singleton only when the server reports no error.
            xr.parse(new InputSource(con.getInputStream()));

            error = postHandler.getError();
            message = postHandler.getMessage();
            timeout = postHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // On error none of the User fields below are touched, so the previous profile values
            // stay in place.
            if (error)
            {
                User.getInstance().message_error = message;
                return false;
            }

            // Overwrites the locally held profile with the server's values. alias, stealth,
            // mailing_accept and the rest replace anything set locally since the last fetch.
            User.getInstance().plus = postHandler.getPlus();
            User.getInstance().average_score = postHandler.getAverage_score();
            User.getInstance().points = postHandler.getPoints();
            User.getInstance().number_of_tests = postHandler.getNumber_of_tests();
            User.getInstance().stealth = postHandler.getStealth();
            User.getInstance().all = postHandler.getAll();
            User.getInstance().mailing_accept = postHandler.getMailing_accept();
            User.getInstance().alias = postHandler.getAlias();
            // A missing avatar stays null rather than becoming an empty Uri. This null is what
            // addUser later replaces with its default image address.
            User.getInstance().avatar = (postHandler.getAvatar() == null) ? null : Uri.parse(postHandler.getAvatar());
            // Same null-preserving conversion for face_mask. A present value is parsed with
            // Uri.parse, which accepts any string without validating it.
            User.getInstance().face_mask = (postHandler.getFace_mask() != null) ? Uri.parse(postHandler.getFace_mask()) : null;

            // Dumps the whole User singleton after the update.
            Log.e(TAG, User.getInstance().toString());

            return true;
        }
        catch (ParserConfigurationException err)
        {
            // An exception leaves User untouched and returns false, but getMessage still shows the
            // previous call's message.
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return false;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return false;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            return false;
        }
    }

    /**
     * Obtiene la información básica de la APP
     * @return null -> hubo error
     *         información de la app
     */
    public InfoApp getApp()
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            // Trace covers the request and the XML parse of the app info.
            myTrace.start();
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_GET_APP);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // App credentials with null token and null push id. getApp doesn't depend on a
            // signed-in user, so it can run before addUser has produced a key.
            setConnection(con, true, null, null);
            // GET with no body, like getUser.
            con.setRequestMethod("GET");

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            GetAppHandler postHandler = new GetAppHandler();
            xr.setContentHandler(postHandler);
            // GetAppHandler builds the InfoApp object while parsing. If the reply lacks the
            // expected elements, its getData may return null even though error is false.
            xr.parse(new InputSource(con.getInputStream()));

            error = postHandler.getError();
            message = postHandler.getMessage();
            timeout = postHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // The server error message goes into User.message_error even though this call is
            // app-level, so a failed getApp overwrites any earlier user message.
            if (error)
            {
                User.getInstance().message_error = message;
                return null;
            }

            // null from this method means failure or an empty payload. Check getError to tell them
            // apart.
            return postHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            // Every failure path of getApp returns null, just like the server-error path.
            return null;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return null;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            return null;
        }
    }

    /**
     * Obtiene los módulos en función del idioma
     * @param lng Idioma
     * @return true no hubo error
     *         false hubo error. User.getInstance().message_error tiene el mensaje con el error
     */
    public boolean getModules(String lng, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_GETMODULES);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // User-authenticated with the caller's token.
            setConnection(con, false, token, push_id);
            // Declared GET, yet a form body carrying lng is written below.
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            // The only parameter. A null lng is sent as the text "null" by the encoding loop.
            params.put("lng", lng);

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            // Writing the body opens the connection, so the GET/POST decision above must already
            // be made.
            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // GetModulesHandler parses the module list. Its result is not read here; only error,
            // message and timeout are taken from it.
            GetModulesHandler postHandler = new GetModulesHandler();
            xr.setContentHandler(postHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = postHandler.getError();
            message = postHandler.getMessage();
            timeout = postHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            if (error)
            {
                User.getInstance().message_error = message;
                return false;
            }

            // Success only signals that the server accepted the request. Any module data must come
            // from elsewhere, since this method returns no list.
            return true;
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            // Failure returns false, matching the server-error path, with User.message_error left
            // as it was.
            return false;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return false;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            return false;
        }
    }

    /**
     * Obtiene los temas asignados al módulo (NO los de previsualización)
     * @param lng Idioma
     * @param token token de autorización
     * @param push_id push id
     * @return null-> hubo error de conexión o timeout. Devuelve el mensaje en User.getInstance().message_error
     *         [] -> lista vacía. Los filtros no devolvieron coincidencias
     *         [objetos] -> todo ok
     */
    public ArrayList<Topic> getTopics(String module, String lng, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Topics come from WebService2, unlike modules and media, which use WebService3.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE2(), URL_GET_TOPICS);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Per-user authorization; the topic list may depend on the user behind the token.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            // The field is named "module", while getMedias sends "module_id" for a similar value,
            // so keep the names matched to each endpoint.
            params.put("module", module);
            params.put("lng", lng);

            // Logs the request parameters before encoding.
            Log.e("PARAMS",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            // Body written as form data even though the method is set to GET.
            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // GetTopicsHandler is for the main topics. getTopicsPre uses GetTopicsPreHandler, so
            // the two replies are parsed differently.
            GetTopicsHandler getHandler = new GetTopicsHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // null here means a server-side error. An empty list from getData means the request
            // worked but nothing matched.
            if (error)
            {
                User.getInstance().message_error = message;
                return null;
            }

            // The handler's list is handed back directly, so the caller owns and may change it.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            // Exceptions also return null, so null alone doesn't say whether the server answered.
            return null;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return null;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            return null;
        }
    }

    /**
     * Obtiene los temas de previsualización asignados al módulo (NO los principales)
     * @param lng Idioma
     * @param token token de autorización
     * @param push_id push id
     * @return null-> hubo error de conexión o timeout. Devuelve el mensaje en User.getInstance().message_error
     *         [] -> lista vacía. Los filtros no devolvieron coincidencias
     *         [objetos] -> todo ok
     */
    public ArrayList<Topic> getTopicsPre(String module, String lng, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Same base, parameters and body as getTopics; only the endpoint path and handler
            // differ.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE2(), URL_GET_TOPICS_PRE);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // User token authorization, as in getTopics.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            // Same two fields as getTopics, "module" and "lng".
            params.put("module", module);
            params.put("lng", lng);

            Log.e("PARAMS",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // The separate handler lets the preview reply carry a different XML shape than the
            // main topic list.
            GetTopicsPreHandler getHandler = new GetTopicsPreHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // Error and exception paths both give null, matching getTopics.
            if (error)
            {
                User.getInstance().message_error = message;
                return null;
            }

            // Returns the preview topics built by GetTopicsPreHandler.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return null;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return null;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            return null;
        }
    }

    /**
     * Obtiene los multimedias correspondientes al tema reproducible
     * @param lng Idioma
     * @param token token de autorización
     * @param push_id push id
     * @return null-> hubo error de conexión o timeout. Devuelve el mensaje en User.getInstance().message_error
     *         [] -> lista vacía.
     *         [objetos] -> todo ok
     */
    public ArrayList<Media> getMedias(String module_id, String lng, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Media files come from WebService3, while topics come from WebService2.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_GET_MEDIA_FILES);
            URL obj = new URL(url);
            // Logs the final URL, including any debug-host override from getURL_BASE3.
            Log.e(TAG,url);
            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            setConnection(con, false, token, push_id);
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            // Sends "module_id" rather than the "module" key used by the topic calls.
            params.put("module_id", module_id);
            params.put("lng", lng);

            Log.e("PARAMS",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            // Body holds module_id and lng in HashMap order.
            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // Parsed with GetTopicsPlayPreHandler, the same handler as getMediasPre, so both
            // endpoints must answer in the same XML shape.
            GetTopicsPlayPreHandler getHandler = new GetTopicsPlayPreHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // On error User.message_error is updated and null returned. An empty list means the
            // module has no media.
            if (error)
            {
                User.getInstance().message_error = message;
                return null;
            }

            // Returns the Media list collected by the handler.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return null;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            // SAX failures return null, like a server-reported error.
            return null;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            return null;
        }
    }

    /**
     * Obtiene los multimedias de previsualización del módulo
     * @param lng Idioma
     * @param token token de autorización
     * @param push_id push id
     * @return null-> hubo error de conexión o timeout. Devuelve el mensaje en User.getInstance().message_error
     *         [] -> lista vacía.
     *         [objetos] -> todo ok
     */
    public ArrayList<Media> getMediasPre(String module_id, String lng, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Preview variant: same parameters and handler as getMedias, different endpoint path.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_GET_MEDIA_FILES_PRE);
            URL obj = new URL(url);
            // Logs the resolved preview URL.
            Log.e(TAG,url);
            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            setConnection(con, false, token, push_id);
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            // Same "module_id" key as getMedias.
            params.put("module_id", module_id);
            params.put("lng", lng);

            Log.e("PARAMS",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // Shares GetTopicsPlayPreHandler with getMedias, so a change to that handler affects
            // both calls.
            GetTopicsPlayPreHandler getHandler = new GetTopicsPlayPreHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // null on error. The caller can't tell preview failure from main-media failure except
            // by which method it called.
            if (error)
            {
                User.getInstance().message_error = message;
                return null;
            }

            // Returns the preview media list.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return null;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return null;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            return null;
        }
    }

    /**
     * Obtiene los pagos del usuario
     * @param lng Idioma
     * @param token token de autorización
     * @param push_id push id
     * @return null-> hubo error de conexión o timeout. Devuelve el mensaje en User.getInstance().message_error
     *         [] -> lista vacía.
     *         [objetos] -> todo ok
     */
    public ArrayList<Payment> getPayments(String lng, String token, String push_id)
    {
        // Only lng is sent. The user is identified solely by the Authorization value passed in
        // token.
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Payments endpoint on WebService3.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_GET_PAYMENTS);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // The token decides whose payments are returned, since no user id goes in the body.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            // lng is the only field sent.
            params.put("lng", lng);

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            // Body written after the headers, as in every call that sends parameters.
            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // GetPaymentsHandler turns the reply into Payment objects.
            GetPaymentsHandler getHandler = new GetPaymentsHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // Server error: the message goes to User.message_error and the result is null.
            if (error)
            {
                User.getInstance().message_error = message;
                return null;
            }

            // An empty list means no payments; null is reserved for failure.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return null;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return null;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // I/O failure, such as a timeout or an HTTP error status, returns null.
            return null;
        }
    }

    /**
     * Obtiene los modos de reproducción
     * @param token token de autorización
     * @param push_id push id
     * @return null-> hubo error de conexión o timeout. Devuelve el mensaje en User.getInstance().message_error
     *         [] -> lista vacía. Los filtros no devolvieron coincidencias
     *         [objetos] -> todo ok
     */
    ArrayList<PlayMode> getPlayModes(String lng, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Package-private and on WebService2; only classes in this package can call it.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE2(), URL_GET_PLAYMODES);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Authorized with the caller's token.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            // Play modes are requested per language through lng.
            params.put("lng", lng);

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            // Writes the lng body.
            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // GetPlayModesHandler builds the PlayMode list.
            GetPlayModesHandler getHandler = new GetPlayModesHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // null on server error, with the message mirrored to User.
            if (error)
            {
                User.getInstance().message_error = message;
                return null;
            }

            // Returns the play modes; empty if the server lists none for lng.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return null;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return null;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // Exceptions also return null.
            return null;
        }
    }

    /**
     * Obtiene las noticias disponibles
     * @param lng Idioma
     * @param token token de autorización
     * @param push_id push id
     * @return null-> hubo error de conexión o timeout. Devuelve el mensaje en User.getInstance().message_error
     *         [] -> lista vacía.
     *         [objetos] -> todo ok
     */
    public ArrayList<New> getNews(String lng, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // News come from WebService3.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_GET_NEWS);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Token authorization; news may be filtered per user on the server.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            // Single lng field.
            params.put("lng", lng);

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // GetNewsHandler parses the list of New objects.
            GetNewsHandler getHandler = new GetNewsHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // Server error: null result and User.message_error set.
            if (error)
            {
                User.getInstance().message_error = message;
                return null;
            }

            // Empty list means no news for this language.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return null;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return null;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // An I/O failure returns null, like a server error.
            return null;
        }
    }

    /**
     * Obtiene las notificaciones del usuario
     * @param lng Idioma
     * @return null-> hubo error de conexión o timeout. Devuelve el mensaje en User.getInstance().message_error
     *         [] -> lista vacía.
     *         [objetos] -> todo ok
     */
    public ArrayList<Push> getPushs(String lng, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Notification list endpoint on WebService3.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_GET_PUSHS);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Authorized with token; push_id also goes into the PushId header here.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            // Two fields go out: lng and a "token" field.
            params.put("lng", lng);
            // push_id goes out twice: as the PushId header and as this token form
            // field.
            params.put("token", push_id);

            Log.e("PARAMS",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // GetPushsHandler parses the reply into Push objects.
            GetPushsHandler getHandler = new GetPushsHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // null when the server reports an error.
            if (error)
            {
                User.getInstance().message_error = message;
                return null;
            }

            // Returns the notifications; empty means none.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return null;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return null;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // Exceptions return null as well.
            return null;
        }
    }

    /**
     * Obtiene las noticias no leídas por el usuario
     * @param last_app_access último acceso del usuario a la app, en milisegundos
     * @return 0-> No hay noticias nuevas
     *         n-> N noticias sin leer
     */
    int getCountNews(Long last_app_access, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Unread-news count on WebService3.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_GET_COUNT_NEWS);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Token authorization; the count is computed on the server for that user.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            // Integer division turns milliseconds into whole seconds by dropping the remainder;
            // for example, 90500 ms is sent as "90". last_app_access is a Long, so passing null
            // throws a NullPointerException on unboxing, which none of the catch blocks handles.
            params.put("last_app_access", String.valueOf(last_app_access / 1000)); // Milisegundos a segundos

            Log.e("PARAMS",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            // Sends the single last_app_access field.
            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // GetCountNewsHandler returns the count as an int.
            GetCountNewsHandler getHandler = new GetCountNewsHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // On error the method returns 0, the same value as "no unread news". Check getError to
            // tell the two apart.
            if (error)
            {
                User.getInstance().message_error = message;
                return 0;
            }

            // The count parsed from the reply.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            // Exceptions also return 0, so a network failure reads as no new news unless getError
            // is checked.
            return 0;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return 0;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            return 0;
        }
    }

    /**
     * Obtiene las notificaciones no leídas por el usuario desde cierta fecha
     * @param date último acceso del usuario a la app (para hacer filtros desde cierta fecha)
     * @return 0-> No hay notificaciones nuevas
     *         n-> N notificaciones sin leer
     */
    int getCountPushs(Long date, String lng, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Unread-notification count on WebService3.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_GET_COUNT_PUSHS);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Token authorization for the user whose pushes are counted.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            params.put("lng", lng);
            // Unlike getCountNews, which sends whole seconds, the timestamp is formatted through
            // Utils.format_2 before sending. A null date is passed to that formatter as is.
            params.put("date", Utils.format_2.format(date));
            // The push_id is sent as the "token" field, as in getPushs.
            params.put("token", push_id);

            Log.e("PARAMS",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // Reuses GetCountNewsHandler, so the push count reply must have the same XML shape as
            // the news count reply.
            GetCountNewsHandler getHandler = new GetCountNewsHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // 0 on a server error, the same value as a genuine zero count.
            if (error)
            {
                User.getInstance().message_error = message;
                return 0;
            }

            // Returns the number of unread notifications.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return 0;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return 0;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // I/O failures also give 0.
            return 0;
        }
    }

    /**
     * Lee una noticia por el usuario
     * @param id id de la noticia a leer
     * @return 0 -> no insertado (ignorar)
     */
    public int addViewNews(String id, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Marks a news item as read, on WebService2, unlike the other news calls, which use
            // WebService3.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE2(), URL_NEWS_ADD_VIEW);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            setConnection(con, false, token, push_id);
            // A real POST, since the call records a view.
            con.setRequestMethod("POST");

            Map<String,Object> params = new HashMap<>();
            // The news id is the only field. A null id is sent as "null".
            params.put("id", id);

            Log.e("PARAMS",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            // Writes the id body.
            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // AddViewHandler parses the reply into an int.
            AddViewHandler postHandler = new AddViewHandler();
            xr.setContentHandler(postHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = postHandler.getError();
            message = postHandler.getMessage();
            timeout = postHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // Server error returns 0, which the Javadoc treats as "not inserted".
            if (error)
            {
                User.getInstance().message_error = message;
                return 0;
            }

            // The int from the handler is returned unchanged. Values other than 0 are not checked
            // here.
            return postHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return 0;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return 0;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // Exceptions also return 0, so callers can ignore every failure uniformly.
            return 0;
        }
    }

    /**
     * Obtiene el listado de tests
     * @param lng Idioma
     * @return null-> hubo error de conexión o timeout. Devuelve el mensaje en User.getInstance().message_error
     *         [] -> lista vacía. Los filtros no devolvieron coincidencias
     *         [objetos] -> todo ok
     */
    public ArrayList<Test> getTests(String lng, String token, String push_id)
    {
        // Builds a one-field body from the lng argument.
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Test list on WebService2.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE2(), URL_GET_TESTS);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Token authorization; the list may be tailored per user.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            // lng is the single field written to the body.
            params.put("lng", lng);

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // GetTestsHandler produces the Test list.
            GetTestsHandler getHandler = new GetTestsHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // null on server error, with the message mirrored into User.
            if (error)
            {
                User.getInstance().message_error = message;
                return null;
            }

            // An empty list means no tests match; null means failure.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return null;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return null;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // I/O failures return null as well.
            return null;
        }
    }

    /**
     * Obtiene los datos de un test en particular
     * @param id String
     * @param lng String
     * @return  null-> hubo error de conexión o timeout. Devuelve el mensaje en User.getInstance().message_error
     *          Test -> todo ok
     */
    public Test getTest(String id, String lng, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Single-test details on WebService2.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE2(), URL_GET_TEST);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Token authorization.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            // Sends "id" and "lng". A null id is sent as the text "null".
            params.put("id", id);
            params.put("lng", lng);

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // GetTestHandler builds one Test object, not a list.
            GetTestHandler getHandler = new GetTestHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // Server error returns null.
            if (error)
            {
                User.getInstance().message_error = message;
                return null;
            }

            // The handler's Test; it may be null if the reply held no test element.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return null;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return null;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // I/O failures also return null.
            return null;
        }
    }

    /**
     * Obtiene la clasificación de un módulo en un intervalo
     * GET RANK
     * @param module module
     * @param interval interval
     * @return  null-> hubo error de conexión o timeout. Devuelve el mensaje en User.getInstance().message_error
     *          [objetos] -> todo ok
     */
    public ArrayList<Classification> getClassificationByModuleInterval(String module, String interval, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Logs the module and interval values before the URL is even built.
            Log.e("module",module);
            Log.e("interval",interval);
            // Ranking endpoint on WebService2.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE2(), URL_GETCLASSIFICATION_BY_MODULE_INTERVAL);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Token authorization.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            // Both values are strings and are sent as given. The server defines the format of
            // "interval".
            params.put("module", module);
            params.put("interval", interval);

            Log.e("PARAMS",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // GetRankHandler builds the Classification list.
            GetRankHandler getHandler = new GetRankHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // null on server error.
            if (error)
            {
                User.getInstance().message_error = message;
                return null;
            }

            // Returns the ranking entries in the order the handler collected them.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return null;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return null;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // I/O failures return null.
            return null;
        }
    }

    /**
     * Genera un test
     * GENERATE TEST
     * @param topicId topicid
     * @param playModeId playmodeid
     * @param number_of_questions number_of_questions
     * @param lng idioma
     * @return  null-> hubo error de conexión o timeout. Devuelve el mensaje en User.getInstance().message_error
     *          Test -> todo ok
     */
    public Test generateTest(String topicId, String playModeId, String number_of_questions, String lng, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Test generation on WebService2.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE2(), URL_GENERATE_TEST);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Declared GET; the four parameters still travel in the form body below.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("GET");

            Map<String,Object> params = new HashMap<>();
            // Keys are lower-case without separators ("topicid", "playmodeid") while the Java
            // parameters are camel case. The server matches these exact keys.
            params.put("topicid", topicId);
            params.put("playmodeid", playModeId);
            params.put("lng", lng);
            // The question count is passed as a String, so no numeric check happens on the client.
            params.put("number_of_questions", number_of_questions);

            Log.e("PARAMS",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // GenerateTestHandler parses the generated Test.
            GenerateTestHandler getHandler = new GenerateTestHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // null on a server error, such as an invalid topic or play mode combination.
            if (error)
            {
                User.getInstance().message_error = message;
                return null;
            }

            // Returns the generated test built by the handler.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return null;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return null;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // I/O failures return null.
            return null;
        }
    }

    /**
     * Guarda o sube los resultados del test
     * SET TEST
     * @param moduleId moduleid
     * @param topicId topicid
     * @param playModeId playmodeid
     * @param number_of_questions number_of_questions
     * @param total_time total_time
     * @param spent_time spent_time
     * @param questions questions
     * @param lng idioma
     * @return  null-> hubo error de conexión o timeout. Devuelve el mensaje en User.getInstance().message_error
     *          Results -> resultados devueltos por el servidor
     */
    public Results setTest(String moduleId, String topicId, String playModeId, String number_of_questions, String total_time, String spent_time, String questions, String lng, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Result upload goes to the setTest3 path on WebService2.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE2(), URL_SETTEST3);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            setConnection(con, false, token, push_id);
            // POST, since this call stores results on the server.
            con.setRequestMethod("POST");

            Map<String,Object> params = new HashMap<>();
            // Eight fields are sent, all as strings, with keys in the same lower-case style as
            // generateTest.
            params.put("moduleid", moduleId);
            params.put("topicid", topicId);
            params.put("playmodeid", playModeId);
            params.put("number_of_questions", number_of_questions);
            params.put("total_time", total_time);
            params.put("spent_time", spent_time);
            // questions arrives as one prepared string and is URL-encoded as a whole, so any
            // structure inside it must survive form encoding; URLEncoder escapes every reserved
            // character.
            params.put("questions", questions);
            params.put("lng", lng);

            // Logs all eight fields under the class tag before encoding.
            Log.e("XML",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            // Writes the full result body. A large questions string makes this the biggest request
            // in the class.
            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // SetTestHandler returns a Results object computed by the server.
            SetTestHandler getHandler = new SetTestHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // Server error returns null; results are not kept locally.
            if (error)
            {
                User.getInstance().message_error = message;
                return null;
            }

            // Returns the server's Results object.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return null;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return null;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // On an I/O failure the results are not resent and null is returned.
            return null;
        }
    }

    /**
     * Actualiza el modo oculto del usuario
     * SET STEALTH MODE
     * @param stealth stealth
     * @return respuesta del servidor; false si hubo error
     */
    public boolean setStealthMode(String stealth, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // User setting on WebService3.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_SETSTEALTH);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Token authorization identifies whose setting changes.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("POST");

            Map<String,Object> params = new HashMap<>();
            // Sent under the key "mode", the same key setMailingMode uses on its own endpoint.
            params.put("mode", stealth);

            Log.e("XML",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // SetStealthModeHandler parses a boolean answer.
            SetStealthModeHandler getHandler = new SetStealthModeHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // Server error returns false. User.stealth is not updated here, so call getUser to
            // refresh it.
            if (error)
            {
                User.getInstance().message_error = message;
                return false;
            }

            // The handler's boolean is returned as is, so false can also mean the server answered
            // without error but declined.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return false;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return false;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // I/O failures return false.
            return false;
        }
    }

    /**
     * Actualiza la aceptación de mailing del usuario
     * SET MAILING MODE
     * @param mailing_accept mailing_accept
     * @return respuesta del servidor; false si hubo error
     */
    public boolean setMailingMode(String mailing_accept, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Mailing preference endpoint on WebService3.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_SETMAILING);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Token authorization.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("POST");

            Map<String,Object> params = new HashMap<>();
            // Same "mode" key as setStealthMode; the endpoint path tells the server which setting
            // it is.
            params.put("mode", mailing_accept);

            Log.e("XML",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // SetMailingHandler parses the boolean reply.
            SetMailingHandler getHandler = new SetMailingHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // Server error returns false, and User.mailing_accept stays as it was.
            if (error)
            {
                User.getInstance().message_error = message;
                return false;
            }

            // The server's boolean answer.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return false;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return false;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // Exceptions return false.
            return false;
        }
    }

    /**
     * Actualiza el alias del usuario
     * SET ALIAS
     * @param alias alias
     * @return respuesta del servidor; false si hubo error
     */
    public boolean setAlias(String alias, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Alias endpoint on WebService3.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_SETALIAS);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Token authorization.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("POST");

            Map<String,Object> params = new HashMap<>();
            // The alias is URL-encoded, so spaces and non-ASCII characters are carried safely in
            // the body.
            params.put("alias", alias);

            Log.e("XML",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // SetAliasHandler parses the boolean reply.
            SetAliasHandler getHandler = new SetAliasHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // Server error returns false. User.alias is not changed by this method on either path.
            if (error)
            {
                User.getInstance().message_error = message;
                return false;
            }

            // The server's boolean answer.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return false;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return false;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // I/O failures return false.
            return false;
        }
    }

    /**
     * Actualiza el avatar del usuario
     * SET AVATAR
     * @param avatar avatar
     * @return respuesta del servidor; false si hubo error
     */
    public boolean setAvatar(Uri avatar, String token, String push_id)
    {
        try
        {
            // Firebase performance
            Trace myTrace = FirebasePerformance.getInstance().newTrace("server_connection");
            myTrace.start();
            // Avatar endpoint on WebService3.
            String url = String.format(Locale.getDefault(), "%s%s", getURL_BASE3(), URL_SETAVATAR);
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // Token authorization.
            setConnection(con, false, token, push_id);
            con.setRequestMethod("POST");

            Map<String,Object> params = new HashMap<>();
            // avatar must be non-null. A null Uri throws a NullPointerException at toString(),
            // which none of the catch blocks handles. This differs from addUser, which substitutes
            // a default image.
            params.put("avatar", avatar.toString());

            Log.e("XML",params.toString());

            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postDataBytes = result.toString().getBytes(StandardCharsets.UTF_8);

            con.getOutputStream().write(postDataBytes);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // SetAvatarHandler parses the boolean reply.
            SetAvatarHandler getHandler = new SetAvatarHandler();
            xr.setContentHandler(getHandler);
            xr.parse(new InputSource(con.getInputStream()));

            error = getHandler.getError();
            message = getHandler.getMessage();
            timeout = getHandler.getTimeout();

            Log.e("ERROR", ":" + error);
            Log.e("MESSAGE", ":" + message);
            Log.e("TIMEOUT", ":" + timeout);

            con.disconnect();

            // Firebase performance finish
            myTrace.putAttribute("url",url);
            myTrace.putAttribute("error", String.valueOf(error));
            myTrace.putAttribute("message", message);
            myTrace.putAttribute("timeout", timeout);
            myTrace.stop();

            // Server error returns false, and User.avatar is left unchanged.
            if (error)
            {
                User.getInstance().message_error = message;
                return false;
            }

            // The server's boolean answer.
            return getHandler.getData();
        }
        catch (ParserConfigurationException err)
        {
            Log.i("SAX XML", "sax parse error", err);
            error = true;
            return false;
        }
        catch (SAXException err)
        {
            Log.i("SAX XML", "sax error", err);
            error = true;
            return false;
        }
        catch (IOException err)
        {
            Log.i("SAX XML", "sax parse io error", err);
            error = true;
            // I/O failures return false.
            return false;
        }
    }

    /**
     * Cabecera de autorización del usuario tal cual se recibe
     * @param token cabecera de autorización
     * @return token
     */
    private String getAuthorization(String token)
    {
        // Identity pass-through: setConnection's user branch sends exactly this string as the
        // Authorization header, so the caller must supply the whole value.
        return token;
    }
}
