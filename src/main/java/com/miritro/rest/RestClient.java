/*
 * Sends one GET or POST with form-encoded parameters and custom headers on a new thread, then
 * hands the status, message and body to the listener on the main looper. execute starts the
 * worker, which builds the connection with open (URL, headers and encodedParams), reads the body
 * with read, and sends the outcome through post. Parameters, headers and the listener are read by
 * the worker when it runs, so add them and set the listener before calling execute.
 */
package com.miritro.rest;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Small HTTP client: runs one request off the main thread and reports its answer on the main
 * thread.
 */
public class RestClient {

    /**
     * Its name is passed to setRequestMethod, and it decides in open whether the parameters go
     * into the query string (GET) or the body (POST).
     */
    public enum RequestMethod {
        GET, POST
    }

    /**
     * Both callbacks run on the main thread. onRequestFinish gets every answered request,
     * including 4xx and 5xx statuses. onRequestFinishWithError is used only when an IOException
     * ends the request.
     */
    public interface OnRequestFinishListener {
        void onRequestFinish(RequestMethod method, int responseCode, String message, String response);

        void onRequestFinishWithError();
    }

    private final String mUrl;
    /**
     * Name and value pairs in insertion order; a repeated name is kept and sent once for each
     * pair.
     */
    private final List<String[]> mParams = new ArrayList<String[]>();
    /**
     * Applied with setRequestProperty, so a later pair with the same name replaces an earlier one.
     */
    private final List<String[]> mHeaders = new ArrayList<String[]>();
    /**
     * Bound to the main looper, so callbacks reach the UI thread whichever thread called execute.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnRequestFinishListener mListener;

    public RestClient(String url) {
        this.mUrl = url;
    }

    public void addParam(String name, String value) {
        mParams.add(new String[] { name, value });
    }

    public void addHeader(String name, String value) {
        mHeaders.add(new String[] { name, value });
    }

    public void setOnRequestFinishListener(OnRequestFinishListener listener) {
        this.mListener = listener;
    }

    /**
     * Each call starts a new thread and returns at once. Calling it twice runs two requests at the
     * same time with the same parameters.
     */
    public void execute(final RequestMethod method) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = open(method);
                    final int code = connection.getResponseCode();
                    final String message = connection.getResponseMessage();
                    // HttpURLConnection throws from getInputStream for status 400 and above, so
                    // those bodies come from the error stream. The error stream can be null when
                    // there is no body, which becomes "".
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    final String body = in == null ? "" : read(in);
                    // Called only after the body has been read in full.
                    connection.disconnect();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onRequestFinish(method, code, message, body);
                        }
                    });
                } catch (IOException e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onRequestFinishWithError();
                        }
                    });
                }
            }
        }).start();
    }

    private HttpURLConnection open(RequestMethod method) throws IOException {
        String query = encodedParams();
        String url = mUrl;
        if (method == RequestMethod.GET && query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are in milliseconds. When one expires a SocketTimeoutException, which is an
        // IOException, sends the error callback.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method.name());
        for (String[] header : mHeaders) {
            connection.setRequestProperty(header[0], header[1]);
        }
        // Writing the body sends the request. With no parameters the body is empty.
        if (method == RequestMethod.POST) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(query.getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    /**
     * Joins the pairs as name=value with '&'. Example: name "a b" with a null value gives "a+b=".
     */
    private String encodedParams() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (String[] param : mParams) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Reads to end of stream in 4096-byte chunks, then decodes all of it as UTF-8 whatever charset
     * the response declares.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * With no listener the result is dropped. This check runs on the worker; the posted runnable
     * reads mListener again on the main thread.
     */
    private void post(Runnable runnable) {
        if (mListener != null) {
            mHandler.post(runnable);
        }
    }
}
