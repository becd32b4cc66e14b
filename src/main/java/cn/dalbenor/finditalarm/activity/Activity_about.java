/*
 * Builds the title bar in code after setting the layout: a visible left area with the back4 image
 * that finishes the screen when tapped, the about_title text, and a hidden right image. It then
 * fills in the version text.
 */
package cn.dalbenor.finditalarm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.utils.Utils;
import cn.dalbenor.finditalarm.widget.ActionBar;

/**
 * About screen: the app's name and version, with a back button.
 */
public class Activity_about extends Activity_base {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setLeftGongOrVisibility(View.VISIBLE);
        actionBar.setLeftImage(R.drawable.back4);
        actionBar.setTitle(getString(R.string.about_title));
        actionBar.setRightGongOrVisibility(View.GONE);
        actionBar.setLeftLayoutListenner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvVersion = (TextView) findViewById(R.id.tv_about_version);
        // about_version is used as a format pattern, and the value from Utils.getSoftVersion fills
        // its placeholder.
        tvVersion.setText(String.format(getString(R.string.about_version), Utils.getSoftVersion(this)));
    }
}
