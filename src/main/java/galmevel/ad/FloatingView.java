package galmevel.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;

import galmevel.MediaPlay.GalmevelEnvironment;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NetworkManager;
import unnamed.AdException;
import unnamed.AdFloatingItem;
import unnamed.AdManager;
import unnamed.AdRequester;
import unnamed.DrawableFileCache;

/**
 * Floating ad view. loadAd schedules one LoadTask after a 10 s delay. The ad source for the
 * channel type picks the path: "GALMEVEL" reads AdManager's stored ad, "RLM" asks the server, and
 * any other value falls back to the GALMEVEL path.
 */
public class FloatingView extends AdView
{

    private DrawableFileCache loader;
    

    /**
     * Does a blocking AdManager check, so the tasks call it from doInBackground.
     */
    public final boolean canDisplay() {
    	return AdManager.getInstance().canShowAd(getContext(), channel.id);
    }
    
    /**
     * 在工作线程调用，用于加载背景
     */
    private Drawable loadDrawable(AdFloatingItem adInfo) {
    	Drawable[] drawables = null;
    	if (loader != null) {
    		drawables = loader.loadDrawables(9, adInfo);
    	}
    	if (drawables != null) {
    		return drawables[0];
    	}
		return null;
    }
    
    /**
     * 在工作线程调用，异步加载背景图片
     */
    private void loadDrawableAsync(AdFloatingItem adInfo) {
    	DrawableFileCache.DrawableCallback dc = new BackgroundCallback();
    	if (loader != null) {
    		loader.requestImage(9, adInfo, dc);
    	}
    }
    
    final class BackgroundCallback implements DrawableFileCache.DrawableCallback {
		@Override
        public void onDrawablesLoaded(int id, Object sender, final Drawable[] drawables) {
			if (drawables != null && drawables[0] != null) {
				final Drawable background = drawables[0];
	        	// post moves setBackgroundDrawable onto the UI thread, because a view may only be
	        	// changed there.
	        	post(new Runnable() {
	        		@Override
	        		public void run() {
	        			setBackgroundDrawable(background);
	        		}
	        	});
			}
        }
    }
    
    final class LoadTask extends AsyncTask<Void, Void, Void>
    {

    	AdFloatingItem adInfo = null;
    	Drawable drawable;
    	private int displayMode;

