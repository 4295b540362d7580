/*
 * Tests the ReleaseBox bridge's manifest check against UpdateServer. check(true) fetches
 * chaixinshi/updates.json, validates it, keeps it in the updates SharedPreferences and tells the
 * page true. A rejected or failed fetch tells the page false and leaves the previously kept
 * manifest as it was. Further tests show that an automatic check right after a forced one makes no
 * request, and they test the length limit on the version the page marks as seen.
 */
package cn.wellazo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import cn.wellazo.tools.stubs.UpdateServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReleaseTest {
    /**
     * Scripts sent to the page after a check; DownloadTest reuses TRUE.
     */
    static final String TRUE = "window.onAppRelease&&window.onAppRelease(true)";
    static final String FALSE = "window.onAppRelease&&window.onAppRelease(false)";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Path site;
    Letter letter;
    Release box;

    /**
     * A manifest that passes every rule tested below. Its digest is 64 lowercase hex characters
     * matching no file and its part is never served, because check only validates the form of
     * these fields.
     */
    static JSONObject manifest() throws Exception {
        return new JSONObject()
                .put("package", "cn.wellazo.tools")
                .put("versionCode", 2)
                .put("version", "2.0.0")
                .put("sha256", "0123456789abcdef".repeat(4))
                .put("size", 100)
                .put("parts", new JSONArray().put("downloads/app.p1"))
                .put("announcements", new JSONArray().put("修正保存"));
    }

    /**
     * Creates parent folders first, because the served folder starts empty.
     */
    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Before
    public void start() throws Exception {
        site = folder.getRoot().toPath();
        UpdateServer.serve(site);
        letter = (Letter) Host.launch();
        box = Host.bridge(letter, "ReleaseBox");
    }

    @Test
    public void checkKeepsAValidManifest() throws Exception {
        String text = manifest().toString();
        write(site.resolve("chaixinshi/updates.json"), text);
        assertEquals(TRUE, Host.script(letter, () -> box.check(true)));
        assertEquals(text, box.cached());
        SharedPreferences store = letter.getSharedPreferences("updates", 0);
        // The kept text equals the served body exactly, stored under data, with the check time
        // under last.
        assertEquals(text, store.getString("data", ""));
        assertTrue(store.getLong("last", 0) > 0);
    }

    @Test
    public void checkRejectsBadOrFailedManifests() throws Exception {
        Path served = site.resolve("chaixinshi/updates.json");
        String good = manifest().toString();
        write(served, good);
        // A good manifest is kept first, so each later rejection can be shown to leave it in
        // place.
        assertEquals(TRUE, Host.script(letter, () -> box.check(true)));
        JSONArray many = new JSONArray();
        for (int index = 0; index < 25; index++) {
            many.put("downloads/app.p" + index);
        }
        // Each change breaks one rule: another package, version 1.2, an uppercase or 16-character
        // digest, size 0 or 120,000,001, no parts or 25 parts, a part outside downloads/ or with
        // "..", no announcements, or no digest at all.
        Consumer<JSONObject>[] breaks = new Consumer[]{
                (Consumer<JSONObject>) m -> put(m, "package", "cn.wellazo.other"),
                (Consumer<JSONObject>) m -> put(m, "version", "1.2"),
                (Consumer<JSONObject>) m -> put(m, "sha256", "0123456789ABCDEF".repeat(4)),
                (Consumer<JSONObject>) m -> put(m, "sha256", "0123456789abcdef"),
                (Consumer<JSONObject>) m -> put(m, "size", 0),
                (Consumer<JSONObject>) m -> put(m, "size", 120_000_001),
                (Consumer<JSONObject>) m -> put(m, "parts", new JSONArray()),
                (Consumer<JSONObject>) m -> put(m, "parts", many),
                (Consumer<JSONObject>) m -> put(m, "parts", new JSONArray().put("other/app.p1")),
                (Consumer<JSONObject>) m -> put(m, "parts", new JSONArray().put("downloads/..app")),
                (Consumer<JSONObject>) m -> put(m, "announcements", new JSONArray()),
                (Consumer<JSONObject>) m -> m.remove("sha256"),
        };
        for (Consumer<JSONObject> change : breaks) {
            JSONObject bad = manifest();
            change.accept(bad);
            write(served, bad.toString());
            // The bad manifest's text is the message, so a failure shows which manifest was
            // wrongly accepted.
            assertEquals(bad.toString(), FALSE, Host.script(letter, () -> box.check(true)));
            assertEquals(good, box.cached());
        }
        Files.delete(served);
        // A 404 response counts as a failed check.
        assertEquals("404", FALSE, Host.script(letter, () -> box.check(true)));
        // 160,001 trailing spaces push the body over 160,000 bytes while the JSON stays valid, so
        // only the size limit can reject it.
        write(served, good + " ".repeat(160_001));
        assertEquals("over 160000 bytes", FALSE, Host.script(letter, () -> box.check(true)));
        Files.delete(served);
        // updates.json is now a folder, so the server answers 301 toward its index.html; the check
        // must not follow the redirect.
        write(served.resolve("index.html"), good);
        assertEquals("3xx not followed", FALSE, Host.script(letter, () -> box.check(true)));
        assertEquals(good, box.cached());
    }

    /**
     * JSONObject.put throws a checked JSONException that the Consumer lambdas cannot throw, so
     * this helper rethrows it as an AssertionError.
     */
    static void put(JSONObject manifest, String key, Object value) {
        try {
            manifest.put(key, value);
        } catch (Exception failure) {
            throw new AssertionError(failure);
        }
    }

    @Test
    public void automaticCheckWaitsAnHour() throws Exception {
        write(site.resolve("chaixinshi/updates.json"), manifest().toString());
        assertEquals(TRUE, Host.script(letter, () -> box.check(true)));
        int requests = UpdateServer.requests.get();
        // Waits on the checking flag instead of a page script, then shows the request count
        // unchanged; the forced check after it still makes exactly one request.
        box.check(false);
        Host.await(() -> !box.checking);
        assertEquals(requests, UpdateServer.requests.get());
        assertEquals(TRUE, Host.script(letter, () -> box.check(true)));
        assertEquals(requests + 1, UpdateServer.requests.get());
    }

    @Test
    public void markKeepsTheSeenVersion() {
        // A 140-character version is ignored and the earlier mark stays, while a 139-character one
        // is kept, so the limit lies between the two.
        box.mark("2.0.0");
        assertEquals("2.0.0", box.seen());
        box.mark("9".repeat(140));
        assertEquals("2.0.0", box.seen());
        box.mark("9".repeat(139));
        assertEquals("9".repeat(139), box.seen());
    }
}
