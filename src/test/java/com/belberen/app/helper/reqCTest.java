/*
 * Tests reqC against a throwaway local HTTP server. Before each test a JDK HttpServer is started
 * on a free loopback port and VersionServer.apiUrl is pointed at it. send pushes one request
 * through reqC and waits for the listener's reply. Each test then checks what the server recorded
 * (method, path with query, the two user headers, the body as JSON) and the reply. The handler
 * keeps only the latest request in fields and always answers {"code":"G01"}.
 */
package com.belberen.app.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class reqCTest {
    private HttpServer server;
    private String method, path, body, userId, secret;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs do not clash; the real port is
        // read back in the apiUrl line below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request overwrites these fields, so after two sends only the second one can be
        // asserted.
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().toString();
            userId = exchange.getRequestHeaders().getFirst("X-Volo-User-Id");
            secret = exchange.getRequestHeaders().getFirst("X-Volo-User-Secret");
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            body = bytes.toString(StandardCharsets.UTF_8);
            byte[] reply = "{\"code\":\"G01\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // The asserted paths show that requests built from VersionServer.versionServer arrive
        // under /v2/ of this server.
        VersionServer.apiUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String send(String... args) throws Exception {
        // A one-element array is used because the lambda can only capture effectively final
        // locals.
        final String[] result = {null};
        reqC req = new reqC(RuntimeEnvironment.getApplication());
        req.setMyTaskCompleteListener(response -> result[0] = response);
        req.execute(args);
        // The wait is capped at ten seconds; on timeout null is returned and the test then fails
        // on parsing or an assertion.
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            // Idling the main looper runs callbacks posted there; the sleep gives the request's
            // own thread time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    @Test
    public void bodyKeepsStringsAndArraysWithAuthHeaders() throws Exception {
        // The arguments are method, an empty second value, URL, parameter string, user id and
        // secret. As asserted, "cid=5" arrives as the string "5", the Cyrillic text arrives
        // unchanged, and the "!arr" suffix turns "gids" into a JSON array.
        String reply = send("POST", "", VersionServer.versionServer + "user/gift",
                "cid=5&note=Хочу&gids!arr=[1,2]", "uid1", "sec1");
        assertEquals("G01", new JSONObject(reply).getString("code"));
        assertEquals("POST", method);
        assertEquals("/v2/user/gift", path);
        assertEquals("uid1", userId);
        assertEquals("sec1", secret);
        JSONObject sent = new JSONObject(body);
        assertEquals("5", sent.getString("cid"));
        assertEquals("Хочу", sent.getString("note"));
        assertEquals(2, sent.getJSONArray("gids").getInt(1));
    }

    @Test
    public void patchAndDeleteCarryBodyAndEmptyGivesEmptyObject() throws Exception {
        // Only four arguments are given, so the headers are not checked here.
        send("PATCH", "", VersionServer.versionServer + "user/profile", "f_name=Ann");
        assertEquals("PATCH", method);
        assertEquals("Ann", new JSONObject(body).getString("f_name"));
        // The parameter string "empty" yields the body "{}".
        send("DELETE", "", VersionServer.versionServer + "user/category", "empty", "u", "s");
        assertEquals("DELETE", method);
        assertEquals("{}", body);
    }

    @Test
    public void getAppendsQueryAsGiven() throws Exception {
        // For GET the "?..." string is appended to the URL as given.
        send("GET", "", VersionServer.versionServer + "gifts", "?level=2&tag=7", "u", "s");
        assertEquals("GET", method);
        assertEquals("/v2/gifts?level=2&tag=7", path);
    }
}
