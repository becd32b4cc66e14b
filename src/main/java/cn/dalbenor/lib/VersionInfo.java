/*
 * Plain holder for an APK name, URL, version name and numeric version code.
 */
package cn.dalbenor.lib;

class VersionInfo {
    public String _apkName;
    public String _apkUrl;
    public String _versionName;
    public int _versionCode;
}
