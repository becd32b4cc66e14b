package cn.dalbenor.lib;

import android.content.Context;

import java.io.File;

/**
 * The app's folders, under its external files dir (internal files dir when there is none). The
 * paths have no trailing '/', and each folder is made when its path is asked for.
 */
public class PathHelper {
    private static String _rootFolder;

    /**
     * Must run before any getter; until then _rootFolder is null and every path starts with
     * "null/".
     */
    public static void init(Context context) {
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available.
        if (root == null) {
            root = context.getFilesDir();
        }
        _rootFolder = root.getAbsolutePath();
    }

    public static String getRootFolder() {
        return _rootFolder;
    }

    public static void ensureFolderExist(String folderPath) {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            // mkdirs also makes missing parents, so the root folder itself is made with the first
            // subfolder.
            folder.mkdirs();
        }
    }

    private static String getSubFolderPath(String name) {
        // The root has no trailing '/', so the separator is added here.
        String path = _rootFolder + "/" + name;
        ensureFolderExist(path);
        return path;
    }

    public static String getLogFolderPath()           { return getSubFolderPath("Log"); }
    public static String getPhotoFolderPath()         { return getSubFolderPath("Photo"); }
    public static String getRecordedAudioFolderPath() { return getSubFolderPath("RecordedAudio"); }
    public static String getIconFolderPath()          { return getSubFolderPath("Icon"); }
    public static String getRecordedVideoFolderPath() { return getSubFolderPath("RecordedVideo"); }
}
