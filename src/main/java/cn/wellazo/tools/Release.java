/*
 * Lets the page check for app updates and starts a download screen that fetches and verifies a new
 * installer. Release is bound to the page as ReleaseBox. check fetches a JSON manifest over HTTPS,
 * validates it and caches the text in the "updates" preferences. Download reads that cached text,
 * so a check must have succeeded first. Download fetches each listed part into one temp APK and
 * accepts it only if its size, SHA-256, package name, version code and signers match. The user can
 * then save it through a create-document picker.
 */
package cn.wellazo.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Release {
    final Activity activity;
    final WebView webView;
    final SharedPreferences store;
    /**
     * Set by check and cleared by its worker thread; volatile so the clear is seen by later calls.
     */
    volatile boolean checking;

    /**
     * The download base URL; its subdirectory depends on whether the package name ends with
     * ".release".
     */
    static String base(Context context) {
        return "https://releases.example/"
                + (context.getPackageName().endsWith(".release") ? "yejian/" : "chaixinshi/");
    }

    /**
     * Requests signing certificates so the installed signers can be compared with a downloaded
     * package's.
     */
    static PackageInfo info(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(
                context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES
        );
    }

    /**
     * Parses and checks a manifest, throwing on any rule broken or key missing. Package must equal
     * ours, versionCode must be positive, and version must be three dotted numbers ("1.2.3"
     * passes, "1.2" fails). sha256 must be 64 lowercase hex digits, size must be 1 to 120,000,000
     * bytes, there must be 1 to 24 parts, and announcements must not be empty.
     */
    static JSONObject validate(Context context, String text) throws Exception {
        JSONObject manifest = new JSONObject(text);
        if (!context.getPackageName().equals(manifest.getString("package"))
                || manifest.getInt("versionCode") <= 0
                || !manifest.getString("version").matches("[0-9]+[.][0-9]+[.][0-9]+")
                || !manifest.getString("sha256").matches("[a-f0-9]{64}")
                || manifest.getLong("size") > 120_000_000L
                || manifest.getLong("size") <= 0
                || manifest.getJSONArray("parts").length() > 24
                || manifest.getJSONArray("parts").length() < 1
                || manifest.getJSONArray("announcements").length() == 0) {
            throw new IOException();
        }
        // Each part must be "downloads/" plus lowercase letters, digits, dots or hyphens, without
        // "..". For example "downloads/app.p1" passes and "downloads/../x" fails.
        for (int index = 0; index < manifest.getJSONArray("parts").length(); index++) {
            if (!manifest.getJSONArray("parts").getString(index).matches("downloads/[a-z0-9.-]+")
                    || manifest.getJSONArray("parts").getString(index).contains("..")) {
                throw new IOException();
            }
        }
        return manifest;
    }

    /**
     * Streams base + path into output, counting only this call's bytes against limit. With limit
     * 100, a response whose bytes reach 150 throws when the chunk crossing 100 arrives, before
     * writing it. Redirects are not followed, so a 3xx reply fails as non-200.
     */
    static void get(Context context, String path, OutputStream output, long limit) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base(context) + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(45000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // A non-200 code yields a null resource, which try-with-resources allows; the check below
        // turns it into an IOException.
        try (InputStream input = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                ? connection.getInputStream()
                : null) {
            if (input == null) {
                throw new IOException();
            }
            byte[] buffer = new byte[1 << 16];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > limit) {
                    throw new IOException();
                }
                output.write(buffer, 0, count);
            }
        } finally {
            connection.disconnect();
        }
    }

    Release(Activity hostActivity, WebView host) {
        activity = hostActivity;
        webView = host;
        // Same preferences file the Download activity reads the manifest from.
        store = hostActivity.getSharedPreferences("updates", Activity.MODE_PRIVATE);
    }

    public static void bind(Activity activity, WebView webView) {
        webView.addJavascriptInterface(new Release(activity, webView), "ReleaseBox");
    }

    @JavascriptInterface
    public String cached() {
        // The last manifest text that passed validate, or an empty string before any successful
        // check.
        return store.getString("data", "");
    }

    @JavascriptInterface
    public String seen() {
        return store.getString("seen", "");
    }

    @JavascriptInterface
    public void mark(String version) {
        // Values of 140 characters or more are ignored.
        if (version.length() < 140) {
            store.edit().putString("seen", version).apply();
        }
    }

    @JavascriptInterface
    public synchronized void check(boolean manual) {
        if (checking) {
            return;
        }
        if (!manual && System.currentTimeMillis() - store.getLong("last", 0) < 3_600_000L) {
            return;
        }
        checking = true;
        new Thread(() -> {
            boolean ok = false;
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                get(activity, "updates.json?t=" + (System.currentTimeMillis() / 300_000L), output, 160_000L);
                String text = output.toString("UTF-8");
                // Text is stored only after it validates, so the cached data always passed
                // validate when saved.
                validate(activity, text);
                store.edit()
                        .putString("data", text)
                        .putLong("last", System.currentTimeMillis())
                        .apply();
                ok = true;
            } catch (Exception ignored) {
            }
            // Cleared before the page is told, so the page's callback can start a new check.
            checking = false;
            String script = "window.onAppRelease&&window.onAppRelease(" + ok + ")";
            activity.runOnUiThread(() -> {
                if (!activity.isDestroyed()) {
                    webView.evaluateJavascript(script, null);
                }
            });
        }).start();
    }

    @JavascriptInterface
    public void update() {
        activity.runOnUiThread(() -> {
            if (!activity.isDestroyed()) {
                // Download reads the cached manifest itself; nothing is passed in the intent.
                activity.startActivity(new Intent(activity, Download.class));
            }
        });
    }

    /**
     * Screen that downloads the update on a worker thread and shows progress. Until a check has
     * stored a manifest, validate fails and the failure text appears.
     */
    public static class Download extends Activity {
        TextView status;
        Button button;
        File temp;

        /**
         * Safe to call from the worker thread because the update is posted to the UI thread.
         */
        void label(String text) {
            runOnUiThread(() -> status.setText(text));
        }

        @Override
        protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(52, 80, 52, 80);
            root.setGravity(Gravity.CENTER);
            root.setBackgroundColor(Color.rgb(248, 248, 241));
            status = new TextView(this);
            status.setTextSize(18);
            status.setTextColor(Color.rgb(31, 68, 60));
            status.setPadding(0, 0, 0, 50);
            button = new Button(this);
            button.setText("返回");
            button.setOnClickListener(view -> finish());
            root.addView(status);
            root.addView(button);
            setContentView(root);
            new Thread(() -> {
                try {
                    SharedPreferences store = getSharedPreferences("updates", MODE_PRIVATE);
                    JSONObject manifest = Release.validate(this, store.getString("data", ""));
                    PackageInfo current = Release.info(this);
                    // Stops unless the manifest's versionCode is higher than the installed one.
                    if (manifest.getLong("versionCode") <= current.getLongVersionCode()) {
                        label("当前已经是最新版");
                        return;
                    }
                    temp = File.createTempFile("update-", ".apk", getCacheDir());
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    JSONArray parts = manifest.getJSONArray("parts");
                    // DigestOutputStream hashes bytes as they are written, so the SHA-256 covers
                    // the whole file without reading it again.
                    try (DigestOutputStream output = new DigestOutputStream(
                            new FileOutputStream(temp),
                            digest
                    )) {
                        for (int index = 0; index < parts.length(); index++) {
                            // Leaving the screen stops the download; onDestroy deletes the partial
                            // file.
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            label("正在下载 " + manifest.getString("version")
                                    + " · " + (index + 1) + " / " + parts.length());
                            // Each part may bring only what remains of the announced size. With
                            // size 1000 and 600 bytes already written, the next part may add at
                            // most 400.
                            Release.get(this, parts.getString(index), output,
                                    manifest.getLong("size") - temp.length());
                        }
                    }
                    // Lowercase two-digit hex per byte, the same form validate requires for
                    // sha256.
                    StringBuilder actual = new StringBuilder();
                    for (byte value : digest.digest()) {
                        actual.append(String.format("%02x", value & 0xff));
                    }
                    // The size test also catches a short download that stayed under every per-part
                    // limit.
                    if (temp.length() != manifest.getLong("size")
                            || !manifest.getString("sha256").equals(actual.toString())) {
                        throw new IOException();
                    }
                    // The package must be this app at the announced version, signed with the same keys.
                    PackageInfo candidate = getPackageManager().getPackageArchiveInfo(
                            temp.getPath(),
                            PackageManager.GET_SIGNING_CERTIFICATES
                    );
                    if (candidate == null
                            || !getPackageName().equals(candidate.packageName)
                            || candidate.getLongVersionCode() != manifest.getLong("versionCode")
                            || !Arrays.equals(current.signingInfo.getApkContentsSigners(),
                            candidate.signingInfo.getApkContentsSigners())) {
                        throw new IOException();
                    }
                    // The saved file is named from the app label and the manifest version.
                    String name = getApplicationInfo().loadLabel(getPackageManager())
                            + "-" + manifest.getString("version") + ".apk";
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            status.setText("安装包校验通过。保存后请到「文件」里打开安装包，确认更新。");
                            button.setText("保存安装包");
                            // Request code 21 is the one onActivityResult accepts.
                            button.setOnClickListener(view -> startActivityForResult(
                                    new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                            .addCategory(Intent.CATEGORY_OPENABLE)
                                            .setType("application/vnd.android.package-archive")
                                            .putExtra(Intent.EXTRA_TITLE, name),
                                    21
                            ));
                        }
                    });
                } catch (Exception failure) {
                    label("未能下载或校验安装包，请稍后重新检查更新。");
                }
            }).start();
        }

        @Override
        protected void onActivityResult(int request, int result, Intent data) {
            super.onActivityResult(request, result, data);
            // Cancelled pickers and other requests change nothing.
            if (request != 21 || result != RESULT_OK || data == null || data.getData() == null) {
                return;
            }
            button.setEnabled(false);
            label("正在保存…");
            new Thread(() -> {
                try {
                    try (FileInputStream input = new FileInputStream(temp);
                         OutputStream output = getContentResolver().openOutputStream(data.getData(), "wt")) {
                        byte[] buffer = new byte[1 << 16];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }
                    }
                    label("已保存。请在「文件」里打开刚才的 APK，按系统提示安装。");
                } catch (Exception failure) {
                    label("未能保存，请重新下载。");
                }
                // Runs after both success and failure, turning the button back into a close
                // button.
                runOnUiThread(() -> {
                    button.setEnabled(true);
                    button.setText("返回");
                    button.setOnClickListener(view -> finish());
                });
            }).start();
        }

        @Override
        protected void onDestroy() {
            // The verified or partial APK lives only in the cache, and only until this screen is
            // destroyed.
            if (temp != null) {
                temp.delete();
            }
            super.onDestroy();
        }
    }
}