        @Override
        protected Void doInBackground(Void... voids)
        {
            // A type that is zero or negative becomes the empty key, not "0".
            String cnlType = channel.type > 0 && channel.type != 0 ? String.valueOf(channel.type) : "";
            String channelValue = AdManager.getInstance().getAdSource(String.valueOf(cnlType));
            if (channelValue != null && channelValue.equals("GALMEVEL")) {
            	adInfo = AdManager.getInstance().getFloatingAd(channel.id, "GALMEVEL");
            	// Mode 1 lets the cached drawable be used at once, before any download.
            	displayMode = 1;
            } else if (channelValue != null && channelValue.equals("RLM")) {
            	try {
					String cnlId = String.valueOf(channel.id);
					NetworkManager config = adConfig;
					AdFloatingItem item;
					if (cnlId == null) {
						item = null;
					} else {
						JSONObject response = AdRequester.requestFloatingAd(cnlId, config);
						if (response == null) {
							throw new AdException(null);
						}
						// Anything other than CODE "SUCCESS" becomes an AdException that carries
						// the raw response text.
						if (!response.getString("CODE").equals("SUCCESS")) {
							throw new AdException(response.toString());
						}
						JSONObject data = response.getJSONObject("DATA");
						if (data != null) {
							item = new AdFloatingItem();
							item.statisticsUrl = data.getString("STATISTURL");
							item.iconUrl = item.imageUrl = data.getString("ICON");
							if (data.has("THIRDAPI")) {
								item.thirdApi = data.getString("THIRDAPI");
							}
							if (data.has("THIRDSTA")) {
								item.thirdStatistics = data.getString("THIRDSTA");
							}
							if (data.has("THIRDCLICK")) {
								item.thirdClick = data.getString("THIRDCLICK");
							}
							if (item.iconUrl != null) {
								item.fileName = URLUtil.guessFileName(item.iconUrl, null, null);
							}
							item.location = data.getString("LOCATION");
							String endTime = data.getString("ENDTIME");
							// ENDTIME is a lifetime in seconds counted from now. "3600" gives now
							// + 3,600,000 ms.
							item.expireTime = System.currentTimeMillis() + Long.parseLong(endTime) * 1000L;
							item.channelId = Integer.parseInt(cnlId);
							item.sourceType = 2;
							item.params = data.getString("PARAMS");
							// 格式为 次数:间隔
							String frequency = data.getString("FREQUENCY");
							if (frequency != null) {
								// Only the exact form "count:period" is applied. "3:600" sets
								// count 3 and period 600; any other shape leaves both fields
								// unset.
								String[] parts = frequency.split(":");
								if (parts != null && parts.length == 2) {
									item.frequencyCount = Integer.parseInt(parts[0]);
									item.frequencyPeriod = Long.parseLong(parts[1]);
								}
							}
						} else {
							item = null;
						}
					}
					// A parse or request failure skips this line, so adInfo keeps its null from
					// the field initialiser. Mode 2 is still set after the catch.
					adInfo = item;
				} catch (NumberFormatException e) {
					e.printStackTrace(); 
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (AdException e) {
					e.printStackTrace();
				}
            	displayMode = 2;
            } else {
            	adInfo = AdManager.getInstance().getFloatingAd(channel.id, "GALMEVEL");
            	displayMode = 1;
            }
            // Mode 1 returns early only when the cached drawable exists. Every other case
            // downloads, and the callback sets the background later.
            if (canDisplay()) {
            	if (displayMode == 1) {
            		drawable = loadDrawable(adInfo);
                	if (drawable != null) {
                		return null;
                	}
            	}
            	loadDrawableAsync(adInfo);
            } else {
            	// Clearing adInfo makes onPostExecute report failure even when a server ad was
            	// parsed.
            	adInfo = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void void1)
        {
            super.onPostExecute(void1);
            if (adInfo != null)
            {
                currentAd = adInfo;
                if (displayMode == 1 && drawable != null) {
                	setBackgroundDrawable(drawable);
                } else if (displayMode == 2 && getContext() != null) {
                	// A server ad is handed to AdManager here, on the UI thread, after the fetch.
                	AdManager.getInstance().storeFloatingAd(adInfo);
                }
                notifyAdShown();
            } else
            {
                notifyAdFailed();
            }
        }

        private LoadTask()
        {
            super();
        }

    }
    
    /**
     * Runs the display check again when the view becomes visible. If ads are no longer allowed, it
     * removes the background and drops currentAd.
     */
    final class VisibilityLoadTask extends AsyncTask<Void, Void, Boolean>
    {
    	@Override
        protected Boolean doInBackground(Void... voids)
        {
        	return canDisplay();
        }

        @Override
        protected void onPostExecute(Boolean canDisplay)
        {
            super.onPostExecute(canDisplay);
            if (!canDisplay)
            {
            	setBackgroundDrawable(null);
                currentAd = null;
            }
        }

    }
    
    
    public FloatingView(Context context)
    {
        super(context);
        initView();
    }

    public FloatingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public FloatingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }
    
    /**
     * Guards loadAd so that each view schedules at most one LoadTask.
     */
    private boolean loadStarted; 
    
    private void initView()
    {
        loadStarted = false;
        loader = GalmevelEnvironment.getDrawableCache();
        // Uses super because this class's setOnClickListener always throws. A click does nothing
        // until an ad has loaded.
        super.setOnClickListener(new OnClickListener() {
        	public final void onClick(View v) {
        		if (currentAd != null) {
        			handleAdClick();
        		}
        	}
        });
    }

    /**
     * Clicks are reserved for the ad, which goes through handleAdClick.
     */
    public void setOnClickListener(OnClickListener onclicklistener)
    {
        throw new UnsupportedOperationException("you should use setOnAdListener() instead.");
    }

    protected void onVisibilityChanged(View view, int v)
    {
        super.onVisibilityChanged(view, v);
        if (currentAd != null && isShown())
        {
            AsyncTask<Void, Void, Boolean> asynctask = new VisibilityLoadTask();
            asynctask.execute(new Void[0]);
        }
    }

    /**
     * Requires channel. It throws before loadStarted is set, so a later call can still start
     * loading.
     */
    public final void loadAd()
    {
        if(channel != null){
            if (!loadStarted)
	        {
	            loadStarted = true;
	            postDelayed(new Runnable() {
	            	public final void run() {
	            		AsyncTask<Void, Void, Void> asynctask = new LoadTask();
	                    asynctask.execute(new Void[0]);
	            	}
	            }, 10000L);
	        }
        } else {
            throw new java.lang.IllegalStateException("channel must be set before load ad.");
        }
    }
    
}
