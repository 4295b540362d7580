/*
 * Host stand-in (Robolectric shadow), not app code: on a JVM Android's APK signature verifier
 * cannot map the file (MemoryMappedFileDataSource needs java.nio.DirectByteBuffer), so every fd is
 * reported as incremental and the real parser reads the APK with plain reads instead.
 */
package cn.wellazo.tools.stubs;

import android.os.incremental.IncrementalManager;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = IncrementalManager.class, isInAndroidSdk = false)
public class ShadowIncrementalManager {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
