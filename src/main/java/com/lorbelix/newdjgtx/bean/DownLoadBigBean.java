/*
 * Downloads an HLS playlist and every segment it lists, then records the finished item in the
 * database. openThread starts or resumes the work; for a bean read back from the database it first
 * fetches the playlist with downM3U8, whose setDownList builds one DownLoadBean per listed URL and
 * hands off to downLoadTS. That loop fetches segments one at a time, rewrites each playlist entry
 * to its local path and publishes progress through numString, while the shared volatile isDownLoad
 * flag pauses it and removing urlString from ResConstant.listUrl ends it. After the last segment,
 * finishDownLoad moves the entry from nodownload to hasdownload and sends message 0 to the
 * application's downloadHandler.
 */
package com.lorbelix.newdjgtx.bean;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.util.FileUtils;
import com.lorbelix.newdjgtx.util.HttpDownloader;
import com.lorbelix.newdjgtx.util.M3UParser;

import java.util.ArrayList;
import java.util.List;

public class DownLoadBigBean {
    GTVApplication app;
    private static final String Tag = "DownLoadBigBean";
    Context context = null;
    String urlString = null;            //M3U8地址
    String filename = null;            //M3U8文件名
    String name = null;                    //名称
    /**
     * Filled by setDownList in playlist order; downLoadTS walks it by index, so this order is the
     * download order.
     */
    List<DownLoadBean> downList = null;
    volatile boolean isDownLoad = false;
    /**
     * Number of URLs found in the playlist, set only after setDownList has already started the
     * segment thread.
     */
    int maxLength = 0;
    DBHelper mHelper = null;
    SQLiteDatabase db = null;
    Cursor c = null;
    boolean isDB = false;            //是不是从数据库中读取出来的线程
    private String id;
    /**
     * Written by the segment thread and read by others, hence volatile; null until the first
     * segment finishes.
     */
    volatile String numString = null;

    // 下载主题线程：
    public DownLoadBigBean(Application app, Context context, String urlString, String name, String id, boolean isDB) {
        this.context = context;
        this.urlString = urlString;
        this.name = name;
        this.id = id;
        downList = new ArrayList<DownLoadBean>();
        filename = M3UParser.formatPathM3U8Name(urlString);    //获取M3U8文件名
        Log.e("----->", "在M3u8中的urlString是：" + urlString);
        Log.e("----->", "在M3u8中的filename是：" + filename);
        mHelper = new DBHelper(context);
        db = mHelper.getWritableDatabase();
        this.isDB = isDB;
        this.app = (GTVApplication) app;
    }

    // 根据URL读取文件保存。用于获取m3u8文件
    public void downM3U8(final String url) {
        new Thread(new Runnable() {
            public void run() {
                HttpDownloader httpDownLoader = new HttpDownloader();
                // Saves the playlist under "test/"; as used here, 0 means fetched, 1 means already
                // on disk, and anything else an error.
                int result = httpDownLoader.downfile(url,
                        "test/", filename);
                if (result == 0) {
                    setDownList();    //下载成功，设置下载列表
                    maxLength = M3UParser.getURLArray(
                            M3UParser.getDir(filename), context).size();    // 从m3u8文件中获取URL数组
                } else if (result == 1) {
                    Log.e("----->", "文件存在缓存列表");
                    new java.io.File(M3UParser.getDir(filename)).delete();    //旧清单已改写成本地路径，删掉后重新下载
                    // Each retry runs on a fresh thread, and retries repeat until downfile returns
                    // something other than 1.
                    downM3U8(url);
                } else {
                    Log.e("----->", "下载出错");
                }
            }
        }).start();
    }

    // 设置清单中mu3u8清单的列表
    private void setDownList() {
        List<String> nowList = M3UParser.getURLArray(
                M3UParser.getDir(filename), context);    //获取m3u8中的URL列表
        Log.e("----->", "nowList = " + nowList.size());
        for (int i = 0; i < nowList.size(); i++) {        //根据URL循环放入数据
            String url = nowList.get(i);
            // All segments of one playlist share a directory named after it, e.g. "show.m3u8"
            // gives "test/show/".
            String dir = "test/" + filename.replace(".m3u8", "/");
            String name = M3UParser.formatPathTsName(url);
            downList.add(new DownLoadBean(url, dir, name));        //往清单添加数据

        }
        // Runs on the playlist thread, so the segment loop starts only once the list is complete.
        downLoadTS();
    }

