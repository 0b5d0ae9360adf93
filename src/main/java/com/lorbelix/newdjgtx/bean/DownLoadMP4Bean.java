/*
 * Downloads an MP4 file to a target path with afinal's FinalHttp and records it once done.
 * openThread stops any running transfer and starts a new one, closeThread stops it, and the
 * download callback keeps maxLen and currentLen current for progress readers. On success
 * finishDownLoad adds a hasdownload row and adds target to ResConstant.hasDownListUrl. When url
 * was still in ResConstant.listUrl, it also sends message 0 to downloadHandler and deletes the
 * nodownload row.
 */
package com.lorbelix.newdjgtx.bean;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.util.FileUtils;

import io.vov.vitamio.utils.Log;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

public class DownLoadMP4Bean {
	String url;
	String target;
	int maxLen;
	volatile int currentLen;
	SQLiteDatabase db = null;
	DBHelper mHelper = null;
	GTVApplication app;
	FinalHttp finalHttp;
	HttpHandler handler;
	volatile boolean isDownLoad = false;

	
	
	public DownLoadMP4Bean(Application app,Context context, String url, String target,
			String id) {
		super();
		this.context = context;
		System.out.println(url);
		System.out.println(target);
		this.url = url;
		this.target = target;
		this.id = id;
		// fileUtils is declared further down, but its field initializer runs before this
		// constructor body, so it is already set here.
		fileUtils.createSDDir("/test");
		// 初始化数据库
		mHelper = new DBHelper(context);
		db = mHelper.getWritableDatabase();
		this.app = (GTVApplication)app;
	}



	public void closeThread(){
		if(handler!=null){
			handler.stop();
		}
	}
	public void openThread(){
		if(handler!=null){
			handler.stop();
			handler = null;
			finalHttp = null;
			startDownLoad();
		}else{
			startDownLoad();
		}
	}
	
	public void startDownLoad(){
		finalHttp = new FinalHttp();
		
		// The true argument asks FinalHttp to resume from an existing target file instead of
		// starting over.
		handler = finalHttp.download(url, target, true, new AjaxCallBack<File>() {

			@Override
			public void onLoading(long count, long current) {
				// The cast binds before the division, so each long is cut to int and then divided
				// by 100, e.g. 2,500,000 bytes gives 25,000; only the ratio of the two fields
				// matters for progress.
				maxLen = (int) count / 100;
				currentLen = (int) current / 100;
			}

			@Override
			public void onSuccess(File t) {
				isDownLoad = true;
				finishDownLoad();
			}
			
		});
	}
	// 下载完成..
			protected void finishDownLoad() {
				// The stored name is target with the root path plus "test/" stripped, e.g. root +
				// "test/a.mp4" gives "a.mp4".
				String name = target.replace(CommonUtil.getRootFilePath()
						+ "test/", "");
				
				String sql = "INSERT INTO hasdownload(tag, name, fileurl)values(?,?,?)";
				db.execSQL(sql, new Object[] { id, name, target });
				ResConstant.hasDownListUrl.add(target);
				
				// The nodownload row is deleted only inside this branch, so it stays when url had
				// already left the list.
				if (ResConstant.listUrl.remove(url)) {
					Log.e("----->", "下载完成了一个文件");
					app.downloadHandler.sendEmptyMessage(0);
					db.delete("nodownload", "fileurl=?", new String[] { url });
				}
				db = null;

			}
	Context context;
	private String id;
	FileUtils fileUtils = new FileUtils();

	public boolean isDownLoad() {
		return isDownLoad;
	}
	public void setDownLoad(boolean isDownLoad) {
		this.isDownLoad = isDownLoad;
	}
	public int getMaxLen() {
		return maxLen;
	}
	public void setMaxLen(int maxLen) {
		this.maxLen = maxLen;
	}
	public boolean isStop() {
		// With no handler yet, the download counts as stopped.
		return handler!=null?handler.isStop():true;
	}
	public int getCurrentLen() {
		return currentLen;
	}
	public void setCurrentLen(int currentLen) {
		this.currentLen = currentLen;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	
	
}
