/*
 * Sends form-encoded POST requests to the server and hands the parsed JSON replies back to callers
 * through ApiListener.sendResult. Each public call wraps its work in a Runnable for the
 * single-thread executor, so requests run one after another, in submission order, on the shared
 * SyncHttpClient. Each request first turns the caller's map into RequestParams with makeParams.
 * The response handler then reads error_code from the reply to choose SUCCESS or FAILED. Results
 * go either to a Context that implements ApiListener (on its UI thread if it is an Activity) or to
 * a listener posted on the main looper, and the NoResult variant without a listener only logs.
 */
package com.dranotia.android.skep.worker.util.network;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dranotia.android.skep.worker.util.JniManager;

import static com.dranotia.android.skep.worker.util.network.ApiListener.FAILED;
import static com.dranotia.android.skep.worker.util.network.ApiListener.SUCCESS;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance is obtained through getInstance, and the private constructor makes all
 * callers share one executor and one HTTP client.
 */
public class ApiManager {

    /**
     * Created lazily by the first getInstance call and never reset in this class.
     */
    private static ApiManager mInstance = null;
    /**
     * Filled once, when the class is initialised, from JniManager for the key LIVE_URL.
     * getServerSite returns it, but the request methods post to whatever url they are given.
     */
    private static String SERVER = JniManager.getInstance().getData("LIVE_URL");
    /**
     * One worker thread: requests queue and run one at a time, so a slow request delays every
     * later one.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    // SSL certificates are verified (no trust-all socket factory)
    private final SyncHttpClient keepAliveClient = new SyncHttpClient(false, 80, 443);

    private ApiManager() {
        // A 30000 ms timeout on the shared client, applied to every request made through this
        // manager.
        keepAliveClient.setTimeout(30000);
    }

    public static ApiManager getInstance() {
        if (mInstance == null) {
            synchronized (ApiManager.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // creating two instances.
                if (mInstance == null) {
                    mInstance = new ApiManager();
                }
            }
        }
        return mInstance;
    }

    public String getServerSite() {
        return SERVER;
    }

    /**
     * Every public call goes through here, so none of them blocks the caller's thread.
     */
    private void executeNetwork(Runnable runnable) {
        executorService.execute(runnable);
    }

    /**
     * Copies each map entry into RequestParams, and keys must be Strings because of the cast
     * below. Example: {id=7, name=null} gives id=7 and name=-1.
     */
    private RequestParams makeParams(final HashMap userInfo) {
        RequestParams params = new RequestParams();
        if (userInfo == null) return params;

        for (String key : (Set<String>) userInfo.keySet()) {
            Object value = userInfo.get(key);
            // Null values are sent as the text -1 rather than dropped, so the server still
            // receives every key in the map.
            if (value == null) value = "-1";
            params.put(key, value);
        }
        return params;
    }

