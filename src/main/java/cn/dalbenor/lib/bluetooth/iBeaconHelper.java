/*
 * Parses raw advertising bytes into an iBeacon. It looks for a marker at offsets 2 to 5, then
 * reads the UUID, major, minor and TX power at fixed distances from that offset. Two other byte
 * patterns produce a beacon with placeholder fields, and anything else returns null.
 */
package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothDevice;

import cn.dalbenor.lib.ConvertEx;

class iBeaconHelper {

    static iBeacon fromScanData(BluetoothDevice device, int rssi, byte[] scanD) {
        // The farthest byte read is idx+24 with idx at most 5, which is byte 29, so 30 bytes is
        // the minimum length.
        if(scanD.length < 30)
            return null;

        boolean isiBeacon = false;
        int idx = 2;
        // search the iBeacon prefix (0x02 0x15) near the start of the scan record
        while( idx<=5) {
            // At each offset the prefix test runs first, so it wins over the other two patterns at
            // the same offset.
            if (((scanD[idx+2]&0xFF) == 0x02) && ((scanD[idx+3]&0xFF) == 0x15)) {
                isiBeacon = true;
                break;
            }

            if ( (scanD[idx]&0xFF) == 0x2D && (scanD[idx+1]&0xFF) == 0x24 &&
                 (scanD[idx+2]&0xFF) == 0xBF && (scanD[idx+3]&0xFF) == 0x16) {
                // Only the placeholder fields are set here; RSSI, MAC and name stay unset and the
                // device argument is not used.
                iBeacon ibeacon = new iBeacon();
                ibeacon._major = 0;
                ibeacon._minor = 0;
                ibeacon._uuid  = "00000000-0000-0000-0000-000000000000";
                ibeacon._txPower = (byte) (0xc9) ;
                return ibeacon;
            }

            if ( (scanD[idx]&0xFF) == 0xAD && (scanD[idx+1]&0xFF) == 0x77 &&
                    (scanD[idx+2]&0xFF) == 0x00 && (scanD[idx+3]&0xFF) == 0xC6) {
                iBeacon ibeacon = new iBeacon();
                ibeacon._major = 0;
                ibeacon._minor = 0;
                ibeacon._uuid  = "00000000-0000-0000-0000-000000000000";
                ibeacon._txPower = (byte) (0xc9) ;
                return ibeacon;
            }

            idx++;
        }
        if(!isiBeacon)
            return null;

        iBeacon ibeacon = new iBeacon();
        // Major and minor are big-endian; e.g. bytes 0x01 0x02 give 1*256+2 = 258.
        ibeacon._major = (scanD[idx+20] & 0xFF)*256 +  (scanD[idx+21] & 0xFF);
        ibeacon._minor = (scanD[idx+22] & 0xFF)*256 +  (scanD[idx+23] & 0xFF);
        ibeacon._txPower = scanD[idx+24];
        ibeacon._rssiNew = rssi;

        byte[] u = new byte[16];
        // The 16 UUID bytes start right after the two-byte prefix.
        System.arraycopy(scanD, idx+4, u, 0, 16);
        String uuid_tmp = ConvertEx.bytesToHexString(u);
        // The hex string is split 8-4-4-4-12 into the usual hyphenated UUID form.
        ibeacon._uuid =
                uuid_tmp.substring(0,8) + "-" +
                uuid_tmp.substring(8,12) + "-" +
                uuid_tmp.substring(12,16) + "-" +
                uuid_tmp.substring(16,20) + "-" +
                uuid_tmp.substring(20,32);

        // Without a device, the MAC and name are left unset.
        if (device!=null) {
            ibeacon._mac = device.getAddress();
            ibeacon._name = device.getName();
        }

        return ibeacon;
    }


}
