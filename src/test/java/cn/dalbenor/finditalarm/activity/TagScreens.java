package cn.dalbenor.finditalarm.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import cn.dalbenor.finditalarm.AppStart;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.db.DBTable_Settings;

/** A saved tag (as Adapter_searchList saves it) and the clicks from the tag list to its screens. */
final class TagScreens {
    /**
     * A tag saved with its alert on and a default settings row.
     */
    static final String MAC = "C0:11:22:33:44:55";

    private TagScreens() {}

    static void saveTag(String mac, String name) {
        DBTable_MyTags.insert(new DeviceInfo(mac, name, true));
        DBTable_Settings.createAndInsertDefaultDeviceSettingInfo(mac);
    }

    /** The tag list, then a tap on its first row. */
    static Activity detail() {
        Activity list = AppStart.launch().get();
        // Taps row 0, so the saved tag must be the list's first row.
        shadowOf((ListView) list.findViewById(R.id.lv_devices)).performItemClick(0);
        return next(list);
    }

    static Activity open(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        return next(from);
    }

    /** Starts the screen that from asked for. */
    static Activity next(Activity from) {
        // Takes the intent off the queue. If nothing was started, the line below throws a
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // Builds whatever class the intent names, so callers need not know the screen.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Wrapped so callers need not declare the checked exception.
            throw new RuntimeException(e);
        }
    }

    /** Android takes a null text in Toast.makeText (Utils.showToast sets it after); Robolectric's shadow does not. */
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // An empty text stands in for null only for the shadow's constructor.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }
}
