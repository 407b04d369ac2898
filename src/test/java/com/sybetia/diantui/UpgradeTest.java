/*
 * Follows an upgrade from menu item 5 to the download. The steps are the version check against the
 * backend's latestVersion, the notes page, the start of UpdateService and its DownloadManager
 * request, then the completion broadcast for a file that is not this app's package. That file is
 * refused with a toast and the service stops itself.
 */
package com.sybetia.diantui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;

/** Version upgrade: menu item 5 checks the version, UpgradeVersion starts UpdateService, which downloads. */
public class UpgradeTest extends AppTest {

    @Test
    public void newerVersionIsShownAndDownloadedElseAlreadyNewest() throws Exception {
        WebActivity home = loggedIn(registered(1, "studentdegree=1"));
        // With 1.0 on the backend, the check reports already newest and opens nothing. The version
        // is raised to 1.1 only afterwards, for the next check.
        backend.latestVersion = "1.0";
        MenuTest.click(home, 5);
        backend.latestVersion = "1.1";
        assertEquals(text(R.string.already_newest), toast());
        assertNull(shadowOf(home).getNextStartedActivity());

        MenuTest.click(home, 5);
        View page = next(home).getWindow().getDecorView();
        // The notes page shows the backend's notes with each || turned into a line break.
        assertEquals(backend.latestNotes.replace("||", "\n"), ((TextView) find(page, "info")).getText().toString());
        find(page, "ensure_update").performClick();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());

        // The service is built by hand from the recorded intent. Its download request is queued
        // off the main thread, hence until.
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE));
        until(() -> downloads.getRequestCount() == 1);
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(MenuTest.BASE + "Version/apk/num/1.1", shadowOf(request).getUri().toString());
        assertEquals(text(R.string.begin_download), toast());
        // The offered version is saved as version_num.
        assertEquals("1.1", service.getSharedPreferences("info", 0).getString("version_num", null));

        // the download is not this app's package: refused, nothing installed
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        // A file that is no package is written where the download was to go.
        Files.write(apk.toPath(), "not this app".getBytes());
        service.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        assertEquals(text(R.string.fail_download), toast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
