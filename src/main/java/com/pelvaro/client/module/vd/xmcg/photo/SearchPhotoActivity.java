/*
 * Lists the entries of the xmcg_photo directory in a ListView, showing each entry's name, byte
 * size and last-modified time. onCreate fills photoInfos through initPhotoList before setting the
 * adapter, and PhotoAdapter then reads that list by position. The list is built once and not
 * refreshed while the activity lives.
 */
package com.pelvaro.client.module.vd.xmcg.photo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallenia.emass.R;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SearchPhotoActivity extends Activity{
	List<PhotoInfo> photoInfos = new LinkedList<>();
	Context context = this;
	ListView lvPhoto = null; 
	
	String tag = "XMCGVirtualDriver";
	/**
	 * One row's data, captured once when the list is built.
	 */
	class PhotoInfo{
		String filename;
		long filesize;
		String createdate;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(tag, "++SearchPhotoActivity.onCreate++");
		
		Log.i(tag, "++0++");
		//代码显示界面
		setContentView(R.layout.xmcg_photo_listview);
		Log.i(tag, "++1++");
		lvPhoto = (ListView) findViewById(R.id.photo_list);
		Log.i(tag, "++2++");
		// Tapping a row only writes a log line.
		lvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.i(tag, "++3++");
			}
		});
		Log.i(tag, "++4++");
		initPhotoList();
		Log.i(tag, "++5++");
		lvPhoto.setAdapter(new PhotoAdapter());
		Log.i(tag, "++6++");
	}
	
	void initPhotoList(){
		Log.i(tag, "++SearchPhotoActivity.initPhotoList++");
		// The path is relative, so it resolves against the process's working directory.
		File directory = new File("sdcard/xmcg_photo");
		File[] files = directory.listFiles();
		//目录不存在时没有照片
		if(files == null){
			return;
		}
		Log.i(tag, "++initPhotoList:files length:"+files.length);
		// Every entry is added, subdirectories included, in whatever order listFiles returns them.
		for(int i =0 ;i<files.length;i++){
			File file = files[i];
			PhotoInfo pi = new PhotoInfo();
			pi.filename = file.getName();
			pi.filesize = file.length();
			// Formatted with the device's default locale and time zone.
			pi.createdate = new Date(file.lastModified()).toLocaleString();
			photoInfos.add(pi);
			Log.i(tag,"++initPhotoList:"+i );
		}
		
	}
	
	class PhotoAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return photoInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return photoInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PhotoInfo pi = photoInfos.get(position);
			View view = convertView;
			// Inflates only when the ListView has no recycled row to hand back; recycled rows have
			// both texts overwritten below.
			if(view==null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.xmcg_photo_item, null);
			}
			TextView tvFileName = (TextView)view.findViewById(R.id.filename);
			TextView tvNote = (TextView)view.findViewById(R.id.note);
			
			tvFileName.setText(pi.filename);
			// Shows the size in bytes, then a comma, then the date, e.g. a 20480-byte file starts
			// with "20480,".
			tvNote.setText(pi.filesize+","+pi.createdate);

			return view;
		}
		
	}
}
