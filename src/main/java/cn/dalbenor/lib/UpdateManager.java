/*
 * Self-update flow for an installed package. checkUpdate fetches an XML version manifest, parses
 * it into a key map and compares its version code with the installed package's; if the server's
 * code is higher, it posts a confirm dialog to the main thread. Accepting opens a progress dialog
 * and starts a background thread that streams the APK to the external download folder, then
 * launches the system installer and exits the process. _isFinished is set when the flow ends
 * without an update, on refusal, on cancel, on errors, or when the thread finishes, so callers can
 * poll IsFinished.
 */
package cn.dalbenor.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

class UpdateManager {
    /**
     * These are the XML keys read by getServerVersionInfo; each newer key (version_code,
     * version_name, apk_url) falls back to an older one (version, name, url), while apk_name has
     * no fallback.
     */
    private static final String VERSION      = "version";
    private static final String NAME         = "name";
    private static final String URL          = "url";
    private static final String VERSION_CODE = "version_code";
    private static final String VERSION_NAME = "version_name";
    private static final String APK_URL      = "apk_url";
    private static final String APK_NAME     = "apk_name";
    
    private static final int    DOWNLOAD = 1;
    private static final int    DOWNLOAD_FINISH = 2;
    // 保存解析的数据
    HashMap<String, String>     mHashMap;
    // 下载保存路径
    private String              mSavePath;
    // 记录进度条数量
    private int                 progress;
    // 是否取消更新
    private boolean             cancelUpdate = false;

    private Context             mContext;
    // 下载dialog 进度条
    private ProgressBar         mProgress;
    private Dialog              mDownloadDialog;
    /**
     * The constructor arguments replace these defaults.
     */
    String                      _urlOfVersionXml = "http://update.example/download/apk/AppVersion.xml";
    String                      _packageName     = "cn.dalbenor.finditalarm";
    
    String    _askingAlert_title;
    String    _askingAlert_msg;
    String    _askingAlert_btn_updateNow;
    String    _askingAlert_btn_updateLater;

    String    _downloadingAlert_title;
    String    _downloadAlert_btn_cancel;
    int       _downloadingAlert_layout_resId;
    int       _downloadingAlert_progressCtl_resId;
    
    boolean   _isFinished = false;
    
    /**
     * checkUpdate fills both fields; the dialogs and the download read them to build the message
     * and the file name.
     */
    VersionInfo _localVersionInfo;
    VersionInfo _serverVersionInfo;

    public  boolean  IsFinished() { return _isFinished; }
    
    //开始
    public UpdateManager(Context context,
                         String urlOfVersionXml,
                         String packageName,
                         String askingAlert_title,
                         String askingAlert_msg,
                         String askingAlert_btn_updateNow,
                         String askingAlert_btn_updateLater,
                         String downloadingAlert_title,
                         String downloadAlert_btn_cancel,
                         int    downloadingAlert_layout_resId,
                         int    downloadingAlert_progressCtl_resId) {
        // Only stores values; nothing touches the network until checkUpdate runs.
        mContext    = context;
        _urlOfVersionXml = urlOfVersionXml;
        _packageName     = packageName;
        _askingAlert_title      = askingAlert_title;
        _askingAlert_msg        = askingAlert_msg;
        _askingAlert_btn_updateNow      = askingAlert_btn_updateNow;
        _askingAlert_btn_updateLater    = askingAlert_btn_updateLater;
        _downloadingAlert_title         = downloadingAlert_title;
        _downloadAlert_btn_cancel       = downloadAlert_btn_cancel;
        _downloadingAlert_layout_resId  = downloadingAlert_layout_resId;
        _downloadingAlert_progressCtl_resId = downloadingAlert_progressCtl_resId;
    }

