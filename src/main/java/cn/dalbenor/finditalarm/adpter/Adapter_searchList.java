/*
 * Shows devices found by a search, each with name, address, avatar and a signal icon, and lets the
 * user add one to the saved tags. The signal icon comes from the BT layer's Tag for the device's
 * address: its strength becomes a grid level and then a drawable. Adding a device writes it to
 * DBTable_MyTags and DBTable_Settings where missing and flags it for connection. It then removes
 * the device from the search list and refreshes the rows, so an added device leaves the list at
 * once.
 */
package cn.dalbenor.finditalarm.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.db.DBTable_Settings;
import cn.dalbenor.finditalarm.utils.Utils;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Tag;

import java.util.ArrayList;
import java.util.List;

public class Adapter_searchList extends BaseAdapter {

    String TAG = "DevicesSearchInforAdapter";

    List<DeviceInfo> _deviceInfoList = new ArrayList<DeviceInfo>();
    LayoutInflater inflater;
    final Context mContext;

    public Adapter_searchList(List<DeviceInfo> deviceInfoList, Context context) {
        _deviceInfoList = deviceInfoList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return _deviceInfoList == null ? 0 : _deviceInfoList.size();
    }

    /**
     * An index outside the list returns null instead of throwing.
     */
    @Override
    public Object getItem(int i) {
        if (i >= 0 && i < _deviceInfoList.size()) {
            return _deviceInfoList.get(i);
        }

        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View out = null;

        // Rows are built only for positions inside the list, using the same range check as
        // getItem.
        if (i >= 0 && i < _deviceInfoList.size()) {
            Holder holder = null;
            if (view == null) {
                view = View.inflate(mContext, R.layout.item_search_tag_list, null);

                holder = new Holder();
                holder.rl_add = (RelativeLayout) view.findViewById(R.id.rl_add);
                holder.iv_logo = (ImageView) view.findViewById(R.id.iv_devices_logo);
                holder.tv_name = (TextView) view.findViewById(R.id.tv_tag_name);
                holder.tv_mac = (TextView) view.findViewById(R.id.tv_tag_mac);
                holder.iv_signal = (ImageView) view.findViewById(R.id.iv_search_tag_signal);

                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            final DeviceInfo thisDeviceInfo = _deviceInfoList.get(i);
            Tag tag = BT.getTag(thisDeviceInfo._mac);
            // With no tag known for this address the signal icon shows level 0, not a recycled
            // row's previous device.
            holder.iv_signal.setImageResource(R.drawable.xinhao_0);
            if (tag != null) {
                // The grid comes from the tag's latest RSSI reading, and getSignalResourceIdByGrid
                // then picks the matching icon.
                int grid = BT.calculateSignalGrid(-60, -107, tag.getRssiNew());
                int resId = getSignalResourceIdByGrid(grid);
                holder.iv_signal.setImageResource(resId);
            }
            holder.tv_name.setText(thisDeviceInfo._name);
            holder.tv_mac.setText(_deviceInfoList.get(i)._mac);
            holder.iv_logo.setImageBitmap(Utils.getHeadPortrait(mContext, thisDeviceInfo._mac));
            // A new listener on each bind captures this row's DeviceInfo, so a recycled row adds
            // the device it now shows.
            holder.rl_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The two existence checks run separately, so a tag that is already saved but
                    // has no settings still gets default settings. Connection is requested only
                    // when the tag is first inserted.
                    if (!DBTable_MyTags.exist(thisDeviceInfo._mac)) {
                        DBTable_MyTags.insert(thisDeviceInfo);
                        BT.setNeedConnect(thisDeviceInfo._mac, true);
                    }

                    if (!DBTable_Settings.exist(thisDeviceInfo._mac)) {
                        DBTable_Settings.createAndInsertDefaultDeviceSettingInfo(thisDeviceInfo._mac);
                    }

                    // Removal shrinks the list the adapter reads, so the refresh that follows
                    // drops this row.
                    _deviceInfoList.remove(thisDeviceInfo);
                    Adapter_searchList.this.notifyDataSetChanged();
                    Toast.makeText(mContext, mContext.getString(R.string.add_tag_tag_is_added), Toast.LENGTH_SHORT).show();
                }
            });

            out = view;
        }

        return out;
    }

    /**
     * Levels 0 to 5 map to xinhao_0 through xinhao_5, and any other value keeps the xinhao_0
     * default. For example, grid 3 gives xinhao_3 and grid 7 gives xinhao_0.
     */
    private int getSignalResourceIdByGrid(int grid) {
        int resId = R.drawable.xinhao_0;
        switch (grid) {
            case 0:
                resId = R.drawable.xinhao_0;
                break;
            case 1:
                resId = R.drawable.xinhao_1;
                break;
            case 2:
                resId = R.drawable.xinhao_2;
                break;
            case 3:
                resId = R.drawable.xinhao_3;
                break;
            case 4:
                resId = R.drawable.xinhao_4;
                break;
            case 5:
                resId = R.drawable.xinhao_5;
                break;
        }

        return resId;
    }

    /**
     * Holds the row's child views, which are fetched back through the view tag when the row is
     * reused.
     */
    class Holder {
        RelativeLayout rl_add;
        ImageView iv_logo;
        TextView tv_name;
        TextView tv_mac;
        ImageView iv_signal;
    }

}
