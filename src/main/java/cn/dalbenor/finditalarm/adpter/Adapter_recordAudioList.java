/*
 * Shows recorded audio files as rows with name, duration text and date, taken from MediaFileInfo
 * entries. Rows are inflated once and reused through a Holder kept in the view tag. Tapping a row
 * opens Activity_audioPlay and passes the file's path under the extra key recordFilePath, so that
 * activity must read the same key.
 */
package cn.dalbenor.finditalarm.adpter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.activity.record_audio.Activity_audioPlay;
import cn.dalbenor.finditalarm.data.MediaFileInfo;

import java.util.ArrayList;
import java.util.List;

public class Adapter_recordAudioList extends BaseAdapter {

    List<MediaFileInfo> mListMediaFile = new ArrayList<MediaFileInfo>();
    LayoutInflater inflater;
    Context mContext;

    /**
     * The given list replaces the empty default, so a null argument makes the adapter report no
     * rows.
     */
    public Adapter_recordAudioList(List<MediaFileInfo> mListMediaFile, Context mContext) {
        this.mListMediaFile = mListMediaFile;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return mListMediaFile == null ? 0 : mListMediaFile.size();
    }

    @Override
    public Object getItem(int i) {
        // There is no bounds check here, so i must be below getCount.
        return mListMediaFile.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        Holder holder = null;

        if (view == null) {
            view = View.inflate(mContext, R.layout.activity_record_list_item, null);
            holder = new Holder();

            holder.relativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            holder.tv_long_time = (TextView) view.findViewById(R.id.tv_long_time);
            holder.tv_record_date = (TextView) view.findViewById(R.id.tv_record_date);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        holder.tv_name.setText(mListMediaFile.get(position).getName());
        holder.tv_long_time.setText(mListMediaFile.get(position).getTime());
        holder.tv_record_date.setText(mListMediaFile.get(position).getDates());

        // A new listener is set on every bind and replaces the one from the row's previous
        // position, so a recycled row opens the file it now shows.
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, Activity_audioPlay.class);
                // The entry is read at click time, so the path comes from whatever entry sits at
                // this position when the row is tapped.
                intent.putExtra("recordFilePath", mListMediaFile.get(position).getPath());
                mContext.startActivity(intent);
            }
        });

        return view;
    }

    class Holder {
        RelativeLayout relativeLayout;
        TextView tv_name;
        TextView tv_long_time;
        TextView tv_record_date;
    }

}
