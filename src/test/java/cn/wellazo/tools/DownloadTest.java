/*
 * Drives the in-app update download end to end under Robolectric. Each test publishes an APK as
 * two part files plus a manifest under a temporary folder served by UpdateServer. It has the
 * ReleaseBox bridge check and keep that manifest, then calls update() and reads the final status
 * on the Release.Download screen. The main test walks the save flow through a cancelled and then
 * an accepted document picker and compares the saved bytes with the served APK. The other tests
 * cover no kept manifest, a version that is not newer, and each kind of mismatch.
 */
package cn.wellazo.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import cn.wellazo.tools.stubs.UpdateServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Expected status for every failed download or verification; it is compared verbatim, so it
     * must match the app's text exactly.
     */
    static final String FAILED = "未能下载或校验安装包，请稍后重新检查更新。";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Root that UpdateServer serves in this test; chaixinshi/ under it holds updates.json and the
     * downloads folder.
     */
    Path site;
    Letter letter;
    Release box;

    /**
     * Reads a prebuilt test APK by file name from target/test-data.
     */
    static byte[] apk(String name) throws Exception {
        return Files.readAllBytes(Path.of("target/test-data", name));
    }

    @Before
    public void start() throws Exception {
        site = folder.getRoot().toPath();
        // The downloads folder must exist before serve() writes part files into it, because
        // Files.write does not create parent directories.
        Files.createDirectories(site.resolve("chaixinshi/downloads"));
        // Points the shared server at this test's folder; the server and the https routing start
        // only once per JVM.
        UpdateServer.serve(site);
        letter = (Letter) Host.launch();
        box = Host.bridge(letter, "ReleaseBox");
        // Host state: the installed app is signed with the app key.
        PackageManager packages = letter.getPackageManager();
        // Gives the installed package the signing info parsed from app.apk, so a download signed
        // with that key matches and other.apk's key does not.
        shadowOf(packages).getInternalMutablePackageInfo(letter.getPackageName()).signingInfo =
                packages.getPackageArchiveInfo(Path.of("target/test-data/app.apk").toAbsolutePath().toString(),
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
    }

    /** Serves bytes in two parts under a manifest announcing them, and checks it. */
    JSONObject serve(byte[] bytes) throws Exception {
        // Splits at the floor of length/2: for an 11-byte input, p1 gets bytes 0-4 and p2 gets
        // bytes 5-10, so the parts rejoin to exactly the input.
        int half = bytes.length / 2;
        Files.write(site.resolve("chaixinshi/downloads/app.p1"), Arrays.copyOf(bytes, half));
        Files.write(site.resolve("chaixinshi/downloads/app.p2"), Arrays.copyOfRange(bytes, half, bytes.length));
        // Starts from ReleaseTest's valid manifest (versionCode 2, version 2.0.0) and overrides
        // size, the lowercase hex digest and parts with the real values.
        return ReleaseTest.manifest()
                .put("size", bytes.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                .put("parts", new JSONArray().put("downloads/app.p1").put("downloads/app.p2"));
    }

    /**
     * Publishes the manifest where the check fetches it and forces a check; the page must be told
     * true (manifest accepted and kept) before update() can use it.
     */
    void check(JSONObject manifest) throws Exception {
        ReleaseTest.write(site.resolve("chaixinshi/updates.json"), manifest.toString());
        assertEquals(ReleaseTest.TRUE, Host.script(letter, () -> box.check(true)));
    }

    /** Opens the screen as update() starts it and waits for the worker's last status. */
    ActivityController<Release.Download> update() throws Exception {
        box.update();
        // update() posts the screen start to the main looper, so the looper must be idled before
        // the started intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(letter).getNextStartedActivity();
        assertEquals(Release.Download.class.getName(), intent.getComponent().getClassName());
        // Builds the screen from the exact intent update() sent, so any extras it carries reach
        // the activity.
        ActivityController<Release.Download> screen =
                Robolectric.buildActivity(Release.Download.class, intent).setup();
        // Waits until the status is non-empty and no longer starts with the prefix the screen
        // shows while working, so the worker has posted its final result; Host.await fails after
        // ten seconds.
        Host.await(() -> {
            String status = screen.get().status.getText().toString();
            return !status.isEmpty() && !status.startsWith("正在");
        });
        return screen;
    }

    @Test
    public void downloadsVerifiesAndSavesTheUpdate() throws Exception {
        byte[] bytes = apk("app.apk");
        check(serve(bytes));
        ActivityController<Release.Download> screen = update();
        Release.Download download = screen.get();
        assertEquals("安装包校验通过。保存后请到「文件」里打开安装包，确认更新。", download.status.getText().toString());
        assertEquals("保存安装包", download.button.getText().toString());

        // The first picker is answered with RESULT_CANCELED; the button keeps its save label, so
        // the user can pick again.
        download.button.performClick();
        IntentForResult cancelled = shadowOf(download).getNextStartedActivityForResult();
        shadowOf(download).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertEquals("保存安装包", download.button.getText().toString());

        download.button.performClick();
        IntentForResult picker = shadowOf(download).getNextStartedActivityForResult();
        // The save picker must use request code 21, the APK MIME type, and a title built from the
        // manifest's version 2.0.0.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals(21, picker.requestCode);
        assertEquals("application/vnd.android.package-archive", picker.intent.getType());
        assertEquals("信笺-2.0.0.apk", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/update.apk");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Robolectric's content resolver hands this stream to whatever writes to target, so saved
        // captures the copied bytes.
        shadowOf(download.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(download).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(target));
        // The copy finishes asynchronously; the button switching to its back label signals that it
        // is done.
        Host.await(() -> download.button.getText().toString().equals("返回"));
        assertEquals("已保存。请在「文件」里打开刚才的 APK，按系统提示安装。", download.status.getText().toString());
        assertArrayEquals(bytes, saved.toByteArray());
        // Destroying the screen must delete the temporary download file.
        screen.destroy();
        assertFalse(download.temp.exists());
    }

    @Test
    public void noKeptManifestFails() throws Exception {
        // No check has run in this test, so there is no kept manifest and update() must end in the
        // failure status.
        assertEquals(FAILED, update().get().status.getText().toString());
    }

    @Test
    public void notNewerDownloadsNothing() throws Exception {
        check(serve(apk("app.apk")).put("versionCode", 1));
        // The count is taken after the check's own request, so the comparison below sees only
        // requests made by update().
        int requests = UpdateServer.requests.get();
        // With versionCode 1 the screen reports the not-newer status, and the unchanged request
        // count shows no part was fetched.
        assertEquals("当前已经是最新版", update().get().status.getText().toString());
        assertEquals(requests, UpdateServer.requests.get());
    }

    @Test
    public void mismatchesFail() throws Exception {
        byte[] bytes = apk("app.apk");
        // Cases: a wrong digest, a wrong size, a deleted second part, other.apk signed with
        // another key, and v3-app.apk for versionCode; size and digest come from the served file,
        // so each case breaks one thing.
        String[] cases = {"sha256", "size", "missing part", "other key", "versionCode"};
        for (String name : cases) {
            JSONObject manifest = serve(name.equals("other key") ? apk("other.apk")
                    : name.equals("versionCode") ? apk("v3-app.apk") : bytes);
            if (name.equals("sha256")) {
                // A well-formed lowercase 64-hex digest that does not match the bytes; the check
                // accepts it, so it fails only at verification.
                manifest.put("sha256", "0123456789abcdef".repeat(4));
            } else if (name.equals("size")) {
                // Announces one byte more than is served, so the joined parts fall one byte short.
                manifest.put("size", bytes.length + 1);
            } else if (name.equals("missing part")) {
                // With p2 deleted, its request answers 404 after the manifest has already been
                // accepted.
                Files.delete(site.resolve("chaixinshi/downloads/app.p2"));
            }
            check(manifest);
            // The case name is the assertion message, so a failure names the case that did not
            // fail.
            assertEquals(name, FAILED, update().get().status.getText().toString());
        }
    }
}
