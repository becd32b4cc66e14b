/*
 * Shows the stored lost-location records on a map, with tabs that swap the map for a list of the
 * same records. onCreate registers a receiver for the RECIRE_LOCATION broadcast, loads all records
 * and requests the map. When the map is ready, showMarker draws a marker for one chosen record and
 * one for the phone's position, then fits the camera around every record and the phone. Each
 * broadcast reloads the records, clears the map and draws it again.
 */
package cn.dalbenor.finditalarm.activity;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.adpter.Adapter_lostList;
import cn.dalbenor.finditalarm.data.LostInfo;
import cn.dalbenor.finditalarm.db.DBTable_Lost;
import cn.dalbenor.finditalarm.utils.Img;
import cn.dalbenor.finditalarm.utils.Utils;
import cn.dalbenor.finditalarm.widget.ActionBar;
import cn.dalbenor.lib.GPS;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class Activity_googleMap extends Activity_base implements View.OnClickListener{

    Context mContext = this;
    FragmentManager fragmentManager;
    GoogleMap mGoogleMap;
    RelativeLayout rl_map,rl_location_list,rl_google_map;
    Adapter_lostList mLostRecdoeAdapter = null;
    ListView lv_lost_recode;
    ActionBar actionBar;
    List<LostInfo> _losts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_map);
        // This is paired with unregisterReceiver in onDestroy, so broadcasts are handled for the
        // whole life of the activity, including while it is in the background.
        registerReceiver(receiver, new IntentFilter("RECIRE_LOCATION"));
        _losts = DBTable_Lost.getAll();
        initView();
        uiSettings();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    void initView(){
        mLostRecdoeAdapter = new Adapter_lostList(_losts,mContext);
        actionBar = (ActionBar)findViewById(R.id.actionbar);
        actionBar.setLeftGongOrVisibility(View.VISIBLE);
        actionBar.setLeftImage(R.drawable.back4);
        actionBar.setTitle(mContext.getResources().getString(R.string.lost_history_activity_title));
        actionBar.setRightGongOrVisibility(View.GONE);
        actionBar.setLeftLayoutListenner(this);

        //切换按钮
        rl_map = (RelativeLayout)findViewById(R.id.rl_map);
        // The map tab starts selected, with the map visible and the list hidden. onClick swaps
        // between these two states.
        rl_map.setBackgroundResource(R.drawable.tab_button_left_gray);
        rl_map.setOnClickListener(this);
        rl_location_list = (RelativeLayout)findViewById(R.id.rl_location_list);
        rl_location_list.setBackgroundResource(R.drawable.tab_button_right);
        rl_location_list.setOnClickListener(this);

        rl_google_map = (RelativeLayout)findViewById(R.id.rl_google_map);
        rl_google_map.setVisibility(View.VISIBLE);
        lv_lost_recode = (ListView)findViewById(R.id.lv_lost_recode);
        lv_lost_recode.setVisibility(View.GONE);
        lv_lost_recode.setAdapter(mLostRecdoeAdapter);
    }

    public void uiSettings(){
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                mGoogleMap.getUiSettings().setCompassEnabled(false);
                mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);

                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // Any exception thrown while drawing is dropped, so a failure partway leaves the
                // map with only the markers added before it.
                try {
                    showMarker(_losts);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Only one record gets a marker, chosen with Utils.compareTimePreciseSec. Record 0 is the
     * first candidate, and each later record replaces the candidate when comparing the candidate's
     * time with that record's time returns true. For example, with three records, if the
     * comparison is true for record 1 and then false when record 1 is compared with record 2,
     * record 1 is marked. An empty list returns before anything is drawn or the camera moves.
     */
    void showMarker(List<LostInfo> lost_recodes){
        LostInfo earliestRecord = null;
        for(int i=0;i<lost_recodes.size();i++) {
            if (i == 0)
                earliestRecord = lost_recodes.get(0);
            else
                if (Utils.compareTimePreciseSec(earliestRecord.getTime(), lost_recodes.get(i).getTime()))
                    earliestRecord = lost_recodes.get(i);
        }
        if(earliestRecord==null) return;
        // Setting the position for the marker
        LatLng marker_location=new LatLng(earliestRecord._lat,earliestRecord._lng);
        // The title is the record's name and the snippet is its address plus local time. The icon
        // is the tag's head portrait scaled to 38 by 38.
        MarkerOptions options = new MarkerOptions().position(marker_location).title(earliestRecord.getName()).snippet(earliestRecord._addr+":"+earliestRecord.getTime().toLocaleString())
                .icon(BitmapDescriptorFactory.fromBitmap(Utils.resizeImage(Utils.getHeadPortrait(this,earliestRecord._mac),38,38)));
        mGoogleMap.addMarker(options);

        // 当前手机的情况，优先GPS定位，但如果没有找到，则定位不准确的网络定位
        Location currentLocation = GPS.GetLocationGcj02();
        // If GPS.GetLocationGcj02 gives nothing, GPS.GetLocationWgs84 is tried, and then the
        // system's last known network-provider fix.
        if(currentLocation==null) currentLocation= GPS.GetLocationWgs84();
        if(currentLocation==null) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // With neither location permission granted, the method returns here. There is then no
            // phone marker, no toast and no camera fit, although the record marker is already on
            // the map.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if(currentLocation!=null){
            LatLng marker=new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            MarkerOptions phoneMarkerOptions = new MarkerOptions().position(marker)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location))
                    .title("Phone")
                    .snippet(getString(R.string.your_position));
            mGoogleMap.addMarker(phoneMarkerOptions);
        }else{
            // Without a phone position the user sees a toast, and the camera fit below covers the
            // records alone.
            Utils.showToast(Activity_googleMap.this, getString(R.string.failed_get_current_location));
        }

        // The bounds include every record in _losts, not only the marked one, plus the phone. For
        // example, two records and a phone fix give a box around three points.
        boolean hasPointsToFit=false;
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LostInfo record : _losts) {
            builder.include(new LatLng(record._lat, record._lng));
            hasPointsToFit = true;
        }
        if(currentLocation!=null) {
            builder.include(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            hasPointsToFit=true;
        }
        //这些点需要在一屏中全部显示，一屏地图的大小，这里需要上下左右多留出一些padding
        if (hasPointsToFit) {
            final LatLngBounds bounds = builder.build();
            final int padding = Img.dip2px(mContext, 14);
            // The camera move waits for the map-loaded callback, because newLatLngBounds with
            // padding needs the map view to have been laid out and sized.
            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Padding is 4 × 14 dp = 56 dp, converted to pixels. Bounds around a single
                    // point have no size, so then the animation that follows zooms to 17.
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding * 4));
                    if (bounds.southwest.equals(bounds.northeast)) {
                        CameraUpdate zoomIn = CameraUpdateFactory.zoomTo(17);
                        mGoogleMap.animateCamera(zoomIn);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.rl_backToTagList:
                finish();
                break;
            // Each tab case sets both backgrounds and shows exactly one of the map and the list,
            // so the two tabs can never both look selected.
            case R.id.rl_map:
                rl_map.setBackgroundResource(R.drawable.tab_button_left_gray);
                rl_location_list.setBackgroundResource(R.drawable.tab_button_right);
                lv_lost_recode.setVisibility(View.GONE);
                rl_google_map.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_location_list:
                rl_map.setBackgroundResource(R.drawable.tab_button_left);
                rl_location_list.setBackgroundResource(R.drawable.tab_button_right_gray);
                lv_lost_recode.setVisibility(View.VISIBLE);
                rl_google_map.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Before onMapReady, mGoogleMap is null, so clear throws and the catch drops that broadcast's
     * redraw; the records are still reloaded.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // The records are read again, so a newly stored one is shown, without the old markers twice.
                _losts = DBTable_Lost.getAll();
                mGoogleMap.clear();
                showMarker(_losts);
            }catch (Exception e){
            }
        }
    };
}
