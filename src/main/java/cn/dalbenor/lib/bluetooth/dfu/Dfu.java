/*
 * Checks a firmware web service for a newer image for one Bluetooth device, writes the returned
 * Base64 payload to a timestamped temp file, and hands that file to the Nordic DFU service for
 * upload. The static start builds a fresh instance, init registers the progress listener, and the
 * web service callback then either ends early or launches the DFU service. Library events are
 * translated into DfuStatus values for the caller's DfuEventHandler. On completion, abort or
 * error, the DFU notification is cancelled and the listener unregistered after a short delay. The
 * three fields are shared between the download callback and the listener, so init must run before
 * the update call.
 */
package cn.dalbenor.lib.bluetooth.dfu;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import cn.dalbenor.lib.PathHelper;
import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import cn.dalbenor.lib.network.WebServiceResultReceiver;
import cn.dalbenor.lib.network.Webservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Dfu
{
    static final String EXTRA_OPEN_DFU = "cn.dalbenor.lib.bluetooth.dfu.extra.open_dfu";

    /**
     * Set by init and cleared by release; the delayed cleanup in the listener reads it, so release
     * must run after that read.
     */
    Context _context;
    /**
     * Path of the temp payload; set only when the service returns data, and deleted in
     * onDfuCompleted.
     */
    String _filePath;
    /**
     * Assigned at the start of the update call; every listener callback forwards to it, so it must
     * be set before DFU events arrive.
     */
    DfuEventHandler _dfuEventHandler;

    public Dfu(){}

    /**
     * Each call creates its own Dfu and listener registration. The version and hardware arguments
     * are sent to the service, which decides whether a newer image exists.
     */
    public static void start(final Context context, final Activity mainActivity, final String tagMac, final String productName, final int firmwareVersion, final String hardwareModel, final int pcbVersion, final DfuEventHandler dfuEventHandler)
    {
        Dfu dfu = new Dfu();
        dfu.init(context, mainActivity);
        dfu.updateFirmwareIfNewVersionAvaible(tagMac, productName, firmwareVersion, hardwareModel, pcbVersion, dfuEventHandler);
    }

    void init(final Context context, final Activity mainActivity)
    {
        _context = context;
        NotificationActivity._mainActivity = mainActivity;
        // Registered before the service can start, so early connecting events reach the handler.
        DfuServiceListenerHelper.registerProgressListener(_context, mDfuProgressListener);
    }

    void release()
    {
        DfuServiceListenerHelper.unregisterProgressListener(_context, mDfuProgressListener);
        _context = null;
    }

    void updateFirmwareIfNewVersionAvaible(final String tagMac, final String productName, final int firmwareVersion, final String hardwareModel, final int pcbVersion, final DfuEventHandler dfuEventHandler)
    {
        // Must run before getRootFolder is used in the callback below.
        PathHelper.init(_context);
        _dfuEventHandler = dfuEventHandler;
        final String webServiceUrl = "http://ws.firmware.example/default.asmx?wsdl";
        // The trailing arguments alternate parameter name and value.
        Webservice.Call(_context, webServiceUrl, "GetFirmwareIfNewVersionAvaible",
                new WebServiceResultReceiver()
                {
                    @Override
                    public void onResult(String result)
                    {
                        // A null result is treated as "no newer version"; release runs here
                        // because no DFU events will follow to trigger it.
                        if (result == null)
                        {
                            dfuEventHandler.onDfuProgress(tagMac, DfuStatus.Stopped_NoNewVersion, 0);
                            release();
                            return;
                        }
                        final String folderPath = PathHelper.getRootFolder() + "/system/tmp/local/";
                        // The timestamp keeps names distinct; a time of 12345 gives folderPath +
                        // "TData_12345.dat".
                        _filePath =  folderPath + "TData_" + System.currentTimeMillis() + ".dat";
                        PathHelper.ensureFolderExist(folderPath);
                        File file = new File(_filePath);
                        // Delete then create leaves an empty file. An IOException is only logged;
                        // a real write failure is raised by the stream below and reported as
                        // DfuFailed.
                        try {
                            file.delete();
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try
                        {
                            // Malformed Base64 throws IllegalArgumentException, which the outer
                            // catch turns into DfuFailed.
                            byte[] data = Base64.decode(result, Base64.DEFAULT);
                            try (FileOutputStream stream = new FileOutputStream(file))
                            {
                                stream.write(data);
                            }
                            // 100 here means the download finished; upload progress restarts
                            // through UploadingProgressChanged.
                            dfuEventHandler.onDfuProgress(tagMac, DfuStatus.FileDownloaded, 100);

                            // The bond is not kept, so the device is not left paired with the
                            // phone after the update.
                            DfuServiceInitiator starter = new DfuServiceInitiator(tagMac)
                                    .setDeviceName(productName)
                                    .setKeepBond(false);
                            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                            // The decoded payload is passed to the library as a DFU zip package.
                            starter.setZip(_filePath);
                            // From here on, progress comes only through mDfuProgressListener,
                            // which does the cleanup.
                            starter.start(_context, DfuService.class);
                        }
                        catch (Exception e)
                        {
                            // Any failure before the service starts ends the run here, with
                            // release, since no listener event will follow.
                            e.printStackTrace();
                            dfuEventHandler.onDfuProgress(tagMac, DfuStatus.DfuFailed, 0);
                            release();
                        }
                    }
                },
                "uid", "demo_user",
                "pwd", "<PASSWORD>",
                "productName", productName,
                "firmwareVersion", String.valueOf(firmwareVersion),
                "hardwareModel", hardwareModel,
                "pcbVersion", String.valueOf(pcbVersion));
    }

    // handle DFU process event
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter()
    {
        @Override
        public void onDeviceConnecting(final String deviceAddress)
        {
            _dfuEventHandler.onDfuProgress(deviceAddress, DfuStatus.Connecting, 0);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress)
        {
            _dfuEventHandler.onDfuProgress(deviceAddress, DfuStatus.ProcessStarting, 0);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress)
        {
            _dfuEventHandler.onDfuProgress(deviceAddress, DfuStatus.EnablingDfuMode, 0);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress)
        {
            _dfuEventHandler.onDfuProgress(deviceAddress, DfuStatus.ValidatingFirmware, 0);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress)
        {
            _dfuEventHandler.onDfuProgress(deviceAddress, DfuStatus.Disconnecting, 0);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress)
        {
            // The temp file is removed only on success; the abort and error paths leave it in
            // place.
            _dfuEventHandler.onDfuProgress(deviceAddress, DfuStatus.DfuCompleted, 100);
            File file = new File(_filePath);
            if (file.exists())
            {
                file.delete();
            }
            // Handler() binds to the current thread's Looper. After 200 ms the library's
            // notification is cancelled, and release comes last because it nulls the _context read
            // just before.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    final NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                    release();
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(final String deviceAddress)
        {
            // Reported with 0 percent; the cleanup mirrors onDfuCompleted but keeps the temp file.
            _dfuEventHandler.onDfuProgress(deviceAddress, DfuStatus.DfuAborted, 0);
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    final NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                    release();
                }
            }, 200);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal)
        {
            // Only percent is forwarded; speed and part counts are dropped.
            _dfuEventHandler.onDfuProgress(deviceAddress, DfuStatus.UploadingProgressChanged, percent);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message)
        {
            // The error code, type and message are not passed on; the handler sees only DfuFailed
            // with 0.
            _dfuEventHandler.onDfuProgress(deviceAddress, DfuStatus.DfuFailed, 0);
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    final NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                    release();
                }
            }, 200);
        }
    };
}
