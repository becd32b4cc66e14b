/*
 * Orders devices by their tags' newest RSSI, lowest first: -70 against -50 gives -20, so the -70
 * device sorts first.
 */
package cn.dalbenor.finditalarm.data;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Tag;

import java.util.Comparator;

public class TagSignalComparator implements Comparator<DeviceInfo> {

	@Override
	public int compare(DeviceInfo d1, DeviceInfo d2) {
		Tag t1 = BT.getTag(d1._mac);
		Tag t2 = BT.getTag(d2._mac);
		
		return t1.getRssiNew() - t2.getRssiNew();
	}

}
