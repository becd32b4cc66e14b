package cn.dalbenor.finditalarm.data;

import android.graphics.Color;

/**
 * Keys of the intent extras and of the Settings values, the ring names, and shared colours.
 */
public class Const {
    // intent extras
    public static final String KEY_DEVICES_MAC = "KEY_DEVICES_MAC";
    public static final String KEY_DEVICES_NAME = "KEY_DEVICES_NAME";

    // Settings keys
    public static final String KEY_MAP_CHOOSE = "KEY_MAP_CHOOSE";
    public static final String KEY_TAG_BUTTON_FUNCTION = "KEY_TAG_BUTTON_FUNCTION";
    public static final String KEY_VIBRATE = "KEY_VIBRATE";
    public static final String KEY_CONNECT_PHONE_ALARM = "KEY_CONNECT_PHONE_ALARM";
    public static final String KEY_ALARM_TIME = "KEY_ALARM_TIME";
    public static final String KEY_SAFE_DISTANCE = "KEY_SAFE_DISTANCE";
    public static final String KEY_RING_NAME = "KEY_RING_NAME";
    public static final String KEY_IS_PRINT_LOG = "KEY_IS_PRINT_LOG";

    // Ring names: shown as they are in the ring list and stored in the settings table.
    // Utils.getRingResId maps Ring01..Ring04 to R.raw.ring01..ring04.
    public static final String Ring01 = "Ring01";
    /**
     * Ring names are stored as text, so renaming one leaves values stored earlier unmatched.
     */
    public static final String Ring02 = "Ring02";
    public static final String Ring03 = "Ring03";
    public static final String Ring04 = "Ring04";
    /**
     * Stored as "Mute", unlike the Ring names, whose text equals their constant names.
     */
    public static final String RingMute = "Mute";
    /**
     * RingDefault is Ring01 itself, so comparing by value treats the two alike.
     */
    public static final String RingDefault = Ring01;
    // Mute has no sound resource; 0 is never a valid resource id.
    public static final int RingMute_ResId = 0;

    public static final int Color_WarningText = Color.RED;
}
