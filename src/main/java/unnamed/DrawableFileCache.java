/*
 * Downloads images for an Android app, keeps them in size-, age- and count-limited folders, and
 * hands them back as drawables. A caller or a LoadTask first calls loadDrawables, which looks up
 * each image URL's local path through AdManager and decodes the file. On a miss, requestImage maps
 * the drawable type to URLs and a request type, then sends one NetRequest per URL through
 * networkManager, tagged with a shared DrawableRequest. responseListener saves each body into a
 * folder chosen by type, prunes that folder's roots with ensureSpace, records the URL-to-path
 * mapping, decodes the image and reports through a DrawableCallback. The same listener also saves
 * video downloads and parses the recommend list, and networkManager must be set before any
 * request.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Instance state is the context, the optional network manager and the per-root limits; everything
 * about a single request travels in the tag objects attached to its network requests.
 */
public final class DrawableFileCache {
    /**
     * Drawable types name what a caller asks for, and requestImage maps each one to a
     * REQUEST_TYPE_ value that is sent with the network request. The numbers do not line up one to
     * one: DRAWABLE_TYPE_CHANNEL is 2 but REQUEST_TYPE_CHANNEL is 12.
     */
    public final static int DRAWABLE_TYPE_NONE = -1;
    public final static int DRAWABLE_TYPE_CP = 1;
    public final static int DRAWABLE_TYPE_CHANNEL = 2;
    public final static int DRAWABLE_TYPE_LOADING_CP = 3;
    public final static int DRAWABLE_TYPE_LOADING_CHANNEL = 4;
    public final static int DRAWABLE_TYPE_AD_LOADING = 5;
    public final static int DRAWABLE_TYPE_AD_BANNER = 6;
    public final static int DRAWABLE_TYPE_AD_IMAGE = 7;
    public final static int DRAWABLE_TYPE_AD_COUPLET = 8;
    public final static int DRAWABLE_TYPE_AD_FLOATING = 9;
    public static final int DRAWABLE_TYPE_AD_LOGO = 12;
    public static final int DRAWABLE_TYPE_APP_SPLASH = 13;
    public static final int DRAWABLE_TYPE_COLUMN = 14;
    public static final int DRAWABLE_TYPE_CHANNEL_SMALL = 15;
    public static final int DRAWABLE_TYPE_RECOMMEND = 16;
    public static final int DRAWABLE_TYPE_RECOMMEND_TAG = 17;
    /**
     * Marks a request made by LoadTask. Its payload is a LoadRequest whose requestType holds the
     * real drawable type, and requestImage writes the real request type into its resultType so the
     * response listener can unwrap it.
     */
    public static final int DRAWABLE_TYPE_WORKER_TASK = 18;
    
    public final static int VIDEO_TYPE_NONE = 101;
    public final static int VIDEO_TYPE_AD_ENDING = 102;
    public static final int CHANNEL_IMAGE_TYPE_NORMAL = 0;
    
    /**
     * Marker interface with no methods; a PathRequest carries one, and the video branch of the
     * response listener only checks it against null.
     */
    public static interface Source {
    }
    
    /**
     * Base for the tag objects attached to network requests; payload holds the caller's item, or a
     * LoadRequest for worker-task requests.
     */
    static class Payload {
        Object payload;

        private Payload() {
        }
    }
    
    /**
     * Tag for a recommend-list request; the response listener casts net.tag to this type and hands
     * the parsed list to listener.
     */
    public static final class ListRequest extends Payload {
        public ListCallback listener;
    }

    /**
     * Tag for a video download; paths has one slot per file, filled with the saved local path when
     * that file's download succeeds.
     */
    static final class PathRequest extends Payload {
        Source source;
        String paths[];

        private PathRequest() {
        }
    }
    
    /**
     * Tag shared by every NetRequest that one requestImage call sends. Slots in drawables are
     * filled as responses arrive, so a two-image couplet reports only once both slots are set.
     */
    static final class DrawableRequest extends Payload {
        int type;
        Drawable drawables[];
        DrawableCallback callback;

        private DrawableRequest() {
        }
    }
    
    /**
     * Carries a LoadTask's request as a payload through requestImage and back to imageCallback.
     * requestType is the drawable type asked for, resultType is set by requestImage to the request
     * type, and task links back to the task for the ownership check.
     */
    static final class LoadRequest {
        public int requestType;
        public Object payload;
        public int resultType;
        public LoadTask task;
        public int viewType;

        private LoadRequest() {
        }
    }
    
    /**
     * Placeholder drawable that records which LoadTask owns a view. The reference is weak, so a
     * dropped task can be collected, after which getTask returns null and no task matches.
     */
    static final class TaskBitmapDrawable extends BitmapDrawable {
        private WeakReference taskRef;

        TaskBitmapDrawable(LoadTask task) {
            taskRef = new WeakReference(task);
        }
        
        public final LoadTask getTask() {
            return (LoadTask)taskRef.get();
        }
    }
    
    /**
     * Inner, non-static task, so each instance is bound to the cache that created it; it loads one
     * image for one ImageView off the UI thread.
     */
    final class LoadTask extends AsyncTask {
        DrawableFileCache cache;
        private WeakReference viewRef;
        private LoadRequest request;

        /**
         * The view is held weakly so a pending load does not keep a discarded view alive, and
         * request.task points back to this task so imageCallback can compare it with the task
         * stored on the view.
         */
        LoadTask(ImageView view, int requestType, Object payload, int viewType) {
            cache = DrawableFileCache.this;
            viewRef = new WeakReference(view);
            request = new LoadRequest();
            request.requestType = requestType;
            request.payload = payload;
            request.viewType = viewType;
            request.task = this;
        }
        
        @Override
        protected final Object doInBackground(Object[] params) {
            // Tries the local files first; loadDrawables returns null when the type is unknown or
            // the lookup fails.
            Drawable[] drawables = cache.loadDrawables(request.requestType, request.payload);
            
            if (drawables == null) {
                // On a miss a download starts with the worker-task type and this task's
                // LoadRequest as payload. The image then arrives through imageCallback, not
                // onPostExecute, which receives null in this case.
                cache.requestImage(DrawableFileCache.DRAWABLE_TYPE_WORKER_TASK, request, cache.imageCallback);
            }
            // Only the first drawable is returned, so a multi-image type such as the couplet shows
            // just its first image through this task.
            return (drawables == null || drawables.length <= 0) ? null : drawables[0];
        }

