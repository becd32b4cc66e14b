/*
 * Runs a discovery screen that scans for nearby tags not yet saved and lists them with a running
 * count. onTagScanStatusChanged only queues scan events. A Timer fires every 2 seconds after a
 * 1-second delay and posts a task to the main thread, which applies the queued events to _devices
 * through dealWithTagScanEvent, empties the queue and refreshes the list. onResume starts scanning
 * and the timer, onPause stops both, and the search button toggles between StartScan and StopScan.
 */
package cn.dalbenor.finditalarm.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.adpter.Adapter_searchList;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.widget.RadarView;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_addTag extends Activity_base implements View.OnClickListener {
    final String TAG = "Activity_addTag";
    TextView tv_start_search, tv_search_number;
    RelativeLayout rl_notice_start, rl_notice_end;
    Button btn_search;
    RadarView _radarView;
    Adapter_searchList _adapter_tags = null;
    ListView mLvDevices;
    Context mContext = this;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Tags shown in the list. The list is passed to the adapter in initView and redrawn through
     * notifyDataSetChanged after each batch of events.
     */
    List<DeviceInfo> _devices = new ArrayList<>();
    /**
     * Events received since the last timer tick. They are read and cleared only inside the task
     * posted to the main thread.
     */
    ArrayList<TagScanEvent> _tagScanEvents = new ArrayList<>();
    Timer _timer_refreshListDisplay;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initView();
        _radarView.setViewSize(this, 180);
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            tv_start_search.setEnabled(true);
        } else {
            tv_start_search.setEnabled(false);
        }
    }

    void initView() {
        tv_start_search = findViewById(R.id.tv_start_search);
        tv_search_number = findViewById(R.id.tv_search_number);
        rl_notice_start = findViewById(R.id.rl_notice_start);
        rl_notice_end = findViewById(R.id.rl_notice_end);
        btn_search = findViewById(R.id.btn_search);
        _radarView = findViewById(R.id.rv_radar_view);
        _radarView.setDirection(-1);
        mLvDevices = findViewById(R.id.listview);
        _adapter_tags = new Adapter_searchList(_devices, mContext);
        mLvDevices.setAdapter(_adapter_tags);
        btn_search = findViewById(R.id.btn_search);
        btn_search.setOnClickListener(this);
        tv_search_number.setText(String.valueOf(_devices.size()));
        findViewById(R.id.rl_right).setOnClickListener(this);
        findViewById(R.id.rl_addtag_back).setOnClickListener(this);
    }

    @Override
    public void onTagScanStatusChanged(TagScanEvent event){
        // Only queues the event. The list changes in the timer's main-thread task, so a burst of
        // events within one 2-second period costs a single redraw.
        _tagScanEvents.add(event);
    }

    @Override
    protected void onResume(){
        super.onResume();
        StartScan();

        // A new Timer is created on every resume, because onPause cancels and drops the previous
        // one, and a cancelled java.util.Timer cannot schedule new tasks.
        _timer_refreshListDisplay = new Timer();
        _timer_refreshListDisplay.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own thread, so the work that touches views
                // and the adapter is posted to the main looper.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        for(TagScanEvent event:_tagScanEvents)
                            dealWithTagScanEvent(event);
                        _tagScanEvents.clear();
                        _adapter_tags.notifyDataSetChanged();
                    }
                });
            }
        }, 1000, 2000);
    }

    /**
     * Keeps _devices free of duplicate MACs and of tags that DBTable_MyTags already holds. For
     * example, a scanned event for a new MAC adds one entry with the default display name and sets
     * the count to the new size. A lost event for that MAC removes every matching entry, and the
     * iterator is what makes removal during the loop allowed.
     */
    void dealWithTagScanEvent(TagScanEvent event){
        if(event.isScanned){
            if(DBTable_MyTags.exist(event.tagMac))
                return;
            boolean isExist=false;
            for(DeviceInfo d:_devices){
                if(d._mac.equals(event.tagMac)) {
                    isExist = true;
                    break;
                }
            }
            if(!isExist)
            {
                String strName = BT.getTagDefaultDisplayName();
                DeviceInfo info = new DeviceInfo(event.tagMac, strName, true);
                _devices.add(info);
                tv_search_number.setText(String.valueOf(_devices.size()));
            }
        }else{
            for(Iterator<DeviceInfo> i = _devices.iterator(); i.hasNext();){
                DeviceInfo device = i.next();
                if(device._mac.equals(event.tagMac)){
                    i.remove();
                    tv_search_number.setText(String.valueOf(_devices.size()));
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        StopScan();
        _timer_refreshListDisplay.cancel();
        _timer_refreshListDisplay = null;
    }

    void StartScan(){
        btn_search.setText(mContext.getResources().getString(R.string.add_tag_btn_search_stop));
        btn_search.setBackgroundResource(R.drawable.outer_radius02);
        btn_search.setTextColor(Color.BLACK);
        _radarView.start();
        rl_notice_start.setVisibility(View.GONE);
        rl_notice_end.setVisibility(View.VISIBLE);
        // 60*60*1000 ms is one hour of scan time. The period arguments 1000 and 0 replace the 3000
        // and 5000 that StopScan sets.
        BT.appendTimeLengthToScan(60*60*1000);
        BT.setScanPeriodTimeLength(1000, 0);
        BT.forceScanNow();
    }
    void StopScan(){
        btn_search.setText(mContext.getResources().getString(R.string.add_tag_btn_search_start));
        btn_search.setBackgroundResource(R.drawable.outer_radius);
        btn_search.setTextColor(Color.WHITE);
        _radarView.stop();
        rl_notice_start.setVisibility(View.VISIBLE);
        rl_notice_end.setVisibility(View.GONE);
        // Sets the scan time to zero and restores the 3000/5000 period values, undoing what
        // StartScan set.
        BT.setTimeLengthToScan(0);
        BT.setScanPeriodTimeLength(3000, 5000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                // StopScan shows the start notice and StartScan hides it. Its visibility therefore
                // tells whether a scan is running and decides which way the button toggles.
                if (rl_notice_start.getVisibility() == View.VISIBLE) {
                    StartScan();
                } else {
                    StopScan();
                }
                break;
            case R.id.rl_right:
                finish();
                break;
            case R.id.rl_addtag_back:
                finish();
                break;
        }
    }
}
