/*
 * Shows the lost-location records stored for one tag as a list beside a map, and the map shows one
 * record at a time as a single marker. onCreate reads the tag's MAC from the intent and loads that
 * tag's records with DBTable_Lost.getAll. It then binds the views, requests the map and hands the
 * records and this activity to the list adapter. Once the map is ready, the first record is
 * flagged and drawn, and later calls to showOneMarker replace it with another record's marker.
 */
package cn.dalbenor.finditalarm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.adpter.Adapter_lost_record_list;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.data.LostInfo;
import cn.dalbenor.finditalarm.db.DBTable_Lost;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class Activity_LocationRecords extends Activity_base implements View.OnClickListener{
    RelativeLayout _rlBack,_rlGoogleMap;
    ListView _lvLostList;
    GoogleMap _googleMap;
    List<LostInfo> _losts;
    /**
     * MAC of the tag whose records are shown. It is the empty string when the intent has no
     * Const.KEY_DEVICES_MAC extra, and that empty value is still passed to DBTable_Lost.getAll.
     */
    String _tagMac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_records);

        _tagMac = getIntent().hasExtra(Const.KEY_DEVICES_MAC) ?
                getIntent().getStringExtra(Const.KEY_DEVICES_MAC) : "";
        _losts = DBTable_Lost.getAll(_tagMac);
        initView();
        initMap();

        Adapter_lost_record_list adapterLostRecordList = new Adapter_lost_record_list(_losts,this,this);
        _lvLostList.setAdapter(adapterLostRecordList);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    void initView(){
        _rlBack = (RelativeLayout)findViewById(R.id.rl_missing_record_back);
        _rlBack.setOnClickListener(this);
        _lvLostList = (ListView)findViewById(R.id.lv_lost_list_map_page);
        _rlGoogleMap = (RelativeLayout)findViewById(R.id.rl_lost_record_google_map);
    }

    void initMap(){
        _rlGoogleMap.setVisibility(View.VISIBLE);
        initGoogleMap();
    }

    void initGoogleMap(){
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.lost_record_googleMap);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Until this callback runs, _googleMap is null, so any showOneMarker call made
                // earlier returns without drawing.
                _googleMap = googleMap;
                _googleMap.getUiSettings().setCompassEnabled(false);
                _googleMap.getUiSettings().setZoomControlsEnabled(true);
                _googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                _googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                _googleMap.getUiSettings().setRotateGesturesEnabled(false);
                _googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // With no records, nothing is flagged and the map keeps its default camera.
                // Otherwise record 0 gets isShowTag set and its marker is drawn, so the flag and
                // the marker start out on the same record.
                if(_losts.size()>0){
                    _losts.get(0).isShowTag=true;
                    showOneMarker(0);
                }
            }
        });
    }

    /**
     * iPosition must be a valid index into _losts. Clearing first leaves exactly one marker on the
     * map, and the camera then jumps without animation to that point at zoom level 18, a close
     * view.
     */
    public void showOneMarker(int iPosition) {
        if (_googleMap == null) return;

        _googleMap.clear();
        LostInfo lost = _losts.get(iPosition);
        LatLng marker=new LatLng(lost._lat, lost._lng);
        MarkerOptions options = new MarkerOptions().position(marker)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location));
        _googleMap.addMarker(options);
        _googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker, 18));
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.rl_missing_record_back)
            finish();
    }
}
