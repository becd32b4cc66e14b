package cn.dalbenor.lib.bluetooth.dfu;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.dalbenor.stubs.StandInServer;
import no.nordicsemi.android.dfu.DfuBaseService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Dfu.start asks the firmware web service (the stand-in, through the HTTP proxy properties). */
@RunWith(RobolectricTestRunner.class)
public class DfuTest {
    static final String MAC = "C0:11:22:33:44:55";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<String>();
    final DfuEventHandler handler = (mac, status, progress) -> events.add(mac + " " + status + " " + progress);
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        System.setProperty("http.proxyHost", server.host());
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("http.nonProxyHosts", "");
        // Clearing started services means getNextStartedService returns only what this test
        // starts.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // The proxy properties apply to the whole JVM, so they are cleared before the server
        // stops, which keeps later tests from using a stopped proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.stop();
    }

    /**
     * Starts the update and polls up to 500 times at 20 ms, about 10 seconds, for the first event.
     * It idles the main looper on each poll so the Dfu's posted callbacks can run. On timeout it
     * returns without error, and the caller's assertion fails instead.
     */
    private void startAndWait(int firmwareVersion) throws InterruptedException {
        Dfu.start(app, null, MAC, "KeyFinder", firmwareVersion, "KF-1", 2, handler);
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Imitates a progress broadcast from the DFU service for MAC, then idles the main looper so
     * the registered receiver handles it before the method returns.
     */
    private void progressBroadcast(int progress) {
        Intent intent = new Intent(DfuBaseService.BROADCAST_PROGRESS);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC);
        intent.putExtra(DfuBaseService.EXTRA_DATA, progress);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start_savesNewerFirmwareStartsDfuServiceAndReportsItsProgress() throws Exception {
        byte[] firmware = {0x50, 0x4b, 3, 4, 9, 8, 7};
        server.setFirmware(7, firmware);
        // Tag version 6 is below the served 7, so the firmware is downloaded and reported as
        // FileDownloaded 100 before the service starts.
        startAndWait(6);
        assertEquals("[" + MAC + " FileDownloaded 100]", events.toString());

        Intent dfu = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(MAC, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        File file = new File(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // The saved file holds exactly the bytes the server returned.
        assertArrayEquals(firmware, Files.readAllBytes(file.toPath()));

        // The service's broadcasts reach the caller as DfuStatus; completion removes the file.
        progressBroadcast(42);
        // PROGRESS_COMPLETED maps to DfuCompleted with progress 100, and the saved file is
        // deleted.
        progressBroadcast(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(MAC + " UploadingProgressChanged 42", events.get(1));
        assertEquals(MAC + " DfuCompleted 100", events.get(2));
        assertFalse(file.exists());

        // Once ended, the Dfu hears no more DFU events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Advancing the looper 200 ms first lets anything the Dfu posts after completion run; this
        // later broadcast of 50 must then add no event.
        progressBroadcast(50);
        assertEquals(3, events.size());
    }

    @Test
    public void start_reportsNoNewVersion_whenTheTagIsUpToDate_thenHearsNoDfuEvents() throws Exception {
        server.setFirmware(7, new byte[] {1, 2});
        // Tag version 7 equals the served version, so nothing is downloaded and no service is
        // started.
        startAndWait(7);
        assertEquals("[" + MAC + " Stopped_NoNewVersion 0]", events.toString());
        assertNull(shadowOf(app).getNextStartedService());

        // A broadcast for the same address is still ignored once the Dfu has stopped.
        progressBroadcast(42);
        assertEquals("[" + MAC + " Stopped_NoNewVersion 0]", events.toString());
    }

    @Test
    public void start_reportsAFailedUpload() throws Exception {
        server.setFirmware(7, new byte[] {0x50, 0x4b, 3, 4});
        startAndWait(6);
        Intent error = new Intent(DfuBaseService.BROADCAST_ERROR);
        error.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC);
        // A disconnection error of type other is reported as DfuFailed with progress 0, right
        // after the download event.
        error.putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED);
        error.putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER);
        LocalBroadcastManager.getInstance(app).sendBroadcast(error);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[" + MAC + " FileDownloaded 100, " + MAC + " DfuFailed 0]", events.toString());
    }
}
