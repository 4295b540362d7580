package cn.wellazo.tools;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does and waits for its worker threads. */
final class Host {
    static final String SENTINEL = "test";

    /** Starts the activity that the manifest's launcher intent resolves to. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    static <T> T bridge(Letter letter, String name) {
        @SuppressWarnings("unchecked")
        T bridge = (T) shadowOf(letter.webView).getJavascriptInterface(name);
        return bridge;
    }

    /** Idles the main looper until done holds, for at most ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > deadline) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }

    /** Runs action and returns the next script the page is given. */
    static String script(Letter letter, Runnable action) throws InterruptedException {
        letter.webView.evaluateJavascript(SENTINEL, null);
        action.run();
        await(() -> !SENTINEL.equals(shadowOf(letter.webView).getLastEvaluatedJavascript()));
        return shadowOf(letter.webView).getLastEvaluatedJavascript();
    }
}
