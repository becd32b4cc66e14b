/*
 * Pairs an alert dialog with the reason it was shown: phone search, leaving the safe range, or a
 * lost connection.
 */
package cn.dalbenor.finditalarm.data;

import android.app.AlertDialog;

public class DeviceAlarmInfo {
	public enum AlertDialogType{
		ForLookForPhone,
		ForOutSafeRange,
		ForLostConnection
	}
	public AlertDialog _alertDialog;
	public AlertDialogType _alertDialogType;
	public DeviceAlarmInfo(AlertDialog mAlertDialog,AlertDialogType type){
		_alertDialog=mAlertDialog;
		_alertDialogType=type;
	}
}
