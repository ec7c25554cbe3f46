/*
 * Serves the sample update document from stubs/update-feed through an HTTP server on 127.0.0.1.
 * The stored "feed" setting points at that server, and the background check runs several times,
 * with the served body changed in between. The server is stopped in finally, so a failed assertion
 * does not leave it listening.
 */
package com.evnovio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateFeedTest {
    /**
     * Removes the stored "attempt" entry, so each call starts with no earlier attempt recorded.
     */
    private static String check(Context c) { AppUpdates.prefs(c).edit().remove("attempt").apply(); return AppUpdates.perform(c, false, () -> false); }

    @Test public void backgroundCheckReadsTheConfiguredFeed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String doc = Files.readString(Paths.get("stubs/update-feed/netvoryn-update.json")); String[] body = {doc};
        // Port 0 lets the system pick a free port, which is read back for the feed address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler reads body[0] on every request, so reassigning it changes what the next
        // check receives.
        server.createContext("/", exchange -> { byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length); exchange.getResponseBody().write(bytes); exchange.close(); });
        server.start();
        try {
            AppUpdates.prefs(app).edit().putString("feed", "http://127.0.0.1:" + server.getAddress().getPort() + "/netvoryn-update.json").apply();
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            assertEquals("available", check(app));
            assertEquals(1, shadowOf(notifications).getAllNotifications().size());
            assertEquals("Netvoryn 0.10.9", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
            notifications.cancelAll();
            // A repeat check for the same release still answers available but posts no second
            // notification.
            assertEquals("available", check(app));
            assertEquals(0, shadowOf(notifications).getAllNotifications().size());
            // Setting versionCode to 10008 makes the check answer current, and a foreign package
            // makes it answer error.
            body[0] = new JSONObject(doc).put("versionCode", 10008).toString();
            assertEquals("current", check(app));
            body[0] = new JSONObject(doc).put("package", "com.example.other").toString();
            assertEquals("error", check(app));
        } finally { server.stop(0); }
    }
}
