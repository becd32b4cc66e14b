/*
 * Shows LostInfo records as rows with time, date and address, and lets the user pick one row to
 * highlight. A click on a row asks the owning Activity_LocationRecords to show the marker for that
 * position. setShowMark then sets isShowTag on that record alone, and notifyDataSetChanged rebinds
 * the visible rows so the tag icon appears only on the picked row. The highlight state lives in
 * the records rather than in the views, which keeps it correct when rows are recycled.
 */
package cn.dalbenor.finditalarm.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.activity.Activity_LocationRecords;
import cn.dalbenor.finditalarm.data.LostInfo;

import java.util.List;

public class Adapter_lost_record_list extends BaseAdapter {
    private List<LostInfo> _losts;
    private Context _mContext;
    private Activity_LocationRecords _activity_locationRecords;

    /**
     * The activity is needed for the marker call in the row click, and the list's isShowTag flags
     * are changed in place.
     */
    public Adapter_lost_record_list(List<LostInfo> losts, Context context, Activity_LocationRecords activity_locationRecords) {
        _losts = losts;
        _mContext = context;
        _activity_locationRecords = activity_locationRecords;
    }

    @Override
    public int getCount() {
        return _losts == null ? 0 : _losts.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Holder holder = null;

        if (view == null) {
            view = View.inflate(_mContext, R.layout.item_lost_list, null);
            holder = new Holder();

            holder.tv_time = (TextView) view.findViewById(R.id.tv_item_lost_list_time);
            holder.tv_date = (TextView) view.findViewById(R.id.tv_item_lost_list_date);
            holder.tv_address = (TextView) view.findViewById(R.id.tv_item_lost_list_address);
            holder.ll_border = (LinearLayout) view.findViewById(R.id.ll_lost_list);
            holder.iv_tag = (ImageView) view.findViewById(R.id.iv_map_lost_list_tag);

            view.setTag(holder);

        } else {
            holder = (Holder) view.getTag();
        }

        holder.tv_time.setText(_losts.get(position).getTimeHMS());
        holder.tv_date.setText(_losts.get(position).getDate());
        holder.tv_address.setText(_losts.get(position)._addr);
        // INVISIBLE keeps the icon's space in the layout, so rows line up whether marked or not.
        holder.iv_tag.setVisibility(_losts.get(position).isShowTag ? View.VISIBLE : View.INVISIBLE);

        holder.ll_border.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The marker is shown before the flags change; if showOneMarker throws, the flags
                // and rows stay as they were.
                try {
                    _activity_locationRecords.showOneMarker(position);
                    setShowMark(position);
                    notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        });
        return view;

    }

    /**
     * Clears the flag on every record except the one at position. For example, three records with
     * position 1 end up false, true, false.
     */
    private void setShowMark(int position) {
        for (int j = 0; j < _losts.size(); j++) {
            if (j == position) {
                _losts.get(position).isShowTag = true;
            } else {
                _losts.get(j).isShowTag = false;
            }
        }
    }

    class Holder {
        TextView tv_time;
        TextView tv_date;
        TextView tv_address;
        LinearLayout ll_border;
        ImageView iv_tag;
    }

}
