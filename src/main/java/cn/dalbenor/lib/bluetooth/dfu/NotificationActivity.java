package cn.dalbenor.lib.bluetooth.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the DFU notification: brings the app's main activity (set by Dfu.init) forward and
 * finishes.
 */
public class NotificationActivity extends Activity {
    /**
     * Static, so it outlives the activity set by Dfu.init; only its class is used here.
     */
    static Activity _mainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // As the root of its task, this is the only activity, so the app's screens are gone:
        // start the main activity. Otherwise finishing shows the activity below it.
        if (isTaskRoot() && _mainActivity != null) {
            Intent intent = new Intent(this, _mainActivity.getClass());
            // Needed since this activity's task holds no other screens; the flag opens the main
            // activity in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets the main activity know it was opened for DFU.
            intent.putExtra(Dfu.EXTRA_OPEN_DFU, true);
            startActivity(intent);
        }

        finish();
    }
}
