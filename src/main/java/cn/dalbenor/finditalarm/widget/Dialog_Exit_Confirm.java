/*
 * Shows a centered confirmation with two buttons, exit and run in background. Each button calls
 * its matching callback and then dismisses the dialog. The layout and click listeners are set in
 * onCreate, so the buttons are only wired once the dialog is first shown. The width can be set
 * either as absolute pixels or as 85% of the activity's display width.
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

import cn.dalbenor.finditalarm.R;

/**
 * 目前用于应用退出
 */
public class Dialog_Exit_Confirm extends Dialog implements View.OnClickListener
{
    /**
     * Must be non-null before any button is tapped, since onClick calls it without a check.
     */
    OnDialogBtnClickListener _dialogBtnClickListener;

    public Dialog_Exit_Confirm(Context context, int themeResId, OnDialogBtnClickListener btnListener)
    {
        super(context, themeResId);

        this._dialogBtnClickListener = btnListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_exit_confirm);

        //添加监听
        findViewById(R.id.bn_runInBackground).setOnClickListener(this);
        findViewById(R.id.bn_Exit).setOnClickListener(this);

        //设置是否可通过返回键等方式取消该dialog
        setCancelable(true);
        Window window = this.getWindow();
        //设置显示在窗体的中央
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The callback runs before dismiss, so the listener acts while the dialog is still
            // showing.
            case R.id.bn_Exit:
                _dialogBtnClickListener.dialogExitClick();
                dismiss();
                break;
            case R.id.bn_runInBackground:
                _dialogBtnClickListener.dialogRunInBackgroundClick();
                dismiss();
                break;
        }
    }

    public void setDialogWidth(int width)
    {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        window.setAttributes(lp);
    }

    /**
     * Derives the width from the display. A 1080 px wide display gives (int)(1080 * 0.85) = 918
     * px. If the dialog has no window yet, nothing changes.
     */
    public void setDlgSize(Activity activity)
    {
        Window dialogWindow = this.getWindow();
        Display d = activity.getWindowManager().getDefaultDisplay();
        if(dialogWindow != null)
        {
            WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            //设置dialog的宽度为屏幕宽度的0.85
            Point point = new Point(0,0);
            d.getSize(point);
            p.width = (int)(point.x * 0.85);
            dialogWindow.setAttributes(p);
        }
    }

    /**
     * 定义一个回调事件，Dialog界面点击“退出”、“后台运行”按钮时，回调该方法
     */
    public interface OnDialogBtnClickListener
    {
        void dialogExitClick();
        void dialogRunInBackgroundClick();
    }
}
