package galmevel.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import galmevel.MediaPlay.GalmevelEnvironment;
import galmevel.types.SDKConf;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdBannerItem;
import unnamed.AdCache;
import unnamed.NetworkManager;
import unnamed.AdException;
import unnamed.AdManager;
import unnamed.AdRequester;
import unnamed.Channel;
import unnamed.DrawableFileCache;
import unnamed.ViewVisibilityMonitor;

/**
 * Loading-screen ad. The image covers the view for the ad's duration, then HideTask hides the view
 * and notifies the TimeOutListener. With no valid ad, the channel's own loading image (cache slot
 * 4) is shown instead.
 */
public class LoadingView extends AdView
{

    private DrawableFileCache loader;
    RelativeLayout container;
    ImageView imageView;
    HideTask hideTask;
    private TimeOutListener timeOutListener;
    private ViewVisibilityMonitor watcher;
    boolean loadingShown;
    private DrawableFileCache.DrawableCallback loadCallback = new DrawableFileCache.DrawableCallback() {
        // Responds only to slot 4 results. The sender must be the current channel, so a late
        // result for another channel does not change the background.
        public void onDrawablesLoaded(int id, Object sender, Drawable drawables[])
        {
        	if (id != 4) {
        		return;
        	}
        	if (sender != null) {
        		Channel cnl = (Channel)sender;
        		if (cnl.id == channel.id && drawables != null && drawables.length != 0) {
        			setBackgroundDrawable(drawables[0]);
        			invalidate();
        		}
        		// After use, the cached loading file is deleted once the channel's image tag no
        		// longer validates.
        		if (!AdCache.getInstance().isLoadingImageValid(cnl, cnl.loadingImageTag)) {
        			if (loader != null) {
        				loader.deleteFile("cnl_loading_" + cnl.id);
        			}
        		}
        	}
        }
        
    };

    /** An image that can't be had leaves no ad, as when there is none. */
    private void showImage(Drawable[] drawables) {
        if (drawables == null || drawables.length == 0)
            notifyAdFailed();
        else
            showImage(drawables[0]);
    }

