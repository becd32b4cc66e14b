package cn.dalbenor.lib.bluetooth;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

/******************************************************************************************************
 * 待发送到标签的数据任务队列（单例）
 ******************************************************************************************************/

class BTSendingTaskMgr {

    /**
     * One shared queue holds the tasks for all tags. The timer thread reads and removes them in
     * SendingData, and callers add them from other threads, so the queue's methods hold its lock.
     */
    static BTSendingTaskMgr _instance = null;

    public volatile ArrayList<BTSendingTask> _tasks = new ArrayList<BTSendingTask>();

    int _indexOfTask = 0;

    /**
     * Lazy creation under the class lock, so two threads making the first call at once get the
     * same instance.
     */
    public static synchronized BTSendingTaskMgr sharedInstance() {
        if(_instance == null) {
            _instance = new BTSendingTaskMgr();
        }
        return _instance;
    }

    public synchronized void addTask(String tagMac, byte[] data) {
        BTSendingTask t = new BTSendingTask();
        t._tagMac = tagMac;
        t._data = data;
        t._isSentSuccessfully = false;

        _tasks.add(t);
    }

    /**
     * If the encoding fails, an empty payload is still queued for the tag, so the task count rises
     * either way.
     */
    public void addTask(String tagMac, String json) {
        byte[] data = new byte[0];
        try {
            data = json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        addTask(tagMac, data);
    }

    /**
     * Takes a snapshot and empties the queue under the lock, so no task is added between the
     * clone and the clear.
     */
    public synchronized ArrayList<BTSendingTask> getAllTasks() {
        ArrayList<BTSendingTask> r = (ArrayList<BTSendingTask>)_tasks.clone();
        clearAllTasks();
        return r;
    }

    public synchronized int getTaskCount() {
        return _tasks.size();
    }

    public synchronized BTSendingTask getTask(int index) {
        if (index >= 0 && index < _tasks.size() ) {
            return _tasks.get(index);
        }
        return null;
    }

    public synchronized boolean hasSendingTask() {
        return _tasks.size() > 0;
    }

    public BTSendingTask getCurrentTask() {
        return getTask(_indexOfTask);
    }

    /**
     * The index stays where it is. The next task moves into this slot, so repeated calls walk the
     * queue from the front.
     */
    public synchronized void removeCurrentTask() {
        if(_indexOfTask >= 0 && _indexOfTask < _tasks.size() ) {
            _tasks.remove(_indexOfTask);
        }
    }

    /**
     * Any step past either end wraps to 0, not to the far end. With 3 tasks at index 2, a move of
     * +1 gives 0, and a move of -5 also gives 0.
     */
    public void moveIndex(int move) {
        _indexOfTask += move;
        if(_indexOfTask >= _tasks.size()) {
            _indexOfTask = 0;
        } else if(_indexOfTask < 0) {
            _indexOfTask = 0;
        }
    }

    public synchronized void clearAllTasks() {
        _tasks.clear();
    }

    public synchronized void removeTasksByTargetMac(String tagMac) {
        Iterator<BTSendingTask> i = _tasks.iterator();
        while (i.hasNext()) {
            BTSendingTask bst = i.next();
            if (bst != null) {
                // Null entries are skipped, but a task added with a null mac throws here.
                if (bst._tagMac.equalsIgnoreCase(tagMac)) {
                    i.remove();
                }
            }
        }
    }

}
