/*
 * Holds one segment download: its source URL, target directory and file name, plus two volatile
 * flags that a background thread sets and another thread polls. downTs runs
 * HttpDownloader.downfile on a new thread. Results 0 and 1 set isDownLoad, -1 sets isFailed, and
 * any other result leaves both false.
 */
package com.lorbelix.newdjgtx.bean;

import android.util.Log;

import com.lorbelix.newdjgtx.util.HttpDownloader;

import java.util.List;
import java.util.Map;

public class DownLoadBean {
	String url ;
	String dir;
	String name;
	List<Map<String, String>> listMap;
	volatile boolean isDownLoad = false;
	volatile boolean isFailed = false;		//下载出错
	public DownLoadBean(String url, String dir, String name) {
		super();
		isDownLoad = false;
		this.url = url;
		this.dir = dir;
		this.name = name;
	}
	/**
	 * Returns at once. Callers learn the outcome only by polling isDownLoad() and isFailed(), and
	 * isFailed is never cleared here, so one bean serves one attempt.
	 */
	public void downTs(final String downpath,final String dirpath, final String name){
		System.out.println("当前下载:"+downpath);
		new Thread(new Runnable() {
			public void run() {
				HttpDownloader httpDownLoader = new HttpDownloader();
				int result = httpDownLoader.downfile(downpath,dirpath, name);
				if (result == 0) {
					isDownLoad = true;
					Log.e("----->", name+"下载成功");
				}
				if(result == 1){
					isDownLoad = true;
					Log.e("----->", name+"文件存在");
				}
				if(result == -1){
					isFailed = true;
				}
			}
		}).start();

	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getDir() {
		return dir;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public boolean isDownLoad() {
		return isDownLoad;
	}
	public void setDownLoad(boolean isDownLoad) {
		this.isDownLoad = isDownLoad;
	}
	public boolean isFailed() {
		return isFailed;
	}
}
