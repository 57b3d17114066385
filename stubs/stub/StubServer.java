/*
 * Stand-in for the bonus scheme's server, which can't be had here. It answers the admin app's
 * commands 30 to 33, POSTed as JSON to /admin-android over HTTPS, from stubs/data.json, and keeps
 * the changes to customers' points in memory. Its key is target/stub-keystore.p12, made by the build.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final JSONObject data;
    private final HttpsServer server;

    public StubServer(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
        server = listen(port, this);
    }

    /**
     * Serves the handler at /admin-android over HTTPS on this machine with the build's key.
     */
    public static HttpsServer listen(int port, HttpHandler handler) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-keystore.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/admin-android", handler);
        server.start();
        return server;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new StubServer(443);
        System.out.println("Stub server: https://127.0.0.1:443/admin-android");
    }

    /**
     * One request at a time, so the points kept in memory change in order.
     */
    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try {
            reply = answer(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
        } catch (JSONException e) {
            code = 400;
            reply = e.getMessage();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    JSONObject answer(JSONObject request) throws JSONException {
        String command = request.getString("commandId");
        String login = request.optString("adminLogin");
        String password = request.optString("adminPassword");
        JSONObject company = null;
        JSONObject admin = null;
        JSONArray companies = data.getJSONArray("companies");
        for (int i = 0; i < companies.length() && admin == null; i++) {
            JSONArray admins = companies.getJSONObject(i).getJSONArray("admins");
            for (int j = 0; j < admins.length(); j++) {
                JSONObject candidate = admins.getJSONObject(j);
                if (candidate.getString("login").equals(login) && candidate.getString("password").equals(password)) {
                    company = companies.getJSONObject(i);
                    admin = candidate;
                }
            }
        }

        if ("30".equals(command)) {
            return admin == null ? new JSONObject().put("Authentication", "No")
                    : new JSONObject().put("Authentication", "Yes").put("adminName", admin.getString("name"));
        }
        if (company == null) return status("wrongAdmin");
        if ("33".equals(command)) return status("ok").put("companyQRCode", company.getString("qrCode"));
        if (!"31".equals(command) && !"32".equals(command)) return status("unknownCommand");

        JSONObject customer = findCustomer(request.optString("customerLogin"), request.optString("customerQRCode"));
        if (customer == null) return status("customerNotExist");
        String qrCode = customer.getString("qrCode");
        JSONObject points = company.getJSONObject("customers");
        if (!points.has(qrCode)) return status("relationNotExist");

        int markCurrent = points.getInt(qrCode);
        int bill = request.optInt("bill");
        int maxMarkCanSpend = bill * company.getInt("maxSpendPercent") / 100;
        if ("31".equals(command)) {
            return status("ok").put("customerLogin", customer.getString("login"))
                    .put("customerName", customer.getString("name"))
                    .put("customerSurname", customer.getString("surname"))
                    .put("customerQRCode", qrCode)
                    .put("markCurrent", markCurrent)
                    .put("maxMarkCanSpend", maxMarkCanSpend);
        }

        int markDecreased = request.optInt("markDecreased");
        if (bill == 0 && markDecreased == 0) return status("notTransaction");
        if (markDecreased > Math.min(markCurrent, maxMarkCanSpend)) return status("tooManyMarks");
        int markIncreased = (bill - markDecreased) * company.getInt("earnPercent") / 100;
        points.put(qrCode, markCurrent - markDecreased + markIncreased);
        return status("ok").put("markIncreased", markIncreased).put("markCurrent", points.getInt(qrCode));
    }

    /**
     * By phone when one is given, else by the card's QR code
     */
    private JSONObject findCustomer(String phone, String qrCode) throws JSONException {
        JSONArray customers = data.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            JSONObject customer = customers.getJSONObject(i);
            if (phone.isEmpty() ? customer.getString("qrCode").equals(qrCode) : customer.getString("login").equals(phone)) {
                return customer;
            }
        }
        return null;
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }
}
