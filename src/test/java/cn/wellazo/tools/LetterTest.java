/*
 * Tests the Letter activity's bridges and file choosers under Robolectric. Saving goes through
 * LetterFiles: begin takes a file name, chunk takes base64 text, and finish(true) opens a
 * create-document picker. The picker's outcome reaches the page as one of the three letterResult
 * scripts, and temp files named letter-* in the cache folder must be gone afterwards. Opening goes
 * through the WebChromeClient file chooser, whose picker result is passed to the page's callback
 * as a Uri array or null. Each test launches a fresh activity through Host.launch.
 */
package cn.wellazo.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LetterTest {
    /**
     * Scripts the activity evaluates to tell the page how a save ended; they are compared verbatim
     * with the last evaluated JavaScript.
     */
    static final String OK = "window.letterResult&&window.letterResult('ok')";
    static final String CANCEL = "window.letterResult&&window.letterResult('cancel')";
    static final String ERROR = "window.letterResult&&window.letterResult('error')";

    /**
     * Encodes as UTF-8 first, so characters outside ASCII survive the bridge; for example, "信"
     * becomes three bytes.
     */
    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Streams text through LetterFiles up to the save picker and returns its request. */
    static IntentForResult upload(Letter letter, String name, String text) {
        // begin and chunk must both return true; finish(true) posts the picker launch, so the
        // looper is idled before the started activity is read.
        Letter.Files files = Host.bridge(letter, "LetterFiles");
        assertTrue(files.begin(name));
        assertTrue(files.chunk(base64(text)));
        files.finish(true);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(letter).getNextStartedActivityForResult();
    }

    /**
     * Counts cache files the save flow leaves behind; every save branch below must end at zero.
     */
    static int temps(Letter letter) {
        return letter.getCacheDir().list((folder, name) -> name.startsWith("letter-")).length;
    }

    @Test
    public void startsOnTheBundledPageWithBothBridges() throws Exception {
        Letter letter = (Letter) Host.launch();
        WebSettings settings = letter.webView.getSettings();
        // A main-frame navigation to an outside https page; the client must claim it by returning
        // true, so the WebView does not load it.
        WebResourceRequest navigation = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://example.org/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        String url = shadowOf(letter.webView).getLastLoadedUrl();
        Object files = Host.bridge(letter, "LetterFiles");
        Object box = Host.bridge(letter, "ReleaseBox");
        System.out.println("Started " + letter.getClass().getName() + ", loaded " + url
                + ", bridges LetterFiles=" + files + " ReleaseBox=" + box);
        assertEquals("file:///android_asset/index.html", url);
        assertTrue(settings.getJavaScriptEnabled());
        // With network loads blocked, the page cannot fetch network resources.
        assertTrue(settings.getBlockNetworkLoads());
        assertTrue(shadowOf(letter.webView).getWebViewClient()
                .shouldOverrideUrlLoading(letter.webView, navigation));
        // Both names must resolve to the app's own bridge types, not just any object.
        assertTrue(files instanceof Letter.Files);
        assertTrue(box instanceof Release);
    }

    @Test
    public void savesTheUploadToTheChosenDocument() throws Exception {
        Letter letter = (Letter) Host.launch();
        Letter.Files files = Host.bridge(letter, "LetterFiles");
        // The name has a slash and a colon; the part before the slash is dropped and ':' becomes
        // '_', giving b_c.txt as asserted below.
        assertTrue(files.begin("a/b:c.txt"));
        // The two chunks are decoded separately; the saved bytes must be their concatenation.
        assertTrue(files.chunk(base64("Dear ")));
        assertTrue(files.chunk(base64("信")));
        files.finish(true);
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult picker = shadowOf(letter).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // Request code 3 marks this save; the open chooser below expects 2 and the update screen
        // 21.
        assertEquals(3, picker.requestCode);
        assertEquals("b_c.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/b_c.txt");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(letter.getContentResolver()).registerOutputStream(target, saved);
        // Host.script waits until the page is given a script; here it must be OK, and the stream
        // is checked only after that.
        assertEquals(OK, Host.script(letter, () -> shadowOf(letter)
                .receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(target))));
        assertArrayEquals("Dear 信".getBytes(StandardCharsets.UTF_8), saved.toByteArray());
        // The temp file holding the upload is deleted once the copy is done.
        assertEquals(0, temps(letter));
    }

    @Test
    public void saveBranches() throws Exception {
        Letter letter = (Letter) Host.launch();
        Letter.Files files = Host.bridge(letter, "LetterFiles");
        // chunk is refused when no begin has opened a save.
        assertFalse("chunk before begin", files.chunk(base64("x")));

        IntentForResult cancelled = upload(letter, "a.txt", "x");
        // Only one save may be pending, so begin fails until the picker answers.
        assertFalse("begin while a save is pending", files.begin("b.txt"));
        assertEquals(CANCEL, Host.script(letter, () -> shadowOf(letter)
                .receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)));
        assertEquals(0, temps(letter));

        IntentForResult fileUri = upload(letter, "a.txt", "x");
        // A file: URI is answered with CANCEL and nothing is written; the temp file is still
        // removed.
        assertEquals(CANCEL, Host.script(letter, () -> shadowOf(letter).receiveResult(
                fileUri.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.txt")))));
        assertEquals(0, temps(letter));

        IntentForResult unopenable = upload(letter, "a.txt", "x");
        // A content URI the resolver cannot open is answered with ERROR, and the temp file is
        // still deleted.
        assertEquals(ERROR, Host.script(letter, () -> shadowOf(letter).receiveResult(
                unopenable.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/a.txt")))));
        assertEquals(0, temps(letter));

        assertTrue(files.begin("a.txt"));
        // finish(false) starts no picker and still removes the temp file.
        files.finish(false);
        shadowOf(Looper.getMainLooper()).idle();
        // The earlier pickers were already taken from the queue, so null here means finish(false)
        // started none.
        assertNull(shadowOf(letter).getNextStartedActivityForResult());
        assertEquals(0, temps(letter));
    }

    @Test
    public void opensAChosenDocumentIntoThePage() throws Exception {
        Letter letter = (Letter) Host.launch();
        WebChromeClient client = shadowOf(letter.webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // Returning true takes the request; the callback is answered later from the picker result.
        assertTrue(client.onShowFileChooser(letter.webView, answers::add, null));
        IntentForResult picker = shadowOf(letter).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(2, picker.requestCode);
        Uri chosen = Uri.parse("content://documents/letter.txt");
        shadowOf(letter).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        // Exactly one answer arrives, holding the chosen URI.
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{chosen}, answers.get(0));
    }

    @Test
    public void openBranches() throws Exception {
        Letter letter = (Letter) Host.launch();
        WebChromeClient client = shadowOf(letter.webView).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // A second chooser request while one is open answers the first callback with null at once.
        client.onShowFileChooser(letter.webView, first::add, null);
        client.onShowFileChooser(letter.webView, second::add, null);
        assertEquals(1, first.size());
        assertNull("a second chooser answers the first with null", first.get(0));

        // Discards the first picker's intent; the result given to the second picker goes to the
        // second callback.
        shadowOf(letter).getNextStartedActivityForResult();
        IntentForResult picker = shadowOf(letter).getNextStartedActivityForResult();
        // A file: URI is refused, and the callback gets null instead of the URI.
        shadowOf(letter).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/letter.txt")));
        assertEquals(1, second.size());
        assertNull("another scheme", second.get(0));

        List<Uri[]> third = new ArrayList<>();
        client.onShowFileChooser(letter.webView, third::add, null);
        picker = shadowOf(letter).getNextStartedActivityForResult();
        // Cancelling also answers exactly once, with null.
        shadowOf(letter).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, third.size());
        assertNull("cancelled", third.get(0));
    }
}
