/*
 * Declares an empty class with no fields or methods.
 */
package cn.dalbenor.finditalarm.utils;

public class TagDetailPageUtils {
}
