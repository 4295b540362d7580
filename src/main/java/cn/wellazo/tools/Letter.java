/*
 * Hosts a WebView that shows a bundled page with network loads and navigation blocked, and lets
 * that page hand a file to Android to save. The page calls LetterFiles.begin, then chunk for each
 * Base64 piece, then finish. Those calls stream into a temp file in the cache directory and then
 * open a create-document picker (request 3). onActivityResult copies the temp file to the chosen
 * document on a worker thread and reports "ok", "cancel" or "error" to window.letterResult. The
 * fields file, stream and name are shared under the activity's monitor, and clear() resets them.
 * The page's file inputs go through an open-document picker (request 2).
 */
package cn.wellazo.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class Letter extends Activity {
    WebView webView;
    /**
     * stream and file are both set between begin and finish; after a kept finish only file stays
     * set, while the save picker is open.
     */
    FileOutputStream stream;
    File file;
    String name;
    /**
     * The file-input callback the page is waiting on, or null when no picker is pending.
     */
    ValueCallback<Uri[]> chooser;

    /**
     * Posts the toast through runOnUiThread, so it can be called from any thread.
     */
    void say(String text) {
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        webView = new WebView(this);
        setContentView(webView);
        // Pads the view by the system window insets so the page is not drawn under the system
        // bars, and returns the insets unchanged.
        webView.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()
            );
            return insets;
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // The page can load no network resources, so it works only with what ships in the assets.
        settings.setBlockNetworkLoads(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, so the WebView stays on the bundled
                // index page.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams params
            ) {
                // An earlier pending request is answered with null (cancelled) before the new
                // callback replaces it, so each callback gets one answer.
                if (chooser != null) {
                    chooser.onReceiveValue(null);
                }
                chooser = callback;
                try {
                    startActivityForResult(
                            new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("*/*"),
                            2
                    );
                } catch (Exception failure) {
                    // If the picker cannot start, the callback is answered and dropped here, so
                    // onActivityResult cannot answer it a second time.
                    chooser = null;
                    callback.onReceiveValue(null);
                    say("无法打开文件选择器");
                }
                // Returning true tells the WebView that this code now owns the callback.
                return true;
            }
        });
        Release.bind(this, webView);
        webView.addJavascriptInterface(new Files(), "LetterFiles");
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Synchronized on the activity, the same monitor the Files methods use. It closes the stream,
     * ignoring close errors, and deletes the temp file. A repeat call with both fields null does
     * nothing.
     */
    synchronized void clear() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ignored) {
        }
        stream = null;
        if (file != null) {
            file.delete();
        }
        file = null;
    }

    /**
     * Runs the page's callback on the UI thread and skips it once the activity is finishing or
     * destroyed.
     */
    void report(String state) {
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) {
                webView.evaluateJavascript(
                        "window.letterResult&&window.letterResult('" + state + "')",
                        null
                );
            }
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Any result other than RESULT_OK, or a missing Uri, counts as cancelled.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        // Only content: Uris are accepted; any other scheme is treated like a cancel.
        if (uri == null || !"content".equals(uri.getScheme())) {
            uri = null;
        }
        if (request == 2 && chooser != null) {
            chooser.onReceiveValue(uri == null ? null : new Uri[]{uri});
            chooser = null;
        }
        if (request == 3) {
            // A null file means no kept upload is waiting, for example after clear() already ran,
            // so the save is reported as cancelled.
            if (uri == null || file == null) {
                clear();
                report("cancel");
                return;
            }
            Uri target = uri;
            // The copy runs off the UI thread; mode "wt" truncates any existing content in the
            // target.
            new Thread(() -> {
                try {
                    try (FileInputStream input = new FileInputStream(file);
                         OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
                        byte[] buffer = new byte[1 << 16];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }
                    }
                    clear();
                    report("ok");
                } catch (Exception failure) {
                    clear();
                    report("error");
                } catch (Throwable failure) {
                    clear();
                    report("error");
                    throw failure;
                }
            }).start();
        }
    }

    /**
     * Exposed to the page as LetterFiles; each method locks Letter.this because bridge calls
     * arrive off the UI thread.
     */
    public class Files {
        @JavascriptInterface
        public boolean begin(String original) {
            synchronized (Letter.this) {
                // Only one upload at a time: begin refuses while a temp file exists, including
                // while the save picker is open.
                if (file != null) {
                    return false;
                }
                try {
                    // Directory parts are dropped and reserved or control characters become
                    // underscores, e.g. "a/b:c.txt" becomes "b:c.txt" and then "b_c.txt".
                    name = new File(original).getName()
                            .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
                    file = File.createTempFile("letter-", ".tmp", getCacheDir());
                    stream = new FileOutputStream(file);
                    return true;
                } catch (Exception failure) {
                    clear();
                    return false;
                }
            }
        }

        @JavascriptInterface
        public boolean chunk(String encoded) {
            synchronized (Letter.this) {
                try {
                    if (stream != null) {
                        // Each piece is decoded and written at once; a call before begin or after
                        // finish returns false. A failure clears the upload, so later chunks also
                        // return false.
                        stream.write(Base64.decode(encoded, Base64.DEFAULT));
                        return true;
                    }
                    return false;
                } catch (Exception failure) {
                    clear();
                    return false;
                }
            }
        }

        @JavascriptInterface
        public void finish(boolean keep) {
            synchronized (Letter.this) {
                if (stream == null) {
                    return;
                }
                try {
                    stream.close();
                    // A null stream with a set file marks the waiting-for-target state that
                    // onActivityResult checks.
                    stream = null;
                    if (!keep) {
                        clear();
                        return;
                    }
                    // startActivityForResult is posted to the UI thread because bridge calls do
                    // not run there.
                    runOnUiThread(() -> {
                        try {
                            startActivityForResult(
                                    new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                            .addCategory(Intent.CATEGORY_OPENABLE)
                                            .setType("application/octet-stream")
                                            .putExtra(Intent.EXTRA_TITLE, name),
                                    3
                            );
                        } catch (Exception failure) {
                            clear();
                            report("error");
                        }
                    });
                } catch (Exception failure) {
                    clear();
                    report("error");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before clear() deletes any unsaved temp file.
        webView.destroy();
        clear();
        super.onDestroy();
    }
}
