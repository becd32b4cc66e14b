/*
 * Holds what is known about one Eddystone beacon, keyed by its MAC: URL, UID and TLM temperature
 * fields, the advertised measured power, and the last two RSSI readings. fromScanData turns one
 * raw scan record into a fresh instance holding only the fields of that frame type, and
 * EddystoneMgr merges such instances into a stored one. -255 marks values not yet known.
 */
package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothDevice;

import cn.dalbenor.lib.ConvertEx;

import java.util.Arrays;

public class Eddystone {
    /**
     * The merge in EddystoneMgr skips values equal to -255, so a frame without this value keeps
     * the stored one.
     */
    public int _appMeasuredRssi = -255; // 无效值：-255
    public float _temperatureOfIC = -255; // 无效值：-255.0
    public String _uidNamespace;  // eg. C3401986373668617364
    public String _uidInstance; // eg. 380341111349

    public String _urlType; // eg. https or http
    public String _url; // eg. https://www.google.com

    public String _mac;

    public int _rssiNew = -255;
    public int _rssiOld = -255;

    /**
     * Integer division truncates toward zero: -61 and -64 give -125 / 2 = -62.
     */
    public synchronized int getAverageRssi() {
        return (_rssiNew + _rssiOld) / 2;
    }

    /**
     * Starts at creation time, so the first updateLatestScanedTime measures from construction.
     */
    long _miliSecTimeOfLatestScaned = System.currentTimeMillis();
    long _interval_ms = 1000;

    Eddystone(String mac) {
        _mac = mac;
    }

    // static
    static Eddystone fromScanData(BluetoothDevice device, int rssi, byte[] scanResult) {

        // 广播头须为：02 01 06 03 03 AA FE xx 16 AA FE
        if ( (scanResult[0]!=0x02) || scanResult[1]!=0x01 || scanResult[2]!=0x06 || scanResult[3]!=0x03 || scanResult[4]!=0x03 || scanResult[5]!=(byte)0xAA || scanResult[6]!=(byte)0xFE  ||
                scanResult[8]!=0x16 || scanResult[9]!=(byte)0xAA || scanResult[10]!=(byte)0xFE  )
        {
            // These checks read offsets 0 to 11, so the record needs at least 12 bytes, and a UID
            // frame needs 29.
            return null;
        }

        Eddystone e = new Eddystone(device.getAddress());
        e._rssiNew = rssi;
        e._rssiOld = rssi;

        if (scanResult[11] == 0x10) { // eddy url
            // the frame ends where its length byte (offset 7) says, not at the end of the record
            e._url = ConvertEx.bytesToCharString_1byte1Char(Arrays.copyOf(scanResult, 8 + (scanResult[7] & 0xFF)), 14).trim();
            // A signed byte, so 0xEB is stored as -21.
            e._appMeasuredRssi = scanResult[12];

            if ( scanResult[13] == 0x01 ) {
                e._urlType = "https";
            } else if(scanResult[13] == 0x02) {
                e._urlType = "http";
            }

        }
        else if (scanResult[11] == 0x00) { // eddy uid
            e._uidNamespace = "";
            e._uidInstance = "";
            e._uidNamespace = ConvertEx.bytesToHexString(scanResult, 13, 10);
            e._uidInstance = ConvertEx.bytesToHexString(scanResult, 23, 6);
        } else if (scanResult[11] == 0x20) { // eddy tlm data
            // 温度：电池电压之后的两字节，有符号 8.8 定点数
            e._temperatureOfIC = (short) ((scanResult[15] << 8) | (scanResult[16] & 0xFF)) / 256f;
        }

        return e;
    }

    void updateLatestScanedTime(long currentMiliSec) {
        _interval_ms = currentMiliSec - _miliSecTimeOfLatestScaned;
        _miliSecTimeOfLatestScaned = currentMiliSec;
    }

    public long getInterval_ms( ) {
        return _interval_ms;
    }

    synchronized void updateRssi(int rssi) {
        _rssiOld = _rssiNew;
        _rssiNew = rssi;
    }
}
