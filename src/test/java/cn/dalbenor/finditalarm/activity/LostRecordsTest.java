/*
 * Covers the lost records of one tag and the history of all tags. Each test saves the Keys tag and
 * inserts three lost records: two for it at times 1000 and 3000, and one for another address at
 * 2000. The Bluetooth test layer and the service are then started. The tests read the map state
 * through fields the screens expose and the list rows. idle() runs pending main-looper work before
 * each check. The last test calls the table lookups directly and checks that they close their
 * cursors.
 */
package cn.dalbenor.finditalarm.activity;

import static cn.dalbenor.finditalarm.activity.TagScreens.MAC;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.google.android.gms.maps.model.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.List;

import cn.dalbenor.finditalarm.*;
import cn.dalbenor.finditalarm.data.LostInfo;
import cn.dalbenor.finditalarm.db.DBTable_Lost;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.lib.bluetooth.BTTestHelper;

/** The lost records of one tag, and the lost history of all tags. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TagScreens.NullTextToast.class)
public class LostRecordsTest {
    ServiceController<MainService> service;

    @Before
    public void start() {
        TagScreens.saveTag(MAC, "Keys");
        DBTable_Lost.insert(new LostInfo(MAC, 1000, 10, 20, "Old Street"));
        DBTable_Lost.insert(new LostInfo(MAC, 3000, 11, 21, "New Street"));
        // A record for another address; it must be left out of the one-tag screen but counted in
        // the all-tags history.
        DBTable_Lost.insert(new LostInfo("C0:99:88:77:66:55", 2000, 12, 22, "Other Street"));
        BTTestHelper.setUp(RuntimeEnvironment.getApplication(), 3000);
        service = AppStart.startMainService();
    }

    @After
    public void stop() {
        service.destroy();
        BTTestHelper.tearDown();
    }

    static String text(ListView list, int row, int id) {
        // Reads a laid-out row, so the main looper must be idle first, or getChildAt can return
        // null.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsNewestFirstAndTappedRowMarked() {
        Activity_LocationRecords records = (Activity_LocationRecords) TagScreens.open(TagScreens.detail(), R.id.rl_tagDetail_Record);
        idle();
        ListView list = records.findViewById(R.id.lv_lost_list_map_page);
        // Two rows: only this tag's records, newest first (time 3000 before 1000), so the other
        // address's record is left out.
        assertEquals(2, list.getChildCount());
        assertEquals("New Street", text(list, 0, R.id.tv_item_lost_list_address));
        assertEquals("Old Street", text(list, 1, R.id.tv_item_lost_list_address));
        // The first marker is at (11, 21), the position of the newest record.
        assertEquals(new LatLng(11, 21), records._googleMap.getMarkers().get(0).getPosition());

        // Tapping the older row leaves one marker on its position (10, 20), moves the camera
        // there, and shows the marker icon on that row only.
        list.getChildAt(1).findViewById(R.id.ll_lost_list).performClick();
        idle();
        assertEquals(1, records._googleMap.getMarkers().size());
        assertEquals(new LatLng(10, 20), records._googleMap.getCameraTarget());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.iv_map_lost_list_tag).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_map_lost_list_tag).getVisibility());
    }

    @Test
    public void historyMapFitsRecordsAndPhoneThenListTab() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Activity_googleMap> c = Robolectric.buildActivity(Activity_googleMap.class).create();
        Activity_googleMap history = c.get();
        Location phone = new Location(LocationManager.NETWORK_PROVIDER);
        phone.setLatitude(30);
        phone.setLongitude(40);
        // The last known location is set before start, so the map sees the phone at (30, 40) when
        // it first draws.
        shadowOf(history.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, phone);
        c.start().postCreate(null).resume().visible();
        idle();
        List<Marker> markers = history.mGoogleMap.getMarkers();
        assertEquals(2, markers.size());
        assertEquals("Phone", markers.get(1).getTitle());
        // The bounds run from (10, 20) up to the phone's (30, 40), so both records and the phone
        // fit on screen.
        assertEquals(new LatLng(10, 20), history.mGoogleMap.getCameraBounds().southwest);
        assertEquals(new LatLng(30, 40), history.mGoogleMap.getCameraBounds().northeast);

        history.findViewById(R.id.rl_location_list).performClick();
        idle();
        ListView list = history.findViewById(R.id.lv_lost_recode);
        assertEquals(View.GONE, history.findViewById(R.id.rl_google_map).getVisibility());
        // The list tab hides the map and shows three rows, one for each stored record of any tag.
        assertEquals(3, list.getChildCount());
        assertEquals("Keys", text(list, 1, R.id.tv_tag_name));
        history.findViewById(R.id.rl_map).performClick();
        assertEquals(View.VISIBLE, history.findViewById(R.id.rl_google_map).getVisibility());
    }

    @Test
    public void historyMapKeepsTheFitOfSpreadRecords() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity_googleMap history = Robolectric.buildActivity(Activity_googleMap.class).setup().get();
        idle();
        // With no phone location, the northeast corner is the largest record point, (12, 22).
        assertEquals(new LatLng(12, 22), history.mGoogleMap.getCameraBounds().northeast);
        assertEquals(0, history.mGoogleMap.getCameraZoom(), 0);   // no zoom to 17 pushing records off screen
    }

    /** The tables' lookups, for one tag and for all, close their cursors. */
    @Test
    public void lookupsLeaveNoCursorOpen() {
        ShadowCloseGuard.reset();
        assertEquals(2, DBTable_Lost.getAll(MAC).size());
        assertEquals(3, DBTable_Lost.getAll().size());
        assertEquals(1, DBTable_MyTags.get(MAC).size());
        assertEquals(1, DBTable_MyTags.getAll().size());
        // Reset first, so only cursors left open by the four lookups above could appear as errors.
        assertEquals("[]", ShadowCloseGuard.getErrors().toString());
    }
}
