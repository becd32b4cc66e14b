/*
 * Shows a bottom-anchored picker with three tappable rows (album, camera, cancel) and reports
 * which row was tapped through a listener the caller supplies. The constructor inflates the layout
 * and wires all three rows to this dialog's onClick, so the views exist before the dialog is first
 * shown. onCreate then enables cancelling by outside touch and sets bottom gravity and the slide
 * animation. onClick maps the tapped row to an enum value and passes it on. It never dismisses, so
 * closing is left to the listener or to cancel gestures.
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
import android.widget.LinearLayout;

import cn.dalbenor.finditalarm.R;

/**
 * 选择从相册获取照片还是点击相机获取照片dialog类
 */
public class Dialog_ChooseAlbumOrCamera extends Dialog implements View.OnClickListener
{
    /**
     * Found in initView, and each row sends its clicks to this dialog's onClick.
     */
    private LinearLayout _llPhotoAlbum, _llCamera, _llCancel;
    private OnChooseCameraOrAlbumDialogCloseListener _dialogCloseListener;
    public interface OnChooseCameraOrAlbumDialogCloseListener
    {
        //选择的监听方法，实现该接口进行处理不同的选择
        void getChooseResult(ChooseCameraOrAlbumResult chooseResult);
    }

    /**
     * Overwritten on every click before the listener is called, so it only holds the most recent
     * choice.
     */
    private ChooseCameraOrAlbumResult _chooseResult;
    public enum ChooseCameraOrAlbumResult
    {
        CAMERA,
        ALBUM,
        CANCEL
    }

    /**
     * themeResId picks the dialog style. The listener must be non-null because onClick calls it
     * without a check.
     */
    public Dialog_ChooseAlbumOrCamera(Context context, OnChooseCameraOrAlbumDialogCloseListener dialogCloseListener, int themeResId)
    {
        super(context, themeResId);

        this._dialogCloseListener = dialogCloseListener;

        //通过填充器填充dialog布局
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_choose_album_camera, null);
        super.setContentView(contentView);
        initView();
    }

    private void initView()
    {
        _llPhotoAlbum = (LinearLayout) findViewById(R.id.ll_dialog_photoAlbum);

        _llCamera = (LinearLayout) findViewById(R.id.ll_dialog_camera);
        _llCancel = (LinearLayout) findViewById(R.id.ll_dialog_choosePhotoCamera_cancel);

        _llCancel.setOnClickListener(this);
        _llCamera.setOnClickListener(this);
        _llPhotoAlbum.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //设置点击窗口外的区域是否关闭dialog
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        Window window = this.getWindow();
        //设置显示在底部的dialog动画
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_bottom_animation);
    }

    /**
     * The width is in pixels and replaces the window's current layout width. For example, passing
     * the screen width stretches the bottom sheet edge to edge.
     */
    public void setDialogWidth(int width)
    {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        //设置dialog的宽度
        window.setAttributes(lp);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.ll_dialog_photoAlbum:
                _chooseResult = ChooseCameraOrAlbumResult.ALBUM;
                break;
            case R.id.ll_dialog_camera:
                _chooseResult = ChooseCameraOrAlbumResult.CAMERA;

            break;
            case R.id.ll_dialog_choosePhotoCamera_cancel:
                _chooseResult = ChooseCameraOrAlbumResult.CANCEL;
                break;
        }
        // Called for CANCEL too, so the listener sees every choice and must close the dialog
        // itself if it wants it gone.
        _dialogCloseListener.getChooseResult(_chooseResult);
    }
}
