/*
 * Shows a centered message box with a main line, a detail line, an icon, OK and Cancel buttons,
 * and an optional checkbox row. Both constructors inflate the layout and bind the views at once,
 * so the setters can be called before show. The one-button constructor has no listener and hides
 * Cancel, so OK only closes the dialog. With a listener, OK passes the checkbox state back and
 * then dismisses.
 */
package cn.dalbenor.finditalarm.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dalbenor.finditalarm.R;

public class Dialog_MessageBox extends Dialog implements View.OnClickListener
{
    private TextView _tvShowMsg;
    private TextView _tvShowMsgMain;
    private Button _btnCancel;
    /**
     * Null when built with the one-button constructor, and onClick skips the callback in that
     * case.
     */
    private OnDialogOKClickListener _onOkClickListener;
    private ImageView _ivIcon;
    private LinearLayout _llWhetherDeleteData;
    private CheckBox _checkBox;     //是否同时删除设备数据

    /**
     * 定义一个回调事件，Dialog界面点击OK后，回调该方法
     */
    public interface OnDialogOKClickListener
    {
        /**
         * Receives the checkbox's checked state when OK is pressed.
         */
        void dialogCloseListener(boolean isItAB);
    }

    /**
     * Dialog的构造函数，定义布局格式，设置点击部分控件的监听器
     * @param context               上下文
     * @param dialogOKClickListener 回调事件
     * @param themeResId            主题资源ID
     */
    public Dialog_MessageBox(Context context, OnDialogOKClickListener dialogOKClickListener, int themeResId)
    {
        super(context, themeResId);

        this._onOkClickListener = dialogOKClickListener;
        // 通过填充器填充dialog布局
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_messagebox, null);
        super.setContentView(view);
        initView();
    }

    //函数重载，用于当Dialog界面只有一个按钮时
    public Dialog_MessageBox(Context context, int themeResId)
    {
        super(context, themeResId);

        this._onOkClickListener = null;
        // 通过填充器填充dialog布局
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_messagebox, null);
        super.setContentView(view);
        initView();

        // Leaves only OK visible, matching the missing listener.
        _btnCancel.setVisibility(View.GONE);
    }

    //声明控件，进行绑定
    private void initView()
    {
        _btnCancel = (Button)findViewById(R.id.btn_msgBox_Cancel);
        Button btnOK = (Button)findViewById(R.id.btn_msgBtn_OK);
        _tvShowMsg = (TextView)findViewById(R.id.tv_msgBox_detailedMsg);
        _tvShowMsgMain = (TextView)findViewById(R.id.tv_msgBox_mainMsg);
        _ivIcon = (ImageView)findViewById(R.id.iv_msgBox_Icon);
        _llWhetherDeleteData = (LinearLayout)findViewById(R.id.ll_whether_delete_data);
        _checkBox = (CheckBox)findViewById(R.id.cb_whether_delete_data);

        //声明监听器
        btnOK.setOnClickListener(this);
        _btnCancel.setOnClickListener(this);
    }

    //向外声明该方法，用于设置MessageBox的Icon
    public void setMessageBoxIcon(int iconRid)
    {
        // Sets the drawable as the ImageView background rather than its image source.
        _ivIcon.setBackgroundResource(iconRid);
    }

    /**
     * Only toggles the row's visibility. The checkbox state is still read on OK whether the row is
     * shown or hidden.
     */
    public void ShowCheckBoxToDeleteData(boolean isNeedShow)
    {
        if (isNeedShow)
        {
            _llWhetherDeleteData.setVisibility(View.VISIBLE);
        }
        else
        {
            _llWhetherDeleteData.setVisibility(View.GONE);
        }
    }

    //向外声明该方法，设置Dialog的显示界面的宽度
    public void setDialogWidth(int width)
    {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        // The width is in pixels and replaces the window's current layout width.
        window.setAttributes(lp);
    }

    //向外声明该方法，将“取消”按钮直接设定为不可见状态
    public void setNoCancel()
    {
        // Same effect as the one-button constructor, but usable after building with a listener.
        _btnCancel.setVisibility(View.GONE);
    }

    //向外声明该方法，设计MessageBox的Text内容，一行为主显示，一行为次显示
    public void setShowMsg(String mainMsg, String detailMsg)
    {
        _tvShowMsgMain.setText(mainMsg);
        _tvShowMsg.setText(detailMsg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //设置是否可通过返回键等方式取消Dialog
        setCancelable(true);
        Window window = this.getWindow();
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View v)
    {   //根据点击控件的ID号进行不同的操作
        switch (v.getId())
        {
            // Cancel only dismisses, and the listener is not told. The same holds for back-key
            // cancelling enabled in onCreate.
            case R.id.btn_msgBox_Cancel:
                dismiss();
                break;
            case R.id.btn_msgBtn_OK:
                //调用点击“OK”后的回调方法，并且将选项框勾选状态传回处理
                if (this._onOkClickListener != null)
                {
                    // The callback runs before dismiss, while the dialog is still showing.
                    this._onOkClickListener.dialogCloseListener(_checkBox.isChecked());
                }
                dismiss();
                break;
        }
    }
}
