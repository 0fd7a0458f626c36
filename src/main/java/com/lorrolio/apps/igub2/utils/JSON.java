/*
 * Wraps Volley requests to a chat login endpoint and to five static JSON content files, and
 * delivers each result through one of two callback interfaces. Every public method builds a
 * request as an anonymous subclass that overrides parsing and headers. It then sets a retry policy
 * of a 5 second timeout with no retries and adds the request to the queue from VOLLEY, tagged with
 * its URL. onErrorResponse maps failures to a localized message from string resources, so callers
 * get a single onSuccess call with a flag rather than separate success and error methods. The
 * class holds no instance state.
 */
package com.lorrolio.apps.igub2.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorrolio.apps.igub2.R;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSON {
    private static final String TAG = "JSON";

    /**
     * Builds HTTP Basic auth by Base64-encoding "user:pass" without line wraps; for example "a:b"
     * becomes "YTpi". It then adds the same JSON content headers as the session-less set. Only the
     * header names are logged, not the credential.
     */
    private Map<String, String> getHeaders(String username, String password) throws AuthFailureError {
        final HashMap<String, String> headers = new HashMap<>();

        String auth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);

        headers.put("Authorization", auth);
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Accept-Charset", "UTF-8");

        Log.e(TAG, headers.keySet().toString());

        return headers;
    }

    /**
     * JSON content headers with no Authorization header; every request built in this class sends
     * this set.
     */
    private Map<String, String> getHeadersNoSession() throws AuthFailureError {
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Accept-Charset", "UTF-8");

        Log.e(TAG, headers.toString());

        return headers;
    }

    /**
     * Maps a VolleyError to a localized message by its class. Order matters because Volley's
     * NoConnectionError is a subclass of NetworkError: checking it first yields the communication
     * text instead of the network text. Any other type, such as a plain VolleyError, leaves msg
     * null, so a failure callback may receive a null message.
     */
    private String onErrorResponse(Context context, VolleyError error) {
        VolleyLog.d(TAG, "Error: " + error.getMessage());

        String msg = null;
        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
            Log.e(TAG, "Communication Error!");
            msg = context.getString(R.string.error_communication);
        } else if (error instanceof AuthFailureError) {
            Log.e(TAG, "Authentication Error!");
            msg = context.getString(R.string.error_authentication);
        } else if (error instanceof ServerError) {
            Log.e(TAG, "Server Side Error!");
            msg = context.getString(R.string.error_server_side);
        } else if (error instanceof NetworkError) {
            Log.e(TAG, "Server Side Error!");
            msg = context.getString(R.string.error_network);
        } else if (error instanceof ParseError) {
            Log.e(TAG, "Parse Error!");
            msg = context.getString(R.string.error_interpret);
        }

        return msg;
    }

    /**
     * Decodes the body with the charset named in the response's Content-Type header, using
     * Volley's default when none is given, then parses it as a JSON array. An unknown charset or
     * malformed JSON becomes a ParseError, which goes to the error listener. The response's cache
     * headers are kept on the success result.
     */
    private Response<JSONArray> parseNetworkResponseArray(NetworkResponse response) {
        try {
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Object counterpart of the array decoder, with the same charset handling and ParseError
     * mapping; login_chat uses it.
     */
    private Response<JSONObject> parseNetworkResponseOBJ(NetworkResponse response) {
        try {
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Sends a GET to the chat login URL with email and token percent-encoded into the query
     * string; for example "a b@x" becomes "a%20b%40x". On success the callback gets true and the
     * parsed object. On failure it gets false, null and the mapped message.
     */
    public void login_chat(final Context context, final String email, final String token, final VolleyObjectCallback callback) {
        HashMap<String, String> params = new HashMap<>();

        String url = String.format(Locale.getDefault(), URL_LOGIN_CHAT, Uri.encode(email), Uri.encode(token));
        // The token is kept out of the log
        Log.e(TAG, String.format(Locale.getDefault(), URL_LOGIN_CHAT, Uri.encode(email), "***"));

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, new JSONObject(params), response -> {
                    callback.onSuccess(true, response, null);
                }, error -> callback.onSuccess(false, null, onErrorResponse(context, error))) {

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Response headers are logged before the body is decoded with their charset.
                Log.i("response", response.headers.toString());
                return parseNetworkResponseOBJ(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeadersNoSession();
            }
        };

        // A 5000 ms socket timeout with zero retries means a single attempt. A slow server
        // produces a TimeoutError and therefore the communication message. The backoff multiplier
        // has no effect when there are no retries.
        int socketTimeout = 5000; // 5 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsObjRequest.setRetryPolicy(policy);
        VOLLEY.getInstance(context).addToRequestQueue(jsObjRequest, url);
    }

    /**
     * Fetches the terminology array from URL_TERMS, with the same callback contract, headers and
     * retry policy as login_chat.
     */
    public void getTerms(final Context context, final VolleyArrayCallback callback) {
        Log.e(TAG, URL_TERMS);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest
                (URL_TERMS, response -> {
                    callback.onSuccess(true, response, null);
                }, error -> callback.onSuccess(false, null, onErrorResponse(context, error))) {

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Unlike parseNetworkResponseArray, these array requests always read the body
                    // as UTF-8, whatever the header says, so only a JSONException can turn into a
                    // ParseError.
                    String jsonString = new String(response.data, StandardCharsets.UTF_8);
                    return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeadersNoSession();
            }
        };

        int socketTimeout = 5000; // 5 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsArrayRequest.setRetryPolicy(policy);
        VOLLEY.getInstance(context).addToRequestQueue(jsArrayRequest, URL_TERMS);
    }

    /**
     * Same pattern for the codes list at URL_CODES.
     */
    public void getCodes(final Context context, final VolleyArrayCallback callback) {
        Log.e(TAG, URL_CODES);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest
                (URL_CODES, response -> {
                    callback.onSuccess(true, response, null);
                }, error -> callback.onSuccess(false, null, onErrorResponse(context, error))) {

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, StandardCharsets.UTF_8);
                    return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeadersNoSession();
            }
        };

        int socketTimeout = 5000; // 5 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsArrayRequest.setRetryPolicy(policy);
        VOLLEY.getInstance(context).addToRequestQueue(jsArrayRequest, URL_CODES);
    }

    /**
     * Same pattern for the list at URL_SIGLAS.
     */
    public void getSiglas(final Context context, final VolleyArrayCallback callback) {
        Log.e(TAG, URL_SIGLAS);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest
                (URL_SIGLAS, response -> {
                    callback.onSuccess(true, response, null);
                }, error -> callback.onSuccess(false, null, onErrorResponse(context, error))) {

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, StandardCharsets.UTF_8);
                    return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeadersNoSession();
            }
        };

        int socketTimeout = 5000; // 5 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsArrayRequest.setRetryPolicy(policy);
        VOLLEY.getInstance(context).addToRequestQueue(jsArrayRequest, URL_SIGLAS);
    }

    /**
     * Same pattern for the sizes list at URL_SIZES.
     */
    public void getSizes(final Context context, final VolleyArrayCallback callback) {
        Log.e(TAG, URL_SIZES);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest
                (URL_SIZES, response -> {
                    callback.onSuccess(true, response, null);
                }, error -> callback.onSuccess(false, null, onErrorResponse(context, error))) {

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, StandardCharsets.UTF_8);
                    return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeadersNoSession();
            }
        };

        int socketTimeout = 5000; // 5 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsArrayRequest.setRetryPolicy(policy);
        VOLLEY.getInstance(context).addToRequestQueue(jsArrayRequest, URL_SIZES);
    }

    /**
     * Same pattern for the weights list at URL_WEIGHTS.
     */
    public void getWeights(final Context context, final VolleyArrayCallback callback) {
        Log.e(TAG, URL_WEIGHTS);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest
                (URL_WEIGHTS, response -> {
                    callback.onSuccess(true, response, null);
                }, error -> callback.onSuccess(false, null, onErrorResponse(context, error))) {

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, StandardCharsets.UTF_8);
                    return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeadersNoSession();
            }
        };

        int socketTimeout = 5000; // 5 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsArrayRequest.setRetryPolicy(policy);
        VOLLEY.getInstance(context).addToRequestQueue(jsArrayRequest, URL_WEIGHTS);
    }

    public static final String URL_CHAT = "https://chat-service.example/chat";
    /**
     * Format string whose two %s slots login_chat fills in order with the encoded email and token.
     */
    public static final String URL_LOGIN_CHAT = "https://chat-service.example/api/public/login-google-account/?email=%s&token=%s";
    private static final String URL_TERMS = "https://content-site.example/cms/resources/json/terminologia_correos.json";
    private static final String URL_CODES = "https://content-site.example/cms/resources/json/codigos_correos.json";
    private static final String URL_SIGLAS = "https://content-site.example/cms/resources/json/siglas_correos.json";
    private static final String URL_SIZES = "https://content-site.example/cms/resources/json/medidas_correos.json";
    private static final String URL_WEIGHTS = "https://content-site.example/cms/resources/json/pesos_correos.json";

    /**
     * One method covers both outcomes. True carries the array and a null message; false carries a
     * null array and the text from onErrorResponse, which can itself be null.
     */
    public interface VolleyArrayCallback {
        void onSuccess(boolean success, JSONArray response, String message);
    }

    /**
     * Object counterpart used by login_chat, with the same success and failure contract.
     */
    public interface VolleyObjectCallback {
        void onSuccess(boolean success, JSONObject response, String message);
    }
}
