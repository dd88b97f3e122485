/*
 * Talks to one HTTPS endpoint taken from resources: each request is a form-encoded POST carrying a
 * "command", usually the client's password, and a Google OAuth token fetched for the account, and
 * the reply is parsed as JSON. Synchronous helpers build the map themselves and return the parsed
 * reply or null. Asynchronous ones set requestId and run a RequestTask, which shows a progress
 * dialog, adds command and password, calls sendRequest in the background and reports to the
 * ResponseListener on the UI thread. lastError is shared state written by sendRequest, then read
 * or overwritten by the task.
 */
package com.peltedor.eulen;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ServerClient {

    private final ResponseListener listener;
    final Activity activity;
    private final String password;
    private final String account;
    private final Context context;
    /**
     * Short error tag of the latest request: "auth", "http" or "JSON" from this class, or the
     * server's own "error" string; null after a request that went through.
     */
    private String lastError = null;
    /**
     * Each request task takes the value held when it starts, and answers the listener with it.
     */
    int requestId = 0;

    /**
     * Joins the map as key=value pairs separated by '&', each side URL-encoded as UTF-8; e.g.
     * {command=list, password=a b} can give "command=list&password=a+b", though pair order follows
     * HashMap iteration, not insertion. A null key or value makes encoding throw, which
     * sendRequest reports as "http".
     */
    private String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> pair : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    private JSONObject sendRequest(String account, HashMap<String, String> post) {
        String serverURL;
        JSONObject response = null;
        String stringResult;
        String oauthString;

        serverURL = context.getString(R.string.server);
        oauthString = context.getString(R.string.oauth);
        // Cleared first so a value from an earlier request never carries over into this one's
        // result.
        lastError = null;
        String token = null;

        try {

            token = GoogleAuthUtil.getToken(context, new Account(account, "com.google"), oauthString);

        } catch (UserRecoverableAuthException e) {
            lastError = "auth";
            // let the user resolve the authorization problem
            activity.startActivityForResult(e.getIntent(), 2);
        } catch (IOException | GoogleAuthException e) {
            lastError = "auth";
        }

        // Without a token the request is skipped entirely, and the method returns null with
        // lastError "auth".
        if (token != null) {
            try {
                // Adds the token into the caller's own map, so the map passed in is changed.
                post.put("token", token);

                URL url = new URL(serverURL);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Connect and read each give up after 15 seconds; a timeout surfaces as "http".
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(post));
                writer.flush();
                writer.close();
                os.close();

                // Only HTTP 200 is read; any other status throws into the outer catch and becomes
                // "http".
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    stringResult = "";
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, which JSON parsing tolerates
                        // because newlines outside strings are only whitespace.
                        stringResult += line;
                    }

                } else {
                    throw new Exception();
                }

                try {
                    response = new JSONObject(stringResult);
                } catch (JSONException e) {
                    // A 200 reply that is not a JSON object leaves response null with lastError
                    // "JSON".
                    lastError = "JSON";
                }

            } catch (Exception e) {
                lastError = "http";
            }
        }

        return response;
    }

    /**
     * Generates a fresh password with EulenUtils.randomToken(); a "register" reply later hands it
     * back to the listener.
     */
    ServerClient(Activity activity, Context context, ResponseListener listener, String account) {
        this.activity = activity;
        this.context = context;
        this.listener = listener;
        this.account = account;
        this.password = EulenUtils.randomToken();
    }

    /**
     * Reuses a password already known for the account.
     */
    ServerClient(Activity activity, Context context, ResponseListener listener, String account, String password) {
        this.activity = activity;
        this.context = context;
        this.listener = listener;
        this.account = account;
        this.password = password;
    }

    private class RequestTask extends AsyncTask<Void, Void, JSONObject> {
        String command;
        Boolean showProgress = true;
        ProgressDialog dialog;
        HashMap<String, String> params = new HashMap<>();
        String account;
        /**
         * Field initialisers run when the task is constructed, so this copies requestId as the
         * calling method just set it; a later change to requestId does not affect a task already
         * created.
         */
        final int id = requestId;

        RequestTask(String account, String command, Boolean showProgress) {
            this.account = account;
            this.command = command;
            this.showProgress = showProgress;
        }

        /**
         * The given map becomes params itself, so onPreExecute and sendRequest add command,
         * password and token into the caller's map.
         */
        RequestTask(String account, String command, HashMap<String, String> params, Boolean showProgress) {
            this.account = account;
            this.params = params;
            this.command = command;
            this.showProgress = showProgress;
        }

        protected JSONObject doRequest(Void... v) {
            return sendRequest(account, params);
        }

        /**
         * Runs on the UI thread with the reply or null. A reply counts as success only when its
         * "success" field is true; otherwise lastError becomes the reply's "error" string, or
         * "JSON" when that is missing, and the listener gets onError. For example
         * {"success":false,"error":"password"} shows the password toast and calls onError(id,
         * "password").
         */
        protected void handleResponse(JSONObject result) {
            boolean success = false;

            try {
                // The dialog exists only when showProgress was true; a failing dismiss is ignored
                // so the listener is still called.
                if (showProgress && dialog!=null) {
                    dialog.dismiss();
                }
            }catch (Exception ignored) {}

            try {
                success = result.getBoolean("success");
                // A successful register reply gets the client's password added, so the listener
                // receives it together with the reply.
                if (command.equals("register")) {
                    result.put("password",password);
                }
            } catch (Exception e) {
                // no reply at all keeps the error that sendRequest left
                if (result != null) {
                    lastError = "JSON";
                }
            }

            if (success) {
                try {
                listener.onSuccess(id, result);
                }catch (Exception ignored) {}
            } else {

                try {
                    if (result != null) {
                        lastError = result.getString("error");
                    }
                } catch (Exception e) {
                    lastError = "JSON";
                }

                if (lastError.equals("password")) {
                    try {
                        Toast toast = Toast.makeText(context, context.getString(R.string.alert_passworderror), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }catch (Exception ignored) {}
                }

                // These three error tags share one generic server-error toast.
                if (lastError.equals("database") || lastError.equals("node") || lastError.equals("dbms")) {
                    try {
                        Toast toast = Toast.makeText(context, context.getString(R.string.alert_server_error), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }catch (Exception ignored) {}
                }

                try {
                    // Exceptions thrown by the listener are swallowed so they cannot escape the
                    // task.
                    listener.onError(id, lastError);
                }catch (Exception ignored) {}
            }
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return doRequest(voids);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            handleResponse(jsonObject);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the map is complete before
            // sendRequest reads it; "delete" is sent without the password.
            params.put("command", command);
            if (!command.equals("delete")) {
                params.put("password", password);
            }
            if (showProgress) {
                // Non-cancelable and indeterminate, so the user waits until handleResponse
                // dismisses it.
                dialog = new ProgressDialog(context);
                dialog.setTitle(context.getString(R.string.progress_message_server));
                dialog.setMessage(context.getString(R.string.progress));
                dialog.setCancelable(false);
                dialog.setIndeterminate(true);
                dialog.show();
            }
        }
    }

    /**
     * Sets requestId before starting the task because the task copies it on construction; the
     * other async methods keep the same order.
     */
    public void deleteAccount(int requestID) {
        this.requestId = requestID;
        startTask(true, "delete");
    }

    private void startTask(Boolean showProgress, String command) {
        new RequestTask(account, command, showProgress).execute();
    }

    private void startTask(Boolean showProgress, String command, HashMap<String, String> args) {
        new RequestTask(account, command, args, showProgress).execute();
    }

    /**
     * Blocks on the network, so it has to run off the UI thread; returns the parsed reply or null,
     * with lastError telling why.
     */
    JSONObject listMessages() {

        HashMap<String, String> post = new HashMap<>();
        post.put("command", "list");
        post.put("password", password);
        return sendRequest(account, post);
    }

    /**
     * Same fields as sendMessageAsync but blocking; the password is added here because no
     * onPreExecute runs on this path.
     */
    JSONObject sendMessage(Contact contact) {

        HashMap<String, String> post = new HashMap<>();
        post.put("command", "send");
        post.put("password", password);
        post.put("to", contact.number);
        post.put("key", contact.keyId);
        post.put("data", contact.payload);

        return sendRequest(account, post);
    }

    /**
     * Like listMessages, but also sends the given device id as reg_id.
     */
    JSONObject listDeviceMessages(String deviceId) {
        HashMap<String, String> post = new HashMap<>();
        post.put("command", "list");
        post.put("password", password);
        post.put("reg_id", deviceId);
        return sendRequest(account, post);
    }

    void sendMessageAsync(Contact contact, int requestId) {
        this.requestId = requestId;
        HashMap<String, String> args = new HashMap<>();
        args.put("to", contact.number);
        args.put("key", contact.keyId);
        args.put("data", contact.payload);

        startTask(true, "send", args);
    }

    public void registerDevice(String registrationId, int requestId) {
        this.requestId = requestId;
        HashMap<String, String> args = new HashMap<>();
        args.put("reg_id", registrationId);
        startTask(true, "register", args);
    }

    /**
     * Same "send" command as sendMessageAsync; the payload travels under "photo" instead of
     * "data".
     */
    void sendPhoto(Contact contact, int requestId) {
        this.requestId = requestId;
        HashMap<String, String> args = new HashMap<>();
        args.put("to", contact.number);
        args.put("key", contact.keyId);
        args.put("photo", contact.payload);
        startTask(true, "send", args);
    }

    /**
     * Blocking, and the reply is dropped, so only lastError shows whether it failed.
     */
    void eraseMessage(String messageID) {
        HashMap<String, String> post = new HashMap<>();
        post.put("command", "erase");
        post.put("password", password);
        post.put("messageID", messageID);
        sendRequest(account, post);
    }
}
