/*
 * Shows one Bluetooth tag, chosen by the MAC and name passed in the launching Intent, with its
 * connection state, signal, estimated distance, battery level, connection time and a map of where
 * it and the phone are. Data arrives in three ways: BT tag callbacks (status, RSSI, text data), a
 * location listener registered with MainService, and two Timers started in onResume and stopped in
 * onPause that poll on background threads and post UI work to the main looper. Taps rename the
 * tag, change its head portrait through a camera or album, crop and display chain, toggle the
 * tag's alert, or open the records and settings screens. The photo chain and the permission
 * prompts are linked by request codes that onActivityResult and onRequestPermissionsResult switch
 * on.
 */
package cn.dalbenor.finditalarm.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.OnPhoneLocationChangedEventListener;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.data.LostInfo;
import cn.dalbenor.finditalarm.db.DBTable_Lost;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.utils.GetDeviceSettingInfoUtils;
import cn.dalbenor.finditalarm.utils.Img;
import cn.dalbenor.finditalarm.utils.PermissionUtils;
import cn.dalbenor.finditalarm.utils.PhotoUtils;
import cn.dalbenor.finditalarm.utils.Utils;
import cn.dalbenor.finditalarm.widget.Dialog_ChooseAlbumOrCamera;
import cn.dalbenor.finditalarm.widget.Dialog_rename;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;
import cn.dalbenor.lib.bluetooth.dfu.DfuEventHandler;
import cn.dalbenor.lib.bluetooth.dfu.DfuStatus;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_tagDetail extends Activity_base implements View.OnClickListener, OnTagEventHandler, OnPhoneLocationChangedEventListener
{
    /**
     * Kept as a field so anonymous listeners and dialogs can use this activity as their Context.
     */
    Context mContext = this;
    ImageView ivMylogo;
    TextView _tvTagName, _tvTagDistance, _tvConnectionTime;
    GoogleMap googleMap;
    /**
     * Only one rename dialog is kept; ShowDlg_Rename dismisses the old one before it builds a new
     * one.
     */
    Dialog_rename _dlgRename;

    /**
     * Ticks once a second while the screen is resumed; it drives the connection clock and the
     * battery query.
     */
    Timer _timerForConnectionTime;
    /**
     * Ticks every five seconds and refreshes the signal bars and the distance.
     */
    Timer _timerForRefresh;

    ImageView _ivTagConnection;
    ImageView _ivTagBattery;
    TextView _tvTagBattery;
    ImageView _ivSignal;

    /**
     * The MAC picks which BT events this screen handles, which database rows it reads and the
     * names of the photo files.
     */
    String _tagMac, _tagName;
    RelativeLayout _rlGoogleMap;
    TextView _tvCall, _tvMyLocation;

    /**
     * Crop output size handed to PhotoUtils.cropImageUri, together with a 1:1 ratio, so the head
     * portrait comes out square.
     */
    private static final int OUTPUT_X = 480;
    private static final int OUTPUT_Y = 480;
    /**
     * Per-tag file that the camera writes its full-size shot to; it is deleted once a crop has
     * been shown.
     */
    private File fileUri;
    /**
     * Per-tag file that receives the cropped image, which the final photo step decodes.
     */
    private File fileCropUri;
    /**
     * Camera output URI, built by initImageUri just before the camera starts; the camera request
     * reads it back as the crop source.
     */
    private Uri imageUri;
    private Uri cropImageUri;
    Bitmap headPortrait;
    Dialog_ChooseAlbumOrCamera _dialog_chooseCameraOrAlbum;

    private final int READ_WRITE_PERMISSION_REQUEST_CODE = 16;   //访问相册使用
    private final int CAMERA_REQUEST_PERMISSION_CODE = 17;          //相机使用

    /**
     * Sentinel passed to updateDisplay_electricGrid in place of a percentage to show "N/A". Real
     * percentages are clamped to 0..100, so they never collide with it.
     */
    private static final int _disConnecte = -1;

    /**
     * Created while the activity is being constructed, so this Handler posts to the main thread
     * and the runnable may touch views.
     */
    Handler _handlerToStopAlertAutomatically = new Handler();
    /**
     * Ends an alert that nobody stopped by hand 12 seconds after it began. It sends the stop
     * command, restores the button text and clears the flag so the next tap starts a new alert.
     */
    Runnable _runnableToStopAlertAutomatically = new Runnable() {
        @Override
        public void run() {
            BT.appendDataToSend(_tagMac, "Alert=False");

            _tvCall.setText(getString(R.string.tag_detail_call_tag));

            _isAlerting = false;
        }
    };
    /**
     * True between an "Alert=True" command and the matching stop, whether the stop came from a tap
     * or from the timed runnable; the call button toggles on it.
     */
    boolean _isAlerting = false;

    /**
     * Shows each firmware-update progress event as a toast, with the status text followed directly
     * by the number.
     */
    DfuEventHandler _dfuEventHandler = new DfuEventHandler() {
        @Override
        public void onDfuProgress(String mac, DfuStatus status, int progress) {
            Toast.makeText(Activity_tagDetail.this, status.toString() + progress, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Request code that onRequestPermissionsResult matches for the location prompt raised in
     * onStart.
     */
    static final int locationRequestCode = 52;
    String locationPermissions[] = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tag_detail);

        // When the extras are absent both fields fall back to "LOVE", so everything after this
        // always has a non-null MAC and name.
        _tagMac = getIntent().hasExtra(Const.KEY_DEVICES_MAC) ? getIntent().getStringExtra(Const.KEY_DEVICES_MAC) : "LOVE";
        _tagName = getIntent().hasExtra(Const.KEY_DEVICES_NAME) ? getIntent().getStringExtra(Const.KEY_DEVICES_NAME) : "LOVE";

        // Both photo files are named after the MAC, so each tag keeps its own temporary and
        // cropped image.
        fileUri = new File(Utils.getFilePath(this, "TemporaryPhoto") + "/" + _tagMac + ".jpg");
        fileCropUri = new File(Utils.getFilePath(this, "CropPhoto") + "/" + _tagMac + ".jpg");

        // The contains check keeps this screen from being registered twice with the location
        // service; onDestroy removes it again.
        if (MainService._locationService!=null && MainService._locationService.onPhoneLocationChangedEventHandler!=null && !MainService._locationService.onPhoneLocationChangedEventHandler.contains(this))
        {
            MainService._locationService.onPhoneLocationChangedEventHandler.add(this);
        }

        // The views must be bound before onResume, because onResume starts timers and the map that
        // write to them.
        initView();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs after every resume so the markers and address show the latest phone position. It
        // does nothing until the map from initMap is ready.
        onPhoneLocationChanged();
    }

    /**
     * Binds the views and wires the click handlers, then draws the connection icon, signal bars
     * and distance once from the current BT state so the screen is not blank before the first
     * timer tick.
     */
    private void initView()
    {
        _tvTagDistance = (TextView) findViewById(R.id.tv_devices_distance);
        _ivSignal = (ImageView)findViewById(R.id.iv_signal_tag_detail);
        _ivTagConnection = (ImageView) findViewById(R.id.iv_isConnected);
        _tvConnectionTime = (TextView) findViewById(R.id.tv_time);
        // Clock starts at zero; startTimer_ConnectionTime overwrites it each second while the tag
        // is connected.
        _tvConnectionTime.setText(String.format("%02d:%02d:%02d", 0,0,0));
        _ivTagBattery = (ImageView) findViewById(R.id.iv_devices_battery);
        _tvTagBattery = (TextView) findViewById(R.id.tv_devices_battery);

        ivMylogo = (ImageView) findViewById(R.id.iv_logo);
        // The portrait is kept in a field so onDestroy can recycle this bitmap.
        headPortrait = Utils.getHeadPortrait(mContext, _tagMac);
        ivMylogo.setImageBitmap(headPortrait);
        ivMylogo.setOnClickListener(this);

        _tvTagName = (TextView) findViewById(R.id.tv_tag_name);
        _tvTagName.setText(_tagName);
        _tvTagName.setOnClickListener(this);

        _rlGoogleMap = (RelativeLayout) findViewById(R.id.rl_tagDetail_googleMap);
        _tvCall = (TextView)findViewById(R.id.tv_call);
        _tvMyLocation = (TextView)findViewById(R.id.tv_tagDetail_myLocation);
        findViewById(R.id.rl_tagDetail_call).setOnClickListener(this);

        findViewById(R.id.rl_tagDetail_Record).setOnClickListener(this);
        findViewById(R.id.rl_tagDetail_Setting).setOnClickListener(this);
        findViewById(R.id.rl_tagDetail_back).setOnClickListener(this);

        updateDisplay_connectionStatus();
        updateDisplay_signalGrid();
        updateDisplay_distance();
    }

    /**
     * Called from every onResume. It shows the map container and asks for the map again, and each
     * request ends with a marker refresh.
     */
    void initMap()
    {
        _rlGoogleMap.setVisibility(View.VISIBLE);

        initGoogleMap();
    }

    /**
     * getMapAsync hands the map back later on the main thread. Only then is the field set, so
     * RefreshCurrentPhoneLocation_GoogleMap skips its work until this callback has run.
     */
    void initGoogleMap()
    {
        ((MapFragment) getFragmentManager().findFragmentById(
                R.id.googleMap)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                Activity_tagDetail.this.googleMap = googleMap;
                Activity_tagDetail.this.googleMap.getUiSettings().setCompassEnabled(false);
                Activity_tagDetail.this.googleMap.getUiSettings().setZoomControlsEnabled(true);
                Activity_tagDetail.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                Activity_tagDetail.this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                Activity_tagDetail.this.googleMap.getUiSettings().setRotateGesturesEnabled(false);

                Activity_tagDetail.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // An adapter that returns null from both methods leaves the map's default info
                // window in use.
                Activity_tagDetail.this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });

                // Waits for the map to finish loading before the first refresh, so the camera
                // moves happen on a loaded map.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {

                        RefreshCurrentPhoneLocation_GoogleMap();
                    }
                });
            }
        });
    }
    /**
     * Redraws the markers from scratch. The phone is always at MainService's latest coordinates.
     * The tag counts as being at the phone while connected; otherwise it is at the newest lost
     * record from DBTable_Lost, and with no record no tag marker is drawn.
     */
    void RefreshCurrentPhoneLocation_GoogleMap()
    {
        if (googleMap==null) return;

        // Clearing first stops old phone and tag markers from piling up on every location change.
        googleMap.clear();
        LatLng pPhone = new LatLng(MainService._phoneLatNow, MainService._phoneLngNow);
        MarkerOptions mP;
        LatLng pTag = null;

        // A connected tag is within Bluetooth range, so the phone's own position stands in for it.
        if (BT.isTagConnected(_tagMac))
        {
            pTag = pPhone;
        }
        else
        {
            LostInfo lostInfo = DBTable_Lost.getLatestLost(_tagMac);
            if (lostInfo!=null)
            {
                pTag = new LatLng(lostInfo._lat, lostInfo._lng);
            }
        }

        if (pTag!=null)
        {
            mP = new MarkerOptions().position(pTag).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location));
            googleMap.addMarker(mP);
        }

        mP = new MarkerOptions().position(pPhone).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location));
        googleMap.addMarker(mP);

        // Two distinct points are framed together. When the tag is absent or at the phone, the
        // camera centres on the phone at zoom 18.2 instead.
        if (pTag!=null && !pTag.equals(pPhone))
        {
            // 构造器
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(pPhone);
            builder.include(pTag);
// 得到包含所有覆盖物信息的最小矩形显示区域
            LatLngBounds bounds = builder.build();
            // Padding is 7 dp turned into pixels by Img.dip2px, then multiplied by 14. If that
            // gives 14 px, the padding is 196 px on each side of the bounds.
            int padding = Img.dip2px(mContext, 7) * 14;
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            googleMap.moveCamera(cameraUpdate);
        }
        else
        {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(pPhone));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(18.2f));
        }

        // The address line is refreshed here too, so it follows every marker refresh.
        updateDisplay_currentPhoneLocationAddressInBottom();
    }
    @Override
    public void onPhoneLocationChanged()
    {
        Log.d("DalbenorLog", String.format("lat=%f, lng=%f", MainService._phoneLatNow, MainService._phoneLngNow));

        // Logs the new coordinates and redraws; the work is skipped until the map is ready.
        RefreshCurrentPhoneLocation_GoogleMap();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 65 is the settings screen started from onClick, and result 66 makes this screen
        // close too. This check comes before the RESULT_OK test because 66 is not RESULT_OK and
        // would otherwise be dropped.
        if (requestCode == 65 && resultCode == 66)
        {
            finish();
        }

        // A cancelled camera, album or crop step stops the chain here, so no later step runs on
        // stale URIs.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {

            // The camera has written its shot to imageUri; that shot is cropped square into
            // fileCropUri, and the crop reports back under 499971.
            case 499969:
                cropImageUri = Uri.fromFile(fileCropUri);
                PhotoUtils.cropImageUri(this, imageUri, cropImageUri, 1, 1, OUTPUT_X, OUTPUT_Y, 499971);

                break;

            case 499970:
                cropImageUri = Uri.fromFile(fileCropUri);
                Uri uri = Uri.parse(PhotoUtils.getPath(this, data.getData()));
                Uri pickedImageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(this, "cn.dalbenor.finditalarm.fileprovider", new File(uri.getPath())) : uri;

                PhotoUtils.cropImageUri(this, pickedImageUri, cropImageUri, 1, 1, OUTPUT_X, OUTPUT_Y, 499971);
                break;

            // Decodes the crop written by the previous step. cropImageUri must have been set by
            // case 499969 or 499970 in this same activity instance. The temporary camera file is
            // removed only when decoding succeeded.
            case 499971:

                Bitmap bitmap = PhotoUtils.getBitmapFromUri(cropImageUri, this);
                if(bitmap!=null){
                    ivMylogo.setImageBitmap(bitmap);
                    if(fileUri.exists()){
                        fileUri.delete();
                    }
                }

                break;
        }
    }
    void updateDisplay_currentPhoneLocationAddressInBottom()
    {
        _tvMyLocation.setText(getString(R.string.current_positon) + MainService._phoneAddrNow);
    }

    /**
     * Any dialog still open is dismissed first, so the field always refers to the one on screen.
     */
    private void ShowDlg_Rename()
    {
        if (_dlgRename != null)
        {
            _dlgRename.dismiss();
            _dlgRename = null;
        }

        _dlgRename = new Dialog_rename(this, R.style.my_dialog, _tagName, new Dialog_rename.OnDialogRenameOKClickListenser() {
            @Override
            public void getDeviceNewName(String newName) {

                // A blank or all-space name is refused with a toast and the dialog stays open for
                // another try.
                if (newName.trim().equals(""))
                {
                    Utils.showToast(mContext, getString(R.string.rename_name_empty));
                }
                else
                {
                    // The tag must already have a row in DBTable_MyTags; with no row nothing is
                    // saved and the dialog stays open.
                    DeviceInfo deviceInfo = DBTable_MyTags.getFirst(_tagMac);
                    if (deviceInfo != null)
                    {
                        // The database and the title are written only when the trimmed name really
                        // changed. The dialog closes either way once the row exists.
                        if (!_tagName.equals(newName.trim()))
                        {
                            _tagName = newName.trim();
                            deviceInfo._name = _tagName;

                            DBTable_MyTags.update(deviceInfo);

                            _tvTagName.setText(_tagName);
                        }

                        _dlgRename.dismiss();
                    }
                    else
                    {
                        Utils.showToast(mContext, getString(R.string.rename_faild));
                    }
                }
            }
        });
        _dlgRename.setDlgSize(this);
        // Not cancelable, so the dialog closes only through the success path above.
        _dlgRename.setCancelable(false);
        _dlgRename.show();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.tv_tag_name:
                ShowDlg_Rename();
                break;

            case R.id.iv_logo:
                onHeadPortraitClick();
                break;

            case R.id.rl_tagDetail_Record:
                // Timers are stopped before leaving, so no polling posts to this screen while the
                // other one is in front.
                stopTimer();
                Intent intent_records = new Intent();
                intent_records.setClass(this, Activity_LocationRecords.class);
                intent_records.putExtra(Const.KEY_DEVICES_MAC, _tagMac);
                intent_records.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent_records);
                break;

            case R.id.rl_tagDetail_Setting:
                stopTimer();
                Intent intent_setting = new Intent();
                intent_setting.setClass(this, Activity_settings.class);
                intent_setting.putExtra(Const.KEY_DEVICES_MAC, _tagMac);
                intent_setting.putExtra(Const.KEY_DEVICES_NAME, _tagName);
                // Started for a result so that onActivityResult can close this screen when
                // settings answers with code 66.
                startActivityForResult(intent_setting, 65);
                break;

            case R.id.rl_tagDetail_back:
                finish();
                break;

            // Toggles the tag's alert. The button does nothing when BT does not know the MAC, and
            // shows a toast when the tag is not connected.
            case R.id.rl_tagDetail_call:
                Tag tag = BT.getTag(_tagMac);
                if (tag==null)
                    return;

                if (tag.getConnectStatus()==TagConnectStatus.Connected)
                {
                    if (_isAlerting)
                    {
                        BT.appendDataToSend(_tagMac, "Alert=False");

                        _tvCall.setText(getString(R.string.tag_detail_call_tag));

                        _isAlerting = false;

                        // Removing the pending auto-stop here keeps an old timeout from firing in
                        // the middle of the next alert.
                        _handlerToStopAlertAutomatically.removeCallbacks(_runnableToStopAlertAutomatically);
                    }
                    else
                    {
                        BT.appendDataToSend(_tagMac, "Alert=True");

                        _tvCall.setText(getString(R.string.tag_detail_stop_call_tag));

                        _isAlerting = true;

                        // An alert started here ends by itself after 12 000 ms unless the user
                        // stops it first.
                        _handlerToStopAlertAutomatically.postDelayed(_runnableToStopAlertAutomatically, 12000);
                    }
                }
                else
                {
                    Utils.showToast(this, getString(R.string.tag_not_connected));
                }
                break;
        }
    }


    /**
     * Timers are started on every resume and stopped in onPause, so they only run while the screen
     * is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();

        startTimer();

        updateDisplay_connectionStatus();

        // The connection icon is refreshed on return, because connect events may have arrived
        // while the screen was hidden.
        initMap();
    }
    @Override
    protected void onPause() {
        super.onPause();

        stopTimer();
    }
    @Override
    protected void onDestroy() {
        // Timers are stopped before teardown so no background tick posts work to a destroyed
        // activity.
        stopTimer();
        // The listener added in onCreate goes with this screen.
        if (MainService._locationService!=null) {
            MainService._locationService.onPhoneLocationChangedEventHandler.remove(this);
        }

        super.onDestroy();

        // Only the bitmap loaded in initView is held in headPortrait, so that is the one recycled
        // here.
        if(headPortrait!=null){
            headPortrait.recycle();
            headPortrait = null;
        }

        // A null token removes every callback and message, including a pending auto-stop of the
        // alert.
        _handlerToStopAlertAutomatically.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The location permissions are checked on every start; onRequestPermissionsResult handles
        // refusal under locationRequestCode.
        PermissionUtils.checkAndRequestMorePermissions(this, locationPermissions, locationRequestCode);
    }

    @Override
    public void onTagScanStatusChanged(TagScanEvent tagScanEvent)
    {
        super.onTagScanStatusChanged(tagScanEvent);
    }
    /**
     * Events for any tag reach this screen. Only events for _tagMac refresh the icon, and a
     * disconnect of that tag also resets the battery display to "N/A".
     */
    @Override
    public void onTagConnectStatusChanged(String mac, TagConnectStatus oldStatus, TagConnectStatus newStatus)
    {
        super.onTagConnectStatusChanged(mac, oldStatus, newStatus);

        if (mac.equals(_tagMac))
        {
            updateDisplay_connectionStatus();
        }

        if (newStatus.equals(TagConnectStatus.Disconnected))
        {
            if (mac.equals(_tagMac))
            {
                updateDisplay_electricGrid(_disConnecte);
            }
        }
    }
    @Override
    public void onTagData(String mac, byte[] data, String text)
    {
        super.onTagData(mac, data, text);

        // Data is ignored unless the sender is this screen's tag and has a row in DBTable_MyTags.
        DeviceInfo deviceInfo = DBTable_MyTags.getFirst(mac);
        if (deviceInfo==null || !mac.equals(_tagMac))
        {
            return;
        }

        int batteryPercent;
        // Only data whose text starts with "Bat=" is handled. It must have at least five
        // characters, because charAt(4) is read. Only data from _tagMac is shown.
        if (text.indexOf("Bat=")==0) {
            // The fifth character's numeric code is scaled by 1.3 and truncated. A code of 30
            // gives 39, which is within range, shows the fourth-from-empty bar and the low-power
            // warning. A code of 80 gives 104, which is then clamped to 100.
            batteryPercent = (int)(text.charAt(4)* 1.3);

            if (batteryPercent > 100) batteryPercent = 100;
            else if (batteryPercent < 0) batteryPercent = 0;

            updateDisplay_electricGrid(batteryPercent);
            _tvTagBattery.setTextSize(14);
            _tvTagBattery.setTextColor(Color.parseColor("#20B2AA"));
            // The text is set at normal size first; for 40 % or less it is rewritten with " Low
            // power!" appended, at a smaller size and in the warning colour.
            String bat=String.format("%2d%%",batteryPercent);
            _tvTagBattery.setText(bat);
            if(batteryPercent<=40){
                bat=_tvTagBattery.getText().toString()+ " Low power!";
                _tvTagBattery.setTextSize(11);
                _tvTagBattery.setTextColor(Const.Color_WarningText);
                _tvTagBattery.setText(bat);
            }
        }
    }
    /**
     * Only RSSI changes for this tag redraw the signal bars and distance; the five-second refresh
     * timer also redraws them in between.
     */
    @Override
    public void onTagRssiChanged(String mac, int oldRssi, int newRssi)
    {
        super.onTagRssiChanged(mac, oldRssi, newRssi);

        if (mac.equals(_tagMac))
        {
            updateDisplay_signalGrid();
            updateDisplay_distance();
        }
    }

    /**
     * The icon shows connected only when BT knows the tag and reports Connected. An unknown MAC
     * shows as disconnected.
     */
    void updateDisplay_connectionStatus()
    {
        Tag tag = BT.getTag(_tagMac);

        if (tag!=null && tag.getConnectStatus()==TagConnectStatus.Connected)
        {
            _ivTagConnection.setImageResource(R.drawable.connected);
        }
        else
        {
            _ivTagConnection.setImageResource(R.drawable.disconnected);
        }
    }
    /**
     * Turns the newest RSSI into meters with BT.calculateDistance, using the constants passed
     * here. A result above 1000 shows "N/A". Otherwise one decimal is shown, so 2.34 becomes "2.3
     * m". The text turns the warning colour when it exceeds the tag's preset distance.
     */
    void updateDisplay_distance()
    {
        Tag tag = BT.getTag(_tagMac);
        if (tag==null)
        {
            return;
        }

        double meter = BT.calculateDistance(-60, 3.1f, tag.getRssiNew());
        DecimalFormat df = new DecimalFormat("#.#");

        String distance;
        // The colour is reset on each call so that an earlier warning colour does not stick after
        // the tag comes back within range.
        _tvTagDistance.setTextColor(Color.parseColor("#20B2AA"));
        if (meter>1000)
        {
            distance = "N/A";
        }
        else
        {
            distance = df.format(meter) + " " + mContext.getResources().getString(R.string.meter);
            if (meter > GetDeviceSettingInfoUtils.getPresetDistanceSet(_tagMac))
            {
                _tvTagDistance.setTextColor(Const.Color_WarningText);
            }
        }
        _tvTagDistance.setText(distance);
    }
    /**
     * Maps the grid value from BT.calculateSignalGrid to one of six bar images. Any value outside
     * 0..5 shows the empty-bars image, and an unknown tag leaves the image unchanged.
     */
    void updateDisplay_signalGrid()
    {
        Tag tag = BT.getTag(_tagMac);
        if (tag==null)
        {
            return;
        }

        int grid = BT.calculateSignalGrid(-60, -107f, tag.getRssiNew());

        int drawableId;
        switch (grid)
        {
            case 0:
                drawableId = R.drawable.xinhao2_0;
                break;
            case 1:
                drawableId = R.drawable.xinhao2_1;
                break;
            case 2:
                drawableId = R.drawable.xinhao2_2;
                break;
            case 3:
                drawableId = R.drawable.xinhao2_3;
                break;
            case 4:
                drawableId = R.drawable.xinhao2_4;
                break;
            case 5:
                drawableId = R.drawable.xinhao2_5;
                break;
            default:
                drawableId = R.drawable.xinhao2_0;
                break;
        }

        _ivSignal.setImageResource(drawableId);
    }
    /**
     * Picks one of eleven images in steps of ten centred on multiples of ten. For example, 39
     * falls in 35..44 and shows electric_4, 95 or more shows electric_10, and below 5 shows
     * electric_0. The sentinel _disConnecte shows the empty image and "N/A".
     */
    void updateDisplay_electricGrid(int battery)
    {
        if (battery == _disConnecte)
        {
            _ivTagBattery.setImageResource(R.drawable.electric);
            _tvTagBattery.setText("N/A");
        }
        else
        {
            if (battery >= 95) _ivTagBattery.setImageResource(R.drawable.electric_10);
            else if (battery >= 85) _ivTagBattery.setImageResource(R.drawable.electric_9);
            else if (battery >= 75) _ivTagBattery.setImageResource(R.drawable.electric_8);
            else if (battery >= 65) _ivTagBattery.setImageResource(R.drawable.electric_7);
            else if (battery >= 55) _ivTagBattery.setImageResource(R.drawable.electric_6);
            else if (battery >= 45) _ivTagBattery.setImageResource(R.drawable.electric_5);
            else if (battery >= 35) _ivTagBattery.setImageResource(R.drawable.electric_4);
            else if (battery >= 25) _ivTagBattery.setImageResource(R.drawable.electric_3);
            else if (battery >= 15) _ivTagBattery.setImageResource(R.drawable.electric_2);
            else if (battery >= 5) _ivTagBattery.setImageResource(R.drawable.electric_1);
            else _ivTagBattery.setImageResource(R.drawable.electric_0);
        }
    }

    /**
     * Each second a background thread reads how long the tag has been connected and posts the
     * formatted time to the main thread. When the tag is not connected the clock keeps its last
     * value.
     */
    void startTimer_ConnectionTime()
    {
        if (_timerForConnectionTime == null)
        {
            _timerForConnectionTime = new Timer();
        }

        _tvConnectionTime.setText("00:00:00");

        _timerForConnectionTime.schedule(new TimerTask() {
            @Override
            public void run() {

                Tag tag = BT.getTag(_tagMac);
                if (tag!=null && tag.getConnectStatus()==TagConnectStatus.Connected)
                {
                    // The time is turned into whole seconds, then split into parts: 3725 s gives 1
                    // h, 2 min and 5 s, shown as "01:02:05".
                    long diff = tag.getTimeLength_ofCurrentConnectStatus_ms() / 1000;
                    long hours = diff / 3600;
                    long minutes = (diff % 3600) / 60;
                    long second = diff % 60;

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            String time = String.format("%02d:%02d:%02d", hours, minutes, second);
                            _tvConnectionTime.setText(time);

                            // Every fifth second of the connection clock the tag is asked for its
                            // battery, which onTagData handles when the text starts with "Bat=".
                            if(second==0|| second%5==0){
                                BT.appendDataToSend(_tagMac,"Bat?");
                            }

                        }
                    });
                }
            }
        }, 0, 1000);
    }
    void stopTimer_ConnectionTime()
    {
        if (_timerForConnectionTime != null)
        {
            _timerForConnectionTime.cancel();
            // A cancelled Timer cannot schedule again, so the field is cleared and the next start
            // makes a new one.
            _timerForConnectionTime = null;

            _tvConnectionTime.setText("00:00:00");
        }
    }

    void startTimer_Refresh()
    {
        if (_timerForRefresh == null)
        {
            _timerForRefresh = new Timer();
        }

        // The first run is immediate (delay 0), then every 5000 ms. The view updates are posted to
        // the main looper because TimerTask runs on the Timer's own thread.
        _timerForRefresh.schedule(new TimerTask() {
            @Override
            public void run() {

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        updateDisplay_signalGrid();
                        updateDisplay_distance();
                    }
                });
            }
        }, 0, 5000);
    }
    void stopTimer_Refresh()
    {
        if (_timerForRefresh != null)
        {
            _timerForRefresh.cancel();
            _timerForRefresh = null;
        }
    }

    /**
     * Paired with stopTimer; each is called from the lifecycle methods and before leaving for
     * another screen.
     */
    void startTimer()
    {
        startTimer_Refresh();

        startTimer_ConnectionTime();
    }
    void stopTimer()
    {
        stopTimer_ConnectionTime();

        stopTimer_Refresh();
    }


    private void initImageUri() {
        imageUri = Uri.fromFile(fileUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(
                    this, "cn.dalbenor.finditalarm.fileprovider", fileUri);
        }
    }
    /**
     * Opens a fresh choice dialog; its callback starts the camera or album path, and every choice,
     * including cancel, closes it.
     */
    private void onHeadPortraitClick() {
        if (_dialog_chooseCameraOrAlbum != null) {
            _dialog_chooseCameraOrAlbum.dismiss();
            _dialog_chooseCameraOrAlbum = null;
        }
        _dialog_chooseCameraOrAlbum = new Dialog_ChooseAlbumOrCamera(mContext, new Dialog_ChooseAlbumOrCamera.OnChooseCameraOrAlbumDialogCloseListener() {
            @Override
            public void getChooseResult(Dialog_ChooseAlbumOrCamera.ChooseCameraOrAlbumResult result) {
                switch (result) {
                    case CAMERA:
                        onChooseCamera();
                        _dialog_chooseCameraOrAlbum.dismiss();
                        break;
                    case ALBUM:
                        onChooseAlbum();
                        _dialog_chooseCameraOrAlbum.dismiss();
                        break;
                    case CANCEL:
                        _dialog_chooseCameraOrAlbum.dismiss();
                        break;
                }
            }
        }, R.style.my_dialog);
        _dialog_chooseCameraOrAlbum.show();
        _dialog_chooseCameraOrAlbum.setDialogWidth(Utils.getWindowWidth(mContext));
    }
    private void onChooseCamera() {
        String[] photoRequestPermissionsName = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // A non-empty list from checkMultiplePermissions leads to a request; the grant result goes
        // to onRequestPermissionsResult, which resumes with takePhoto.
        if (PermissionUtils.checkMultiplePermissions(this, photoRequestPermissionsName).size() > 0) {
            PermissionUtils.checkAndRequestMorePermissions(this, photoRequestPermissionsName, CAMERA_REQUEST_PERMISSION_CODE);
        } else {
            takePhoto();
        }
    }
    private void onChooseAlbum() {
        String[] photoRequestPermissionsName = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Same pattern for the album, which only needs storage access; once granted,
        // onRequestPermissionsResult opens the picker with the same code.
        if (PermissionUtils.checkMultiplePermissions(this, photoRequestPermissionsName).size() > 0) {
            PermissionUtils.checkAndRequestMorePermissions(this, photoRequestPermissionsName, READ_WRITE_PERMISSION_REQUEST_CODE);
        } else {
            PhotoUtils.openPic(this, 499970);
        }
    }
    /**
     * Any exception while building the URI or starting the camera is shown as a camera-busy toast
     * instead of crashing the screen.
     */
    private void takePhoto() {
        try {
            initImageUri();
            PhotoUtils.takePicture(this, imageUri, 499969);
        } catch (Exception e) {
            Utils.showToast(this, getString(R.string.camera_is_occupied));
        }
    }
    /**
     * Only the first permission of each request decides what happens: granted resumes the pending
     * action; refused with a rationale available shows an explanation; otherwise a box offers the
     * settings route.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean showRationale = false;
        switch (requestCode) {
            case READ_WRITE_PERMISSION_REQUEST_CODE:
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    PhotoUtils.openPic(this, 499970);
                } else if (showRationale) {
                    Utils.showMessageBox(this, getString(R.string.need_set_permissions_main_hint), getString(R.string.album_permission_denied), R.drawable.ic_warning);
                } else {
                    Utils.showSettingPermissionMessageBox(mContext, permissions, getString(R.string.can_not_use_photo_album));
                }
                break;
            case CAMERA_REQUEST_PERMISSION_CODE:
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    takePhoto();
                } else if (showRationale) {
                    Utils.showMessageBox(this, getString(R.string.need_set_permissions_main_hint), getString(R.string.camera_permission_denied), R.drawable.ic_warning);
                } else {
                    Utils.showSettingPermissionMessageBox(mContext, permissions, getString(R.string.can_not_use_camera));
                }
                break;
            // For location, only a refusal of the first permission is reported. A grant needs no
            // action, because the map reads MainService's coordinates.
            case locationRequestCode:
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, locationPermissions[0]);

                if (grantResults.length>0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    if (showRationale) {
                        Utils.showMessageBox(this, getString(R.string.need_set_permissions_main_hint), getString(R.string.location_permission_denied), R.drawable.ic_warning);
                    } else {
                        Utils.showSettingPermissionMessageBox(mContext, permissions, getString(R.string.can_not_use_map));
                    }
                }
                break;
        }
    }
}
