/*
 * Lets the user pick one of two map providers, stored as "GaodeMap" or "GoogleMap" under
 * Const.KEY_MAP_CHOOSE in Settings. onCreate runs initView before initMap because initMap sets
 * visibility on the check-mark views that initView looks up. Tapping a provider row only moves the
 * check mark and flips _currentSelectedMapIsGoogleMap; nothing is stored until OK. OK writes the
 * choice, notifies the optional close listener and dismisses, while cancel dismisses without
 * writing.
 */
package cn.dalbenor.finditalarm.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.utils.Settings;

public class Dialog_select_map extends Dialog implements View.OnClickListener {

    private OnDialogSelectMapCloseListener _dialogSelectMapCloseListener;
    private ImageView _ivGaodeGou,_ivGoogleGou;
    /**
     * Starts false, so when the stored value matches neither key, pressing OK without tapping a
     * row saves "GaodeMap".
     */
    private boolean _currentSelectedMapIsGoogleMap;//当前选择的地图是否是谷歌地图

    public Dialog_select_map(Context context, OnDialogSelectMapCloseListener l, int themeResId) {
        super(context, themeResId);
        _dialogSelectMapCloseListener = l;

        View rootView = LayoutInflater.from(context).inflate(
                R.layout.dialog_select_map, null);
        //设置dialog layout
        setContentView(rootView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(true);//true点击外部可以取消dialog
        // 将属性设置给窗体
        this.getWindow().setGravity(Gravity.CENTER);

        initView();
        initMap();
    }

    /**
     * 初始化地图选择
     */
    private void initMap() {
        // The "UnknownMap" default matches no case, so on a first run no check mark is changed and
        // the flag keeps its false default.
        String selectedMap = Settings.get(Const.KEY_MAP_CHOOSE,"UnknownMap");
        switch (selectedMap) {
            case "GaodeMap":
                _ivGaodeGou.setVisibility(View.VISIBLE);
                _ivGoogleGou.setVisibility(View.GONE);
                _currentSelectedMapIsGoogleMap = false;
                break;
            case "GoogleMap":
                _ivGoogleGou.setVisibility(View.VISIBLE);
                _ivGaodeGou.setVisibility(View.GONE);
                _currentSelectedMapIsGoogleMap = true;
                break;
        }
    }

    //初始化控件
    private void initView(){
        //为确定、取消、高德地图和谷歌地图添加点击事件
        findViewById(R.id.rl_select_map_ok).setOnClickListener(this);
        findViewById(R.id.rl_select_map_cancel).setOnClickListener(this);

        findViewById(R.id.rl_select_map_gaode).setOnClickListener(this);
        findViewById(R.id.rl_select_map_google).setOnClickListener(this);

        _ivGaodeGou = (ImageView) findViewById(R.id.iv_selectMap_gaode_gou);
        _ivGoogleGou = (ImageView) findViewById(R.id.iv_selectMap_google_gou);
    }

    /**
     * 调整dialog的大小
     * @param activity Activity
     */
    public void settingDialogPostion(Activity activity) {
        Window window = this.getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        Point point = new Point(0,0);
        display.getSize(point);
        //调整宽度
        lp.width = (int) (point.x * 0.85);
        window.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_select_map_cancel://点击取消
                dismiss();
                break;
            case R.id.rl_select_map_ok://点击ok
                if(_currentSelectedMapIsGoogleMap)
                {
                    Settings.set(Const.KEY_MAP_CHOOSE,"GoogleMap");
                }else{
                    Settings.set(Const.KEY_MAP_CHOOSE,"GaodeMap");
                }
                // The listener is optional and runs after the new value is written, so it can read
                // the updated setting.
                if(_dialogSelectMapCloseListener != null)
                    _dialogSelectMapCloseListener.dialogCloseListener();

                dismiss();
                break;

            case R.id.rl_select_map_gaode://点击高德地图
                _ivGaodeGou.setVisibility(View.VISIBLE);
                _ivGoogleGou.setVisibility(View.GONE);
                _currentSelectedMapIsGoogleMap = false;
                break;

            case R.id.rl_select_map_google://点击谷歌地图
                _ivGaodeGou.setVisibility(View.GONE);
                _ivGoogleGou.setVisibility(View.VISIBLE);
                _currentSelectedMapIsGoogleMap = true;
                break;
        }
    }

    /**
     * Called only after OK; cancel and touches outside the dialog do not reach it.
     */
    public interface OnDialogSelectMapCloseListener {
        void dialogCloseListener();
    }
}
