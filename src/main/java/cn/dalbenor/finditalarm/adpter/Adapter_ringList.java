/*
 * Lists ring names with a radio button each and tracks one selection in the public
 * _selectedRingName. The checked state is recomputed from that field on every bind. Because of
 * that, a click only has to play or stop the preview, update the field and call
 * notifyDataSetChanged, which unchecks the other rows.
 */
package cn.dalbenor.finditalarm.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.utils.Mp3;

import java.util.ArrayList;
import java.util.List;

public class Adapter_ringList extends BaseAdapter {
    Context mContext;
    List<String> _ringNames = new ArrayList<>();
    LayoutInflater inflater;

    public String _selectedRingName;

    /**
     * selectedRingName may be null; then no row starts checked, because equals against null is
     * false.
     */
    public Adapter_ringList(List<String> ringNames, String selectedRingName, Context c) {
        mContext = c;
        _ringNames = ringNames;
        _selectedRingName = selectedRingName;
    }

    @Override
    public int getCount() {
        return _ringNames == null ? 0 : _ringNames.size();
    }

    @Override
    public Object getItem(int i) {
        return _ringNames.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            view = View.inflate(mContext, R.layout.item_ringing_list, null);
            holder = new Holder();
            holder.relativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
            holder.tv_rings_name = (TextView) view.findViewById(R.id.tv_rings_name);
            holder.rbtn = (RadioButton) view.findViewById(R.id.rbtn_select_ringing);
            view.setTag(holder);
        } else {
            holder = ((Holder) view.getTag());
        }

        // The name is final so the click listener can use this row's name, and it must be non-null
        // because equals is called on it.
        final String ringName = _ringNames.get(i);
        holder.tv_rings_name.setText(ringName);
        holder.rbtn.setChecked(ringName.equals(_selectedRingName));
        holder.rbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entry matching Const.RingMute stops playback instead of playing a file.
                if (ringName.equals(Const.RingMute)) {
                    Mp3.stop();
                }
                else {
                    Mp3.playRing(ringName, false);
                }
                // The selection is updated after the preview call, so it follows the click for the
                // mute entry too.
                _selectedRingName = ringName;
                notifyDataSetChanged();
            }
        });
        return view;
    }

    class Holder {
        RelativeLayout relativeLayout;
        TextView tv_rings_name;
        RadioButton rbtn;
    }
}