    private void showImage(Drawable imgDrawable){
        // The child views are created on the first call only. The container is added after the
        // image so it lies on top and receives clicks. -1 is MATCH_PARENT.
        if (container == null) {
            container = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams containerlp = new RelativeLayout.LayoutParams(-1, -1);
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentAd != null) {
                        handleAdClick();
                        // After the click is handled, both layers are hidden but stay attached, so
                        // the next call only has to make them visible again.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                container.setVisibility(INVISIBLE);
                                imageView.setVisibility(INVISIBLE);

                            }
                        });
                    }
                }
            });
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(-1, -1);
            addView(imageView, ivlp);
            addView(container, containerlp);
        }
        else{
            container.setVisibility(VISIBLE);
            imageView.setVisibility(VISIBLE);
        }

        if (imgDrawable != null) {

            imageView.setImageDrawable(imgDrawable);
        }


        // Shown is reported once per visible period. loadingShown is reset when the view is
        // hidden. Every other case, including a repeat call, reports failure.
        if(isShown() && !loadingShown && currentAd != null){
            final AdBannerItem info = (AdBannerItem) currentAd;
            loadingShown = true;
            // duration is in seconds. A value of 5 hides the view after 5000 ms.
            postDelayed(hideTask, (info.duration * 1000));
            notifyAdShown();
        }else{
            notifyAdFailed();
        }

    }
    
    final class HideTask implements Runnable
    {

        public void run()
        {
            LoadingView.this.setVisibility(View.INVISIBLE);
            if(LoadingView.this.timeOutListener !=null)
            timeOutListener.onTimeOut(LoadingView.this);
        }

        private HideTask()
        {
            super();
        }

    }
    
    /**
     * Runs when slot 5 had no cached image at post-execute time. It checks the cache again off the
     * UI thread, then downloads and posts showImage to the UI thread.
     */
    final class ImageLoadTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... voids)
        {
        	try {
	            AdBannerItem adInfo = (AdBannerItem)currentAd;
	            if (adInfo != null) {
	            	Drawable[] drawables = null;
	            	if (loader != null) {
		            	drawables = loader.loadDrawables(5, adInfo);
	            	}
	            	if (drawables == null || drawables.length <= 0 || drawables[0] == null) {
	            		if (loader != null) {
		            		loader.requestImage(5, adInfo, new DrawableFileCache.DrawableCallback() {
	
		            			@Override
								public void onDrawablesLoaded(int id, Object sender,
										final Drawable[] drawables) {
									if (id != 5) {
										return;
									}
		            				post(new Runnable() {

										@Override
										public void run() {
											showImage(drawables);
										}
		            					
		            				});
								}
		            			
		            		});
	            		}
	            		
	            	}
	            	
	            }
        	} catch(NumberFormatException e) {
        		e.printStackTrace();
        	}
            return null;
        }

        private ImageLoadTask()
        {
            super();
        }

    }
    
    final class AdLoadTask extends AsyncTask<Void, Void, Void>
    {
        private int mode;

        @Override
        protected Void doInBackground(Void... voids)
        {

            // The environment is initialised before AdManager is used, because this may be the
            // first ad request.
            GalmevelEnvironment.ensureInitialized();
            // Unlike FloatingView, the raw type is used as the key, including zero and negative
            // values.
            String cnlType = AdManager.getInstance().getAdSource(String.valueOf(channel.type));
            AdBannerItem adInfo;
            if (cnlType != null && cnlType.equals("GALMEVEL")) {
            	adInfo = AdManager.getInstance().getLoadingAd(Integer.valueOf(channel.id));
            	mode = 1;
            } else if (cnlType != null && cnlType.equals("RLM")) {
            	try {
					String cnlId = String.valueOf(channel.id);
					NetworkManager config = adConfig;
					if (cnlId == null) {
						adInfo = null;
					} else {
						JSONObject response = AdRequester.requestLoadingAd(cnlId, config);
						if (response == null) {
							throw new AdException(null);
						}
						if (!response.getString("CODE").equals("SUCCESS")) {
							throw new AdException(response.toString());
						}
						JSONObject data = response.getJSONObject("DATA");
						if (data != null) {
							adInfo = new AdBannerItem();
							adInfo.statisticsUrl = data.getString("STATISTURL");
							if (data.has("THIRDAPI")) {
								adInfo.thirdApi = data.getString("THIRDAPI");
							}
							if (data.has("THIRDSTA")) {
								adInfo.thirdStatistics = data.getString("THIRDSTA");
							}
							if (data.has("THIRDCLICK")) {
								adInfo.thirdClick = data.getString("THIRDCLICK");
							}
							adInfo.iconUrl = adInfo.imageUrl = data.getString("ICON");
							adInfo.fileName = URLUtil.guessFileName(adInfo.iconUrl, null, null);
							adInfo.location = data.getString("LOCATION");
							adInfo.channelId = Integer.parseInt(cnlId);
							String endTime = data.getString("ENDTIME");
							adInfo.expireTime = System.currentTimeMillis() + Long.parseLong(endTime) * 1000L;
							adInfo.position = data.getInt("POSITION");
							adInfo.duration = Integer.parseInt(data.getString("DURATION"));
							adInfo.params = data.getString("PARAMS");
						} else {
							adInfo = null;
						}
					}
					// This is only reached when no exception occurred. After a failure, mode stays
					// 0, but adInfo is null, so mode is not read.
					mode = 2;
				} catch (NumberFormatException e) {
					adInfo = null;
					e.printStackTrace(); 
				} catch (JSONException e) {
					adInfo = null;
					e.printStackTrace();
				} catch (AdException e) {
					adInfo = null;
					e.printStackTrace();
				}
            } else {
            	adInfo = AdManager.getInstance().getLoadingAd(Integer.valueOf(channel.id));
            	mode = 1;
            }
            // 丢弃已过期的广告
            long t;
            t = System.currentTimeMillis();
            // Both sources pass through this expiry check, so a stored GALMEVEL ad that has run out
            // is dropped too.
            if(adInfo != null && adInfo.expireTime < t)
            adInfo = null;
            // currentAd is assigned here, before onPostExecute, on the worker thread.
            currentAd = adInfo;
            
            return null;
        }

        @Override
        protected void onPostExecute(Void void1)
        {
            super.onPostExecute(void1);
            AdBannerItem adInfo = (AdBannerItem) currentAd;
            if (adInfo != null)
            {
                if (mode == 1) {
                	Drawable[] drawables = null;
                	if (loader != null) {
                		// The cache is read on the UI thread. A miss hands the work to
                		// ImageLoadTask.
                		drawables = loader.loadDrawables(5, adInfo);
                	}
                    if (drawables != null && drawables.length > 0 && drawables[0] != null) {
                    	showImage(drawables[0]);
                    } else {
                    	new ImageLoadTask().execute();
                    }
                } else {
                	if (loader != null) {
	            		loader.requestImage(5, adInfo, new DrawableFileCache.DrawableCallback() {
	            			@Override
	            			public void onDrawablesLoaded(int id, Object sender, final Drawable[] drawables) {
	            				if (id != 5) {
	            					return;
	            				}
	            				// The cache answers on its download thread; the view is changed on the UI
	            				// thread, as ImageLoadTask does.
	            				post(new Runnable() {
	            					@Override
	            					public void run() {
	            						showImage(drawables);
	            					}
	            				});
	            			}
	            			
	            		});
                	}
                }
            } else
            {
            	Drawable[] drawables = null;
            	if (loader != null) {
            		// Fallback when there is no ad. A cached channel image is shown at once. It is
            		// downloaded only when nothing is cached and the channel has a non-empty URL.
            		// Failure is reported either way.
            		drawables = loader.loadDrawables(4, channel);
            	}
                if (drawables == null || drawables.length == 0) {
                    if (channel.loadingImageUrl != null && channel.loadingImageUrl.length() > 0) {
                        if (loader != null) {
                            loader.requestImage(4, channel, loadCallback);
                        }
                    }
                }
            	if (drawables != null && drawables.length > 0 && drawables[0] != null) {
                    setBackgroundDrawable(drawables[0]);
                    invalidate();
            	} 
                notifyAdFailed();
            }
        }
    }
    
    /**
     * Requires channel, like setLoadingImg.
     */
    public final void showLoading() {
        if(channel != null){
            setLoadingImg();
        }else{
            throw new java.lang.IllegalStateException("no channel data.");
        }
    }

    public void setOnAdTimeOutListener(TimeOutListener listener){
        this.timeOutListener = listener;
    }
    
    public void onVisibilityChanged(View view, int i)
    {
        super.onVisibilityChanged(view, i);
        switch (i)
        {
            // 4 and 8 are INVISIBLE and GONE. The monitor is stopped on its own handler, and
            // loadingShown is reset so the next showImage can report shown again.
            case 4:
            case 8:
            	if (watcher != null) {
            		ViewVisibilityMonitor monitor = watcher;
            		if (monitor.running) {
            			monitor.running = false;
            			monitor.handler.post(monitor.stopTask);
            		}
            	}
                loadingShown = false;
                break;
        }
    }
    
    public LoadingView(Context context)
    {
        super(context);
        initLoader();
    }

    public LoadingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initLoader();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initLoader();
    }

    private void initLoader(){
        loader = GalmevelEnvironment.getDrawableCache();
        loadingShown = false;
        hideTask = new HideTask();
    }
    /**
     * A new monitor is created on every call. Each time it reports visible, a new AdLoadTask
     * starts.
     */
    public void setLoadingImg(){
        if (channel != null)
        {
        	try {
				watcher = new ViewVisibilityMonitor(getContext(), this, new ViewVisibilityMonitor.VisibilityListener() {
					@Override
					public void onVisibilityChanged(boolean visible) {
						if (visible) {
							AdLoadTask task = new AdLoadTask();
				            task.execute();
						}
					}
	
				});
			} catch (ClassNotFoundException e) {
				// 不支持可见性监听时保留原有监听器
			}
        	if (watcher != null) {
        		ViewVisibilityMonitor monitor = watcher;
        		SDKConf conf = GalmevelEnvironment.getSdkConf();
        		if (conf != null) {
        			// The monitor uses the SDK's interval only when an SDK configuration is
        			// present.
        			monitor.interval = conf.monitorInterval;
        		}
        		// A running monitor drives loading through its listener, so no immediate load is
        		// started.
        		if(monitor.running){
                    return;
                }

        	}
	        AdLoadTask task = new AdLoadTask();
            task.execute();
            return;
        } else
        {
            throw new IllegalStateException("channel is null.");
        }
    }
    
    /**
     * Called after HideTask has already hidden the view.
     */
    public static interface TimeOutListener{
        void onTimeOut(LoadingView instance);
    }
}
