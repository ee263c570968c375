/*
 * Checks FileUtil.updateVideoCap, which copies the VideoCap21 asset to VideoCap in the files
 * directory, returning 1 when it copied and 0 when the copy already matched. Also checks how
 * DeviceUtil.getSdkVersion maps SDK_INT onto the builds 19, 21 and 23.
 */
package com.rd.sc.base.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void updateVideoCapCopiesTheAssetUntilTheCopyMatches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File videoCap = new File(app.getFilesDir(), "VideoCap");
        byte[] asset;
        try (InputStream in = app.getAssets().open("VideoCap21")) {
            asset = in.readAllBytes();
        }

        assertEquals(1, FileUtil.updateVideoCap(app));
        assertArrayEquals(asset, Files.readAllBytes(videoCap.toPath()));
        // A second call with an identical copy returns 0 and writes nothing.
        assertEquals(0, FileUtil.updateVideoCap(app));

        // Zeros of the same length keep the size unchanged, so the 1 that follows shows that
        // contents are compared and not only length.
        Files.write(videoCap.toPath(), new byte[asset.length]);
        assertEquals(1, FileUtil.updateVideoCap(app));
        assertArrayEquals(asset, Files.readAllBytes(videoCap.toPath()));
    }

    @Test
    public void sdkVersionsMapOntoTheVideoCapBuilds() {
        // SDK_INT is a shared static, so the real value is saved here and restored in finally.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // 22 maps to 21, and 20 with true maps to 19; at 35 the flag decides, giving 21 with
            // true but 23 with false.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
            assertEquals(21, DeviceUtil.getSdkVersion(false));
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
            assertEquals(19, DeviceUtil.getSdkVersion(true));
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
            assertEquals(21, DeviceUtil.getSdkVersion(true));
            assertEquals(23, DeviceUtil.getSdkVersion(false));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
