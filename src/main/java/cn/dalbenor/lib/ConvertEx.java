/*
 * Static conversion helpers: metre/foot scaling, copying a list of boxed bytes into a primitive
 * array, rendering bytes as hex, as decimal digits or as one char per byte, joining strings with a
 * separator, and parsing an int without throwing. The methods share no state and each can be
 * called on its own.
 */
package cn.dalbenor.lib;

import java.util.ArrayList;
import java.util.List;

public class    ConvertEx {
    static double   FEET_PER_METER  = 3.2808399200439453;
    public  static  String          KEY             = "123321";
    
    //单位转换
    public static double MeterToFeet(double meter) { return meter * FEET_PER_METER; }
    /**
     * Inverse of MeterToFeet with the same factor, so 10 feet gives about 3.048 metres.
     */
    public static double FeetToMeter(double feet)  { return feet  / FEET_PER_METER; }
    
    public static byte[]    ByteList_To_byteArray(ArrayList<Byte> byteList) {
        if (byteList == null) { return null; }
        return ByteList_To_byteArray(byteList, 0, byteList.size());
    }

    public static byte[]    ByteList_To_byteArray(ArrayList<Byte> byteList, int offsetIndex) {
        if (byteList == null) { return null; }
        // Copies from offsetIndex to the end of the list; an offset at or past the end makes the
        // three-argument overload return null.
        return ByteList_To_byteArray(byteList, offsetIndex, byteList.size() - offsetIndex);
    }

    public static byte[]    ByteList_To_byteArray(ArrayList<Byte> byteList, int offsetIndex, int length) {
        if (byteList == null ||
            offsetIndex < 0 || offsetIndex >= byteList.size()) {
            return null;
        }

        // The array is sized by length, not by what remains in the list, so slots past the list
        // end stay zero: a 3-element list with offset 1 and length 4 gives [b1, b2, 0, 0].
        byte[] rtn = new byte[length];
        for (int i = 0; i < rtn.length; i++) {
            int index = offsetIndex + i;
            if (index >= byteList.size()) { break; }
            rtn[i] = byteList.get(index);
        }

        return rtn;
    }
    
    public  static  String  bytesToHexString(byte[] bytesToConvert, int index, int length) {
        int i;
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        // Null or empty input gives null rather than an empty string.
        if (bytesToConvert == null || bytesToConvert.length <= 0) { return null; }
        for (i = index; i < index + length; i++) {
            // Masking with 0xFF maps the signed byte onto 0..255, and the padding keeps two digits
            // per byte, so -1 becomes "ff" and 10 becomes "0a".
            stmp = Integer.toHexString(bytesToConvert[i] & 0xFF);
            sb.append((stmp.length() < 2) ? "0" : "").append(stmp);
        }
        
        return sb.toString();
    }
    
    public  static  String  bytesToHexString(byte[] bytesToConvert) {
        return bytesToHexString(bytesToConvert, 0, bytesToConvert.length);
    }

    public  static  String  StringListToString(List<String> strings, String token) {
        String temp = "";
        
        for (int i = 0; i < strings.size(); i++) {
            temp += strings.get(i);
            // The token goes only between items, so ["a","b","c"] with "," gives "a,b,c", and an
            // empty list gives an empty string.
            if  (i < strings.size() - 1) { temp += token; }
        }
        
        return temp;
    } // public  static  String  StringListToString(List<String> strings, String token) {

    public  static  byte[]      ByteListTobyteArray(ArrayList<Byte> byteList) {
        byte[] res = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i ++) {
            res[i] = byteList.get(i);
        }
        return res;
    }

    public static String bytesToCharString_1byte1Char(byte[] bytesToConvert, int startIndex) {
        StringBuilder asciiResult = new StringBuilder(10);//初始缓冲区10，不够再增加

        // Each byte from startIndex becomes the char with the same 0..255 code, so 0x41 gives 'A'
        // and 0xE9 gives 'é'.
        for (int i = startIndex; i < bytesToConvert.length; i++)
        {
            //将每一个字符追加
            asciiResult.append((char) (bytesToConvert[i] & 0xFF));
        }
        return asciiResult.toString();
    }
    
    //仅用byte数组的前两个byte把值转为1个char
    public static char byteToChar_2byteTo1Char(byte[] bytesToConvert)
    {
        short b0 = (short)bytesToConvert[0];
        short b1 = (short)bytesToConvert[1];
        // Big-endian: the first byte is the high half, so {0x12, 0x34} yields the char U+1234; any
        // bytes after the first two are ignored.
        short value = (short)(((b0 & 0xFF) << 8) |  (b1 & 0xFF));
        return (char)value;
    }

    public static String bytesToCharString_1byte1Char(byte[] bytesToConvert){
        return bytesToCharString_1byte1Char(bytesToConvert, 0);
    }

    public  static  String bytesToString(byte[] bytesToConvert, int startIndex) {
        int i;
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        if (bytesToConvert == null || bytesToConvert.length <= 0) { return null; }
        for (i = startIndex; i < bytesToConvert.length; i++){
            stmp = Integer.toString((bytesToConvert[i] & 0xFF));
            // Each byte is written in decimal, padded to at least two digits, with no separator:
            // {5, 200} gives "05200".
            sb.append((stmp.length() < 2) ? "0" : "").append(stmp);
        }

        return sb.toString();
    }

    public  static  String bytesToString(byte[] bytesToConvert){
        return bytesToString(bytesToConvert, 0);
    }

    //string转int
    public static Integer  stringToInt(String val){
        Integer a = null;
        try {
            // parseInt throws NumberFormatException on null or non-numeric text; the empty catch
            // swallows it, so the caller gets null instead.
            a = Integer.parseInt(val);
        } catch (Exception e){

        }
        return a;
    }
    
}
