/*
 * Builds the bar entirely in code, without inflating a layout. It has a background in
 * theme_color_heavy at least 48 dp high, a square 48 dp left area with a centred image, a white 18
 * sp title centred in the bar, and a square 48 dp right image at the far edge. Screens then set
 * the image, title, visibility and left click through the setters.
 */
package cn.dalbenor.finditalarm.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.finditalarm.R;

/**
 * Title bar of a screen: a left area (usually "back", id rl_backToTagList), a centred title and a
 * right area.
 */
public class ActionBar extends RelativeLayout {
    RelativeLayout _rlLeft;
    ImageView _ivLeft;
    TextView _tvTitle;
    ImageView _ivRight;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // dp converts to pixels for this screen, e.g. 96 px at density 2.0.
        int size = dp(48);
        setBackgroundColor(getResources().getColor(R.color.theme_color_heavy));
        setMinimumHeight(size);

        _rlLeft = new RelativeLayout(context);
        // Giving the left area this id lets code that looks up rl_backToTagList inside the bar
        // find it.
        _rlLeft.setId(R.id.rl_backToTagList);
        LayoutParams lpLeft = new LayoutParams(size, size);
        lpLeft.addRule(ALIGN_PARENT_LEFT);
        lpLeft.addRule(CENTER_VERTICAL);
        addView(_rlLeft, lpLeft);
        _ivLeft = new ImageView(context);
        LayoutParams lpLeftImage = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpLeftImage.addRule(CENTER_IN_PARENT);
        _rlLeft.addView(_ivLeft, lpLeftImage);

        _tvTitle = new TextView(context);
        _tvTitle.setTextColor(Color.WHITE);
        _tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        _tvTitle.setGravity(Gravity.CENTER);
        LayoutParams lpTitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTitle.addRule(CENTER_IN_PARENT);
        addView(_tvTitle, lpTitle);

        _ivRight = new ImageView(context);
        _ivRight.setScaleType(ImageView.ScaleType.CENTER);
        LayoutParams lpRight = new LayoutParams(size, size);
        lpRight.addRule(ALIGN_PARENT_RIGHT);
        lpRight.addRule(CENTER_VERTICAL);
        addView(_ivRight, lpRight);
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel: 48 at density 1.33 is 63.84, which
     * gives 64 rather than 63.
     */
    int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setLeftGongOrVisibility(int visibility) {
        _rlLeft.setVisibility(visibility);
    }

    public void setLeftImage(int resId) {
        _ivLeft.setImageResource(resId);
    }

    public void setTitle(String title) {
        _tvTitle.setText(title);
    }

    /**
     * Only the right image is shown or hidden here.
     */
    public void setRightGongOrVisibility(int visibility) {
        _ivRight.setVisibility(visibility);
    }

    /**
     * The listener sits on the whole left area, so the full 48 dp square takes the tap, not just
     * the image.
     */
    public void setLeftLayoutListenner(OnClickListener listener) {
        _rlLeft.setOnClickListener(listener);
    }
}
