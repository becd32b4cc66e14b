/*
 * Asks for a new name in a centered dialog, pre-filled with the old name. The text is fully
 * selected and the soft keyboard is raised on creation. The layout is set in the constructor, so
 * the edit field exists before onCreate fills it. Save forwards the typed text to the listener
 * without closing. Cancel and any other dismiss go through the overridden dismiss, which hides the
 * keyboard first.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.dalbenor.finditalarm.R;

public class Dialog_rename extends Dialog implements View.OnClickListener {

    Context _mContext;
    private OnDialogRenameOKClickListenser _renameOKClickListenser;
    private String _oldName;
    private EditText editText;

    public interface OnDialogRenameOKClickListenser{
        void getDeviceNewName(String newName);
    }

    /**
     * oldName must be non-null, because onCreate calls length() on it.
     */
    public Dialog_rename(Context context, int themeResId, String oldName, OnDialogRenameOKClickListenser renameOKClickListenser){
        super(context, themeResId);
        this._renameOKClickListenser = renameOKClickListenser;
        _oldName = oldName;
        _mContext = context;
        setContentView(R.layout.dialog_rename);
        initView();
    }

    private void initView(){
        findViewById(R.id.btn_saveName).setOnClickListener(this);
        findViewById(R.id.btn_rename_cancel).setOnClickListener(this);
        editText = (EditText) findViewById(R.id.ed_file_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //设置是否可通过返回键等方式取消Dialog
        setCancelable(true);
        Window window = this.getWindow();
        window.setGravity(Gravity.CENTER);
        editText.setText(_oldName);
        editText.requestFocus();
        // selectAll runs after setSelection, so the whole old name ends up selected and typing
        // replaces it.
        editText.setSelection(_oldName.length());
        editText.selectAll();
        //弹出键盘
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard open with SHOW_FORCED.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Uses 85% of the display width, so a 1080 px display gives a 918 px wide dialog. Nothing
     * changes if there is no window.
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

    @Override
    public void onClick(View view) {
        String newName;
        switch (view.getId()){
            case R.id.btn_saveName:
                newName = editText.getText().toString();
                // The raw text goes to the listener untrimmed and possibly empty. The dialog stays
                // open, so the listener decides when to dismiss.
                _renameOKClickListenser.getDeviceNewName(newName);
                break;
            case R.id.btn_rename_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void dismiss() {
        //隐藏键盘
        View view = getCurrentFocus();
        // The focused edit field is a TextView, so its window token is used to hide the keyboard.
        // If focus is null or on another view, the keyboard is left as is.
        if (view instanceof TextView) {
            InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.dismiss();
    }
}
