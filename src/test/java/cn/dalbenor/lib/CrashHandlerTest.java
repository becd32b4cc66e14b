/*
 * Checks that the registered crash handler writes a crash- file into the log folder and then hands
 * the same exception to the handler that was the default before registering. tearDown clears the
 * default handler, so later tests do not inherit the lambda or the crash handler.
 */
package cn.dalbenor.lib;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** An uncaught exception is written into the log folder, then passed on to Android's handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void uncaughtException_writesItsLogIntoTheLogFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android's own default handler (it would kill the process), as it is when the app registers.
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        // Must come after the lambda is installed, so the crash handler finds it as the handler to
        // pass on to.
        CrashHandler.getInstance(app).register();

        final IllegalStateException crash = new IllegalStateException("tag list broke");
        Thread thread = new Thread(() -> { throw crash; });
        thread.start();
        // The thread ends only after the uncaught handler has returned, so the log exists once
        // join returns; the 20 s timeout keeps a hang from blocking the run.
        thread.join(20000);

        File[] logs = new File(PathHelper.getLogFolderPath()).listFiles();
        // Exactly one file, so the folder holds only this crash.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("crash-"));
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.startsWith("packname:" + app.getPackageName()));
        assertTrue(log, log.contains("IllegalStateException: tag list broke"));
        assertEquals(1, passedOn.size());
        // The same object, not a wrapped or copied exception.
        assertSame(crash, passedOn.get(0));
    }
}
