// Replacement of the app's message server, which is not part of this repository: the protocol that
// ServerClient speaks (register, delete, send, list, erase), kept in memory, served in this JVM on
// the loopback address over TLS with the keystore that the build makes (target/localhost.p12, the
// trust store the tests are given). Accounts are known by the token of the sign-in stand-in.
package com.peltedor.eulen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves each request from one shared in-memory state. start loads the PKCS12 store named by the
 * trust-store system properties as its own key store and binds a TLS server on the loopback port.
 * If that port is taken, it returns without serving, so a later call tries again. serve decodes
 * the url-encoded body, runs handle under the instance lock, and always answers HTTP 200 with
 * JSON, sending an empty object if building the answer fails. Only register needs an unknown
 * token; every other command needs a known one, and all but delete also need the matching
 * password.
 */
public class MessageServer {
    /** Messages one inbox holds before "send" answers "full". */
    public static final int INBOX_SIZE = 50;
    private static HttpsServer server;

    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<String, Account> accountsById = new HashMap<>();
    private int nextUserId = 1;
    private int nextMessageId = 1;

    private static class Account {
        final String userId;
        final String password;
        final List<JSONObject> inbox = new ArrayList<>();

        Account(String userId, String password) {
            this.userId = userId;
            this.password = password;
        }
    }

    /** Starts the server once per JVM; a port that this JVM serves already is left as it is. */
    public static synchronized void start(int port) throws Exception {
        if (server != null) return;
        char[] storePassword = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, storePassword);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, storePassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        MessageServer state = new MessageServer();
        server.createContext("/", exchange -> state.serve(exchange));
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2)
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        JSONObject answer;
        try {
            synchronized (this) {
                answer = handle(form);
            }
        } catch (JSONException e) {
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject handle(Map<String, String> form) throws JSONException {
        String command = String.valueOf(form.get("command"));
        Account account = accountsByToken.get(form.get("token"));
        if (command.equals("register")) {
            if (account != null) return error("exists");
            if (form.get("token") == null || form.get("password") == null) return error("token");
            account = new Account(String.valueOf(nextUserId++), form.get("password"));
            accountsByToken.put(form.get("token"), account);
            accountsById.put(account.userId, account);
            return success().put("data", account.userId);
        }
        if (account == null) return error("account");
        if (command.equals("delete")) {
            accountsByToken.remove(form.get("token"));
            accountsById.remove(account.userId);
            return success();
        }
        if (!account.password.equals(form.get("password"))) return error("password");
        switch (command) {
            case "send":
                Account recipient = accountsById.get(form.get("to"));
                if (recipient == null) return error("to");
                if (recipient.inbox.size() >= INBOX_SIZE) return error("full");
                JSONObject message = new JSONObject().put("id", nextMessageId++).put("key", form.get("key"));
                if (form.containsKey("photo")) message.put("photo", form.get("photo"));
                else message.put("data", form.get("data"));
                recipient.inbox.add(message);
                return success();
            case "list":
                return success().put("messages", new JSONArray(account.inbox));
            case "erase":
                account.inbox.removeIf(m -> m.optString("id").equals(form.get("messageID")));
                return success();
            default:
                return error("command");
        }
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject error(String word) throws JSONException {
        return new JSONObject().put("success", false).put("error", word);
    }
}
