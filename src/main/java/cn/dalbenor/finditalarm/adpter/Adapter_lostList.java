/*
 * Binds a list of LostInfo records to rows of activity_lost_list_item, one row per record in list
 * order. getView inflates a row only when the ListView offers no recycled view, keeps its child
 * views in a Holder set as the view tag, and on reuse reads them back from that tag. Each bind
 * fills the address, a 1-based sequence number, the name, the locale-formatted time and an avatar
 * bitmap looked up by the record's _mac.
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

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.LostInfo;
import cn.dalbenor.finditalarm.utils.Utils;

import java.util.List;

public class Adapter_lostList extends BaseAdapter {
    LayoutInflater inflater;
    Context mContext;

    List<LostInfo> _losts;

    /**
     * Keeps the caller's list by reference, so the caller's changes to it show up after
     * notifyDataSetChanged.
     */
    public Adapter_lostList(List<LostInfo> losts, Context context) {
        _losts = losts;
        mContext = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView asks for no rows.
        return _losts == null ? 0 : _losts.size();
    }

    @Override
    public Object getItem(int i) {
        return _losts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            view = View.inflate(mContext, R.layout.activity_lost_list_item, null);
            holder = new Holder();

            holder.rl_location_infor = (RelativeLayout) view.findViewById(R.id.rl_location_infor);
            holder.tv_mac = (TextView) view.findViewById(R.id.tv_address);
            holder.tv_count = (TextView) view.findViewById(R.id.tv_count);
            holder.tv_devices_name = (TextView) view.findViewById(R.id.tv_tag_name);
            holder.tv_lost_time = (TextView) view.findViewById(R.id.tv_lost_time);
            holder.iv_devices_logo = (ImageView) view.findViewById(R.id.iv_devices_logo);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // 设置要显示的内容
        holder.tv_mac.setText(_losts.get(i)._addr);
        // The counter is the position plus one, so the first row shows 1 and the tenth shows 10.
        holder.tv_count.setText("" + (i + 1));
        holder.tv_devices_name.setText(_losts.get(i).getName());
        holder.tv_lost_time.setText(_losts.get(i).getTime().toLocaleString());
        holder.iv_devices_logo.setImageBitmap(Utils.getHeadPortrait(mContext, _losts.get(i)._mac));

        holder.rl_location_infor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        return view;
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    class Holder {
        RelativeLayout rl_location_infor;

        TextView tv_mac;
        TextView tv_count;
        TextView tv_devices_name;
        TextView tv_lost_time;
        ImageView iv_devices_logo;
    }

}
