package cn.dalbenor.lib.bluetooth;

// one piece of data queued in BTSendingTaskMgr for a tag
class BTSendingTask {
    String _tagMac;
    byte[] _data;
    /**
     * Starts false; set only once the data has been written to _tagMac.
     */
    boolean _isSentSuccessfully = false;
}
