/*
 * Shows the recorded audio files as a list. On creation it wires the action bar and binds the
 * adapter to a shared list. It then scans the recording folder on a background task while a
 * progress dialog is shown. The scan builds one MediaFileInfo per file, taking the display name,
 * date and duration from the file name when it carries the && and @@ markers. The results replace
 * the list contents on the UI thread, and then the adapter is told to redraw.
 */
package cn.dalbenor.finditalarm.activity.record_audio;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.activity.Activity_base;
import cn.dalbenor.finditalarm.adpter.Adapter_recordAudioList;
import cn.dalbenor.finditalarm.data.MediaFileInfo;
import cn.dalbenor.finditalarm.widget.ActionBar;
import cn.dalbenor.lib.PathHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Activity_audioList extends Activity_base {

	ListView _lvRecords;
	Adapter_recordAudioList _audioListAdapter;
	ActionBar _actionBar;
	String _recordFileDir = "";
	/**
	 * The adapter is built over this same list object, so the list must be refilled in place, not
	 * replaced, for the list view to show new entries.
	 */
	List<MediaFileInfo> _fileInfoList = new ArrayList<MediaFileInfo>();
	
	Context _context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_list);
		initView();
		_recordFileDir = PathHelper.getRecordedAudioFolderPath();
		// The folder path has to be set before the scan starts, because doInBackground reads this
		// field.
		scanAsyncTaskFile();
	}

	void initView() {
		_actionBar = (ActionBar)findViewById(R.id.actionbar);
		_actionBar.setLeftGongOrVisibility(View.VISIBLE);
		_actionBar.setRightGongOrVisibility(View.GONE);
		_actionBar.setLeftImage(R.drawable.back4);
		_actionBar.setTitle(mContext.getResources().getString(R.string.record_audio_audio_list));
		_actionBar.setLeftLayoutListenner(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {	
				finish();
			}
		});
		
		_lvRecords = (ListView)findViewById(R.id.lv_records);
		_audioListAdapter = new Adapter_recordAudioList(_fileInfoList, mContext);
		_lvRecords.setAdapter(_audioListAdapter);
	}

	// 异步  
	void scanAsyncTaskFile(){
        new AsyncTask<Integer,Integer,List<MediaFileInfo>>(){  
        	ProgressDialog dlg;
        	
            @Override  
            protected void onPreExecute(){
            	dlg = ProgressDialog.show(Activity_audioList.this, "", "Loading file list");
                super.onPreExecute();
            }  
  
            @Override  
            protected List<MediaFileInfo> doInBackground(Integer... params) {
                //处理后台执行的任务，在后台线程执行  
                return scanFile(_recordFileDir);  
            }
  
            @Override  
            protected void onPostExecute(List<MediaFileInfo> result) {
            	dlg.dismiss();
            	
                super.onPostExecute(_fileInfoList);
                // Clearing before adding keeps a rescan from duplicating entries, and an empty
                // result leaves the list empty.
                _fileInfoList.clear();
                _fileInfoList.addAll(result);
                _audioListAdapter.notifyDataSetChanged();
            }
        }.execute(0);
	}
	
	List<MediaFileInfo> scanFile(String recordDir) {

		List<MediaFileInfo> infoList = new ArrayList<MediaFileInfo>();		

		File f = new File(recordDir);	
		// listFiles returns null when the path is missing or is not a directory, which yields an
		// empty list.
		if(f.listFiles()!=null) {
			File[] list = f.listFiles(); 	

			String name = "";

			for (File file : list) {
				//下面是名称不合法的文件的匹配格式 (set again for each file)
				String date = "2015-5-7";
				String time = "9:14";
				String filePath = file.getPath();
				// Renamed recordings look like <tick>&&<date>@@<duration>.wav, so a path ending in
				// /123&&D@@1:5.wav gives name 123.wav, date D and time 1:5. Files without both
				// markers keep their own name and the default date and time values.
				if (filePath.contains("&&") && filePath.contains("@@")) {
					name = filePath.substring(filePath.lastIndexOf("/")+1,filePath.indexOf("&&"))+".wav";
					date = filePath.substring(filePath.indexOf("&&")+2,filePath.indexOf("@@"));
					time = filePath.substring(filePath.indexOf("@@")+2,filePath.indexOf(".wav"));
				}
				else {
					name = file.getName();
				}
				MediaFileInfo fi = new MediaFileInfo(date, filePath, name, time);
				infoList.add(fi);
			}
		}
		return infoList;
	}

}
