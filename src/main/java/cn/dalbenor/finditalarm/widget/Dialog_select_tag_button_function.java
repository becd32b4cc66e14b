/*
 * Lets the user choose what the tag's button does, from five options keyed "find_phone",
 * "record_audio", "record_video", "take_picture" and "upload_phone_location". The current choice
 * lives in _tagBtnFunc. show() loads it from Settings and simulates a click on the matching row.
 * onClick clears every row's highlight and then marks the clicked row and updates _tagBtnFunc. OK
 * does not store the choice but reports it through the onSelectTagFunctionDialogOKbtnClick
 * callback. "upload_phone_location" is reported as an empty string. Options that need runtime
 * permissions fall back to find_phone when any of those permissions is denied.
 */
package cn.dalbenor.finditalarm.widget;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.activity.Activity_tagDetail;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.utils.PermissionUtils;
import cn.dalbenor.finditalarm.utils.Settings;

/**
 * 选择tag button的功能
 */
public class Dialog_select_tag_button_function extends Dialog implements View.OnClickListener {

    /**
     * Holds the row currently marked; onClick sets it and the OK branch reads it.
     */
    private String _tagBtnFunc = "find_phone";
    private onSelectTagFunctionDialogOKbtnClick _oKbtnClick;
    private Context mContext;
    private RelativeLayout rl_findPhone, rl_recordAudio, rl_takePhoto, rl_recordVideo, rl_uploadPhoneLocation;
    private ImageView iv_ringing, iv_record, iv_video, iv_take_pic, iv_upload_phone_location;
    private TextView tv_record, tv_video, tv_take_pic, tv_ringing, tv_upload_phone_location;
    private Activity_tagDetail _mainActivity;//进入此dialog的activity。

    /**
     * Only this constructor sets the content view and calls initView, which show() and onClick
     * rely on.
     */
    public Dialog_select_tag_button_function(Context context, int theme, Activity_tagDetail activity, onSelectTagFunctionDialogOKbtnClick onSelectTagFunctionDialogOKbtnClick) {
        super(context, theme);
        mContext = context;
        _oKbtnClick = onSelectTagFunctionDialogOKbtnClick;
        setContentView(R.layout.view_function_of_tag_button);
        _mainActivity = activity;
        initView();
    }

    /**
     * Sets no content view and does not call initView, so the row, image and text fields stay null
     * after this constructor.
     */
    public Dialog_select_tag_button_function(Context context, Activity_tagDetail activity) {
        super(context);
        mContext = context;
        _mainActivity = activity;
    }

    /**
     * Must run after setContentView, because findViewById searches the content view that call
     * installs.
     */
    void initView() {
        //点击之后button事件所对应的函数

        iv_record = (ImageView) findViewById(R.id.iv_record);
        iv_ringing = (ImageView) findViewById(R.id.iv_ringings);
        iv_take_pic = (ImageView) findViewById(R.id.iv_SelectCamera);
        iv_video = (ImageView) findViewById(R.id.iv_video);
        iv_upload_phone_location = (ImageView) findViewById(R.id.iv_upload_phone_location);

        tv_record = (TextView) findViewById(R.id.tvRecordAudio);
        tv_ringing = (TextView) findViewById(R.id.tv_ringing);
        tv_take_pic = (TextView) findViewById(R.id.tv_take_pic);
        tv_video = (TextView) findViewById(R.id.tv_video);
        tv_upload_phone_location = (TextView) findViewById(R.id.tv_upload_phone_location);

        this.findViewById(R.id.rl_ok).setOnClickListener(this);
        this.findViewById(R.id.rl_cancel).setOnClickListener(this);

        rl_findPhone = (RelativeLayout) findViewById(R.id.rl_ringing);
        rl_findPhone.setOnClickListener(this);

        rl_recordAudio = (RelativeLayout) findViewById(R.id.rl_record);
        rl_recordAudio.setOnClickListener(this);

        rl_recordVideo = (RelativeLayout) findViewById(R.id.rl_video);
        rl_recordVideo.setOnClickListener(this);

        rl_takePhoto = (RelativeLayout) findViewById(R.id.rl_take_pic);
        rl_takePhoto.setOnClickListener(this);

        rl_uploadPhoneLocation = (RelativeLayout) findViewById(R.id.rl_upload_phone_location);
        rl_uploadPhoneLocation.setOnClickListener(this);

    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        // The row is selected after the dialog is shown. performClick runs onClick right away,
        // which also clears any highlight left from an earlier showing.
        super.show();
        //打开dialog之前查看权限给出默认选项
        _tagBtnFunc = Settings.get(Const.KEY_TAG_BUTTON_FUNCTION, "find_phone");
        // For "record_video" or an unknown key no row is clicked, so _tagBtnFunc keeps the loaded
        // value and no highlight is set.
        switch (_tagBtnFunc) {
            case "find_phone":
                //查找手机(寻找遗物)
                rl_findPhone.performClick();
                break;

            case "record_audio":
                //录音
                checkPermissionAndInitSelectFunc(new String[]{Manifest.permission.RECORD_AUDIO}, rl_recordAudio);
                break;

            case "record_video":
                //摄像
                break;

            case "take_picture":
                //拍照
                checkPermissionAndInitSelectFunc(new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, rl_takePhoto);
                break;

            case "upload_phone_location":
                //上传手机位置
                rl_uploadPhoneLocation.performClick();
                break;
        }
    }

