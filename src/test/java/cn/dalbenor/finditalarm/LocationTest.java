/*
 * Checks LocationService inside MainService against Robolectric's LocationManager. Each test
 * starts the service with or without the location permission, feeds GNSS status and fixes through
 * the shadow, and reads the static place, the address and the listener count. A shadow Geocoder
 * returns one address so the address text can be checked, and helpers build satellite lists and
 * fixes.
 */
package cn.dalbenor.finditalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.dalbenor.finditalarm.locate_service.LocationService;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** LocationService keeps MainService's phone place and address up to date. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.OneAddressGeocoder.class)
public class LocationTest {
    /** Robolectric's Geocoder finds nothing; this one knows one address. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * Returns the same address whatever the coordinates; the country and both lines make up
         * the "China,1 Nanjing Road,Shanghai" checked below.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setCountryName("China");
            address.setAddressLine(0, "1 Nanjing Road");
            address.setAddressLine(1, "Shanghai");
            return Collections.singletonList(address);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
    ServiceController<MainService> service;
    ActivityController<?> screen;

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        service.destroy();
    }

    @Test
    public void gpsFixWithThreeSatellitesSetsPlaceAndAddress() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = AppStart.startMainService();
        AtomicInteger told = new AtomicInteger();
        // Counts the phone-location events, so the test knows when the address has arrived.
        MainService._locationService.onPhoneLocationChangedEventHandler.add(told::incrementAndGet);

        // Two used satellites are too few, so the fix below leaves the place at 0.
        shadowOf(lm).simulateGnssStatus(satellitesUsedInFix(2));
        shadowOf(lm).simulateLocation(fix(30.0, 120.0, 0));
        idle();
        assertEquals(0, MainService._phoneLatNow, 0); // not trusted

        // A third used satellite is enough, so this fix is taken.
        shadowOf(lm).simulateGnssStatus(satellitesUsedInFix(3));
        shadowOf(lm).simulateLocation(fix(31.23, 121.47, 6));
        // Polls up to 50 × 50 ms, that is 2.5 s, idling the looper each time until the event
        // comes.
        for (int i = 0; i < 50 && told.get() == 0; i++) {
            Thread.sleep(50); // the address comes from an AsyncTask
            idle();
        }
        assertEquals(31.23, MainService._phoneLatNow, 1e-9);
        assertEquals(121.47, MainService._phoneLngNow, 1e-9);
        assertEquals("China,1 Nanjing Road,Shanghai", MainService._phoneAddrNow);
        // One event comes for the one trusted fix; the untrusted fix raised none.
        assertEquals(1, told.get());
    }

    @Test
    public void locatingStartsOnResumeOnceThePermissionComes() {
        service = AppStart.startMainService();
        // Without the permission, starting the service registers no location listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        Object locationService = MainService._locationService;

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen = AppStart.launch();
        // Resuming the screen once the permission is granted starts locating, with two listeners
        // on the same LocationService.
        assertEquals(2, shadowOf(lm).getLocationUpdateListeners().size());
        assertSame(locationService, MainService._locationService);
    }

    @Test
    public void stoppedLocatingHearsNoMoreSatellites() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = AppStart.startMainService();
        LocationService stopped = MainService._locationService;
        stopped.stopLocate();

        shadowOf(lm).simulateGnssStatus(satellitesUsedInFix(3));
        idle();
        // The count is private, so it is read by reflection; 0 shows the stopped service no longer
        // hears GNSS status.
        Field used = LocationService.class.getDeclaredField("_countOfSatelliteWhichAreUsedInFix");
        used.setAccessible(true);
        assertEquals(0, used.getInt(stopped));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    static GnssStatus satellitesUsedInFix(int count) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 1; i <= 4; i++) {
            // Adds four GPS satellites with fixed signal, elevation and azimuth. The first count
            // of them are marked used in fix; for example, count 3 marks satellites 1 to 3.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i <= count, false, 0, false, 0);
        }
        return builder.build();
    }

    static Location fix(double lat, double lng, int second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // Sets the elapsed-realtime stamp from second, so fixes can carry different times, 0 s and
        // 6 s here.
        location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(second));
        return location;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
