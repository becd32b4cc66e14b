/*
 * Three integer message levels: 1 info, 2 warning, 3 error.
 */
package cn.dalbenor.finditalarm.utils;

public class PopMessageCst {

    public static final int info = 1;
    public static final int warning = 2;
    public static final int error = 3;
}