    /**
     * Delivers a result only if the context itself implements ApiListener. An Activity gets it on
     * its UI thread, and any other context is called directly on the thread running the response
     * callback.
     */
    private void sendResultOnUiThread(Context context, String type, int resultCode, JSONObject data) {
        if (!(context instanceof ApiListener)) return;

        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> ((ApiListener) context).sendResult(type, resultCode, data));
        } else if (context instanceof Service) {
            ((ApiListener) context).sendResult(type, resultCode, data);
        } else {
            ((ApiListener) context).sendResult(type, resultCode, data);
        }
    }

    /**
     * Works like sendResultOnUiThread but always with FAILED. When no data is given, the listener
     * receives a zero-length array.
     */
    private void sendFailedOnUiThread(Context context, String type, Object... data) {
        if (!(context instanceof ApiListener)) return;

        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> ((ApiListener) context).sendResult(type, FAILED, data));
        } else {
            ((ApiListener) context).sendResult(type, FAILED, data);
        }
    }

    /**
     * Through sendFailedOnUiThread, so an Activity gets the message on its UI thread.
     */
    private void sendFailedMessage(Context context, String type, String message) {
        sendFailedOnUiThread(context, type, message);
    }


    /**
     * Posts userInfo to url and reports to the context if it is an ApiListener. Error_code 0 gives
     * SUCCESS with the JSON object, plus the raw text for GET_GEOFENCE. Any other error_code gives
     * FAILED with the object, an unparsable reply gives FAILED with no data, and an error reply
     * gives FAILED with its error_msg string.
     */
    public void callApiGetResult(final String url, final String type, final Context context, final HashMap userInfo) {
        executeNetwork(new Runnable() {
            @Override
            public void run() {
                RequestParams params = makeParams(userInfo);
                // The client is synchronous, so this blocks the executor thread until the request
                // finishes.
                keepAliveClient.post(url, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("app_api", "type : " + type + " / success");
                        try {
                            // Decoded with the platform default charset.
                            String data = new String(responseBody);
                            Log.d(getClass().getName(), "type : " + type + " / data = " + data);
                            JSONObject obj = new JSONObject(data);
                            // getInt throws JSONException when error_code is missing or not a
                            // number, which lands in the catch below as a plain FAILED.
                            if (obj.getInt("error_code") == 0) {

                                // GET_GEOFENCE listeners receive the parsed object and the raw
                                // response text, as data[0] and data[1]. A context that is no
                                // listener gets nothing, as in the other helpers.
                                if ("GET_GEOFENCE".equals(type)) {
                                    if (!(context instanceof ApiListener)) return;
                                    if (context instanceof Activity) {
                                        ((Activity) context).runOnUiThread(() -> ((ApiListener) context).sendResult(type, SUCCESS, obj, data));
                                    } else {
                                        ((ApiListener) context).sendResult(type, SUCCESS, obj, data);
                                    }
                                } else {
                                    // Every other type gets only the parsed object as data[0].
                                    sendResultOnUiThread(context, type, SUCCESS, obj);
                                }
                            } else {
                                // The server answered with a non-zero error_code, and the whole
                                // object is passed on so the listener can read the server's own
                                // fields.
                                sendResultOnUiThread(context, type, FAILED, obj);
                            }
                        } catch (JSONException e) {
                            Log.d("JsonException", "JsonException : " + e.getMessage());
                            // No data argument, so the listener's data array is empty.
                            sendFailedOnUiThread(context, type);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                        Log.d("app_api", "type : " + type + " / fail");
                        // An error body is expected to be JSON carrying error_msg. getString
                        // throws if that field is absent, which gives FAILED with no data instead
                        // of a message.
                        if (errorResponse != null) {
                            try {
                                String data = new String(errorResponse);
                                Log.d(getClass().getName(), data);
                                JSONObject obj = new JSONObject(data);
                                sendFailedMessage(context, type, obj.getString("error_msg"));
                            } catch (JSONException e1) {
                                sendFailedOnUiThread(context, type);
                            }
                        } else {
                            // A LOGGING call that got no response body is not reported to the
                            // caller. Its content is stored locally in LogDatabase instead, and a
                            // missing CONTENT is stored as an empty string.
                            if ("LOGGING".equals(type)) {
                                // The map key is itself looked up through JniManager, and a null
                                // userInfo is treated like a missing entry.
                                Object value = userInfo == null ? null : userInfo.get(JniManager.getInstance().getData("CONTENT"));
                                String content = value == null ? "" : value.toString();
                                Log.d("app_data", "[DATA 단절모드] " + content);
                                LogDatabase.getInstance().insertQuery(context, 3, "[DATA 단절모드] " + content);
                            } else {
                                sendFailedOnUiThread(context, type);
                            }
                        }
                    }
                });
            }

        });
    }


    /**
     * Sends the same request as the Context overload but reports to an explicit listener, always
     * by posting to the main looper, so the listener runs on the main thread whatever its type. A
     * null listener leaves every outcome silent apart from the logs. GET_GEOFENCE and LOGGING get
     * no special treatment here.
     */
    public void callApiGetResult(final String url, final String type, final ApiListener listener, final HashMap userInfo) {
        executeNetwork(new Runnable() {
            @Override
            public void run() {
                RequestParams params = makeParams(userInfo);
                keepAliveClient.post(url, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("app_api", "type : " + type + " / success");
                        try {
                            String data = new String(responseBody);
                            Log.d(getClass().getName(), "type : " + type + " / data = " + data);
                            JSONObject obj = new JSONObject(data);
                            if (obj.getInt("error_code") == 0) {
                                if (listener != null)
                                    new Handler(Looper.getMainLooper()).post(() -> listener.sendResult(type, SUCCESS, obj));
                            } else {
                                if (listener != null)
                                    new Handler(Looper.getMainLooper()).post(() -> listener.sendResult(type, FAILED, obj));
                            }
                        } catch (JSONException e) {
                            Log.d("app_api", "JSONException : " + e.getMessage());
                            if (listener != null)
                                new Handler(Looper.getMainLooper()).post(() -> listener.sendResult(type, FAILED));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                        Log.d("app_api", "type : " + type + " / fail");
                        if (errorResponse != null) {
                            try {
                                String data = new String(errorResponse);
                                Log.d(getClass().getName(), "fail : " + data);
                                // Because of optString, an error body without error_msg still
                                // reports FAILED with an empty string as data[0], rather than with
                                // no data.
                                String result = new JSONObject(data).optString("error_msg", "");

                                if (listener != null)
                                    new Handler(Looper.getMainLooper()).post(() -> listener.sendResult(type, FAILED, result));
                            } catch (JSONException e) {
                                Log.d("app_api", "JSONException : " + e.getMessage());

                                if (listener != null)
                                    new Handler(Looper.getMainLooper()).post(() -> listener.sendResult(type, FAILED));
                            }
                        } else {
                            // With no response body the call reports FAILED with no data, and a
                            // LOGGING call is not stored, unlike in the Context overload.
                            if (listener != null)
                                new Handler(Looper.getMainLooper()).post(() -> listener.sendResult(type, FAILED));
                        }
                    }
                });
            }
        });
    }

    /**
     * Multipart upload: the map's fields and the file are posted together, and the reply is judged
     * by error_code as in callApiGetResult.
     */
    public void callApiPutFile(final String url, final String type, final Context context, final HashMap userInfo, final File file) {
        executeNetwork(new Runnable() {
            @Override
            public void run() {
                RequestParams params = makeParams(userInfo);
                try {
                    // The form field name for the file comes from JniManager for the key
                    // UPLOADED_FILE.
                    String key = JniManager.getInstance().getData("UPLOADED_FILE");
                    params.put(key, file);
                } catch (FileNotFoundException e) {
                    Log.e("app_api", "file not found : " + e.getMessage());
                    // A file that cannot be opened fails the call before any request is sent, and
                    // the return skips the post below.
                    sendFailedOnUiThread(context, type);
                    return;
                }
                // Reply handling matches the Context overload of callApiGetResult, except for the
                // wider catch and the absence of a LOGGING fallback.
                keepAliveClient.post(url, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("app_api", "type : " + type + " / success");
                        try {
                            String data = new String(responseBody);
                            Log.d(getClass().getName(), data);
                            JSONObject obj = new JSONObject(data);
                            if (obj.getInt("error_code") == 0) {
                                sendResultOnUiThread(context, type, SUCCESS, obj);
                            } else {
                                sendResultOnUiThread(context, type, FAILED, obj);
                            }
                        } catch (Exception e) {
                            // The catch takes any Exception, not only JSONException, so any
                            // failure while reading the reply becomes a plain FAILED.
                            Log.e("app_api", "Exception : " + e.getMessage());
                            sendFailedOnUiThread(context, type);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                        Log.d("app_api", "type : " + type + " / fail");
                        // Logs the array reference, not its contents.
                        Log.d("app_api", "errorResponse : " + errorResponse);
                        if (errorResponse != null) {
                            try {
                                String data = new String(errorResponse);
                                Log.d(getClass().getName(), data);
                                JSONObject obj = new JSONObject(data);
                                sendFailedMessage(context, type, obj.getString("error_msg"));
                            } catch (JSONException e1) {
                                sendFailedOnUiThread(context, type);
                            }
                        } else {
                            sendFailedOnUiThread(context, type);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fire-and-forget: no caller is told the outcome, and success and failure are only written to
     * the log.
     */
    public void callApiNoResult(final String url, final String type, final HashMap userInfo) {
        executeNetwork(new Runnable() {
            @Override
            public void run() {
                RequestParams params = makeParams(userInfo);
                keepAliveClient.post(url, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("app_api", "type : " + type + " / success");
                        // The reply is not parsed, so error_code is never checked and a non-zero
                        // code still logs as success.
                        String data = new String(responseBody);
                        Log.d(getClass().getName(), "success : " + data);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                        Log.d("app_api", "type : " + type + " / fail");
                        // A body that is not JSON or lacks error_msg only logs the exception.
                        if (errorResponse != null) {
                            try {
                                String data = new String(errorResponse);
                                JSONObject obj = new JSONObject(data);
                                Log.d(getClass().getName(), "fail : " + obj.getString("error_msg"));
                            } catch (JSONException e1) {
                                Log.d("app_api", "JSONException : " + e1.getMessage());
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * Behaves like the listener overload of callApiGetResult, except for one difference in the
     * failure path described below.
     */
    public void callApiNoResult(final String url, final String type, final ApiListener listener, final HashMap userInfo) {
        executeNetwork(new Runnable() {
            @Override
            public void run() {
                RequestParams params = makeParams(userInfo);
                keepAliveClient.post(url, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("app_api", "type : " + type + " / success");
                        try {
                            String data = new String(responseBody);
                            Log.d(getClass().getName(), "success : " + data);
                            JSONObject obj = new JSONObject(data);
                            if (obj.getInt("error_code") == 0) {
                                if (listener != null)
                                    new Handler(Looper.getMainLooper()).post(() -> listener.sendResult(type, SUCCESS, obj));
                            } else {
                                if (listener != null)
                                    new Handler(Looper.getMainLooper()).post(() -> listener.sendResult(type, FAILED, obj));
                            }
                        } catch (JSONException e) {
                            Log.d("app_api", "JSONException : " + e.getMessage());
                            if (listener != null)
                                new Handler(Looper.getMainLooper()).post(() -> listener.sendResult(type, FAILED));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                        Log.d("app_api", "type : " + type + " / fail");
                        if (errorResponse != null) {
                            try {
                                String data = new String(errorResponse);
                                JSONObject obj = new JSONObject(data);
                                // getString throws when error_msg is absent, so such a body ends
                                // in the catch and reports FAILED with no data. The optString
                                // default below is only reached when error_msg exists.
                                Log.d(getClass().getName(), "fail : " + obj.getString("error_msg"));
                                if (listener != null)
                                    new Handler(Looper.getMainLooper()).post(() -> listener.sendResult(type, FAILED, obj.optString("error_msg", "")));
                            } catch (JSONException e1) {
                                Log.d("app_api", "JSONException : " + e1.getMessage());
                                if (listener != null)
                                    new Handler(Looper.getMainLooper()).post(() -> listener.sendResult(type, FAILED));
                            }
                        } else {
                            // With no body, as after a network error, the call reports FAILED with
                            // no data.
                            if (listener != null)
                                new Handler(Looper.getMainLooper()).post(() -> listener.sendResult(type, FAILED));
                        }
                    }
                });
            }
        });
    }
}
