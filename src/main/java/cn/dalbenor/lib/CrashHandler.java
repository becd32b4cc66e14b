/*
 * Crash reporter that takes over the process-wide default uncaught-exception handler. register
 * saves the handler installed before it and puts this singleton in its place. On a crash,
 * uncaughtException writes a log file with package version details and stack traces, shows the
 * file path in a toast, waits, and then hands the exception to the saved handler.
 */
package cn.dalbenor.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler     sInstance = null;
    private static Object           lock = new Object();
    private Context                 _appContext;
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    private CrashHandler(Context context) {
        _appContext = context;
    }

    public static CrashHandler getInstance(Context context) {
        if (sInstance == null) {
            synchronized (lock) {
                // Double-checked locking means only the first caller's context is kept; contexts
                // passed in later calls are ignored.
                if (sInstance == null) { sInstance = new CrashHandler(context); }
            }
        }
        return sInstance;
    }

    public void register() {
        // The handler saved here is the one uncaughtException delegates to at the end, so register
        // must run before this class handles any crash.
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        //写入崩溃日志
        final String filename = cacheLog(ex);

        //Toast显示内容
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A Toast needs a Looper on the thread that shows it, so a fresh thread prepares
                // and runs its own instead of relying on the crashing thread.
                Looper.prepare();
                if  (filename != null) {
                    Toast.makeText(_appContext, "CRASH FILE : " + filename, Toast.LENGTH_SHORT).show();
                }
                Looper.loop();
            }
        }).start();

        try {
            // Gives the toast about two seconds to appear before control passes to the saved
            // handler.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mDefaultExceptionHandler.uncaughtException(thread, ex);
    }

    private String cacheLog(Throwable ex) {
        if  (ex == null) { return null; }

        StringBuilder sb = new StringBuilder();
        try {
            PackageInfo pi = _appContext.getPackageManager().getPackageInfo(_appContext.getPackageName(), 0);
            sb.append("packname:" + pi.packageName + "\n");
            sb.append("versionname:" + pi.versionName + "\n");
            sb.append("versioncode:" + pi.versionCode + "\n");
        } catch (Exception e) {

        }

        StringWriter  writer      = new StringWriter();
        PrintWriter   printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        // Walks the cause chain and appends each cause's trace after the top-level trace.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        long   timetamp   = System.currentTimeMillis();
        String timeString = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA).format(new Date(System.currentTimeMillis()));
        // A second-resolution timestamp plus epoch milliseconds, as in
        // crash-<yyyy-MM-dd-HH-mm-ss>-<millis>.log.txt, so two crashes within the same second
        // still get different names.
        String fileName   = "crash-" + timeString + "-" + timetamp + ".log.txt";

        File file = new File(PathHelper.getLogFolderPath(), fileName);
        try{
            if (!file.exists()) { file.createNewFile(); }
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(sb.toString().getBytes());
            fos.close();
            // The absolute path returned here is what the toast shows; a null return on write
            // failure means no toast appears.
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
