/*
 * Feeds a list of MediaFileInfo records to a list widget, showing each record's name, time and
 * dates in one row built from activity_record_list_item. Rows are recycled: getView inflates a
 * layout only when no old view is passed in. It stores the row's child views in a Holder kept as
 * the view's tag, then rebinds the text on every call.
 */
package cn.dalbenor.finditalarm.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.MediaFileInfo;

import java.util.ArrayList;
import java.util.List;

public class Adapter_videoList extends BaseAdapter {
	List<MediaFileInfo> mListMediaFile = new ArrayList<MediaFileInfo>();
	LayoutInflater inflater;
	Context mContext;

	public Adapter_videoList(List<MediaFileInfo> l, Context context) {
		super();
		mListMediaFile = l;
		mContext = context;
	}
	class Holder {
		RelativeLayout relativeLayout;
		TextView tv_name;
		TextView tv_long_time;
		TextView tv_record_date;
	}
	@Override
	public int getCount() {
		// A null list counts as empty, so the widget shows no rows instead of failing.
		return (mListMediaFile == null) ? 0 : mListMediaFile.size();
	}

	@Override
	public Object getItem(int position) {
		return mListMediaFile.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids stay stable only while the list order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.activity_record_list_item, null);
			holder = new Holder();
			holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_long_time = (TextView) convertView.findViewById(R.id.tv_long_time);
			holder.tv_record_date = (TextView) convertView.findViewById(R.id.tv_record_date);
			// The tag lets later calls with this recycled view skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Text is set on every call, recycled views included, so a row never keeps the previous
		// item's values.
		holder.tv_name.setText(mListMediaFile.get(position).getName());
		holder.tv_long_time.setText(mListMediaFile.get(position).getTime());
		holder.tv_record_date.setText(mListMediaFile.get(position).getDates());
		holder.relativeLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
		return convertView;
	}
}
