/*
 * Records when and where a device was lost: its MAC, a timestamp, coordinates and an address.
 * Helpers format the time and resolve a display name.
 */
package cn.dalbenor.finditalarm.data;

import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.lib.bluetooth.BT;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LostInfo {
	public LostInfo()
	{
		
	}
	public LostInfo(String mac,long timeTick,double lat,double lng,String addr)
	{
		_mac = mac;
		_timeTick = timeTick;
		_lat = lat;
		_lng = lng;
		_addr = addr;
	}
	
	public Date getTime()
	{
		// _timeTick is read as milliseconds since the epoch.
		return new Date(_timeTick);
	}
	
	public String getTimeHMS()
	{
		// This is a twelve-hour clock with an AM/PM marker, so 14:05 shows as 02:05 PM in an
		// English locale.
		SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa");
		return formatter.format(getTime());
	}
	
	public String getDate()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		return formatter.format(getTime());
	}
	
	public String getName()
	{
		// Uses the stored tag name for this MAC, or the default tag name when no record exists.
		DeviceInfo di = DBTable_MyTags.getFirst(_mac);
		if (di != null)
		{
			return di._name;
		}
		else
		{
			return BT.getTagDefaultDisplayName();
		}
	}
	public String _mac;
	public long _timeTick;
	public double _lat;
	public double _lng;
	public String _addr;
	
	public boolean isShowTag = false;
}
