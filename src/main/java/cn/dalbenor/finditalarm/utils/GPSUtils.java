/*
 * Declares a public utility class with no members.
 */
package cn.dalbenor.finditalarm.utils;

public class GPSUtils {
}