    // 外部接口
    public void checkUpdate() {
        try {
            // The manifest is read with blocking network I/O on the calling thread; Android
            // rejects network access on the main thread with NetworkOnMainThreadException.
            _serverVersionInfo = getServerVersionInfo();
            
            _localVersionInfo = getLocalVersionInfo(mContext);
            //比较版本
            if(_serverVersionInfo._versionCode > _localVersionInfo._versionCode) {
                showNoticeDialog();
            } else {
                _isFinished = true;
            }
        } catch (Exception e) {
            _isFinished = true;
        }
        
    }

    /*
     * 从服务器获取xml并解析出版本信息
     */
    private VersionInfo getServerVersionInfo() {
        InputStream inputStream = null;
        try {
            // If opening fails, inputStream stays null and parsing is still attempted; any
            // exception from that is caught below.
            URL url = new URL(_urlOfVersionXml);
            // 根据URL打开连接
            inputStream = url.openStream();
        } catch (Exception e) {
            _isFinished = true;
            e.printStackTrace();
        }
       
        // 解析XML文件
        ParseXmlService       service = new ParseXmlService();
        try {
            mHashMap = service.parseXml(inputStream);
        } catch (Exception e) {
            _isFinished = true;
            e.printStackTrace();
        }
        
        // mHashMap is only overwritten when parseXml returns normally, so a failed fetch or parse
        // leaves any earlier map in place.
        if  (mHashMap != null) {
            //若存在
            VersionInfo result = new VersionInfo();
            if (mHashMap.containsKey(APK_NAME))      { result._apkName = mHashMap.get(APK_NAME); }
            else                                     { result._apkName = null;                   }
            // If neither version key exists, Integer.valueOf(null) throws NumberFormatException,
            // which checkUpdate catches.
            if (mHashMap.containsKey(VERSION_CODE))  { result._versionCode = Integer.valueOf(mHashMap.get(VERSION_CODE)); }
            else                                     { result._versionCode = Integer.valueOf(mHashMap.get(VERSION));      }
            if (mHashMap.containsKey(VERSION_NAME))  { result._versionName = mHashMap.get(VERSION_NAME); }
            else                                     { result._versionName = mHashMap.get(NAME);         }
            if (mHashMap.containsKey(APK_URL))       { result._apkUrl = mHashMap.get(APK_URL); }
            else                                     { result._apkUrl = mHashMap.get(URL);     } 
            return result;
        }
        
        return null;
    }

