/*
 * Shows a short message at the top of the activity and closes it after three seconds. Each show
 * call first clears pending callbacks and re-inflates the layout, so earlier text is dropped. It
 * then appends each comma-separated part as a line, colors the text by msgType and calls
 * Dialog.show. A runnable posted for 3000 ms cancels the dialog if it is still showing. The
 * handler runs on the main looper, so its delayed work lands on the UI thread.
 */
package cn.dalbenor.finditalarm.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.dalbenor.finditalarm.R;

import java.util.ArrayList;
import java.util.List;

public class Dialog_message extends Dialog
{
    Activity mActivity;
    int messageType;
    TextView mTextView;
    Window window;
    /**
     * Cancels the dialog on any message it receives. It also runs the delayed close runnable
     * posted in show.
     */
    Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            cancel();
        }
    };

    public Dialog_message(Context context)
    {
        super(context, R.style.dialog);
        // The context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) context;
    }

    //外部调用入口，显示信息提示内容
    public void show(String mess, int msgType)
    {
        List<String> settingsList = new ArrayList<String>();
        // A close still pending from an earlier show must not cut this message short.
        handler.removeCallbacksAndMessages(null);
        // Fresh inflation creates a new, empty TextView, so append in showPopupWindow starts from
        // blank text.
        initView();
        if(mess!=null)
        {
            // The message is split on commas, and each part is trimmed and shown on its own line.
            String[] messageArray = mess.split(",");
            if(messageArray!=null)
            {
                for(String message : messageArray)
                {
                    settingsList.add(message);
                }
            }
            showPopupWindow(settingsList, msgType);
        }
        else
        {
            // Used instead of splitting when mess is null, so the dialog still shows a single
            // line.
            settingsList.add("\ufffd\ufffd\u03e2\u03aa\ufffd\ufffd");
            showPopupWindow(settingsList, msgType);
        }
        //延时3S关闭该弹框
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (Dialog_message.this.isShowing())
                {
                    Dialog_message.this.cancel();
                }
            }
        },3000);
    }

    void initView()
    {
        setCanceledOnTouchOutside(true);
        View settingview = View.inflate(mActivity, R.layout.pop_message, null);
        mTextView = (TextView) settingview.findViewById(R.id.pop_message_textview);
        setContentView(settingview);
        window = getWindow();
        windowDeploy(window);
    }

    public void windowDeploy(Window window)
    {
        /*让对话框显示在页面顶部*/
        int animStyle = R.style.messagedialogWindowAnim;
        window.setWindowAnimations(animStyle); //添加dialog动画
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.TOP;
    }

    void showPopupWindow(List<String> settingsList, int msgType)
    {
        List<View> settingViewList = new ArrayList<>();
        messageType = 0;
        // msgType 2 and 3 both get color_ffffff. msgType 1 and every other value get color_941a19.
        if (3 == msgType)
        {
            mTextView.setTextColor(mActivity.getResources().getColor(R.color.color_ffffff));
        }
        else if (2 == msgType)
        {
            mTextView.setTextColor(mActivity.getResources().getColor(R.color.color_ffffff));
        }
        else if (1 == msgType)
        {
            mTextView.setTextColor(mActivity.getResources().getColor(R.color.color_941a19));
        }
        else
        {
            mTextView.setTextColor(mActivity.getResources().getColor(R.color.color_941a19));
        }

        if (settingsList != null)
        {
            for (String settingInfo : settingsList)
            {
                settingInfo = settingInfo.trim();
                // The newline is added only once text exists. For example, "Saved, done" becomes
                // the parts "Saved" and " done", which trim to "Saved\ndone".
                mTextView.append(mTextView.length() > 0 ? "\n" + settingInfo : settingInfo);
                // Adds the same TextView once per line. The list is only forwarded to
                // showPopupWindowView.
                settingViewList.add(mTextView);
            }
        }
        showPopupWindowView(settingViewList,messageType);
    }

    void showPopupWindowView(List<View> settingList, int msgType)
    {
        if (1 == msgType)
        {
            handler.sendEmptyMessageDelayed(0,3000);
        }
        show();
    }
}
