/*
 * Holds a device's MAC address, its display name and whether it should raise alerts.
 */
package cn.dalbenor.finditalarm.data;

public class DeviceInfo {
	public DeviceInfo(){
		
	}
	public DeviceInfo(String mac,String name,boolean needAlert){
		
		_mac=mac;
		_name=name;
		_needAlert=needAlert;
	}
	public String _mac;
	public String _name;
	public boolean _needAlert;
}
