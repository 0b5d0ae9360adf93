/*
 * Downloads a game APK into "game/" with resume support, then records it, opens the file and
 * tracks whether the package is installed. downGame keeps the Handler, Button and TextView used
 * for UI messages and starts a thread that takes the length of any partial file as the resume
 * offset for doDownloadTheFile. That method streams the rest of the file while the shared volatile
 * isDownLoad flag is set, sleeps while it is cleared, and stops once urlString leaves
 * ResConstant.listgameUrl, returning 1 when done, 0 when removed and -1 on any exception. A result
 * of 1 leads to finishDownLoad, which updates the gamedownloaded and nodownload tables and sends
 * message 1, and message 4 when the package is installed.
 */
package com.lorbelix.newdjgtx.bean;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.util.FileUtils;
import com.lorbelix.newdjgtx.util.HttpDownloader;
import com.lorbelix.newdjgtx.util.M3UParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

//下载游戏文件
public class DownLoadGameBean {
	private static final String Tag = "DownLoadGameBean";
	GTVApplication app;
	Context context = null;
	String urlString = null;		//游戏下载地址
	String filename = null;			//游戏文件名
	String name = null; 			//游戏名称
	List<DownLoadBean> downList = null;
	volatile boolean isDownLoad = false;			//是否正在下载
	boolean isInstalled = false;		//游戏是否已经安装
	int maxLength = 0;
	DBHelper mHelper = null;
	SQLiteDatabase db = null;
	Cursor c = null;
	boolean isDB = false;			//是不是从数据库中读取出来的线程
	private String id;
	volatile String numString = null;
	private Handler handler;

	private Button button;
	private TextView progress;
	private HttpDownloader httpDownLoader;
	private FileUtils fileUtils;
	private long downloadsize;		// 本地已存在文件的大小

	// 游戏下载主线程：
	public DownLoadGameBean(Application app, Context context, String urlString, String name,
                            String id, HttpDownloader httpDownLoader,boolean isDB) {
		this.context = context;
		this.urlString = urlString;
		this.name = name;
		this.id = id;
		this.httpDownLoader = httpDownLoader;
		// The APK name is built from the display name, e.g. "Chess" gives "Chess.apk", and
		// finishDownLoad finds the file again through M3UParser.getGameDir with this name.
		filename = name+".apk";			//游戏文件名
		Log.e("----->", "在apk中的urlString是："+urlString);
		Log.e("----->", "在apk中的filename是："+filename);
		mHelper = new DBHelper(context);
		fileUtils = new FileUtils();
		db = mHelper.getWritableDatabase();
		this.isDB = isDB;
		this.app = (GTVApplication) app;

	}

	/**
	 * The handler, button and progress view are kept in fields so openThread and finishDownLoad
	 * can reuse them; the work runs on a new thread and this method returns at once.
	 */
	public void downGame(final String url, Handler handler, Button btn, TextView progress) {
		this.handler = handler;
		button = btn;
		this.progress = progress;
		new Thread(new Runnable() {
			public void run() {
				// 1.下载文件,断点续传
				// 1.1判断本地是否有缓存文件
				File dir = new File(fileUtils.getSDPATH()
						+ "game/");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File file = new File(dir, filename);
				if (file.exists()) {
					// downloadsize is a field, so when no partial file exists it keeps its earlier
					// value, which is 0 for a new bean.
					downloadsize = file.length();
				}
				int result = doDownloadTheFile(url,
						fileUtils.getSDPATH() + "game/",
						filename,downloadsize);
				if (result == 1) {
					Log.e(Tag, "下载OK");
					finishDownLoad();
				}else if (result == -1){		// 0：已删除，不报失败
					// On failure the game is taken off the active list before message 2 goes to
					// the application's handler.
					ResConstant.listgameUrl.remove(urlString);
					app.downloadHandler.sendEmptyMessage(2);
					Log.e(Tag, "下载失败");
				}
			}
		}).start();
	}

