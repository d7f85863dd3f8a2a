/*
 * Checks the self-update flow: launching Login makes the app query the test backend and find
 * version 2, which it downloads into files/update and hands to the installer as a VIEW intent with
 * the package-archive type. The wait consumes the application's started intents and keeps the
 * first VIEW one, until the file on disk is as long as the backend's package. The full bytes are
 * compared afterwards.
 */
package com.torrelin.flowscan;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends BackendTestBase {

    @Test
    public void newerVersionIsDownloadedWholeAndHandedToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Login.class).setup();
        File apk = new File(app.getFilesDir(), "update/com.torrelin.flowscan-2.apk");
        Intent[] installer = new Intent[1];
        waitFor(() -> {
            // Intents other than VIEW, such as a permission request, are consumed and ignored.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                installer[0] = next;
            }
            return installer[0] != null && apk.length() == backend.updatePackage().length;
        });
        assertEquals("发现新版本 2，正在下载", ShadowToast.getTextOfLatestToast());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertArrayEquals(backend.updatePackage(), Files.readAllBytes(apk.toPath()));
    }
}