        @Override
        protected final void onPostExecute(Object result) {
            Drawable drawable = (Drawable)result;
            // A cancelled task never touches the view, even when a drawable was loaded.
            if (isCancelled()) drawable = null;
            if (viewRef != null && drawable != null) {
                ImageView view = (ImageView)viewRef.get();
                LoadTask task = null;
                if (view != null) {
                    // viewType chooses whether the image goes into the source drawable or the
                    // background, and the ownership check reads that same slot.
                    Drawable drws = request.viewType == IMAGE_VIEW_TYPE_SOURCE ? view.getDrawable() : view.getBackground();
                    if (drws instanceof TaskBitmapDrawable) {
                        task = ((TaskBitmapDrawable)drws).getTask();
                    }
                }
                // The image is set only while the view still carries this task's placeholder, so a
                // view rebound to a newer task is not overwritten by an older result.
                if (this == task && view != null) {
                    if (request.viewType == IMAGE_VIEW_TYPE_SOURCE) {
                        view.setImageDrawable(drawable);
                    } else {
                        view.setBackgroundDrawable(drawable);
                    }
                }
            }
        }
    }
    
    /**
     * Limits for one storage root: maxSize in bytes, maxAge in milliseconds since a file's
     * last-modified time, and maxCount files. ensureSpaceIn applies all three.
     */
    static final class CacheLimit {
        long maxSize;
        long maxAge;
        int maxCount;
        
        public CacheLimit(long maxSizeBytes, long maxFileInativeTime, int maxFileCount) {
            maxSize = maxSizeBytes;
            maxAge = maxFileInativeTime;
            maxCount = maxFileCount;
        }
        
        @Override
        public final String toString() {
            return "{maxSize=" + maxSize + ",maxFileInativeTime=" + maxAge + ",maxFileCount=" + maxCount + "}";
        }
    }
    
    /**
     * Receives the drawable type, the original payload and the drawables, or null drawables when
     * the request failed.
     */
    public static interface DrawableCallback {
        void onDrawablesLoaded(int dwType, Object request, Drawable[] drawables);
    }
    
    /**
     * list is null when the parse yields nothing; tagList is taken from the parser's tags field.
     */
    public static interface ListCallback {
        void onListLoaded(ArrayList list, ArrayList tagList);
    }
    
    /**
     * Chooses which slot of an ImageView a LoadTask fills: 0 is the image source and 1 is the
     * background.
     */
    public static final int IMAGE_VIEW_TYPE_SOURCE = 0;
    public static final int IMAGE_VIEW_TYPE_BACKGROUND = 1;
    
    /**
     * Used for the app's cache and files directories and for private file access.
     */
    public Context context;
    
    /**
     * Must be assigned before requestImage is called; while it is null every image request fails
     * at once through its callback.
     */
    public AdConfig networkManager;
    
    /**
     * Absolute paths of the app cache and files directories; each is also a key of limits.
     */
    private String cacheDir;
    private String filesDir;
    
    /**
     * External storage root plus a fixed app folder, or null when external storage was not mounted
     * at construction.
     */
    private String externalDir;
    
    /**
     * Maps a root directory path to its CacheLimit; ensureSpace applies the limit of every root
     * that a target folder starts with.
     */
    private HashMap limits;
    