    //检查是否有权限并初始化选项
    void checkPermissionAndInitSelectFunc(String[] permissions, RelativeLayout rl) {

        // The returned list holds the permissions not granted. For example, take_picture with
        // CAMERA granted but storage denied gives one entry, so find_phone is selected instead.
        List<String> deniedPermissions = PermissionUtils.
                checkMultiplePermissions(mContext, permissions);
        if (deniedPermissions.size() > 0) {//没有权限，则选择查找手机
            rl_findPhone.performClick();
        } else {//有权限，选择对应rl
            rl.performClick();
        }
    }

    /**
     * 调整dialog的大小
     *
     * @param activity Activity
     */
    public void settingDialogPostion(Activity activity) {
        // Anchors the window at the top-left and offsets it. For 1080x1920: width 756, x 216, y
        // 1920/3 - 50 = 590.
        Window window = this.getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        Point point = new Point(0, 0);
        display.getSize(point);
        //调整宽度
        lp.width = (int) (point.x * 0.7);
        lp.x = (int) (point.x * 0.2);//控制位置
        lp.y = point.y * 1 / 3 - 50;
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        window.setAttributes(lp);
    }


    @Override
    public void onClick(View v) {
        // This reset runs for every click, OK and cancel included, so each branch below only has
        // to mark its own row.
        iv_record.setVisibility(View.GONE);
        iv_ringing.setVisibility(View.GONE);
        iv_take_pic.setVisibility(View.GONE);
        iv_video.setVisibility(View.GONE);
        iv_upload_phone_location.setVisibility(View.GONE);
        tv_record.setTextColor(mContext.getResources().getColor(R.color.color_3c3c3c));
        tv_ringing.setTextColor(mContext.getResources().getColor(R.color.color_3c3c3c));
        tv_video.setTextColor(mContext.getResources().getColor(R.color.color_3c3c3c));
        tv_take_pic.setTextColor(mContext.getResources().getColor(R.color.color_3c3c3c));
        tv_upload_phone_location.setTextColor(mContext.getResources().getColor(R.color.color_3c3c3c));

        switch (v.getId()) {
            case R.id.rl_cancel:
                dismiss();
                break;

            case R.id.rl_ok:
                //ok
                switch (_tagBtnFunc) {
                    case "find_phone":
                        //查找手机(寻找遗物)
                        _oKbtnClick.getSelectFunction("find_phone");
                        break;

                    case "record_audio":
                        //录音
                        _oKbtnClick.getSelectFunction("record_audio");
                        break;

                    case "record_video":
                        //录像
                        _oKbtnClick.getSelectFunction("record_video");
                        break;

                    case "take_picture":
                        //拍照
                        _oKbtnClick.getSelectFunction("take_picture");
                        break;

                    // "upload_phone_location" lands here and is reported as an empty string.
                    default:
                        // 例如上传手机位置
                        _oKbtnClick.getSelectFunction("");
                }

                dismiss();
                break;
            case R.id.rl_ringing:
                //报警铃声
                iv_ringing.setVisibility(View.VISIBLE);
                tv_ringing.setTextColor(mContext.getResources().getColor(R.color.theme_color_heavy));
                _tagBtnFunc = "find_phone";
                break;
            case R.id.rl_record:
                //录音
                iv_record.setVisibility(View.VISIBLE);
                tv_record.setTextColor(mContext.getResources().getColor(R.color.theme_color_heavy));
                _tagBtnFunc = "record_audio";
                break;
            case R.id.rl_video:
                //摄像
                iv_video.setVisibility(View.VISIBLE);
                tv_video.setTextColor(mContext.getResources().getColor(R.color.theme_color_heavy));
                _tagBtnFunc = "record_video";
                break;
            case R.id.rl_take_pic:
                //拍照
                iv_take_pic.setVisibility(View.VISIBLE);
                tv_take_pic.setTextColor(mContext.getResources().getColor(R.color.theme_color_heavy));
                _tagBtnFunc = "take_picture";
                break;

            case R.id.rl_upload_phone_location:
                //上传手机位置到tag里面
                iv_upload_phone_location.setVisibility(View.VISIBLE);
                tv_upload_phone_location.setTextColor(mContext.getResources().getColor(R.color.theme_color_heavy));
                _tagBtnFunc = "upload_phone_location";
                break;
        }
    }

    /**
     * Implemented by the caller of the four-argument constructor; _oKbtnClick is used without a
     * null check when OK is pressed.
     */
    public interface onSelectTagFunctionDialogOKbtnClick {
        /**
         * @param functionName "record_video"、"record_audio"、"find_phone"、
         * "take_picture"或空字符串
         */
        void getSelectFunction(String functionName);
    }
}
