package cn.dalbenor.lib.bluetooth;

class UUIDHelper {

    /**
     * Drops the dashes and braces, so "12345678-9abc-..." and "{123456789abc...}" give the same
     * 32 hex digits. A null uuid gives "".
     */
    static String formatShort(String uuid) {
        if (uuid == null)
            return "";

        // trim comes last, so spaces outside the braces go too; case is kept here.
        return uuid.replace("-", "").replace("{", "").replace("}", "").trim();
    }

    // compares ignoring case and format
    static boolean equalUUID(String uuid1, String uuid2) {
        // Hex digits may come in either case, so case is ignored here.
        return formatShort(uuid1).equalsIgnoreCase(formatShort(uuid2));
    }
}