    /**
     * 获取当前客户端版本信息
     */
    private VersionInfo getLocalVersionInfo(Context context) {
        try {
            VersionInfo result = new VersionInfo();
            // Looks up _packageName rather than the context's own package; if that package is not
            // installed, the result is null.
            PackageInfo info = context.getPackageManager().getPackageInfo(_packageName, 0);
            result._apkName     = null;
            result._versionCode = info.versionCode;
            result._versionName = info.versionName;
            return result;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 显示更新对话框
    private void showNoticeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(_askingAlert_title);
        // _askingAlert_msg needs two %s slots: the installed version first, then the server's,
        // each shown as name(code), for example "1.0(3)" and "1.1(4)".
        builder.setMessage(String.format(_askingAlert_msg,
                                          _localVersionInfo._versionName + "(" + _localVersionInfo._versionCode + ")",
                                          _serverVersionInfo._versionName + "(" + _serverVersionInfo._versionCode + ")"));
        // 更新
        builder.setPositiveButton(_askingAlert_btn_updateNow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 显示下载对话框
                showDownloadDialog();
            }
        });
        // 稍后更新
        builder.setNegativeButton(_askingAlert_btn_updateLater, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                _isFinished = true;
            }
        });
        
        // Creating and showing the dialog is posted to the main looper, so it runs on the UI
        // thread whichever thread called checkUpdate.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Dialog noticeDialog = builder.create();
                noticeDialog.show();
            }
        });
    }

    // 显示下载进度对话框
    private void showDownloadDialog() {
        AlertDialog.Builder   builder       = new AlertDialog.Builder(mContext);
        builder.setTitle(_downloadingAlert_title);
        final LayoutInflater  inflater      = LayoutInflater.from(mContext);
        // The given layout must contain a ProgressBar with the given id; mProgress is then updated
        // from the download thread.
        View v = inflater.inflate(_downloadingAlert_layout_resId, null);
        //取得布局中的进度条
        mProgress = (ProgressBar) v.findViewById(_downloadingAlert_progressCtl_resId);
        builder.setView(v);
        // 下载取消
        builder.setNegativeButton(_downloadAlert_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //设置取消标志为true
                cancelUpdate = true;
                _isFinished = true;
            }
        });
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        // Reached from the notice dialog's click on the UI thread, so the transfer itself is
        // handed to a separate thread.
        downloadApk();
    }
    
    //下载
    private void downloadApk() {
        //下载地址
        String apkUrl      = _serverVersionInfo._apkUrl;
        // For example, apkName "App", versionName "1.2" and code 12 give "App 1.2 (12).apk"; a
        // missing apk_name yields "null 1.2 (12).apk".
        String saveFileName = String.format("%s %s (%d).apk", _serverVersionInfo._apkName,
                                                              _serverVersionInfo._versionName,
                                                              _serverVersionInfo._versionCode);
        downloadApkThread downloadApkThread = new downloadApkThread(apkUrl, saveFileName);
        downloadApkThread.start();
    }
    
    // 取得文件的线程
    private class downloadApkThread extends Thread {
        String _downloadUrl;
        String _saveFileName;
        
        public downloadApkThread(String downloadUrl, String saveFileName) {
            _downloadUrl = downloadUrl;
            _saveFileName= saveFileName;
        } // public downloadApkThread(String downloadUrl, String saveFileName) {
        
        @Override
        public void run() {
            try {
                // 判断SD卡是否已挂载
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // 获得存储卡的路径
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    // Stored on the outer object because installApk rebuilds the file path from
                    // it.
                    mSavePath     = sdpath + "download";
                    URL url       = new URL(_downloadUrl);
                    // 创建连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // 获取文件大小
                    int length = conn.getContentLength();
                    // 创建输入流
                    InputStream is = conn.getInputStream();
                    // Only the last directory level is created; mkdir does not create missing
                    // parents.
                    File file = new File(mSavePath);
                    // 判断文件目录是否存在
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    File apkFile = new File(mSavePath, _saveFileName);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    // count is the running total of bytes read and feeds the progress percentage.
                    int count = 0;
                    // 缓存
                    byte buf[] = new byte[1024];
                    // 写入到文件中
                    do {
                        // read returns -1 at end of stream; the running count drives the bar, so
                        // 512000 of 1024000 bytes gives 50.
                        int numread = is.read(buf);
                        count += numread;
                        // 计算进度条位置
                        progress = (int) (((float) count / length) * 100);
                        // 更新进度
                        mProgress.setProgress(progress);
                        // installApk exits the process once the installer is launched, so the
                        // lines after the loop run only on cancel, on an error, or when installApk
                        // returns because the file is missing.
                        if (numread <= 0) {
                            // 下载完成 - 将下载过的APK文件进行安装
                            installApk(_saveFileName);
                            break;
                        }
                        // 写入文件
                        fos.write(buf, 0, numread);
                    } while (!cancelUpdate);
                    // 点击取消就停止下载.
                    fos.close();
                    is.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached on cancel, on errors, when storage is not mounted, or when installApk
            // returned without launching the installer.
            _isFinished = true;
            mDownloadDialog.dismiss();
        } // public void run() {
    } // private class downloadApkThread extends Thread {

    /**
     * 下载完APK文件，安装
     */
    private void installApk(String saveFileName) {
        // mSavePath is set by the download thread before it calls this method.
        File apkfile = new File(mSavePath, saveFileName);
        if (!apkfile.exists()) { return; }
        // 通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
        // Ends the whole process right after handing off to the installer, so nothing after this
        // call in the download thread runs.
        System.exit(0);   //退出程序，返回值为0代表正常退出
    }
}
