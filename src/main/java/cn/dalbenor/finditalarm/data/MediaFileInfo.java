package cn.dalbenor.finditalarm.data;

/**
 * One recorded media file as shown in the recording lists: its date, path, display name and
 * length text.
 */
public class MediaFileInfo {
    String _date;
    String _path;
    String _name;
    String _time;

    /**
     * All four values are kept as given, with no check. The length arrives as display text, not as
     * a number.
     */
    public MediaFileInfo(String date, String path, String name, String time) {
        _date = date;
        _path = path;
        _name = name;
        _time = time;
    }

    public String getName() {
        return _name;
    }

    public String getTime() {
        return _time;
    }

    public String getDates() {
        return _date;
    }

    public String getPath() {
        return _path;
    }
}
