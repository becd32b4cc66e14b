package cn.dalbenor.lib.bluetooth;

/**
 * A tag found by a scan (isScanned true, tag set) or not seen any more (isScanned false, tag null).
 */
public class TagScanEvent {
    public boolean isScanned;
    public String tagMac;
    /**
     * Check isScanned before using tag, which is null for a tag no longer seen.
     */
    public Tag tag;
}
