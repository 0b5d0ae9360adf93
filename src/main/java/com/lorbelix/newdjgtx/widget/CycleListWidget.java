/*
 * A RelativeLayout that shows rows of videos, games and pictures. Each row is a String-keyed map
 * in a shared list, bound to layout views through MySimpleAdapter. The attribute constructor
 * inflates a list or grid layout chosen by the type of the hosting activity, while the module
 * constructor builds a titled pager from a VideoModuleBean. After construction, callers fill rows
 * with an add*Item method, bind them with the matching set*Adapter method and call notifyUI to
 * redraw. The list adapters load further pages through the shared Presenter on a background
 * AsyncTask and report empty or failed loads to the handler, which shows toasts on the UI thread.
 */
package com.lorbelix.newdjgtx.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.activity.AlbumActivity;
import com.lorbelix.newdjgtx.activity.AllGameActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.activity.SearchActivity;
import com.lorbelix.newdjgtx.activity.VideoViewActivity;
import com.lorbelix.newdjgtx.adapter.MySimpleAdapter;
import com.lorbelix.newdjgtx.bean.EmceeBean;
import com.lorbelix.newdjgtx.bean.IconsBean;
import com.lorbelix.newdjgtx.bean.VideoInfoBean;
import com.lorbelix.newdjgtx.bean.VideoListBean;
import com.lorbelix.newdjgtx.bean.VideoModuleBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CycleListWidget extends RelativeLayout {
	 /**
	  * Log tag for the item-click logging in myOnItemClick.
	  */
	 public static final String Tag = "CycleListWidget";
	    private static final boolean ItemsCanFocus = false;
	    /**
	     * Each widget keeps its own context, list views and backing list.
	     */
	    private Context context;
	    private GridView gridView=null;
	    private ListView gameListView=null;
	    private GridViewPagerWidget columnPager=null;
	    /**
	     * Rows shown by every set*Adapter method; each map's keys must match the from-array of
	     * whichever adapter is bound. Only the attribute constructor creates it, so in widgets
	     * built with the other constructors it stays null and the add*Item methods that write to
	     * it cannot be used.
	     */
	    private List<Map<String, Object>> list=null;
	    /**
	     * Obtained from Presenter.sharePresenter(), and the page counter lives there, so load-more
	     * paging reads and writes it through getPage and setPage.
	     */
	    private Presenter presenter=null;
	    /**
	     * The adapter bound most recently by a set*Adapter method; notifyUI refreshes only this
	     * one.
	     */
	    private MySimpleAdapter adapter = null;
        private IconsBean iconsBean;
        MySimpleAdapter mSimpleAdapter = null;
        MyListViewTwo listSeachVideo = null;
        protected int bottmItem;
        protected int firstItem;
        protected boolean isBusy;
        private Intent activityIntent;
        private MyListViewTwo loadMoreListView;
        private GTVApplication app;
        @SuppressLint("HandlerLeak")
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    // Message 1 uses loadMoreListView, so it must only be sent in hosts that inflate the
                    // list layout.
                    loadMoreListView.setVisibility(View.VISIBLE);
                    Toast.makeText(context, "没有更多数据", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(context, "网络连接出错", Toast.LENGTH_SHORT).show();
                }
            }
        };
	   
        /**
         * Sets up nothing beyond the base view: context, presenter and list stay null, so the data
         * and adapter methods are not usable on a widget built this way.
         */
        public CycleListWidget(Context context) {
	        super(context);
	    }
        /**
         * Local copy of the presenter's page, loaded in the constructors and in
         * setVideoListAdapter; each load-more increments it and writes it back before fetching.
         */
        private int page;
	    public CycleListWidget(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        this.context=context;
		    app = (GTVApplication) context.getApplicationContext();
		    // Every layout uses the same view id, gv_widget, but the view is cast to a different
		    // type for each host. List-based hosts get loadMoreListView, AllGameActivity gets gameListView
		    // and all others get gridView.
		    if(context instanceof VideoViewActivity||context instanceof SearchActivity||context instanceof AlbumActivity){
		        LayoutInflater.from(context).inflate(R.layout.widget_cyclelist1, this, true);
		        loadMoreListView = (MyListViewTwo) findViewById(R.id.gv_widget);
		        loadMoreListView.setOnItemClickListener(new myOnItemClick(context));
		    }else if(context instanceof AllGameActivity)
		    {
		        LayoutInflater.from(context).inflate(R.layout.widget_gridview1, this, true);
		        gameListView = (ListView) findViewById(R.id.gv_widget);
		    }else{
		        LayoutInflater.from(context).inflate(R.layout.widget_gridview, this, true);
		        gridView = (GridView) findViewById(R.id.gv_widget);
		    }
	        
	        // Page is read from the shared presenter, so paging continues from its current value
	        // rather than from zero.
	        presenter=Presenter.sharePresenter();
	        page=presenter.getPage();
	       list = new ArrayList<Map<String, Object>>();
	    }
	    
	    private TextView tvname;
        private VideoModuleBean bean;
        private int index;
        /**
         * Builds a titled column: the module's name goes in tv_name, every VideoListBean in the
         * module is passed to the pager, and the pager's adapter is set last so it sees all items.
         */
        public CycleListWidget(Context context, VideoModuleBean bean, int index) {
            super(context);
            this.context=context;
            this.bean=bean;
            this.index=index;
            // Inflated with attachToRoot false and then added explicitly, so the inflated
            // RelativeLayout becomes a child and its views are looked up on layout, not on this.
            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_cyclelist2, this, false);
            addView(layout);
            tvname=(TextView)layout.findViewById(R.id.tv_name);
            tvname.setText(bean.getName());
            columnPager=(GridViewPagerWidget) layout.findViewById(R.id.gridv_pager);
            presenter=Presenter.sharePresenter();
            page=presenter.getPage();
            addColumnItem();
            setColumnAdapter();
        }
	    
	    private String tag;
	    /**
	     * Returns the String set through setTag(String), a field separate from the View tag stored
	     * by setTag(Object); the video-screen load-more uses it as the id to fetch, and
	     * onItemClick sets it to the tapped video's id.
	     */
	    @Override
	    public String getTag() {
	        return tag;
	    }
	    
	    public void setTag(String tag) {
	        this.tag = tag;
	    }
	    
	    /**
	     * 通过下面的方法完成对数据的控制
	     * 
	     * **/
	  
	    public void addVideoItem(String bitmap1, String name1,String id1,String timechar1,String url1,
	            String bitmap2, String name2,String id2,String timechar2,String url2
	    ) {
	        // Packs two videos into one row, with keys suffixed 1 and 2, matching the from-array
	        // of setVideoPairAdapter.
	        Map<String, Object> map = new HashMap<String, Object>();
	        map.put("img1", bitmap1);
	        map.put("name1", name1);
	        map.put("id1", id1);
	        map.put("timechar1", timechar1);
	        map.put("url1", url1);
	        
	        map.put("img2", bitmap2);
	        map.put("name2", name2);
	        map.put("id2", id2);
	        map.put("timechar2", timechar2);
	        map.put("url2", url2);
	        list.add(map);
	    }
	    public void addFocusItem(String title, String id,String img, String video,
	            String title2, String id2,String img2, String video2) 
	    {
	        // Also two items per row, but the names go under title1 and title2 rather than name1
	        // and name2.
	        Map<String, Object> map = new HashMap<String, Object>();
	        map.put("title1", title);
	        map.put("id1", id);
	        map.put("url1", video);
	        map.put("img1", img);
	        
	        map.put("img2", img2);
	        map.put("title2", title2);
	        map.put("id2", id2);
	        map.put("url2", video2);
	        list.add(map);
	    }
	    
	    public void addPicItem(String name,String bitmap,String heroId) {
	        // One picture per row under img and name, the two keys setAdapter binds; the id is
	        // kept in the row but not displayed.
	        Map<String, Object> map = new HashMap<String, Object>();
	        map.put("img", bitmap);
	        map.put("name", name);
	        map.put("id", heroId);
	        list.add(map);
	    }
	    
	    public void addItem(String id,String pic,String title,String datetime,String click,String url,String timechar) {
	        Map<String, Object> map = new HashMap<String, Object>();
	        map.put("img", pic);
	        map.put("name", title);
	        // Keeps the first ten characters of datetime, so the value must be at least ten
	        // characters long; a shorter string throws StringIndexOutOfBoundsException before the
	        // row is added. For example, a 16-character value keeps only its first 10.
	        map.put("datetime", datetime.substring(0, 10));
	        // The play count is stored with a fixed label prefix, so a click of 120 becomes the
	        // label followed by 120.
	        map.put("num", "播放次数： " + click);
	        map.put("id", id);
	        // url and id are read back by onItemClick when this row is tapped.
	        map.put("url", url);
	        map.put("timechar", timechar);
	        list.add(map);
	    }
	    
	    /**
	     * The keys must match the from-array in setGameAdapter for the values to appear in the row.
	     */
	    public void addGameItem(String id,String name,String eName, String smallImg,String bigImg,String type,String size) {
	        Map<String, Object> map = new HashMap<String, Object>();
	        map.put("smallimg", smallImg);
	        map.put("bigimg", bigImg);
	        map.put("name", name);
	        // bigimg, eame and id are not in setGameAdapter's from-array, so they stay in the row
	        // without being shown.
	        map.put("eame", eName);
	        map.put("size", size);
	        map.put("type", type);
	        map.put("id", id);
	        list.add(map);
	    }
	    
	    public void addColumnItem() {
	        // Copies each VideoListBean of the module into the pager in list order; the pager, not
	        // this widget's list, holds these items.
	        for(int i=0;i<bean.getVideoList().size();i++){
	            VideoListBean mbean =bean.getVideoList().get(i);
	            columnPager.addItem(mbean.getId(),mbean.getTitle(),mbean.getPic(),mbean.getDatetime(),mbean.getClick(),mbean.getVideo());
	        }
	    }
	    
	    public void addEmceeItem() {
	        // Appends one row per EmceeBean with only name and img, the two keys setAdapter binds.
	        for(int i=0;i<iconsBean.getEmcee().size();i++){
	            EmceeBean mbean =iconsBean.getEmcee().get(i);
	            Map<String, Object> map = new HashMap<String, Object>();
	            map.put("name", mbean.getName());
	            map.put("img", mbean.getImage());
	            list.add(map);
	        }
	    }
	    
	    public void cleanList(){
	        // Null-safe: an empty or missing list is left as it is, so the call does not fail on
	        // either.
	        if(list!=null&&list.size()!=0){
	        list.clear();
	        }
	    }
	    public boolean hasList(){
	        // False only for widgets built with the one-argument or module constructor, since only
	        // the attribute constructor creates the list.
	        return list!=null;
	    }
	    
	    /**
	     * Does nothing until a set*Adapter method has run, because adapter is null until then.
	     */
	    public void notifyUI() {
	        if(adapter!=null){
	        adapter.notifyDataSetChanged();
	        }
	    }
	    /**
	     * This needs gridView, so it works only in hosts that fall to the grid branch of the
	     * constructor.
	     */
	    public void setAdapter() {
	        adapter = new MySimpleAdapter(context, list, R.layout.listitem_cyclewidget, 
	                new String[] { "img", "name"}, 
	                new int[] { R.id.imageView1, R.id.textView1});
	        gridView.setAdapter(adapter);
	    }
	    
	   
	    /**
	     * This needs loadMoreListView, so it works only in the video, search or album screens.
	     */
	    public void setVideoListAdapter() {
	        // Page is re-read from the presenter each time this adapter is bound, so the count
	        // continues from the shared value.
	        page=presenter.getPage();
	        adapter = new MySimpleAdapter(context, list, R.layout.listitem_videorelated, 
	                new String[] { "img", "name","num","datetime","timechar"}, 
	                new int[] { R.id.iv_videorelated, R.id.tv_name,R.id.tv_playnum,R.id.tv_time,R.id.tv_datetime});
	        loadMoreListView.setAdapter(adapter);
	        // Turns on the pull-up load-more footer; its callback below runs each fetch on an
	        // AsyncTask.
	        loadMoreListView.setPullLoadEnable(true);
	        loadMoreListView.setXListViewListener(new MyListViewTwo.IXListViewListener() {
                @Override
                public void onLoadMore() {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // page is incremented and written back to the presenter before the
                            // fetch, so the presenter sees the page being requested; with page 1
                            // before the pull, the request is for page 2.
                            page++;
                            presenter.setPage(page);
                            Log.e("----->", page+"");
                            String id = null;
                            // In the video screen, the first load-more (page 2) takes its id from
                            // the launching intent's id extra; every other page uses the id held
                            // by getTag.
                            if(page==2&&context instanceof VideoViewActivity){
                                id = ((VideoViewActivity)context).getIntent().getStringExtra("id");
                            }else{
                                id = getTag();
                            }
                            try {
                                if(context instanceof VideoViewActivity){
                                    presenter.SelectAction(context,1,id,
                                            "");
                                }else{
                                    // Any host other than the video screen is cast to
                                    // SearchActivity, and the text in its editText1 field is used
                                    // as the query.
                                    presenter.SelectAction(context,1,((TextView)((SearchActivity)context).findViewById(R.id.editText1)).getText().toString(),
                                            "");
                                }
                                
                                
                                // The no-more-data message is sent only when the list is null; the
                                // value returned by SelectAction is not checked here.
                                if (list == null) {
                                    handler.sendEmptyMessage(1);
                                }
                            } catch (Exception e) {
                                // Any exception during the fetch is reported as a network error.
                                handler.sendEmptyMessage(2);
                            }
                            return null;
                        }
    
                        @Override
                        protected void onPostExecute(Void result) {
                            // onPostExecute runs on the UI thread, so the relayout, the redraw and
                            // the footer reset happen there; any exception in these steps is
                            // swallowed.
                            try{
                            requestLayout();//告知父控件 重新布局
                            notifyUI();
                            loadMoreListView.stopLoadMore();
                            } catch (Exception e) {
                            }
                        }
                    }.execute();
                }
            });
	    }
	   public void setGameAdapter() {
	        adapter = new MySimpleAdapter(context, list, R.layout.listitem_pushgame, 
	                new String[] { "smallimg", "name","size","type"}, 
	                new int[] { R.id.iv_pgameinfo,R.id.tv_pgamename,R.id.tv_psize,R.id.tv_ptype});
	        gridView.setAdapter(adapter);
	    }
	    public void setVideoPairAdapter() {
	        // Binds the two-per-row maps from addVideoItem. It needs loadMoreListView, and its
	        // load-more casts the host to AlbumActivity, so it is meant for the album screen.
	        adapter = new MySimpleAdapter(context, list, R.layout.listitem_gridwidget1, 
	                new String[] { "img1", "name1","timechar1","img2","name2","timechar2"}, 
	                new int[] { R.id.iv_video1, R.id.tv_title1, R.id.tv_datetime1,R.id.iv_video2,R.id.tv_title2,R.id.tv_datetime2});
	        loadMoreListView.setAdapter(adapter);
	        loadMoreListView.setPullLoadEnable(true);
	        loadMoreListView.setXListViewListener(new MyListViewTwo.IXListViewListener() {
                @Override
                public void onLoadMore() {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            page++;
                            presenter.setPage(page);
                            Log.e("----->", page+"");
                            try {
                                // The album's id and type come from the launching intent on every
                                // page; a null result from SelectAction marks the end of the data
                                // and sends message 1, which shows the list and the no-more-data
                                // toast.
                                if (presenter.SelectAction(context, 1, 
                                        ((AlbumActivity)context).getIntent().getStringExtra("id"),
                                        ((AlbumActivity)context).getIntent().getStringExtra("type")) == null) {
                                    handler.sendEmptyMessage(1);
                                }
                            } catch (Exception e) {
                                handler.sendEmptyMessage(2);
                            }
                            return null;
                        }
    
                        @Override
                        protected void onPostExecute(Void result) {
                            try{
                            requestLayout();//告知父控件 重新布局
                            notifyUI();
                            loadMoreListView.stopLoadMore();
                            } catch (Exception e) {
                            }
                        }
                    }.execute();
                }
            });
	    }
	   
	   public void setColumnAdapter(){
	       // Delegates binding to the pager, which holds the items from addColumnItem.
	       columnPager.setAdapter();
	   }
	    
	    /**
	     * Click listener attached only in the list-based hosts; it handles taps in the video and
	     * search screens, and a tap in the album screen matches neither branch and does nothing.
	     */
	    class myOnItemClick implements AdapterView.OnItemClickListener{
	        
	        /**
	         * This shadows the outer context, but it is given the same object in the
	         * constructor.
	         */
	        Context context;
	        public myOnItemClick(Context context){
	            this.context=context;
	        }
	        private String url;
	        private String name;
	        private String img;
	        private String tag;
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                    long id) {
                // In the video screen, a tap plays the chosen video in place and reloads the
                // related list for it, instead of opening a new screen.
                if(context instanceof VideoViewActivity){
                    // Message 1 goes to the activity's static handler before the work starts, and
                    // message 3 is sent when the reload finishes.
                    VideoViewActivity.handler.sendEmptyMessage(1);
                    // The list stays disabled until onPostExecute re-enables it, so taps are
                    // blocked while the reload runs.
                    loadMoreListView.setEnabled(false);
                    try{
                        url = list.get(position).get("url").toString();
                        tag = list.get(position).get("id").toString();
                        // The tapped video's id becomes this widget's tag, so later load-more
                        // pages fetch items related to it.
                        setTag(tag);
                        name=list.get(position).get("name").toString();
                        Log.e(Tag, "name="+name);
                        Log.e(Tag, "tag="+tag);
                        img=list.get(position).get("img").toString();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    // Rows are cleared only after the tapped row's values have been read, since
                    // clearing first would lose them; the emptied list is redrawn right away.
                    cleanList();
                    notifyUI();
                    Log.e(Tag,"img="+VideoViewActivity.img);
                    // Playback is skipped when url is empty, but the related list still reloads
                    // below.
                    if(!"".equals(url)){
                    if(CommonUtil.checkwifi(context))
                    {
                        Log.e("----->", "现在时wifi状态");
                        // Records a statistics event named downloadVideo with the video name
                        // before playing.
                        StatService.onEvent(context, "downloadVideo", "在线观看视频："+name, 1);
                        // The static name and url are set before play, so the activity holds the
                        // current video.
                        VideoViewActivity.name=name;
                        VideoViewActivity.url=url;//保存数据
                        VideoViewActivity.play(context,url);//播放视频
                    }
                    else
                    {
                        Log.e("----->", "现在没连接wifi");
                        // Without wifi, playback happens only when
                        // "isPlay" in "config" is true, and it defaults to false.
                        SharedPreferences sp=context.getSharedPreferences("config", Context.MODE_PRIVATE);
                        Boolean isPlay=sp.getBoolean("isPlay", false);
                        if(isPlay)
                        {   
                            VideoViewActivity.name=name;
                            VideoViewActivity.url=url;//保存数据
                            VideoViewActivity.play(context,url);
                        }
                        else
                        {
                            Toast.makeText(context, "手机网络在线观看视频未开启", Toast.LENGTH_SHORT).show();
                        }
                    }
                    }
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // The update flag is computed for the video_info URL of the tapped
                                // id before the fetch; the fetched list replaces the activity's
                                // static list, and a null result is reported as a network error.
                                ResConstant.isUpdate = presenter.isUpdate(context, new CacheDBUtil(context), ResConstant.updateinterface, presenter.setNetWorkUrl(context, "video_info", tag, "id"));
                                VideoViewActivity.list = (List<VideoInfoBean>) presenter.SelectAction(context, 1, tag, "");
                                if (VideoViewActivity.list == null) {
                                    handler.sendEmptyMessage(2);
                                }
                            } catch (Exception e) {
                                handler.sendEmptyMessage(2);
                            }
                            return null;
                        }
    
                        @Override
                        protected void onPostExecute(Void result) {
                            try{
                                // Tells the activity the reload is done, redraws the rows, then
                                // re-enables the list disabled at the start of the tap.
                                VideoViewActivity.handler.sendEmptyMessage(3);
                                requestLayout();//告知父控件 重新布局
                                notifyUI();
                                loadMoreListView.setEnabled(true);
                            } catch (Exception e) {
                            }
                        }
                    }.execute();
                }
                // In the search screen, a tap opens VideoViewActivity for the tapped row instead
                // of playing in place.
                if(context instanceof SearchActivity){
                    try{
                        url = list.get(position).get("url").toString();
                            name=list.get(position).get("name").toString();
                            tag = list.get(position).get("id").toString();
                            img=list.get(position).get("img").toString();
                        // For an m3u8 stream the current video's name is stored as it is;
                        // otherwise a local path, root path + test/ + name + .mp4, is stored, so a
                        // video named clip gives the root path followed by test/clip.mp4.
                        if(url.contains(".m3u8")){
                            ResConstant.currentVideo.put("name", name);
                        }else{
                            String url2= CommonUtil.getRootFilePath()+"test/"+name+".mp4";
                            ResConstant.currentVideo.put("name", url2);
                        }
                    // The url, name, id and img extras are handed to VideoViewActivity; its id
                    // extra is also what the first load-more page in that screen uses.
                    Intent intent = new Intent(context, VideoViewActivity.class);
                    intent.putExtra("url", url);//保存数据
                    Log.e("videoviewActivity", url);
                    intent.putExtra("name", name);//保存数据
                    intent.putExtra("id", tag);//保存数据
                    intent.putExtra("img", img);//保存数据
                    context.startActivity(intent);
                    ((Activity)context).overridePendingTransition(R.anim.push_forward_in, R.anim.push_forward_out);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
	        
	    }
}
