/*
 * Drives the Bluetooth work as a state machine on a java.util.Timer that calls run every 50 ms. It
 * makes sure the adapter is on, adds the phone's GATT service once, scans, connects the tags that
 * need it, sends queued data, waits, and loops back. Each state measures its own time in ticks of
 * _timerCountOfState, while _timerCountOfAppRunning counts all handled ticks and paces RSSI reads
 * of connected tags. init must be called once with the BTClass before anything else, since it sets
 * _bt and starts the timer. Outgoing data comes from the shared BTSendingTaskMgr queue.
 */
package cn.dalbenor.lib.bluetooth;

import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class BTThread extends TimerTask {

    // 启动蓝牙 ---> 扫描一段时间 ---> 连接标签 ---> 发送数据

    final long TIMER_INTERVAL_MS = 50;

    /**
     * Set by init; run reads its adapter, tag manager and scan calls on each tick.
     */
    BTClass _bt;

    // 时间单位：毫秒
    long m_scanningPeriodLength_ms = 3000;  // 按次扫描时，扫描时间长度
    /**
     * Only when this is above 0 does the Scanning state also stop after m_scanningPeriodLength_ms;
     * it is also how long ScanningInterval waits, 3000 ms being 60 ticks.
     */
    long m_scanningIntervalLength_ms = 3000;  // 按次扫描时，间隔时间长度
    final long SENDING_PERIOD_LEN = 500;  // 每轮发送数据的时间长度，发不完也得换
    /**
     * Ticks spent in the current state, zeroed only when the state really changes; stateCountMS in
     * run is this times 50.
     */
    long _timerCountOfState = 0;  // timer 触发次数
    /**
     * Every path through run that gets past the skip check adds one here exactly once, so appMS
     * grows by 50 per handled tick.
     */
    long _timerCountOfAppRunning = 0;
    enum State {
        CheckingBluetoothStatus,
        TurningOnBluetooth,
        AddingServiceToMobileGatt,
        Scanning,
        Connecting,
        SendingData,
        ScanningInterval,
    }
    State _state;
    Timer _timer;

    /*****************************************************************
     * 在 "连接标签" 阶段逐个连接标签期间，跳过其间触发的timer事件
     *****************************************************************/
    boolean _skipTimerEventBecauseConnectingMultiTags = false;


    // 正数：表示：剩余时间不为0；-1：表示：不停的扫；0：表示：剩余时间为0，不再扫了
    long _timeRemainedForScanning = 0;


    // 需定期读取RSSI值
    String _lastTagMacToReadRssi = null;
    /**
     * Round-robin over the connected tags. If the last tag is gone from the list, it returns and
     * records the first tag, so the cycle restarts from there.
     */
    String getNextTagMacToReedRssi() {
        List<Tag> connectedTags = _bt._tagMgr.getConnectedTagsWhoNeedReadRssi();

        if (connectedTags.size() == 0) {
            return null;
        }

        if (_lastTagMacToReadRssi == null ) {
            _lastTagMacToReadRssi = connectedTags.get(0)._mac;
            return _lastTagMacToReadRssi;
        }

        for (int i = 0; i < connectedTags.size(); i++) {
            Tag t = connectedTags.get(i);
            if (t._mac.equalsIgnoreCase(_lastTagMacToReadRssi)) {
                // 取上次读取rssi值的标签的下一个，到末尾则从头开始
                i++;
                // Worked case: with tags a, b, c and b read last, this returns c; with c read
                // last, i becomes 3 and the cycle wraps to a.
                if (i >= connectedTags.size()) {
                    _lastTagMacToReadRssi = connectedTags.get(0)._mac;
                    return _lastTagMacToReadRssi;
                } else {
                    _lastTagMacToReadRssi = connectedTags.get(i)._mac;
                    return _lastTagMacToReadRssi;
                }
            }
        }
        _lastTagMacToReadRssi = connectedTags.get(0)._mac;
        return _lastTagMacToReadRssi;
    }

    /**
     * Calling with the current state does nothing, so forceScanNow during Scanning keeps the
     * elapsed scan time rather than restarting it.
     */
    void setState_resetStateTimerCount(State state) {
        if (_state != state) {
            _state = state;
            _timerCountOfState = 0;
        }
    }

    public void forceScanNow() {
        setState_resetStateTimerCount(State.Scanning);
    }

    public void run() {

        // Set only around the connect loop in the Connecting state.
        if (_skipTimerEventBecauseConnectingMultiTags) {
            return;
        }

        // A state entered in this tick starts from count 0 on the next tick, since
        // setState_resetStateTimerCount zeroes the count and the early returns skip its increment.
        long stateCountMS = _timerCountOfState * TIMER_INTERVAL_MS;
        long appMS = _timerCountOfAppRunning * TIMER_INTERVAL_MS;

        // 每500毫秒轮流读取一个已连接标签的RSSI
        if (appMS % 500 == 0) {
            // Reached when appMS is a multiple of 500, so every 10th handled tick, reading one tag
            // at a time in rotation.
            String nextTagMacToReedRssi = getNextTagMacToReedRssi();
            if (nextTagMacToReedRssi != null) {
                Tag t = _bt.getTag(nextTagMacToReedRssi);
                if (t != null) {
                    if (t._gatt != null) {
                        t._gatt.readRemoteRssi();
                    }
                }
            }
        }

        // The check fires on the first tick in this state, at count 0, and again every 600 ticks
        // while _bt._adapter stays null.
        if ( _state == State.CheckingBluetoothStatus) {

            // 每30秒检测一下蓝牙状态，如果被关的话，就打开它！
            if ( stateCountMS % 30000 == 0 && _bt._adapter != null ) {

                if (_bt._adapter.isEnabled()==false) {
                    // 未开启蓝牙，需开启！
                    _bt._adapter.enable();
                    // enable only asks for the switch; TurningOnBluetooth then polls isEnabled.
                    setState_resetStateTimerCount(State.TurningOnBluetooth);
                } else {
                    // 已开启蓝牙
                    setState_resetStateTimerCount(State.Scanning);
                }

                _timerCountOfAppRunning++;
                return;
            }
        } else if (_state == State.TurningOnBluetooth) {
            // 等待已开启了蓝牙
            if ( stateCountMS % 500 == 0 && _bt._adapter != null && _bt._adapter.isEnabled() == true ) {

                // 已开启蓝牙，进入下一状态
                setState_resetStateTimerCount(State.AddingServiceToMobileGatt);

                // Reached when a poll on every 10th tick finds the adapter enabled; until then the
                // state does not change.
                _timerCountOfAppRunning++;
                return;
            }
        } else if (_state == State.AddingServiceToMobileGatt) {
            // 此处在state切换时，只执行一次
            if (stateCountMS == 0) {
                // Runs only at count 0; whether it succeeds or fails, the next state is Scanning.
                if (!_bt.addServiceToMobileGatt()) {
                    Log.d("DalbenorLog", "手机添加服务到gatt。。。失败 ！！！");
                }
                setState_resetStateTimerCount(State.Scanning);
                _timerCountOfAppRunning++;
                return;
            }
        } else if (_state == State.Scanning) {

            // _timeRemainedForScanning：0时立马停止扫，跳到下一状态；-1始终扫； >0 则剩几时停止扫描，并跳到下一状态
            if (_timeRemainedForScanning <= 0 && _timeRemainedForScanning != -1) {
                // 扫描已完成(或者被命令停止扫描)
                if (_bt.isScanning()) {
                    // _timeRemainedForScanning starts at 0, so unless another value is set
                    // Scanning hands over to Connecting on its first tick.
                    _bt.stopScan();
                }
                setState_resetStateTimerCount(State.Connecting);
                _timerCountOfAppRunning++;
                return;
            } else {
                // 扫描尚未完成
                if (!_bt.isScanning()) {
                    // With -1 or a positive remainder the scan is started if it is not running.
                    _bt.startScan();
                }
            }

            // 剩余扫描时间，减去timer周期
            if (_timeRemainedForScanning > 0) {
                // Example: 120 ms left becomes 70, then 20, then clamps to 0, and the next tick
                // moves on.
                _timeRemainedForScanning -= TIMER_INTERVAL_MS;
                if (_timeRemainedForScanning < 0)
                    _timeRemainedForScanning = 0;
            }

            // 为间隔扫描处理：检查通过间隔扫描的计时是否完成
            if (m_scanningIntervalLength_ms>0 && stateCountMS >= m_scanningPeriodLength_ms) {
                // 超时后结束扫描
                if (_bt.isScanning()) {
                    // With the defaults this caps each scan at 3000 ms, 60 ticks, even when the
                    // remainder is -1.
                    _bt.stopScan();
                }
                setState_resetStateTimerCount(State.Connecting);
                _timerCountOfAppRunning++;
                return;
            }

        } else if (_state == State.Connecting) {
            // Each tag costs a 200 ms sleep inside this tick; with fixed-rate scheduling the
            // delayed ticks then run back to back to catch up.
            _skipTimerEventBecauseConnectingMultiTags = true;
            for ( Tag t: _bt._tagMgr.getTagsWhoNeedConnectButDisconnectedNow()) {
                _bt.doConnectTagOnce(t._mac);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            _skipTimerEventBecauseConnectingMultiTags = false;

            setState_resetStateTimerCount(State.SendingData);

            _timerCountOfAppRunning++;
            return;

        } else if (_state == State.SendingData) {

            // 总时间到
            if (stateCountMS >= SENDING_PERIOD_LEN) {
                // Sending lasts at most 500 ms, 10 ticks, then goes back to Scanning with any
                // tasks left in the queue.
                setState_resetStateTimerCount(State.Scanning);
                _timerCountOfAppRunning++;
                return;
            }

            // 定时发送
            if (appMS%TIMER_INTERVAL_MS == 0) {
                // Walks from the head: a task whose tag is not connected keeps its place, and the
                // first task of a connected tag is sent, so each tag's tasks go in order.
                BTSendingTaskMgr.sharedInstance()._indexOfTask = 0;
                BTSendingTask t = BTSendingTaskMgr.sharedInstance().getCurrentTask();
                while (t != null && !BT.isTagConnected(t._tagMac)) {
                    BTSendingTaskMgr.sharedInstance()._indexOfTask++;
                    t = BTSendingTaskMgr.sharedInstance().getCurrentTask();
                }
                // At most one task is sent per tick. Example: with a task for tag X not connected
                // at index 0 and one for connected tag Y at index 1, Y's task is sent and removed
                // and X's stays at the head.
                if (t != null) { // its tag is connected
                    _bt.sendBytesToTag(t._tagMac, t._data);
                    BTSendingTaskMgr.sharedInstance().removeCurrentTask();
                }
            }

            // An empty queue ends sending early and goes to ScanningInterval instead of Scanning.
            if ( BTSendingTaskMgr.sharedInstance().getTaskCount() == 0 ) {
                setState_resetStateTimerCount(State.ScanningInterval);
                _timerCountOfAppRunning++;
                return;
            }

        } else if (_state == State.ScanningInterval) {

            // After the wait, CheckingBluetoothStatus checks at once on its count 0 and normally
            // returns to Scanning.
            if ( stateCountMS >= m_scanningIntervalLength_ms ) {
                setState_resetStateTimerCount(State.CheckingBluetoothStatus);
                _timerCountOfAppRunning++;
                return;
            }
        }

        // Reached only by ticks that do not change the state.
        _timerCountOfState++;
        _timerCountOfAppRunning++;
    }

    public void init(BTClass bt) {
        _bt = bt;

        // Starts in TurningOnBluetooth, so the first ticks poll isEnabled without calling enable.
        _state = State.TurningOnBluetooth;

        // Guards against scheduling this TimerTask twice; the first run happens at once, then
        // every 50 ms.
        if (_timer == null) {
            _timer = new Timer();
            _timer.scheduleAtFixedRate(this, 0, TIMER_INTERVAL_MS);
        }
    }

}
