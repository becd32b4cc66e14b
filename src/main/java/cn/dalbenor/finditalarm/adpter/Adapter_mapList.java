/*
 * Lists two fixed map choices, each with a radio button: GoogleMap at position 0 and GaodeMap at
 * any other position. Clicking a button walks the rows currently attached to the ListView, checks
 * the clicked one and unchecks the rest. It also stores the clicked row's label in the public
 * _selectedMapName for the caller to read.
 */
package cn.dalbenor.finditalarm.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.finditalarm.R;

public class Adapter_mapList extends BaseAdapter {
    Context mContext;
    public String _selectedMapName;

    public Adapter_mapList(Context c) {
        mContext = c;
    }

    @Override
    public int getCount() {
        // The count is fixed at two, so only positions 0 and 1 are ever requested.
        return 2;
    }

    @Override
    public Object getItem(int i) {
        switch (i) {
            case 0:
                return "GoogleMap";
            default:
                return "GaodeMap";
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Holder holder;

        if (view == null) {
            view = View.inflate(mContext, R.layout.item_map_list, null);

            holder = new Holder();

            holder.relativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
            holder.tv_map_name = (TextView) view.findViewById(R.id.tv_map_name);
            holder.rbtn = (RadioButton) view.findViewById(R.id.rbtn_select_map);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        holder.tv_map_name.setText(getItem(i).toString());

        holder.rbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is assumed to sit two levels below the row's root view, with that
                // root placed directly in the ListView; changing the item layout's nesting breaks
                // these casts.
                View clickedRow = (View) v.getParent().getParent();
                ListView listView = (ListView) clickedRow.getParent();

                // Only attached children are visited, and each row's Holder comes from the tag set
                // when the row was inflated.
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View item = listView.getChildAt(i);
                    Holder itemHolder = (Holder) item.getTag();
                    itemHolder.rbtn.setChecked(item == clickedRow);
                    if (item == clickedRow) {
                        _selectedMapName = itemHolder.tv_map_name.getText().toString();
                    }
                }

                notifyDataSetChanged();
            }
        });
        return view;
    }

    class Holder {
        RelativeLayout relativeLayout;
        TextView tv_map_name;
        RadioButton rbtn;
    }
}
