/*
 * Reflection helpers that look up the public createBond and removeBond methods on the device's
 * runtime class and invoke them with no arguments, returning their boolean result. Lookup or
 * invocation errors are not caught and reach the caller through throws Exception.
 * printClassAllMethodAndField reads a class's public methods and fields and prints the stack trace
 * of any exception it meets.
 */
package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class BluetoothHelper {

    public static boolean createBond(BluetoothDevice rBtDevice) throws Exception {
        boolean success = false;

        Class<? extends BluetoothDevice> donorClass = rBtDevice.getClass();
        Method createBondMethod = donorClass.getMethod("createBond");

        if (createBondMethod != null) {
            // The Object returned by invoke is cast to Boolean and unboxed into success.
            success = (Boolean) createBondMethod.invoke(rBtDevice);
        }

        return success;
    }

    /**
     * Same pattern for removeBond.
     */
    public static boolean removeBond(BluetoothDevice rBtDevice) throws Exception {
        boolean success = false;

        Class<? extends BluetoothDevice> donorClass = rBtDevice.getClass();
        Method removeBondMethod = donorClass.getMethod("removeBond");

        if (removeBondMethod != null) {
            success = (Boolean) removeBondMethod.invoke(rBtDevice);
        }

        return success;
    }

    public static void printClassAllMethodAndField(Class<?> c)
    {
        try{

            // 遍历所有的函数method（不做输出）
            Method[] methods = c.getMethods();

            for(int i=0;i<methods.length;i++)
            {
            }

            // 遍历所有的字段属性field（不做输出）
            Field[] fields = c.getFields();
            for(int i=0;i<fields.length;i++)
            {
            }
        }catch(SecurityException e){
            e.printStackTrace();
        }catch(IllegalArgumentException ex){
            ex.printStackTrace();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

}
