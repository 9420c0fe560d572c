/*
 * Stand-in for the account web server behind WebApi (Account/Register, Login, MobileLogin,
 * MobileConfirm, ResendActivationCode). It is not a rebuild of that server: a plain local HTTP
 * server keeping users in memory, so the account screens can be run on this machine. Activation
 * codes are printed on this server's console, where a user reads them as from a text message.
 * Start it (java stubs.server.AccountServer [port], default 8080) and run the app with
 * -Dwebservice.url=http://127.0.0.1:<port>/
 * Not app code: compiled with the test sources, not with the app.
 */
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AccountServer {

    /** Serialised with the JSON keys of WebApi.User; password and code stay on the server. */
    private static class User {
        int userId;
        String userName, aliasName, mobile, image;
        boolean isConfirm;
        transient String password, activationCode;
    }

    private final HttpServer server;
    private final List<User> users = new ArrayList<User>();
    private final Random random = new Random();
    private final Gson gson = new Gson();

    private AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Account/", this::handle);
    }

    public static AccountServer start(int port) throws IOException {
        AccountServer accountServer = new AccountServer(port);
        accountServer.server.start();
        return accountServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> reply = answer(path.substring(path.lastIndexOf('/') + 1), readForm(exchange.getRequestBody()));
        int httpStatus = reply != null ? 200 : 404;
        if (reply == null)
            reply = failure("unknown call " + path);
        byte[] json = gson.toJson(reply).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(httpStatus, json.length);
        OutputStream out = exchange.getResponseBody();
        out.write(json);
        out.close();
    }

    private Map<String, Object> answer(String call, Map<String, String> form) {
        User user;
        switch (call) {
            case "Register":
                if (find("userName", form.get("userName")) != null)
                    return failure("this user name is already taken");
                user = new User();
                user.userId = users.size() + 1;
                user.userName = form.get("userName");
                user.password = form.get("password");
                user.aliasName = form.get("aliasName");
                user.mobile = form.get("mobile");
                users.add(user);
                issueCode(user);
                return success(user.userId);
            case "Login":
                user = find("userName", form.get("userName"));
                if (user == null || !user.password.equals(form.get("password")))
                    return failure("wrong user name or password");
                return success(user);
            case "MobileLogin":
                user = find("mobile", form.get("mobile"));
                if (user == null)
                    return failure("no account has this mobile number");
                issueCode(user);
                return success(user.userId);
            case "MobileConfirm":
                user = find("userId", form.get("userId"));
                if (user == null || user.activationCode == null || !user.mobile.equals(form.get("mobile"))
                        || !user.activationCode.equals(form.get("activationCode")))
                    return failure("wrong activation code");
                user.isConfirm = true;
                user.activationCode = null;
                return success(user);
            case "ResendActivationCode":
                user = find("userId", form.get("userId"));
                if (user == null)
                    return failure("no such user");
                issueCode(user);
                return success(user);
            default:
                return null;
        }
    }

    private void issueCode(User user) {
        user.activationCode = String.format("%05d", random.nextInt(100000));
        System.out.println("activation code for " + user.mobile + ": " + user.activationCode);
    }

    private User find(String key, String value) {
        for (User user : users)
            if (value != null && value.equals("userId".equals(key) ? String.valueOf(user.userId)
                    : "mobile".equals(key) ? user.mobile : user.userName))
                return user;
        return null;
    }

    private static Map<String, Object> success(Object data) { return envelope(true, "", data); }

    private static Map<String, Object> failure(String message) { return envelope(false, message, null); }

    /** WebApi knows Successful and DataNotFound; every failure here answers DataNotFound. */
    private static Map<String, Object> envelope(boolean successful, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("resultStatus", successful ? "Successful" : "DataNotFound");
        reply.put("errorCode", successful ? 0 : 1);
        reply.put("message", message);
        reply.put("data", data); // Gson leaves out a null data
        return reply;
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            body.write(buffer, 0, n);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        AccountServer accountServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("account server stand-in at http://127.0.0.1:" + accountServer.getPort() + "/");
    }
}
