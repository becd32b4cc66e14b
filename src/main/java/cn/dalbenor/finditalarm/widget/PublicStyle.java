/*
 * Static helpers for dialogs: one makes a TextView draw fake bold through its paint, and the other
 * sizes, places and fades a dialog's window as fractions of the screen.
 */
package cn.dalbenor.finditalarm.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextPaint;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * dialog排版
 */
public class PublicStyle {
    /**
     * 给字体加粗
     */
    public static void setTextPaint(TextView tv_content) {
        TextPaint tp_content = tv_content.getPaint();
        tp_content.setFakeBoldText(true);

    }

    /**
     * x and y scale the display width and height. xposition sets the left offset, and yposition's
     * offset is divided by kong using integer division, so kong must not be zero. For example,
     * height 1920, yposition 0.5 and kong 2 give lp.y = 480.
     */
    public static void settingDialogPostion(WindowManager windowManager,
                                            Context context, Dialog dialog, float x, float y, float xposition,
                                            float yposition, int kong) {
        // A null dialog leaves everything unchanged.
        if (dialog != null) {
            Window window = dialog.getWindow();
            Display d = windowManager.getDefaultDisplay(); // 获取屏幕宽、高
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (d.getWidth() * x); // 宽度
            lp.height = (int) (d.getHeight() * y); // 高度
            lp.x = (int) (d.getWidth() * xposition); // 位置，正数向右偏，负数向左偏
            lp.y = (int) (d.getHeight() * yposition) / kong; // 负数上偏，正数下偏
            lp.alpha = 0.8f; // 透明度
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            window.setAttributes(lp);
        }
    }
}
