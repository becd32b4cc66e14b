/*
 * Shows the user's saved tags with a signal icon, address, name, avatar, connection state and an
 * alert switch. Each bind looks up the live Tag in the BT layer by the device's address and reads
 * its latest RSSI and connect status, so notifyDataSetChanged refreshes both from the current
 * Bluetooth state. The alert switch flips the DeviceInfo's _needAlert, saves it with
 * DBTable_MyTags.update and repaints only its own icon. A reused row's Holder also owns its last
 * avatar bitmap, which is recycled before the new one is loaded.
 */
package cn.dalbenor.finditalarm.adpter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.utils.Utils;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Tag;

import java.util.List;

public class Adapter_tagList extends BaseAdapter {
    private Context mContext;
    /**
     * getCount and getView read this list directly, so changes to it show after
     * notifyDataSetChanged.
     */
    public List<DeviceInfo> mDeviceInfoList;

    public Adapter_tagList(List<DeviceInfo> deviceInfoList, Context context) {
        mDeviceInfoList = deviceInfoList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mDeviceInfoList == null ? 0 : mDeviceInfoList.size();
    }

    @Override
    public Object getItem(int i) {
        return mDeviceInfoList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder viewHolder = null;

        if (view == null) {
            view = View.inflate(mContext, R.layout.item_tag_list, null);

            viewHolder = new Holder();
            viewHolder.ivSignal = (ImageView) view.findViewById(R.id.iv_tag_list_signal);
            viewHolder.iv_devices_logo = (ImageView) view.findViewById(R.id.iv_devices_logo);
            viewHolder.tvDevicesName = (TextView) view.findViewById(R.id.tv_tag_name);
            viewHolder.tvDevicesMac = (TextView) view.findViewById(R.id.tv_tag_mac);
            viewHolder.tvState = (TextView) view.findViewById(R.id.tv_tag_connection_state);
            viewHolder.rl_alertSwitch = (RelativeLayout) view.findViewById(R.id.rl_tagList_alertSwitch);
            viewHolder.iv_alertSwitch = (ImageView) view.findViewById(R.id.iv_tagList_alertSwitch);

            view.setTag(viewHolder);
        } else {
            viewHolder = (Holder) view.getTag();
        }

        final DeviceInfo thisDeviceInfo = mDeviceInfoList.get(i);
        Tag tag = BT.getTag(thisDeviceInfo._mac);
        if (tag == null) {
            return null;
        }

        //设置标签的信号图片
        int grid = BT.calculateSignalGrid(-60, -107, tag.getRssiNew());
        int resId = getSignalResourceIdByGrid(grid);
        viewHolder.ivSignal.setImageResource(resId);

        //设置标签地址和名称

        viewHolder.tvDevicesMac.setText(thisDeviceInfo._mac);
        viewHolder.tvDevicesName.setText(thisDeviceInfo._name);
        // The icon is set from the stored flag on every bind, so a recycled row never keeps
        // another device's switch state.
        viewHolder.iv_alertSwitch.setImageResource(thisDeviceInfo._needAlert ? R.drawable.kaiguan_open : R.drawable.kaiguan_close);
        // A final copy is needed for the anonymous listener, which repaints this holder's switch
        // icon.
        final Holder holder = viewHolder;

        viewHolder.rl_alertSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag changes in memory first and the same object is then written back, so
                // the list and the database hold the same value.
                thisDeviceInfo._needAlert = !thisDeviceInfo._needAlert;
                DBTable_MyTags.update(thisDeviceInfo);
                if (thisDeviceInfo._needAlert) {
                    holder.iv_alertSwitch.setImageResource(R.drawable.kaiguan_open);
                } else {
                    holder.iv_alertSwitch.setImageResource(R.drawable.kaiguan_close);
                }
            }
        });
        // The old bitmap is recycled before the new one is fetched, and the new one is set within
        // the same call, so the view is not drawn with the recycled bitmap.
        if (viewHolder.headPortrait != null) {
            viewHolder.headPortrait.recycle();
            viewHolder.headPortrait = null;
        }

        viewHolder.headPortrait = Utils.getHeadPortrait(mContext, thisDeviceInfo._mac);
        // Without a bitmap the row shows the built-in avatar, not the previous (recycled) picture.
        viewHolder.setHeadPortrait();

        //判断连接状态
        switch (tag.getConnectStatus()) {
            case Connected:
                viewHolder.tvState.setText(R.string.tag_list_item_connected_state_text);
                // Connected uses a green text color; the other three states share yellow and
                // differ only in their text.
                viewHolder.tvState.setTextColor(Color.parseColor("#88FF88"));
                break;
            case Disconnected:
                viewHolder.tvState.setText(R.string.tag_list_item_disconnected_state_text);
                viewHolder.tvState.setTextColor(Color.parseColor("#FFFF00"));
                break;
            case Connecting:
                viewHolder.tvState.setText(R.string.tag_list_item_connecting_state_text);
                viewHolder.tvState.setTextColor(Color.parseColor("#FFFF00"));
                break;
            case Disconnecting:
                viewHolder.tvState.setText(R.string.tag_list_item_disconnecting_state_text);
                viewHolder.tvState.setTextColor(Color.parseColor("#FFFF00"));
                break;
        }

        return view;
    }

    /**
     * Levels 0 to 5 map to xinhao_0 through xinhao_5, and anything else falls back to xinhao_0.
     * For example, level 2 gives xinhao_2.
     */
    private int getSignalResourceIdByGrid(int level) {
        int resId = R.drawable.xinhao_0;
        switch (level) {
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
     * Besides the cached views, the holder keeps the avatar bitmap currently shown so the next
     * bind can recycle it.
     */
    class Holder {
        ImageView ivSignal;
        ImageView iv_devices_logo;
        TextView tvDevicesName;
        TextView tvDevicesMac;
        TextView tvState;
        RelativeLayout rl_alertSwitch;
        ImageView iv_alertSwitch;
        Bitmap headPortrait;
        Handler handler;
        Runnable runnable;

        /**
         * A null bitmap shows the built-in avatar, as the layout does.
         */
        void setHeadPortrait() {
            if (headPortrait != null) {
                iv_devices_logo.setImageBitmap(headPortrait);
            } else {
                iv_devices_logo.setImageResource(R.drawable.touxiang_big);
            }
        }
    }
}