    /**
     * One handler for every network response this cache requests; it branches on the request type
     * and uses net.tag to reach the caller's request.
     */
    public AdConfig.ResponseListener responseListener = new AdConfig.ResponseListener() {
        @Override
        public final void onResponse(AdConfig.NetRequest net, byte[] content, int errCode) {
            // A null or empty body counts as a failure whatever errCode says.
            int contentLength = content == null ? 0 : content.length;
            if (contentLength <= 0) { // failed.
                Log.i("StreamBoxFileManager", "onResponsed :download failed.responseCode=" + errCode);
                // Only drawable requests get a failure callback; list and video requests that fail
                // are dropped without notice.
                if (net.tag instanceof DrawableRequest && ((DrawableRequest)net.tag).callback != null) {
                    DrawableRequest failed = (DrawableRequest)net.tag;
                    failed.callback.onDrawablesLoaded(failed.type, failed.payload, null);
                }
            } else {
                int type = net.type;
                // For worker-task requests the real request type is kept in the LoadRequest that
                // requestImage filled in, so it is read back from there.
                if (net.type == DRAWABLE_TYPE_WORKER_TASK) {
                    type = ((LoadRequest)((DrawableRequest)net.tag).payload).resultType;
                }

                switch (type) {
                    // Video branch: the inner switch picks the item fields, and a malformed tag
                    // leaves videoPath or fileName null so nothing is saved.
                    case REQUEST_TYPE_AD_VIDEO: {
                        String videoPath = null;
                        PathRequest pathRequest = null;
                        
                        String fileName = null;

                        int pathIndex = -1;
                        
                        Source source = null;
                        
                        try {
                            // A missing tag ends handling before anything is written.
                            if (net.tag == null) return;
                            pathRequest = (PathRequest)net.tag;
                            source = pathRequest.source;
                            
                            switch (net.type) {
                                case REQUEST_TYPE_AD_VIDEO: {
                                    AdVideoItem request = (AdVideoItem)pathRequest.payload;
                                    pathIndex = 0;
                                    fileName = request.fileName;
                                    videoPath = request.videoUrl;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // a malformed request is ignored
                        }
                        
                        if (videoPath != null && fileName != null) {
                            String filePath;
                            if (content != null && content.length >= 0) {
                                String dir;
                                // Videos go to external storage when it is mounted and to the app
                                // cache directory otherwise; unlike images, no space check runs
                                // before the write.
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    dir = Environment.getExternalStorageDirectory() + "/StreamBox/ad/video/";
                                } else {
                                    dir = context.getCacheDir().getAbsolutePath() + "/ad/video/";
                                }
                                // Colons and path separators become underscores so the name stays
                                // a single file inside dir; for example "a:b/c.mp4" becomes
                                // "a_b_c.mp4".
                                if (fileName.indexOf(':') >= 0 || fileName.indexOf(File.separatorChar) >= 0) {
                                    fileName = fileName.replace(':', '_').replace(File.separatorChar, '_');
                                }
                                boolean saved = CacheFileUtils.writeFile(dir, fileName, content);
                                filePath = dir + fileName;
                                if (!saved) {
                                    filePath = null;
                                }
                            } else {
                                filePath = null;
                            }

                            if (filePath != null) {
                                long time = System.currentTimeMillis();
                                // The URL-to-path mapping is stored with the current time when
                                // AdManager's contains returns false, so later lookups by URL can
                                // find the file.
                                if (!AdManager.getInstance().contains(videoPath, filePath, time)) {
                                    AdManager.getInstance().add(videoPath, filePath, time);
                                }

                                if (pathIndex >= 0) {
                                    pathRequest.paths[pathIndex] = filePath;
                                    if (pathRequest.paths[pathIndex] != null && source != null) {
                                        int i;
                                        // Finds the first empty slot; i equals the length only
                                        // when every path of the request is filled.
                                        for (i = 0; i < pathRequest.paths.length; i++) {
                                            if (pathRequest.paths[i] == null) break;
                                        }
                                        if (i == pathRequest.paths.length) {
                                            // all paths of the request are downloaded; Source has nothing to notify
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;

                    case REQUEST_TYPE_RECOMMEND_LIST: {
                        if (net.tag != null) {
                            ListCallback listener = ((ListRequest)net.tag).listener;
                            if (net.url != null) {
                                // Parses the body into channels and numbers them from 1 in list
                                // order, so the third channel gets position 3.
                                ListParser parser = new ListParser();
                                ArrayList list = parser.parse(content);
                                ArrayList tagList = parser.tags;
                                if (list != null && list.size() > 0) {
                                    for (int i = 0; i < list.size(); i++) {
                                        Channel channel = (Channel)list.get(i);
                                        channel.position = (i + 1);
                                    }
                                } else {
                                    // An empty parse is reported as null, so listeners test one
                                    // case.
                                    list = null;
                                }
                                // hand the parsed list to the listener.
                                if (listener != null) listener.onListLoaded(list, tagList);
                            }
                        }
                    }
                    break;

                    // Every image request type shares this branch; the inner switch picks the
                    // payload class, the storage root, the file name and which slots of
                    // request.drawables this response fills.
                    case REQUEST_TYPE_AD_LOADING:
                    case REQUEST_TYPE_AD_BANNER:
                    case REQUEST_TYPE_AD_COUPLET:
                    case REQUEST_TYPE_AD_FLOATING:
                    case REQUEST_TYPE_AD_IMAGE:
                    case REQUEST_TYPE_LOADING_CHANNEL:
                    case REQUEST_TYPE_AD_LOGO:
                    case 9:
                    case 10:
                    case REQUEST_TYPE_APP_SPLASH:
                    case REQUEST_TYPE_CHANNEL:
                    case REQUEST_TYPE_COLUMN:
                    case REQUEST_TYPE_CHANNEL_SMALL:
                    case REQUEST_TYPE_RECOMMEND:
                    case REQUEST_TYPE_RECOMMEND_TAG: {
                        if (net != null && net.tag != null) {
                            DrawableRequest request = (DrawableRequest)net.tag;
                            Object payload = request.payload;
                            
                            // A worker-task tag wraps the caller's item in a LoadRequest, so it is
                            // unwrapped to read the item; request.payload stays the LoadRequest
                            // and is what the callback receives.
                            if (net.type == DRAWABLE_TYPE_WORKER_TASK) {
                                payload = ((LoadRequest)payload).payload;
                            }

                            DrawableCallback callback = request.callback;
                            String url = null;
                            int cacheTypes[] = null;
                            int imgType = DRAWABLE_TYPE_NONE;
                            int rootType = CACHE_FILE_TYPE_NONE;
                            String fileName = null;

                            switch (type) {
                            case REQUEST_TYPE_AD_LOGO: {
                                AdLogoItem logo = (AdLogoItem)payload;
                                
                                rootType = CACHE_FILE_TYPE_IMAGE_AD;
                                // cacheTypes lists the slots of request.drawables this response
                                // fills; every single-image type fills slot 0.
                                cacheTypes = new int[] { 0 };
                                
                                fileName = logo.fileName;
                                url = logo.imageUrl;
                                imgType = DRAWABLE_TYPE_AD_LOGO;
                            } break;

                            case REQUEST_TYPE_RECOMMEND_TAG: {
                                RecommendTagItem tag = (RecommendTagItem)payload;

                                rootType = CACHE_FILE_TYPE_IMAGE;
                                cacheTypes = new int[] { 0 };
                                
                                // Names are built from ids, so the same item always maps to the
                                // same file and a new download overwrites the old one.
                                fileName = "recommend_tag_" + tag.id + ".png";
                                url = tag.imageUrl;
                                imgType = DRAWABLE_TYPE_RECOMMEND_TAG;
                            } break;

                            case REQUEST_TYPE_RECOMMEND: {
                                RecommendItem item = (RecommendItem)payload;

                                rootType = CACHE_FILE_TYPE_RECOMMEND_IMAGE;
                                cacheTypes = new int[] { 0 };
                                
                                // The name joins the provider id, channel id and tag id; cpId 3,
                                // id 42 and tag id 7 give "recommend_3_42_7.png".
                                fileName = "recommend_" + item.channel.cpId + "_" + item.channel.id + "_" + item.tag.id + ".png";
                                url = item.channel.imageUrl;
                                imgType = DRAWABLE_TYPE_RECOMMEND;
                            } break;

                            case REQUEST_TYPE_APP_SPLASH: {
                                rootType = CACHE_FILE_TYPE_IMAGE;
                                cacheTypes = new int[] { 0 };
                                
                                imgType = DRAWABLE_TYPE_APP_SPLASH;

                                // The splash image always uses one fixed name, so each new splash
                                // replaces the previous file.
                                fileName = "splash.png";
                                url = (String)payload;
                            } break;
                            
                            case REQUEST_TYPE_CHANNEL: {
                                Channel channel = (Channel)payload;
                                
                                rootType = CACHE_FILE_TYPE_IMAGE;
                                cacheTypes = new int[] { 0 };
                                imgType = DRAWABLE_TYPE_CHANNEL;
                                
                                // Large and small channel images share ids but differ in prefix,
                                // "cnl_" versus "cnl_small_", so both sizes can be kept side by
                                // side.
                                fileName = "cnl_" + channel.cpId + "_" + channel.id + ".png";
                                url = channel.imageUrl;
                            } break;
                            
                            case REQUEST_TYPE_AD_BANNER: {
                                AdBannerItem banner = (AdBannerItem)payload;
                                
                                rootType = CACHE_FILE_TYPE_IMAGE_AD;
                                cacheTypes = new int[] { 0 };
                                imgType = DRAWABLE_TYPE_AD_BANNER;
                                
                                fileName = banner.fileName;
                                url = banner.imageUrl;
                            } break;

                            case REQUEST_TYPE_COLUMN: {
                                ColumnItem column = (ColumnItem)payload;
                                
                                rootType = CACHE_FILE_TYPE_IMAGE;
                                cacheTypes = new int[] { 0 };
                                imgType = DRAWABLE_TYPE_COLUMN;
                                
                                fileName = "column_" + column.id + ".png";
                                url = column.imageUrl;
                            } break;

                            case REQUEST_TYPE_CHANNEL_SMALL: {
                                Channel channel = (Channel)payload;
                                
                                rootType = CACHE_FILE_TYPE_IMAGE;
                                cacheTypes = new int[] { 0 };
                                imgType = DRAWABLE_TYPE_CHANNEL_SMALL;
                                
                                fileName = "cnl_small_" + channel.cpId + "_" + channel.id + ".png";
                                url = channel.smallImageUrl;
                            } break;

                            case REQUEST_TYPE_AD_IMAGE: {
                                AdImageItem image = (AdImageItem)payload;
                                
                                rootType = CACHE_FILE_TYPE_IMAGE_AD;
                                cacheTypes = new int[] { 0 };
                                imgType = DRAWABLE_TYPE_AD_IMAGE;
                                
                                fileName = image.fileName;
                                url = image.imageUrl;
                            } break;

                            case REQUEST_TYPE_AD_FLOATING: {
                                AdFloatingItem floating = (AdFloatingItem)payload;
                                
                                rootType = CACHE_FILE_TYPE_IMAGE_AD;
                                cacheTypes = new int[] { 0 };
                                imgType = DRAWABLE_TYPE_AD_FLOATING;
                                
                                fileName = floating.fileName;
                                url = floating.imageUrl;
                            } break;
                            
                            case REQUEST_TYPE_AD_COUPLET: {
                                AdCoupletItem couple = (AdCoupletItem)payload;
                                
                                rootType = CACHE_FILE_TYPE_IMAGE_AD;
                                // Both slots start at -1 and the response URL is compared with
                                // each image URL to choose the slot it fills; when the two URLs
                                // are equal, one response fills both slots.
                                cacheTypes = new int[] { -1, -1 };
                                
                                if (net.url.compareTo(couple.imageUrl1) == 0) {
                                    fileName = couple.fileName1;
                                    url = couple.imageUrl1;
                                    cacheTypes[0] = 0;
                                }
                                if (net.url.compareTo(couple.imageUrl2) == 0) {
                                    fileName = couple.fileName2;
                                    url = couple.imageUrl2;
                                    cacheTypes[1] = 1;
                                }

                                // A response that matches neither URL clears url, so nothing is
                                // saved and no callback runs.
                                if (cacheTypes[0] < 0 && cacheTypes[1] < 0) {
                                    url = null;
                                    rootType = CACHE_FILE_TYPE_NONE;
                                    imgType = DRAWABLE_TYPE_NONE;
                                } else {
                                    imgType = DRAWABLE_TYPE_AD_COUPLET;
                                }
                            } break;

                            case REQUEST_TYPE_AD_LOADING: {
                                AdActionImageItem load = (AdActionImageItem)payload;

                                rootType = CACHE_FILE_TYPE_IMAGE_AD;
                                cacheTypes = new int[] { 0 };
                                imgType = DRAWABLE_TYPE_AD_LOADING;

                                fileName = load.fileName;
                                url = load.imageUrl;
                            } break;
                            
                            case REQUEST_TYPE_LOADING_CHANNEL: {
                                Channel channel = (Channel)payload;
                                
                                // The large channel image is stored under the VOD root, which
                                // exists only on external storage.
                                rootType = CACHE_FILE_TYPE_VOD_IMAGE;
                                cacheTypes = new int[] { 0 };
                                imgType = DRAWABLE_TYPE_LOADING_CHANNEL;
                                
                                fileName = channel.bigImageFileName;
                                url = channel.bigImageUrl;
                            }
                            break;

                        }

                            // Without a URL or a file name the response is dropped with no
                            // callback.
                            if (url != null && fileName != null) {
                                // pick the folder the image is stored in
                                String dir;
                                // Plain images go to the app files directory. VOD and recommend
                                // images go to external storage when it is mounted, and ad images
                                // fall back to the cache directory when it is not. A VOD image
                                // with no external storage gets a null dir, so the save is skipped
                                // with a failure callback.
                                if (rootType == CACHE_FILE_TYPE_IMAGE) {
                                    dir = context.getFilesDir().getAbsolutePath() + File.separator;
                                } else {
                                    StringBuilder builder = null;
                                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                        builder = new StringBuilder(Environment.getExternalStorageDirectory() + "/StreamBox");
                                        if (rootType == CACHE_FILE_TYPE_VOD_IMAGE) {
                                            builder.append("/cache/image/");
                                        } else if (rootType == CACHE_FILE_TYPE_IMAGE_AD) {
                                            builder.append("/ad/image/");
                                        } else if (rootType == CACHE_FILE_TYPE_RECOMMEND_IMAGE) {
                                            builder.append("/cache/image/");
                                        }
                                    } else if (rootType == CACHE_FILE_TYPE_IMAGE_AD) {
                                        builder = new StringBuilder(context.getCacheDir().getAbsolutePath() + "/ad/image/");
                                    } else if (rootType == CACHE_FILE_TYPE_RECOMMEND_IMAGE) {
                                        builder = new StringBuilder(context.getCacheDir().getAbsolutePath() + "/");
                                    }
                                    dir = builder == null ? null : builder.toString();
                                }

                                // ensureSpace prunes every limited root that contains dir before
                                // the write; if any root cannot make room, the callback receives
                                // null.
                                if (ensureSpace(content, dir)) {
                                    String filePath;
                                    if (content != null && content.length >= 0 && dir != null) {
                                        if (fileName.indexOf(':') >= 0 || fileName.indexOf(File.separatorChar) >= 0) {
                                            fileName = fileName.replace(':', '_').replace(File.separatorChar, '_');
                                        }
                                        // The file is written under the sanitised name, and
                                        // filePath stays null when the write fails so the failure
                                        // callback runs below.
                                        boolean saved = CacheFileUtils.writeFile(dir, fileName, content);
                                        String path = dir + fileName;
                                        filePath = !saved ? null : path;
                                    } else {
                                        filePath = null;
                                    }

                                    if (filePath != null) {
                                        long time = System.currentTimeMillis();
                                        if (!AdManager.getInstance().contains(url, filePath, time)) {
                                            AdManager.getInstance().add(url, filePath, time);
                                        }

                                        // The file is decoded once and the same drawable goes into
                                        // each slot this response fills; a decode failure reports
                                        // null at once and stops.
                                        if (cacheTypes.length > 0) {
                                            Drawable drawable = null;
                                            
                                            for (int i = 0; i < cacheTypes.length; i++) {
                                                if (cacheTypes[i] >= 0) {
                                                    if (drawable == null) {
                                                        drawable = CacheFileUtils.decodeDrawable(filePath);
                                                    }
                                                    request.drawables[cacheTypes[i]] = drawable;
                                                    if (request.drawables[cacheTypes[i]] == null) {
                                                        if (callback != null) callback.onDrawablesLoaded(imgType, request.payload, null);
                                                        return;
                                                    }
                                                }
                                            }
                                            // The callback runs only when every slot of the shared
                                            // array is filled. For a couplet with two URLs, the
                                            // first response stays silent and the second reports
                                            // both images.
                                            if (callback != null) {
                                                int i;
                                                for (i = 0; i < request.drawables.length; i++) {
                                                    if (request.drawables[i] == null) break;
                                                }
                                                if (i == request.drawables.length) {
                                                    callback.onDrawablesLoaded(imgType, request.payload, request.drawables);
                                                }
                                            }
                                        }
                                    } else if (callback != null) {
                                        callback.onDrawablesLoaded(imgType, request.payload, null);
                                    }
                                } else if (callback != null) {
                                    callback.onDrawablesLoaded(imgType, request.payload, null);
                                }
                            }
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    };
    
    /**
     * Completes worker-task loads started by LoadTask: it checks that the view still carries the
     * task's placeholder and then posts the change so it runs on the view's UI thread.
     */
    DrawableCallback imageCallback = new DrawableCallback() {
        @Override
        public final void onDrawablesLoaded(int dwType, Object request, Drawable[] drawables) {
            // Failures are ignored here, so the view keeps its placeholder.
            if (drawables != null
                    && drawables.length > 0
                    && drawables[0] != null) {
                // request is the LoadRequest that LoadTask passed as the requestImage payload.
                LoadRequest loadRequest = (LoadRequest)request;
                if (loadRequest.task.viewRef != null) {
                    ImageView view = (ImageView)loadRequest.task.viewRef.get();

                    LoadTask task = null;
                    if (view != null) {
                        Drawable drws = loadRequest.viewType == IMAGE_VIEW_TYPE_SOURCE ? view.getDrawable() : view.getBackground();
                        if (drws instanceof TaskBitmapDrawable) {
                            task = ((TaskBitmapDrawable)drws).getTask();
                        }
                    }

                    // The same ownership check as onPostExecute keeps a rebound view from showing
                    // an older task's image.
                    if (loadRequest.task == task && view != null) {
                        final Drawable drawable = drawables[0];
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                if (loadRequest.viewType == IMAGE_VIEW_TYPE_SOURCE) {
                                    view.setImageDrawable(drawable);
                                } else {
                                    view.setBackgroundDrawable(drawable);
                                }
                            }
                        });
                    }
                }
            }
        }
    };
    
    /**
     * Builds one CacheLimit per available storage root; a root missing at this point gets no limit
     * and is not pruned later.
     */
    public DrawableFileCache(Context context) {
        this.context = context;

        limits = new HashMap();
        
        externalDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        if (externalDir != null) {
            StatFs stat = new StatFs(externalDir);
            // Free space is available blocks times block size, with a cast to long before the
            // multiply so large volumes do not overflow int.
            long sdRemainSize = stat.getAvailableBlocks() * (long)stat.getBlockSize();
            externalDir = externalDir + "/StreamBox";
            // The external cap is the smaller of 50 MiB and the free space, so 30 MiB free gives a
            // 30 MiB cap. Files expire after three days (259,200,000 ms) and at most 1000 are
            // kept.
            limits.put(externalDir, new CacheLimit(sdRemainSize > 50 * 1024 * 1024 ? 50 * 1024 * 1024 : sdRemainSize, 3 * 24 * 60 * 60 * 1000, 1000));
        }
        
        cacheDir = context.getCacheDir().getAbsolutePath();
        if (cacheDir != null) {
            // The app cache directory allows 10 MiB, three days and 300 files.
            limits.put(cacheDir, new CacheLimit(10 * 1024 * 1024, 3 * 24 * 60 * 60 * 1000, 300));
        }
        
        filesDir = context.getFilesDir().getAbsolutePath();
        if (filesDir != null) {
            // The app files directory allows 5 MiB, fifteen days (1,296,000,000 ms, still within
            // int range) and 300 files.
            limits.put(filesDir, new CacheLimit(5 * 1024 * 1024, 15 * 24 * 60 * 60 * 1000, 300));
        }
    }

    /**
     * Looks up local copies without any network access. It maps type and payload to URLs, asks
     * AdManager for each URL's path, decodes each file, and returns one drawable per URL, or null
     * when the type is unhandled or the last slot stays empty.
     */
    public final Drawable[] loadDrawables(int type, Object payload) {
        String[] urls = null;

        switch (type) {
            case DRAWABLE_TYPE_CP: break;
            
            case DRAWABLE_TYPE_APP_SPLASH: {
                urls = new String[] { (String)payload };
            } break;
            case DRAWABLE_TYPE_CHANNEL: {
                if (payload != null && payload instanceof Channel) {
                    Channel channel = (Channel)payload;
                    urls = new String[] { channel.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_CHANNEL_SMALL: {
                if (payload != null && payload instanceof Channel) {
                    Channel channel = (Channel)payload;
                    urls = new String[] { channel.smallImageUrl };
                }
            } break;
            case DRAWABLE_TYPE_RECOMMEND: {
                if (payload != null && payload instanceof RecommendItem) {
                    RecommendItem item = (RecommendItem)payload;
                    urls = new String[] { item.channel.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_RECOMMEND_TAG: {
                if (payload != null && payload instanceof RecommendTagItem) {
                    RecommendTagItem tag = (RecommendTagItem)payload;
                    urls = new String[] { tag.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_LOADING_CHANNEL: {
                if (payload != null) {
                    Channel channel = (Channel)payload;
                    urls = new String[] { channel.bigImageUrl };
                }
            }
            break;
            case DRAWABLE_TYPE_AD_BANNER: {
                if (payload != null) {
                    AdBannerItem banner = (AdBannerItem)payload;
                    urls = new String[] { banner.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_AD_LOGO: {
                if (payload != null) {
                    AdLogoItem logo = (AdLogoItem)payload;
                    urls = new String[] { logo.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_COLUMN: {
                if (payload != null) {
                    ColumnItem column = (ColumnItem)payload;
                    urls = new String[] { column.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_AD_IMAGE: {
                if (payload != null) {
                    AdImageItem image = (AdImageItem)payload;
                    urls = new String[] { image.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_AD_FLOATING: {
                if (payload != null) {
                    AdFloatingItem floating = (AdFloatingItem)payload;
                    urls = new String[] { floating.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_AD_COUPLET: {
                if (payload != null) {
                    AdCoupletItem couple = (AdCoupletItem)payload;
                    urls = new String[] { couple.imageUrl1, couple.imageUrl2 };
                }
            } break;
            case DRAWABLE_TYPE_AD_LOADING: {
                if (payload != null) {
                    AdActionImageItem load = (AdActionImageItem)payload;
                    urls = new String[] { load.imageUrl };
                }
            } break;
        }

        if (urls != null && urls.length > 0) {
            Drawable[] drawables = new Drawable[urls.length];
            
            for (int i = 0; i < urls.length; i++) {
                String url = urls[i];
                // An empty URL, an unmapped URL or a decode failure ends the loop and leaves later
                // slots null; a path that is not an existing file leaves its slot null and moves
                // on.
                if (url == null || url.length() == 0) {
                    break;
                }

                String path = AdManager.getInstance().getPath(url);
                if (path == null || path.length() <= 0) {
                    break;
                }
                
                File file = new File(path);
                boolean exists = file.exists();
                if (exists && file.isFile()) {
                    // Bumping the last-modified time marks the file as recently used, which is the
                    // age that ensureSpaceIn sorts by and expires on.
                    if (!file.setLastModified(System.currentTimeMillis())) {
                        Log.w("StreamBoxFileManager", "The File (" + path + ") setLastModified failed");
                    }
                    
                    Drawable drawable = CacheFileUtils.decodeDrawable(path);
                    if (drawable == null) {
                        break;
                    }
                    
                    // The URL's entry in AdManager is touched only after a successful decode.
                    AdManager.getInstance().touch(url, System.currentTimeMillis());
                    
                    drawables[i] = drawable;
                }
            }
            // Success is judged by the last slot: if it is still null, the whole result becomes
            // null.
            if (drawables[urls.length - 1] == null) { // failed.
                drawables = null;
            }
            return drawables;
        } else { // error
            return null;
        }
    }

    // folders a downloaded image is stored in
    static final int CACHE_FILE_TYPE_VOD_IMAGE = 111;
    static final int CACHE_FILE_TYPE_IMAGE_AD = 112;
    static final int CACHE_FILE_TYPE_IMAGE = 113;
    static final int CACHE_FILE_TYPE_RECOMMEND_IMAGE = 114;
    static final int CACHE_FILE_TYPE_NONE = -1;

    // types of the network requests sent by this cache
    static final int REQUEST_TYPE_AD_LOADING = 1;
    static final int REQUEST_TYPE_AD_BANNER = 2;
    static final int REQUEST_TYPE_AD_COUPLET = 3;
    static final int REQUEST_TYPE_AD_FLOATING = 4;
    static final int REQUEST_TYPE_AD_IMAGE = 5;
    static final int REQUEST_TYPE_AD_VIDEO = 6;
    static final int REQUEST_TYPE_LOADING_CHANNEL = 7;
    static final int REQUEST_TYPE_AD_LOGO = 8;
    static final int REQUEST_TYPE_APP_SPLASH = 11;
    static final int REQUEST_TYPE_CHANNEL = 12;
    static final int REQUEST_TYPE_COLUMN = 13;
    static final int REQUEST_TYPE_CHANNEL_SMALL = 14;
    static final int REQUEST_TYPE_RECOMMEND = 15;
    static final int REQUEST_TYPE_RECOMMEND_LIST = 16;
    static final int REQUEST_TYPE_RECOMMEND_TAG = 17;

    /**
     * Starts a download for a drawable type. It maps the type to URLs and a request type, builds
     * one DrawableRequest shared by those URLs and sends one NetRequest per non-empty URL; results
     * arrive in responseListener.
     */
    public final void requestImage(int type, Object payload, DrawableCallback callback) {
        if (networkManager == null) {
            if (callback != null) {
                callback.onDrawablesLoaded(type, payload, null);
            }
            Log.w("StreamBoxFileManager", "missing network manager.");
        } else {
            int imgType = type;
            Object request = payload;
            // A worker-task payload carries the real drawable type and item inside a LoadRequest.
            if (type == DRAWABLE_TYPE_WORKER_TASK) {
                LoadRequest lr = (LoadRequest)payload;
                imgType = lr.requestType;
                request = lr.payload;
            }

            String urls[] = null;
            int count = 0;
            int resultType = DRAWABLE_TYPE_NONE;

            switch (imgType) {
            case DRAWABLE_TYPE_CP: break;

            case DRAWABLE_TYPE_APP_SPLASH: {
                resultType = REQUEST_TYPE_APP_SPLASH;
                count = 1;
                urls = new String[] { (String)request };
            } break;

            case DRAWABLE_TYPE_CHANNEL: {
                if (request != null) {
                    Channel channel = (Channel)request;
                    resultType = REQUEST_TYPE_CHANNEL;
                    count = 1;
                    urls = new String[] { channel.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_COLUMN: {
                if (request != null) {
                    ColumnItem column = (ColumnItem)request;
                    resultType = REQUEST_TYPE_COLUMN;
                    count = 1;
                    urls = new String[] { column.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_CHANNEL_SMALL: {
                if (request != null) {
                    Channel channel = (Channel)request;
                    resultType = REQUEST_TYPE_CHANNEL_SMALL;
                    count = 1;
                    urls = new String[] { channel.smallImageUrl };
                }
            } break;
            case DRAWABLE_TYPE_RECOMMEND: {
                if (request != null) {
                    RecommendItem item = (RecommendItem)request;
                    resultType = REQUEST_TYPE_RECOMMEND;
                    count = 1;
                    urls = new String[] { item.channel.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_RECOMMEND_TAG: {
                if (request != null) {
                    RecommendTagItem tag = (RecommendTagItem)request;
                    resultType = REQUEST_TYPE_RECOMMEND_TAG;
                    count = 1;
                    urls = new String[] { tag.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_LOADING_CHANNEL: {
                // The large channel image is fetched only while external storage is mounted,
                // matching the VOD folder it is saved to; an empty bigImageUrl leaves urls null,
                // so nothing is sent.
                if (request != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Channel channel = (Channel)request;
                    if (channel.bigImageUrl != null && channel.bigImageUrl.length() > 0) {
                        resultType = REQUEST_TYPE_LOADING_CHANNEL;
                        urls = new String[] { channel.bigImageUrl };
                    }
                    count = 1;
                }
            }
            break;
            case DRAWABLE_TYPE_AD_BANNER: {
                if (request != null) {
                    AdBannerItem banner = (AdBannerItem)request;
                    resultType = REQUEST_TYPE_AD_BANNER;
                    count = 1;
                    urls = new String[] { banner.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_AD_LOGO: {
                if (request != null) {
                    AdLogoItem logo = (AdLogoItem)request;
                    resultType = REQUEST_TYPE_AD_LOGO;
                    count = 1;
                    urls = new String[] { logo.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_AD_IMAGE: {
                if (request != null) {
                    AdImageItem image = (AdImageItem)request;
                    resultType = REQUEST_TYPE_AD_IMAGE;
                    count = 1;
                    urls = new String[] { image.imageUrl };
                }
            } break;
            case DRAWABLE_TYPE_AD_FLOATING: {
                if (request != null) {
                    AdFloatingItem floating = (AdFloatingItem)request;
                    resultType = REQUEST_TYPE_AD_FLOATING;
                    count = 1;
                    urls = new String[] { floating.imageUrl };
                }
            } break;
            // Two slots are always allocated. When both URLs are equal only one request is sent,
            // and the response listener fills both slots because the URL matches both images;
            // otherwise the second URL is requested first.
            case DRAWABLE_TYPE_AD_COUPLET: {
                if (request != null) {
                    AdCoupletItem couple = (AdCoupletItem)request;
                    resultType = REQUEST_TYPE_AD_COUPLET;
                    count = 2;
                    
                    if (couple.imageUrl2.equals(couple.imageUrl1)) {
                        urls = new String[] { couple.imageUrl2 };
                        count = 2;
                    } else {
                        urls = new String[] { couple.imageUrl2, couple.imageUrl1 };
                        count = 2;
                    }
                }
            } break;
            case DRAWABLE_TYPE_AD_LOADING: {
                if (request != null) {
                    AdActionImageItem load = (AdActionImageItem)request;
                    resultType = REQUEST_TYPE_AD_LOADING;
                    count = 1;
                    urls = new String[] { load.imageUrl };
                }
            } break;
            }

            // For worker tasks the real request type goes into the LoadRequest, and the network
            // request is typed DRAWABLE_TYPE_WORKER_TASK so the listener knows to unwrap it.
            if (type == DRAWABLE_TYPE_WORKER_TASK) {
                ((LoadRequest)payload).resultType = resultType;
                resultType = DRAWABLE_TYPE_WORKER_TASK;
            }

            // count sizes the drawables array; when no URL is found nothing is sent and, unlike
            // the missing-manager case, the callback is never called.
            if (count > 0 && urls != null && urls.length > 0) {
                DrawableRequest net = new DrawableRequest();
                net.type = imgType;
                net.callback = callback;
                net.payload = payload;
                net.drawables = new Drawable[count];
                for (int i = 0; i < urls.length; i++) {
                    String url = urls[i];
                    if (url != null && url.length() > 0) {
                        AdConfig.NetRequest r = new AdConfig.NetRequest(resultType, url, responseListener);
                        r.tag = net;
                        if (networkManager != null) networkManager.sendRequest(r);
                    }
                }
            }
        }
    }

    /**
     * Copies the whole body of url into a private app file named fileName; an IOException deletes
     * that file so no partial copy stays behind.
     */
    public final void saveStream(String url, String fileName) {
        if (fileName != null) {
            try {
                InputStream inputStream = CacheFileUtils.openStream(url);
                
                if (inputStream != null) {
                    FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
                    fos.write(CacheFileUtils.readAll(inputStream));
                    fos.flush();
                    fos.close();
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                CacheFileUtils.deleteFile(context, fileName);
            }
        }
    }
    
    /**
     * Deletes a private app file by name through the same helper that saveStream uses on failure.
     */
    public final boolean deleteFile(String fileName) {
        return CacheFileUtils.deleteFile(context, fileName);
    }
    
    /**
     * Opens the cached file for url and marks it recently used both on disk and in AdManager. It
     * returns null when the URL is unmapped or the file is missing or cannot be opened, and the
     * caller owns and must close the stream.
     */
    public static InputStream openCachedStream(String url) {
        FileInputStream stream = null;

        String path = AdManager.getInstance().getPath(url);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            
            boolean exists = file.exists();
            if (exists && file.isFile()) {
                if (!file.setLastModified(System.currentTimeMillis())) {
                    Log.w("StreamBoxFileManager", "The File (" + path + ") setLastModified failed");
                }

                try {
                    stream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    // the stream stays null
                }

                AdManager.getInstance().touch(url, System.currentTimeMillis());
            }
        }
        return stream;
    }
    
    /**
     * Applies the limit of every root that dirName lies under; a folder under the external root
     * matches only that root's key. Each matched root must make room or the save is refused, while
     * a null dirName matches nothing and passes.
     */
    private boolean ensureSpace(byte[] dataBuf, String dirName) {
        ArrayList parents = new ArrayList();
        String parent;
        Iterator iter = limits.keySet().iterator();
        while (iter.hasNext()) {
            parent = (String)iter.next();
            if (dirName != null && dirName.startsWith(parent)) {
                parents.add(parent);
            }
        }

        for (Iterator i = parents.iterator(); i.hasNext(); ) {
            parent = (String)i.next();
            CacheLimit limit = (CacheLimit)limits.get(parent);
            if (!ensureSpaceIn(dataBuf.length, parent, limit)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Makes room for sizeBytes in one root by deleting files oldest first, in three passes:
     * expired files, then about half when the count would exceed maxCount, then more until the
     * total fits maxSize. It returns false when a delete fails, the data alone exceeds maxSize or
     * the root is not a usable directory.
     */
    private boolean ensureSpaceIn(long sizeBytes, String dirName, CacheLimit limit) {
        File dir;
        // Empty data needs no room, so even a missing root passes.
        if (sizeBytes <= 0) return true;
        if (sizeBytes > limit.maxSize) return false;
        if (dirName == null || dirName.length() <= 0) return false;
        dir = new File(dirName);
        // A missing root is created first; if it cannot be created the save is refused.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return false;
            }
        }
        if (dir.isDirectory()) {
            long now = System.currentTimeMillis();
            
            // every file below the directory, recursively
            ArrayList files = new ArrayList();
            // The list comes back sorted by last-modified time, newest first, which every pass
            // below depends on.
            collectFiles(dirName, files);
            
            // アクセス時刻の降順
            
            // drop files inactive for too long, oldest first
            for (int i = files.size() - 1; i >= 0; i--) {
                // Walking from the end visits the oldest file first, and the walk stops at the
                // first file young enough to keep. With a three-day maxAge, a file last touched
                // four days ago is deleted and one touched two days ago ends the pass.
                File file = (File)files.get(i);
                if (now - file.lastModified() > limit.maxAge) {
                    // A failed delete aborts the whole check, so the caller skips the write.
                    if (files.remove(file) && !file.delete()) return false;
                } else {
                    break;
                }
            }
            // too many files: drop the older half
            if (files.size() + 1 > limit.maxCount) {
                for (int i = files.size() -1, s = i / 2; i >= s; i--) {
                    File file = (File)files.get(i);
                    if (files.remove(file) && !file.delete()) return false;
                }
            }
            // The total is taken after the first two passes, so it covers only the files still
            // kept.
            long fileSize = 0;
            Iterator iter = files.iterator();
            while (iter.hasNext()) {
                File file  = (File)iter.next();
                fileSize += file.length();
            }
            // drop the oldest files until the new data fits
            while (sizeBytes + fileSize > limit.maxSize) {
                // Deletes from the oldest end; because sizeBytes was already checked against
                // maxSize, the loop ends at the latest when the list is empty.
                File file = (File)files.get(files.size() - 1);
                fileSize -= file.length();
                if (!files.remove(file)) return false;
                if (!file.delete()) return false;
            }
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * Recursively gathers every regular file under dir, treating a node as a directory when
     * listFiles returns non-null. Each file is inserted so the list stays sorted newest first: at
     * the front if newer than the first entry, at the end if older than the last, otherwise before
     * the first entry it is newer than. It always returns true.
     */
    private boolean collectFiles(String dir, ArrayList files) {
        File node = new File(dir);
        if (node.exists()) {
            File childNodes[] = node.listFiles();
            if (childNodes != null) {
                for (int i = 0; i < childNodes.length; i++) {
                     collectFiles(childNodes[i].getAbsolutePath(), files);
                }
            } else if (node.isFile()) {
                // keep the list sorted by last-modified time, newest first
                if (files.size() == 0 || (files.size() > 0 && node.lastModified() > ((File)files.get(0)).lastModified())) {
                    files.add(0, node);
                } else {
                    if (files.size() > 0 && node.lastModified() < ((File)files.get(files.size() - 1)).lastModified()) {
                        files.add(node);
                    } else {
                        // The scan starts at index 1 because the front was already checked. With
                        // times [9,5,2], a new file at 5 is not newer than index 1, lands before
                        // the 2 and gives [9,5,5,2].
                        int j = 1;
                        for (; j < files.size(); j++) {
                            if (node.lastModified() > ((File)files.get(j)).lastModified()) {
                                break;
                            }
                        }
                        files.add(j, node);
                    }
                }
            }
        }
        return true;
    }
}