    // 逐个下载ts切片
    private void downLoadTS() {
        new Thread(new Runnable() {                        // 启动一条下载线程
            public void run() {
                int i = 0;
                // i advances only after a segment succeeds, so pausing and resuming continue with
                // the same segment.
                while (i < downList.size()) {
                    if (isDownLoad) {        //暂停时在此等待
                        // Each segment is fetched on its own thread by DownLoadBean while this
                        // thread waits for it.
                        downList.get(i).downTs(downList.get(i).getUrl(), downList.get(i).getDir(), downList.get(i).getName());    //先下载
                        // Spins without sleeping until the segment thread sets one of its two
                        // flags; on failure this thread ends without calling finishDownLoad, so
                        // the item stays in the nodownload table.
                        while (!downList.get(i).isDownLoad()) {                //等待下载完成
                            if (downList.get(i).isFailed()) {        //切片下载出错：停止下载，清单留在未下载列表中
                                Log.e("----->", "下载出错");
                                return;
                            }
                        }
                        //切片下载成功之后把m3u8文件中的地址替换为本地路径
                        FileUtils.replaceContentToFile(M3UParser.getDir(filename),
                                downList.get(i).getUrl(), new FileUtils().getSDPATH() + downList.get(i).getDir() + downList.get(i).getName());
                        i++;
                        // Integer percentage after counting this segment, e.g. 3 of 8 segments
                        // gives 300 / 8 = 37.
                        int num = (int) (i * 100 / downList.size());
                        String numString = num + "%";    //计算百分比
                        setNumString(numString);
                        Log.e("----->", "在线城中显示的进度：" + getNumString());
                    } else if (!ResConstant.listUrl.contains(urlString)) {    //下载已删除：结束线程
                        return;
                    } else {
                        try {
                            Thread.sleep(100);    //暂停中：等待继续，不空转
                        } catch (InterruptedException e) {
                        }
                    }
                }
                finishDownLoad();        //所有的ts文件都下载完成之后，就执行这一步，finishDownLoad
            }
        }).start();
    }

    // 下载完成..
    protected void finishDownLoad() {

        // tag takes the id given to the constructor, and fileurl takes the local playlist path
        // that hasDownListUrl also receives.
        String sql = "INSERT INTO hasdownload( tag, name, fileurl)values(?,?,?)";
        db.execSQL(sql, new Object[]{id, name,
                M3UParser.getDir(filename)});            //往缓存列表插入一条数据
        Log.e("----->", "在M3u8中的M3UParser.getDir(filename)是：" + M3UParser.getDir(filename));
        ResConstant.hasDownListUrl.add(M3UParser.getDir(filename));
        String sql2 = "DELETE FROM nodownload WHERE fileurl=?";
        db.execSQL(sql2, new Object[]{urlString});                        //下载完成之后就删除未下载列表中的内容
        // Message 0 is sent only when urlString was still in the list at this point.
        if (ResConstant.listUrl.remove(urlString)) {    //从下载列表中删除
            Log.e("----->", "下载完成了一个文件");
            app.downloadHandler.sendEmptyMessage(0);
        }
        db = null;
    }

    //停止
    public void closeThread() {
        isDownLoad = false;
    }

    //重新开始
    public void openThread() {
        // A bean restored from the database has no playlist or segment list yet, so it fetches the
        // playlist first; the segment loop it later starts waits in its pause branch whenever the
        // flag is false.
        if (isDB) {
            Log.e("----->", "isDB is ture");
            downM3U8(urlString);
            isDownLoad = true;
        } else {
            Log.e("----->", "isDB is false");
            isDownLoad = true;
        }
        // Clearing isDB makes later resumes only set the flag instead of fetching the playlist
        // again.
        isDB = false;
    }


    public String getNumString() {

        // Reports "1%" until the first segment has finished.
        return numString != null ? numString : "1%";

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
