/*
 * Fetches the operator's command permissions from an HTTP service. fetchPermissions builds a JSON
 * body from the key and operator and sends it through post on a new background thread. It then
 * parses the answer's code, msg and data list and hands the outcome to the listener through a
 * Handler on the main looper. post opens one connection per call, reads the whole body as UTF-8
 * and always disconnects. Any exception on the way, whether from the network, an error status with
 * no body or malformed JSON, becomes a 1999 failure.
 */
package com.cyraria.nbiot.http;

import android.os.Handler;
import android.os.Looper;

import com.cyraria.nbiot.enumation.CommandResultEnum;
import com.cyraria.nbiot.interfaces.HttpRequestListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the permission service which commands an operator may use.
 */
public class NetworkRequest {
    /**
     * The permission service's address is read from this system property.
     */
    public static final String PERMISSION_URL_PROPERTY = "nbiot.permission.url";
    private static final String DEFAULT_PERMISSION_URL = "http://127.0.0.1:8086/sdk/permissions";

    /**
     * Posts the key and operator off the main thread; the answer reaches the listener on the main
     * thread: the granted permission codes when the service answers code 0, else its code and
     * message.
     */
    public static void fetchPermissions(final String secretKey, final String operatorNum, final HttpRequestListener listener) {
        // The handler is bound to the main looper whatever thread calls this, so both callbacks
        // run on the main thread. Under Robolectric they run only when the main looper is idled.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject request = new JSONObject();
                    request.put("secretKey", secretKey);
                    request.put("operatorNum", operatorNum);
                    // A missing or non-integer "code" makes getInt throw, and that lands in the
                    // catch as 1999.
                    JSONObject answer = new JSONObject(post(request.toString()));
                    final int code = answer.getInt("code");
                    final String msg = answer.optString("msg");
                    final List<Integer> permissions = new ArrayList<>();
                    JSONArray data = answer.optJSONArray("data");
                    // A missing data array gives an empty list; a non-integer entry throws and
                    // ends as 1999.
                    for (int i = 0; data != null && i < data.length(); i++) {
                        permissions.add(data.getInt(i));
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only code 0 counts as success, even when the list it carries is
                            // empty.
                            if (code == 0) {
                                listener.requestSuccess(permissions);
                            } else {
                                listener.requestFail(code, msg);
                            }
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // String.valueOf turns a null exception message into the text "null",
                            // so the listener never receives a null message.
                            listener.requestFail(CommandResultEnum.RESULT_UNKNOWN_ERROR.getCode(), String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }, "NBIotBle-permissions").start();
    }

    private static String post(String body) throws Exception {
        // The property is read on every call, so it must be set before the request starts; when it
        // is unset the built-in default is used.
        URL url = new URL(System.getProperty(PERMISSION_URL_PROPERTY, DEFAULT_PERMISSION_URL));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // If either 10-second limit is exceeded, the call throws and the listener gets 1999.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // At status 400 and above the error stream is read, so a JSON error body can still
            // supply the service's own code and msg. With no body at all, the call fails as 1999.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new Exception("HTTP " + status);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream stream = in) {
                byte[] buffer = new byte[1024];
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // The answer is decoded as UTF-8, the same charset the request declares.
            return bytes.toString("UTF-8");
        } finally {
            // Runs on success and on every failure after the connection is opened.
            connection.disconnect();
        }
    }
}
