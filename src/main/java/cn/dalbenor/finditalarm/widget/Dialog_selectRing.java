/*
 * Shows a dialog that lists five ring names, preselects the ring stored for one tag, and on OK
 * writes the chosen ring back to that tag's settings row and into a caller-supplied TextView. The
 * constructor builds everything: it fills _ringNames, reads the stored ring through
 * DBTable_Settings.getFirst, and hands both to Adapter_ringList. onClick later reads the adapter's
 * _selectedRingName. Both buttons stop Mp3 playback before dismissing.
 */
package cn.dalbenor.finditalarm.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.adpter.Adapter_ringList;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.data.DeviceSettingInfo;
import cn.dalbenor.finditalarm.db.DBTable_Settings;
import cn.dalbenor.finditalarm.utils.Mp3;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择铃声对话框
 */
public class Dialog_selectRing extends Dialog implements View.OnClickListener {
    private Adapter_ringList _adapterRingList = null;//listview的adapter
    private List<String> _ringNames = new ArrayList<>();
    private String _tagMac;
    private TextView _tvRingName;

    public TextView get_tvRingName() {
        return _tvRingName;
    }

    public void set_tvRingName(TextView _tvRingName) {
        this._tvRingName = _tvRingName;
    }

    public Dialog_selectRing(Context context, int theme, String tagMac) {
        // The theme argument is not passed on, so the dialog always uses
        // R.style.public_dialog_style.
        super(context, R.style.public_dialog_style);
        _tagMac = tagMac;
        setContentView(R.layout.dialog_select_ringings);
        ListView lv_rings = (ListView) this
                .findViewById(R.id.lv_rings);
        //取消和确定button
        this.findViewById(R.id.rl_cancel).setOnClickListener(this);
        this.findViewById(R.id.rl_ok).setOnClickListener(this);
        //初始化铃声列表
        initRingNameList();
        // Falls back to Const.Ring01 when the tag has no settings row; otherwise the stored
        // _alertSound replaces it.
        String ringName = Const.Ring01;
        DeviceSettingInfo setting = DBTable_Settings.getFirst(_tagMac);
        if(setting != null)
        {
            ringName = setting._alertSound;//获取该tag已经设置的铃声

        }
        //初始化listview
        _adapterRingList = new Adapter_ringList(_ringNames, ringName,
                context);
        //设置adapter
        lv_rings.setAdapter(_adapterRingList);
        //更新数据并重新填充listview
        _adapterRingList.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(true);
        this.getWindow().setGravity(Gravity.CENTER);
    }

    //初始化数组
    private void initRingNameList() {

        //清空数组
        _ringNames.clear();
        // The array order is the order the rows appear in the list; clearing first keeps a
        // repeated call from duplicating entries.
        String[] ringsNameArray = new String[]{Const.Ring01, Const.Ring02,
                Const.Ring03, Const.Ring04, Const.RingMute};
        for (String s : ringsNameArray) {
            _ringNames.add(s);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
    }

    //调整dialog大小
    public void settingDialogPostion(Activity activity) {
        // Sizes the window from the default display, for example 1080x1920 gives 864 wide and 1152
        // high; position is left to the gravity set in onCreate.
        Window window = this.getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        Point point = new Point(0, 0);
        display.getSize(point);
        //调整宽度
        lp.width = (int) (point.x * 0.8);
        lp.height = (int) (point.y * 0.6);
        window.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_cancel:
                Mp3.stop();
                dismiss();
                break;

            case R.id.rl_ok://点击ok
                DeviceSettingInfo setting = DBTable_Settings.getFirst(_tagMac);
                // Without a settings row nothing is stored, but the TextView below still shows the
                // selection.
                if(setting != null) {
                    setting._alertSound = _adapterRingList._selectedRingName;
                    DBTable_Settings.update(setting);
                }
                // _tvRingName must have been set through set_tvRingName before OK is pressed,
                // since it is used here without a null check.
                _tvRingName.setText(_adapterRingList._selectedRingName);
                Mp3.stop();
                dismiss();
                break;
        }
    }
}
