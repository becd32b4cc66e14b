/*
 * Keeps a process-wide, in-memory map of whether each tag MAC is in range. A MAC that was never
 * set reads as out of range.
 */
package cn.dalbenor.finditalarm.data;

import java.util.HashMap;

public class TagRangeStatus {
	private static HashMap<String,Boolean> isTagInRange=new HashMap<String, Boolean>();
	public static boolean isTagInRange(String mac){
		if (isTagInRange.containsKey(mac))
			return isTagInRange.get(mac);
		else 
			return false;
	}
	public static void setTagInRange(String mac,boolean inRange){
		isTagInRange.put(mac, inRange);
	}
}