	/**
	 * size is the byte offset to resume from; the file is written in place starting at that offset
	 * rather than truncated.
	 */
	public int doDownloadTheFile(String strPath, String filePath, String filename, long size) {
		int len = 0;
		try {
			String url = strPath;

			Header header = null;

			HttpClient client = new DefaultHttpClient();
			HttpClient sizeClient = new DefaultHttpClient();

			HttpGet request = new HttpGet(url);
			HttpGet sizeRequest = new HttpGet(url);

			if (header != null) {
				request.addHeader(header);
			}

			// A separate plain GET is made only to read the full Content-Length, which HttpEntity
			// reports as negative when the server gives none.
			long fileSize = sizeClient.execute(sizeRequest).getEntity().getContentLength();
			// When the local size already equals the remote size, nothing is transferred and the
			// method returns 1, e.g. size 5,000,000 with a 5,000,000-byte file.
			if (fileSize == 0 || fileSize != size) {
				// Requests only the missing tail, e.g. size 2,000,000 and fileSize 5,000,000 give
				// "bytes=2000000-5000000".
				Header header_size = new BasicHeader("Range", "bytes=" + size
						+ "-" + fileSize);
				request.addHeader(header_size);

				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() >= 400) {	// 服务器没有该文件等错误
					throw new RuntimeException("HTTP " + response.getStatusLine().getStatusCode());
				}
				InputStream is = response.getEntity().getContent();
				if (is == null) {
					throw new RuntimeException("stream is null");
				}

				File file = fileUtils.createSDDir("game/");
				File myTempFile = new File(file.toString(), filename);
				RandomAccessFile fos = new RandomAccessFile(myTempFile, "rw");
				// Writing starts where the partial file ended, keeping the bytes already on disk.
				fos.seek(size);

				byte[] buf = new byte[1024];			// 读取缓冲区
				int ch = -1;								// 本次读取的字节数
				long downloadfilesize = 0;				// 已下载大小
				// 暂停时在循环中等待，读完后返回1，删除后返回0
				while(true){
					if (isDownLoad) {
						ch = is.read(buf);
						// read returns -1 at end of stream, which is taken as a complete transfer.
						if (ch <= 0) {
							is.close();
							return 1;
						}
						fos.write(buf, 0, ch);

						downloadfilesize += ch;
						// 计算进度
						long percent = (size + downloadfilesize)*100/fileSize;
						// Keeps the shown value non-negative when fileSize came back negative.
						percent = Math.abs(percent);
						int num = (int)percent;
						String numString = num+"%";
						setNumString(numString);
						// 通过Handler通知进度：
						Message msg = new Message();
						msg.what = 5;
						Bundle bundle = new Bundle();
						bundle.putString("progress", numString);
						bundle.putString("urlString", urlString);
						msg.setData(bundle);
						msg.obj = progress;
						handler.sendMessage(msg);
					} else if (!ResConstant.listgameUrl.contains(urlString)) {	// 下载已删除：断开连接并结束
						request.abort();
						return 0;
					} else {
						Thread.sleep(100);	// 暂停中：等待继续，不空转
					}
				}

			}
			// Reached only when no transfer was needed, since the loop above leaves only by
			// return.
			len = 1;
		} catch (Exception e) {
			e.printStackTrace();
			len = -1;
		}
		return len;
	}

	// 根据URL读取文件保存
	protected int downfile(String url,String path, String fileName) {
		int count = 0;
		try {

			File file = new File(fileUtils.getSDPATH()+path+fileName);
			if (file.exists()) {
				downloadsize = file.length();
			}

			URL urlstr = new URL(url);
			try {
				HttpURLConnection conn = (HttpURLConnection) urlstr
						.openConnection();
				// -1 when the server sends no Content-Length, which the check below rejects.
				count = conn.getContentLength();		// 获取文件大小
				InputStream is = conn.getInputStream();	// 获取输入流
				FileOutputStream fos = new FileOutputStream(
						fileUtils.getSDPATH() + path+fileName);
				byte[] buf = new byte[1024];
				conn.connect();
				double downSize = 0;
				if (count <= 0) {
					throw new RuntimeException("无法获知文件大小 ");
				}
				if (is == null) {
					throw new RuntimeException("stream is null");
				}
				if (conn.getResponseCode() < 400) {
					int len = 0;
					int num = 0;
					while (true) {
						if(isDownLoad){
							if (!(downSize <= 100.0)) {
								break;
							}
							if (is == null) {
								break;
							}
							int ch = is.read(buf);
							if (ch <= 0) {
								break;
							}

							fos.write(buf, 0, ch);

							len += ch;
							// Integer percentage of bytes so far, e.g. 51,200 of 204,800 gives 25.
							int p = len*100/count;
							num = p;
							String numString = num+"%";
							setNumString(numString);
							Log.e("----->", "在线城中显示的进度："
									+getNumString());
						}
					}
				} else {
					Toast.makeText(context, "连接超时", Toast.LENGTH_SHORT)
							.show();
				}
				conn.disconnect();
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		} catch (MalformedURLException e1) {

			e1.printStackTrace();
		}

		return 0;
	}

	// 下载完成..
	protected void finishDownLoad() {
		try {

			// The package name links the gamedownloaded row to the installed-state check later in
			// this method.
			String packageName = httpDownLoader.getPackageName(M3UParser.getGameDir(filename));
			if (packageName == null) packageName = "";		// 无法读取包名的APK
			CacheDBUtil cachedb = new CacheDBUtil(context);
			Boolean hasDown = cachedb.SelectGameDownload(packageName);
			Log.e("DownLoadGameBean", "hasDown = "+hasDown);
			// A row is inserted only if none exists for this package name, so downloading a game
			// again adds no duplicate; a new row starts at state 0.
			if (hasDown == false) {
				String sql = "INSERT INTO gamedownloaded( tag, name, fileurl,state,packagename)values(?,?,?,?,?)";
				db.execSQL(sql,new Object[] { id, name,M3UParser.getGameDir(filename),0,packageName});		// 游戏未安装
			}

			Log.e("----->", "在M3u8中的M3UParser.getGameDir(filename)是："
					+ M3UParser.getGameDir(filename));
			ResConstant.ghasDownListUrl.add(M3UParser.getGameDir(filename));
			String sql2 = "DELETE FROM nodownload WHERE fileurl=?";
			db.execSQL(sql2, new Object[] { urlString });
			// Message 1 is sent only when urlString was still in the active list.
			if (ResConstant.listgameUrl.remove(urlString)) {
				Log.e("----->", "下载完成了一个文件");
				app.downloadHandler.sendEmptyMessage(1);

			}
			File file = new File(M3UParser.getGameDir(filename));
			// openFile receives the same path that was stored as fileurl.
			httpDownLoader.openFile(file);
			Log.e(Tag, "isInstalled="+isInstalled);
			Log.e(Tag, "isAPKInstalled="+httpDownLoader.isAPKInstalled(packageName));
			// When the package is installed, message 4 passes the button to the UI handler, and
			// every gamedownloaded row with that package name is set to state 1.
			if(httpDownLoader.isAPKInstalled(packageName)){
				Message msg = new Message();
				msg.what = 4;
				msg.obj = button;
				handler.sendMessage(msg);

				String sql = "UPDATE gamedownloaded set state = ? WHERE packagename = ?";
				db.execSQL(sql,new Object[] { 1, packageName});		// 游戏已安装
				// db is cleared only on this branch; when the package is not installed, the handle
				// stays set.
				db = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// 重新开始
	public void openThread() {
		// A bean restored from the database has no running thread, so it calls downGame, falling
		// back to the application's downloadHandler when no handler was stored. The new thread
		// waits in doDownloadTheFile's pause branch until the flag below is set, as long as
		// urlString stays in listgameUrl.
		if (isDB) {
			Log.e("----->", "isDB is ture");
			downGame(urlString, handler != null ? handler : app.downloadHandler, button, progress);
			isDownLoad = true;
		} else {
			Log.e("----->", "isDB is false");
			isDownLoad = true;
		}
		isDB = false;
	}

	// 停止
	public void closeThread() {
		isDownLoad = false;
	}

	public String getNumString() {

		// Reports "1%" until the first buffer has been written.
		return numString !=null?numString:"1%";

	}

	public void setNumString(String numString) {
		this.numString = numString;
	}

	public String getUrlString() {
		return urlString;
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<DownLoadBean> getDownList() {
		return downList;
	}

	public void setDownList(List<DownLoadBean> downList) {
		this.downList = downList;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public boolean isDownLoad() {
		return isDownLoad;
	}

	public void setDownLoad(boolean isDownLoad) {
		this.isDownLoad = isDownLoad;
	}

}
