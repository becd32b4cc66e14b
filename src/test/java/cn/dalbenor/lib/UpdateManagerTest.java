/*
 * Runs UpdateManager.checkUpdate against a local StandInServer that serves the version XML and the
 * APK. It covers three cases: a newer version that is downloaded and opened, no newer version, and
 * a missing APK. The download test blocks System.exit with a SecurityManager and swallows the
 * resulting uncaught exception. tearDown removes both of these and stops the server.
 */
package cn.dalbenor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.dalbenor.stubs.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** UpdateManager, constructed as a calling app would, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * A new server for each test instance; each test starts it and sets what it serves.
     */
    final StandInServer server = new StandInServer();

    /** As a calling app makes it, with storage mounted to download into. */
    UpdateManager downloadingManager(Activity activity) {
        // The download needs mounted external storage to write into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A calling app's download layout: any layout with a ProgressBar (here a framework one).
        int layout = Resources.getSystem().getIdentifier("alert_dialog_progress_material", "layout", "android");
        return new UpdateManager(activity, server.versionXmlUrl(), activity.getPackageName(),
                "Update", "Installed %s, new %s", "Now", "Later", "Downloading", "Cancel", layout, android.R.id.progress);
    }

    @After
    public void tearDown() {
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        server.stop();
    }

    @Test
    public void checkUpdate_asksThenDownloadsTheApkWithProgressAndOpensIt() throws Exception {
        // The last byte is set, so a file of the right length that was never filled in would not
        // match.
        byte[] apk = new byte[10000];
        apk[9999] = 7;
        // Version code 2 with name 1.1, against the installed 1.0(1).
        server.start().setApk(2, "1.1", "FindIt", apk);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateManager manager = downloadingManager(activity);

        manager.checkUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Each %s is filled with a version name and its code in parentheses.
        assertEquals("Installed 1.0(1), new 1.1(2)", shadowOf(ask).getMessage().toString());

        // installApk ends the app with System.exit(0): stop it there.
        final CountDownLatch exited = new CountDownLatch(1);
        System.setSecurityManager(new SecurityManager() {
            // Allows every other check, so installing this manager and the rest of the run are not
            // refused.
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) {
                // Counts down before throwing, so the wait below sees the exit even though the
                // exception stops it.
                exited.countDown();
                throw new SecurityException("exit " + status);
            }
        });
        // The SecurityException from the blocked exit would otherwise reach the default handler of
        // the thread that called exit.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 10 s for the download to finish and reach the exit.
        assertTrue(exited.await(10, TimeUnit.SECONDS));

        AlertDialog download = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The bar must have reached at least 99 by the time the app tried to exit.
        assertTrue(((ProgressBar) download.findViewById(android.R.id.progress)).getProgress() >= 99);
        // The saved file name is built from the app name, the version name and the version code.
        File saved = new File(Environment.getExternalStorageDirectory(), "download/FindIt 1.1 (2).apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", open.getType());
        // The opened intent points at the file that was just checked.
        assertEquals(saved.getPath(), open.getData().getPath());
    }

    @Test
    public void checkUpdate_finishesWithoutAskingWhenNothingIsNewer() throws Exception {
        // Version code 1 equals the installed one, so nothing is newer.
        server.start().setApk(1, "1.0", "FindIt", new byte[1]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 0 for the layout and progress ids, since no download dialog is ever shown.
        UpdateManager manager = new UpdateManager(activity, server.versionXmlUrl(), activity.getPackageName(),
                "Update", "Installed %s, new %s", "Now", "Later", "Downloading", "Cancel", 0, 0);
        manager.checkUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.IsFinished());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checkUpdate_finishesWhenTheDownloadFails() throws Exception {
        server.start().setApk(2, "1.1", "FindIt", null); // the APK is missing: 404
        UpdateManager manager = downloadingManager(Robolectric.buildActivity(Activity.class).setup().get());
        manager.checkUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The failure happens off the test thread, so this polls up to 250 times at 20 ms, about 5
        // s.
        for (int i = 0; i < 250 && !manager.IsFinished(); i++) Thread.sleep(20);
        assertTrue(manager.IsFinished());
    }
}
