/*
 * Runs full-screen video playback for a channel, on-demand file or catch-up stream, with loading,
 * image, floating and title ads layered over the player. onCreate builds the Channel from the
 * launch intent and creates the player and loading screen. Each unlocked onResume runs
 * ChannelLoadTask, which resolves the stream URL off the UI thread and posts message 7 to the
 * Handler. Message 7 waits for any earlier session to release, then builds the controller and ad
 * views and calls play. Playback callbacks, ad listeners and broadcast receivers all steer the
 * same shared flags (exiting, userExit, adActive, adLoaded, volumeRestore, sessionStarted), and
 * many of them end the activity through finish(). The loading ad mutes the music stream until both
 * playback start and ad completion have arrived.
 */
package galmevel.MediaPlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import galmevel.ad.AdImageView;
import galmevel.ad.AdView;
import galmevel.ad.FloatingHtmlView;
import galmevel.ad.FloatingView;
import galmevel.ad.LoadingView;
import galmevel.ad.TitleView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Random;

import unnamed.AdBannerItem;
import unnamed.AdCache;
import unnamed.AdConfig;
import unnamed.AdFloatingItem;
import unnamed.AdActionImageItem;
import unnamed.AdLogoItem;
import unnamed.AdManager;
import unnamed.AdPopupView;
import unnamed.Channel;
import unnamed.ChannelHelper;
import unnamed.ChannelList;
import unnamed.ChannelLoader;
import unnamed.ChannelRecord;
import unnamed.ChannelSourceList;
import unnamed.DimenHelper;
import unnamed.ErrorEventHub;
import unnamed.FeatureCheck;
import unnamed.LinkOpener;
import unnamed.LinkRequest;
import unnamed.MicroVideoApi;
import unnamed.NativeLibInfo;
import unnamed.PlaybackController;
import unnamed.PlayerView;
import unnamed.PreviewImage;
import unnamed.ResourceHelper;
import unnamed.SessionIds;
import unnamed.StatsReporter;
import unnamed.StreamInfo;
import unnamed.TitleAdItem;
import unnamed.UrlBuilder;
import unnamed.VideoPlayer;

// VOD, Channel and Catch Up Activity
public class VideoActivity extends Activity implements PlaybackController.VisibilityListener, VideoPlayer.StopListener,
        VideoPlayer.SeekCompleteListener, VideoPlayer.BufferListener, VideoPlayer.CompletionListener, VideoPlayer.ErrorListener,
        VideoPlayer.StartListener {

    /**
     * Handler message codes kept beside the plain numeric ones: REFRESH invalidates the root
     * layout, PAUSE pauses the player and RESTART starts it again.
     */
    public static final int REFRESH = 65536;
    public static final int PAUSE = 10008;
    public static final int RESTART = 1009;
    /**
     * Notification id that onDestroy cancels.
     */
    public static final int NOTIFY_ME_ID = 1336;
    public static boolean sTrackingEnabled = true;

    /**
     * Current channel. ChannelLoadTask replaces it when an outer channel is found by identity, so
     * views built earlier are handed the new one through setChannel.
     */
    private Channel channel;
    /**
     * Set by ChannelLoadTask when an outer channel's identity is not in the channel list; its
     * onPostExecute then shows a failure dialog instead of playing.
     */
    private boolean unknownChannel;
    /**
     * Media type handed to the player and controller. Type 4, also forced for a data URI launch,
     * always uses the standard player, saves the resume position in onPause and skips the share
     * image request.
     */
    private int mediaType;
    /**
     * Play mode 0 starts the channel info lookup and a 60 second limit (message 16) once playback
     * begins; a data URI launch uses mode 1.
     */
    private int playMode;
    private int referrer;

    private VideoPlayer player;

    /**
     * Set on every exit path. While true, error dialogs, toasts and the notice dialogs are
     * skipped, so nothing new is shown over a closing activity.
     */
    boolean exiting = false;
    /**
     * True between an unlocked onResume and the next onPause; while false, ChannelLoadTask results
     * are dropped and decoder-error restarts are skipped.
     */
    private boolean resumed = false;
    /**
     * Set in onStop and cleared in onResume; while set, message 7 builds the views but does not
     * call play.
     */
    private boolean stopped = false;
    /**
     * Set by the decoder-error restart (message 12); only then does the engine broadcast in
     * videoReceiver start a new PlayUrlTask. onPause clears it.
     */
    private boolean screenshotPending = false;
    /**
     * True from onCreate until the first connectivity broadcast arrives, which then records the
     * starting network type instead of checking for a change.
     */
    private boolean networkChecked = false;

    private RelativeLayout rootLayout;
    PlayerView playbackController;
    NonPlayController nonPlayController;
    private ProgressBar progressBar;

    private AlertDialog errorDialog;

    /**
     * Whether the native alternative player is used. lastAltPlayer keeps the previous choice so
     * message 7 can tell that the choice changed and rebuild the player.
     */
    private boolean useAltPlayer = false;
    private boolean lastAltPlayer = false;

    /**
     * Replaced in onCreate by the second entry of NativeLibInfo.getInfo() when the alternative
     * player is chosen.
     */
    private String libraryName = "libDmplayer.so";

    /**
     * Preferences keyed by stream URL, holding the last playback position saved in onPause and
     * read back as the seek target in message 7.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private NetworkChangeReceiver networkReceiver;

    /**
     * True once playback has started in the current session; onResume and the decoder-error
     * restart clear it, so a loading ad completing before playback does not end the loading
     * screen.
     */
    boolean adActive;
    boolean adLoaded = false;

    private AdImageView adImageView;
    private FloatingHtmlView floatingHtmlView;

    /**
     * Music stream volume to put back after the loading mute. Taken in onCreate, then replaced by
     * volume key changes and by the decoder-error restart.
     */
    private int savedVolume;
    /**
     * Monitor held by PlayUrlTask.onPostExecute while it picks how to play the resolved source.
     */
    private Object lock = new Object();
    /**
     * True from the play call in message 7 until an engine broadcast or onDestroy clears it; while
     * true, a new message 7 re-polls three times and then finishes the activity.
     */
    public boolean sessionStarted = false;
    /**
     * While true, Back shows a one-time toast instead of leaving during player states 0 and 1;
     * message 1000 clears it three seconds after onCreate and onPlaybackStart sets it again.
     */
    private boolean showHint = true;

    /**
     * True while the loading mute may still be in force, so onStop puts savedVolume back. Message
     * 200034 clears it after restoring the volume itself.
     */
    boolean volumeRestore = true;
    /**
     * Passed to every release call, and decides in onPause whether the host's pending view is
     * forgotten; set whenever the user or a final dialog ends playback.
     */
    boolean userExit = false;
    private ChannelRecord channelInfo;
    /**
     * Id of the current stats session, made by reportPlayStart and passed to each session end.
     */
    private String requestId = "";
    /**
     * False until the first play call. reportPlayStart already ran in onCreate, so only later play
     * calls open a new stats session.
     */
    private boolean statsStarted = false;

    private String playState = "none";
    /**
     * Created lazily by whichever ad path needs it first and then shared by all of them; onDestroy
     * hides, detaches and releases it.
     */
    private AdPopupView adPopup = null;

    /**
     * Close handler for the ad popup: hides it and brings the playback controls back unless the
     * loading screen or the image ad covers the player. The Back key reuses it.
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            hideAdPopup();
            if (!nonPlayController.isShown() && !adImageView.isShown()) {
                playbackController.showControls();
            }
        }

    };

    /**
     * Routes clicks, shows and completions of every ad view to popups, dial or SMS intents and the
     * loading-screen handshake. The branch depends on which view fired, tested in a fixed order
     * starting with the image ad.
     */
    private AdView.OnAdListener adListener = new AdView.OnAdListener() {
        @Override
        public void onAdClick(AdView view) {
            // Image ad branch. For every item with a type, the click report runs on a background
            // task before the action itself.
            if (view == adImageView) {

                playbackController.hideControls();

                AdActionImageItem adItem = (AdActionImageItem) view.getAdItem();
                if (adItem == null || adItem.type == null)
                    return;

                AdPreloadTask adPreloadTask = new AdPreloadTask();
                AdActionImageItem[] list = { adItem };
                adPreloadTask.execute(list);

                // Phone ads: action type 1 opens the dialer with the number filled in, type 2
                // opens an SMS composer prefilled with the body; any other action type does
                // nothing.
                if (adItem.type.equals("adimage_tel")) {
                    if (adItem.actionType == 1) {
                        if (adItem.phone != null) {

                            Uri uri = Uri.parse("tel:" + adItem.phone);
                            Intent it = new Intent(Intent.ACTION_DIAL, uri);
                            startActivity(it);
                        }
                    } else if (adItem.actionType == 2 && adItem.phone != null && adItem.smsBody != null) {
                        Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + adItem.phone));
                        it.putExtra("sms_body", adItem.smsBody);
                        startActivity(it);

                    }

                } else {
                    // The image ad hides itself only when it has a non-empty link to show in the
                    // popup.
                    if (adItem.linkUrl != null && adItem.linkUrl.length() > 0) {
                        adImageView.setVisibility(View.INVISIBLE);
                    }

                    if (adPopup == null)
                        adPopup = new AdPopupView(VideoActivity.this);
                    // Centred layout with 20 dp top and bottom and 30 dp side margins converted to
                    // pixels by display density, e.g. 40 and 60 px at density 2.0.
                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    rl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    rl.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                            .getDisplayMetrics());
                    rl.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                            .getDisplayMetrics());
                    rl.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
                            .getDisplayMetrics());
                    rl.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
                            .getDisplayMetrics());
                    adPopup.setCloseClickListener(controlClickListener);
                    // Slides the popup from one parent height above its place down to rest over
                    // 1000 ms, drawn above other views.
                    Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f);
                    anim.setZAdjustment(Animation.ZORDER_TOP);
                    anim.setDuration(1000);
                    adPopup.getView().startAnimation(anim);
                    adPopup.attach(rootLayout);

                    // The floating HTML ad is hidden so it does not sit on top of the popup.
                    if (floatingHtmlView != null)
                        floatingHtmlView.setVisibility(View.INVISIBLE);

                    String url = adItem.linkUrl;
                    // The link is expanded with the current channel id by UrlBuilder before it is
                    // loaded.
                    url = UrlBuilder.build(url, channel.id);
                    adPopup.loadUrl(url);

                }
            } else if (view instanceof LoadingView) {

                // Loading ad branch. Items without a non-empty link are ignored.
                AdBannerItem adItem = (AdBannerItem) view.getAdItem();
                if (adItem == null || adItem.linkUrl == null || adItem.linkUrl.length() <= 0)
                    return;

                // LinkOpener is a shared instance; its context is pointed at this activity before
                // each open, and the popup is used only when open returns false.
                LinkOpener.getInstance().context = VideoActivity.this;
                if (!LinkOpener.getInstance().open(new LinkRequest(adItem.linkUrl))) {
                    if (adPopup == null)
                        adPopup = new AdPopupView(VideoActivity.this);
                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    rl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    rl.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                            .getDisplayMetrics());
                    rl.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                            .getDisplayMetrics());
                    rl.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
                            .getDisplayMetrics());
                    rl.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
                            .getDisplayMetrics());
                    adPopup.setCloseClickListener(controlClickListener);
                    Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f);
                    anim.setZAdjustment(Animation.ZORDER_TOP);
                    anim.setDuration(1000);
                    adPopup.getView().startAnimation(anim);
                    adPopup.attach(rootLayout);

                    if (floatingHtmlView != null)
                        floatingHtmlView.setVisibility(View.INVISIBLE);

                    // Inline HTML is preferred when both the content and its base URL are
                    // non-empty; otherwise the popup loads the link itself.
                    if (adItem.content != null && adItem.baseUrl != null && adItem.baseUrl.length() > 0 && !adItem.content.equals("")) {
                        adPopup.loadContent(adItem.content, adItem.baseUrl);
                    } else
                        adPopup.loadUrl(adItem.linkUrl);
                }
            } else if (view instanceof FloatingView) {
                // Floating ad branch. Without usable inline content it falls back to the link URL
                // in a popup, and with no link either it does nothing.
                playbackController.hideControls();
                AdFloatingItem adItem = (AdFloatingItem) view.getAdItem();
                if (adItem == null || adItem.content == null || adItem.baseUrl == null || adItem.baseUrl.length() <= 0
                        || adItem.content.equals("")) {
                    if (adItem == null || adItem.linkUrl == null)
                        return;

                    if (adPopup == null)
                        adPopup = new AdPopupView(VideoActivity.this);
                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    rl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    rl.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                            .getDisplayMetrics());
                    rl.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                            .getDisplayMetrics());
                    rl.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
                            .getDisplayMetrics());
                    rl.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
                            .getDisplayMetrics());
                    adPopup.setCloseClickListener(controlClickListener);
                    Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f);
                    anim.setZAdjustment(Animation.ZORDER_TOP);
                    anim.setDuration(1000);
                    adPopup.getView().startAnimation(anim);
                    adPopup.attach(rootLayout);

                    if (floatingHtmlView != null)
                        floatingHtmlView.setVisibility(View.INVISIBLE);

                    adPopup.reset();
                    adPopup.loadUrl(adItem.linkUrl);
                    return;
                }
                // Inline content path: the report URL is hit when present, and the close listener
                // restores the controls the same way controlClickListener does.
                if (adPopup == null)
                    adPopup = new AdPopupView(VideoActivity.this);
                adPopup.loadContent(adItem.content, adItem.baseUrl);
                if (adItem.reportUrl != null && adItem.reportUrl.length() > 0)
                    adPopup.report(adItem.reportUrl);
                adPopup.attach(rootLayout);
                adPopup.setCloseListener(new AdPopupView.CloseListener() {

                    @Override
                    public void onClose() {
                        hideAdPopup();
                        if (!nonPlayController.isShown() && !adImageView.isShown()) {
                            playbackController.showControls();
                        }
                    }
                });
            } else if (view instanceof TitleView) {
                // Title ad branch: the popup always loads the item's link URL.
                playbackController.hideControls();
                TitleAdItem adItem = (TitleAdItem) view.getAdItem();
                if (adPopup == null)
                    adPopup = new AdPopupView(VideoActivity.this);
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT);
                rl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                rl.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                        .getDisplayMetrics());
                rl.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                        .getDisplayMetrics());
                rl.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
                        .getDisplayMetrics());
                rl.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
                        .getDisplayMetrics());
                adPopup.setCloseClickListener(controlClickListener);
                Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f);
                anim.setZAdjustment(Animation.ZORDER_TOP);
                anim.setDuration(1000);
                adPopup.getView().startAnimation(anim);
                adPopup.attach(rootLayout);

                if (floatingHtmlView != null)
                    floatingHtmlView.setVisibility(View.INVISIBLE);

                adPopup.reset();
                adPopup.loadUrl(adItem.linkUrl);
            }
        }

        @Override
        public void onAdShow(AdView view) {

            // Any ad becoming visible hides the floating HTML ad first.
            if (floatingHtmlView != null)
                floatingHtmlView.setVisibility(View.INVISIBLE);
            if (view instanceof LoadingView) {
                // adLoaded is reset for each loading ad and set again in onAdComplete. That keeps
                // onPlaybackStart from ending a loading phase that is still running.
                adLoaded = false;
                AdBannerItem adItem = (AdBannerItem) view.getAdItem();
                if (adItem == null)
                    return;
                // Only a loading ad's link is preloaded into the popup; other views stop after
                // hiding the floating ad.
                String[] list = { adItem.linkUrl };

                if (adPopup == null)
                    adPopup = new AdPopupView(VideoActivity.this);
                adPopup.preload(list);
            }
        }

        @Override
        public void onAdComplete(AdView view) {
            if (view instanceof LoadingView) {
                // If playback already started, the loading phase ends now. Otherwise onPlaybackStart ends
                // it.
                adLoaded = true;
                if (adActive)
                    handler.sendEmptyMessage(200034);
            }

        }
    };

    /**
     * Engine broadcast. It clears the session flag, and when a decoder-error restart is pending it
     * deletes two cached images and resolves and plays the channel again through PlayUrlTask.
     */
    BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sessionStarted = false;
            if (screenshotPending) {
                if (GalmevelEnvironment.getFileCache() != null) {
                    GalmevelEnvironment.getFileCache().deleteFile("HomeScreenshot.jpg");
                    GalmevelEnvironment.getFileCache().deleteFile("SignPic.png");
                }
                screenshotPending = false;
                PlayUrlTask task = new PlayUrlTask();
                Channel[] list = { channel };
                task.execute(list);
            }
        }
    };

    /**
     * Applies a brightness sent by broadcast to this window and keeps it in AdCache as a string. A
     * missing extra gives -1, which the window treats as no override.
     */
    BroadcastReceiver brightnessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            float brightness = intent.getFloatExtra("screenbrightness", -1);
            WindowManager.LayoutParams lp = VideoActivity.this.getWindow().getAttributes();
            lp.screenBrightness = brightness;
            VideoActivity.this.getWindow().setAttributes(lp);
            // The key is added the first time and updated on later broadcasts.
            if (AdCache.getInstance().get("videoscreenbrightness") == null)
                AdCache.getInstance().add("videoscreenbrightness", String.valueOf(brightness));
            else
                AdCache.getInstance().update("videoscreenbrightness", String.valueOf(brightness));

        }
    };

    /**
     * Back button on the loading screen: ends playback as a user exit.
     */
    View.OnClickListener backButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            userExit = true;
            exiting = true;
            finish();
        }
    };

    /**
     * Limits the Back hint toast to once per playback start.
     */
    private boolean hintShown = false;

    /**
     * Receives both engine audio broadcasts and headset plug events. Action type 5 clears the
     * shared playing flag that message 7 polls; a headset change re-applies savedVolume to the
     * stream and to the controller.
     */
    BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int actionId = intent.getIntExtra("action_type", 0);
            if (actionId == 5) {
                if (GalmevelEnvironment.getData() != null)
                    GalmevelEnvironment.getData().playing = false;
            }
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                if (playbackController != null) {
                    playbackController.setVolume(savedVolume);
                }
            }
        }
    };

    /**
     * Turns a downloaded share image into a preview. Only definition 11 is handled: image bytes
     * followed by a text trailer; every other definition is ignored.
     */
    private class ShareResultListenerImpl implements AdConfig.ShareResultListener {

        @Override
        public void onResult(byte[] data, int shareImageDef) {
            // An empty download is dropped.
            if (data.length <= 0) {
                return;
            }

            switch (shareImageDef) {
            case 11: {
                // the image bytes are followed by a text block; its length is written as 8 digits after a '#' near the end
                try {
                    // Inputs of 11 bytes or less are rejected before the trailer search.
                    if (data.length <= 11) {
                        Log.e("VideoActivity", "invalid shareImageDef data");
                        break;
                    }
                    int index;
                    // Searches back through at most the last 11 bytes for '#'. If none is found
                    // the loop ends at data.length - 12, which the next check rejects.
                    for (index = data.length - 1; index >= data.length - 11; index--) {
                        if (data[index] == '#')
                            break;
                    }

                    if (index < data.length - 11)
                        break;
                    // Eight ASCII digits right after '#' give the text length; parse or copy
                    // failures throw and end in the catch blocks below.
                    byte[] digits = new byte[8];
                    for (int i = 1; i <= 8; i++)
                        digits[i - 1] = data[index + i];
                    String str = new String(digits, "UTF-8");
                    int textLength = Integer.valueOf(str);
                    if (textLength <= 0) {
                        Log.e("VideoActivity", "invalid shareImageDef data");
                        break;
                    }
                    // Example: data length 1000, '#' at 991, digits "00000050", so textLength is
                    // 50. The text comes from the last 51 bytes (949 to 999, '#' and digits
                    // included). The bitmap is decoded from the first 950 bytes.
                    byte[] textBytes = new byte[textLength + 1];
                    // Copies backwards from the end, so the last byte lands in
                    // textBytes[textLength] and exactly textLength + 1 bytes are taken.
                    for (int i = data.length - 1, j = textLength; j >= 0 && i >= 0; i--, j--)
                        textBytes[j] = data[i];
                    str = new String(textBytes, "UTF-8");
                    PreviewImage txtImage = MicroVideoApi.parse(str);
                    Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length - textLength);
                    // A null bitmap, or any exception or out-of-memory error, leaves the preview
                    // unchanged.
                    if (null != image) {
                        playbackController.showBitmapPreview(image, txtImage);
                    }

                } catch (OutOfMemoryError err) {
                } catch (Exception e) {
                }
                break;
            }

            default:
                break;
            }
        }

    }

    /**
     * Single listener passed with each share image request made by message 11.
     */
    private ShareResultListenerImpl shareImageListener = new ShareResultListenerImpl();

    /**
     * Error events from the controller: shown as a toast on the UI thread unless exiting, and any
     * waiting indicator the controller shows is stopped.
     */
    private ErrorEventHub.ErrorListener errorListener = new ErrorEventHub.ErrorListener() {
        @Override
        public void onError(int category, int code, final String msg) {
            if (exiting == false) {
                VideoActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ChannelHelper.showToast(VideoActivity.this, msg);
                    }
                });

            }
            if (playbackController != null && playbackController.isWaiting()) {
                playbackController.stopWaiting();
            }
        }

    };

    /**
     * Prepares the window, audio and Channel, then builds the player and loading screen. Playback
     * itself waits for onResume, whose ChannelLoadTask posts message 7.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before any content view is set, which the framework
        // enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(null);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Takes transient audio focus for the music stream and records its level, which onStop and
        // message 200034 put back after the loading mute.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        Intent intent = getIntent();
        // Without an intent there is nothing to play, so the activity ends as a user exit.
        if (intent == null) {
            userExit = true;
            finish();
        } else {
            prefs = getSharedPreferences("VOD_VIDEO_SETTING", MODE_PRIVATE);
            prefsEditor = prefs.edit();
            channel = new Channel();

            // A data URI launch plays that URI directly as media type 4 in mode 1; every other
            // launch reads the channel from extras, with defaults such as media type 4 and play
            // mode 1.
            if (intent.getDataString() != null) {
                playMode = 1;
                mediaType = 4;
                channel.stream.url = intent.getDataString();
            } else {
                channel.stream.url = intent.getStringExtra("channel_url");
                channel.stream.level = intent.getIntExtra("channel_url_level", -1);
                channel.did = intent.getIntExtra("channel_did", -1);
                mediaType = intent.getIntExtra("media_type", 4);
                channel.recordDuration = intent.getLongExtra("channel_recordduration", -1);
                channel.recordName = intent.getStringExtra("channel_recordname");

                playMode = intent.getIntExtra("play_mode", 1);
                channel.videoList = intent.getStringExtra("channel_video_list");

                channel.name = intent.getStringExtra("channel_name");
                channel.id = intent.getIntExtra("channel_id", 0);
                channel.cpId = intent.getIntExtra("channel_cpid", 0);
                channel.cpName = intent.getStringExtra("channel_cpname");
                channel.price = intent.getIntExtra("channel_price", 0);
                channel.version = intent.getLongExtra("channel_version", 0);
                // Extra keys are read exactly as spelled here and must match the senders.
                channel.bVersion = intent.getLongExtra("chanel_bversion", 0);
                channel.sVersion = intent.getLongExtra("chanel_sversion", 0);
                channel.type = intent.getIntExtra("channel_type", 0);
                channel.fav = intent.getIntExtra("channel_fav", 0);
                channel.epgDate = intent.getStringExtra("channel_epg_date");
                channel.shareImageUrl = intent.getStringExtra("channel_share_image_url");
                channel.publishTime = intent.getLongExtra("channel_publish_time", 0);
                channel.imageUrl = intent.getStringExtra("channel_image_url");
                referrer = intent.getIntExtra("referrer", 0);

                channel.loadingUrl = intent.getStringExtra("channel_loadingurl");
                channel.loadingVersion = intent.getLongExtra("channel_loadingVersion", 0);
                channel.loadingImageName = intent.getStringExtra("channel_loadingimgname");

                channel.identify = intent.getStringExtra("channel_identify");
                channel.outer = intent.getBooleanExtra("channel_outer", false);
            }

            // Gives the host a title made of the channel name and a fixed suffix.
            if (channel != null && channel.name != null) {
                GalmevelEnvironment.setTitle(channel.name + " by 手机电视");
            }

            adActive = false;

            // Media type 4 always uses the standard player; other types switch to the native
            // player only when the feature check and library info both pass, otherwise keeping the
            // default.
            if (mediaType == 4) {
                lastAltPlayer = useAltPlayer;
                useAltPlayer = false;
            } else if (!FeatureCheck.isSupported() || !NativeLibInfo.isAvailable()) {
                // do nothing
            } else {
                lastAltPlayer = useAltPlayer;
                useAltPlayer = true;
                String[] nativeLibInfo = NativeLibInfo.getInfo();
                libraryName = nativeLibInfo[1];
            }
            // The audio receiver is registered under two filters; the single unregisterReceiver in
            // onDestroy removes both registrations.
            registerReceiver(videoReceiver, new IntentFilter("galmevel.Media.VideoEngine"));

            registerReceiver(brightnessReceiver, new IntentFilter("setScreenBrightNess"));
            registerReceiver(audioReceiver, new IntentFilter("galmevel.Media.AudioEngine"));
            registerReceiver(audioReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            // Arms the network receiver so its first broadcast records the starting network type.
            networkChecked = true;
            IntentFilter networkIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            if (networkReceiver == null)
                networkReceiver = new NetworkChangeReceiver();
            registerReceiver(networkReceiver, networkIntentFilter);

            rootLayout = new RelativeLayout(this);
            rootLayout.setBackgroundColor(Color.BLACK);
            setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));

            // The player is created but not started; the activity registers for all six playback
            // callbacks.
            player = new VideoPlayer(this, rootLayout);
            player.setUseDPlayer(useAltPlayer);
            player.setBufferListener(this);
            player.setCompletionListener(this);
            player.setErrorListener(this);
            player.setStartListener(this);
            player.setStopListener(this);
            player.setSeekCompleteListener(this);
            if (nonPlayController != null)
                nonPlayController.release(userExit);
            // Loading screen with its ad. On an ad timeout it shows the controls, clears the
            // shared player and finishes as a user exit.
            nonPlayController = new NonPlayController(this, rootLayout, this.channel);
            nonPlayController.setOnAdListener(adListener);
            nonPlayController.setOnAdTimeOutListener(new AdView.OnAdTimeOutListener() {

                @Override
                public void onAdTimeOut(AdView view) {
                    if (playbackController != null)
                        playbackController.showControls();
                    exiting = true;
                    userExit = true;
                    GalmevelEnvironment.setPlayer(null);
                    finish();

                }
            });
            nonPlayController.setBackButtonListener(backButtonListener);
            // After three seconds message 1000 shows the loading screen's back button and turns
            // off the Back hint.
            handler.sendEmptyMessageDelayed(1000, 3000);

            // Opens the first stats session now; statsStarted keeps message 7 from opening it a
            // second time.
            reportPlayStart();

            if (GalmevelEnvironment.getLifecycleListener() != null)
                GalmevelEnvironment.getLifecycleListener().onCreate();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing until some ad path has created the popup.
     */
    final void hideAdPopup() {
        if (adPopup != null)
            adPopup.hide();
    }

    private boolean isAdPopupShowing() {
        return adPopup != null ? adPopup.isShowing() : false;
    }

    /**
     * Back order: close an open ad popup, then the one-time hint during player states 0 and 1,
     * then the controller's own handling, and only then leave as a user exit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isAdPopupShowing()) {
                if (adPopup != null)
                    controlClickListener.onClick(adPopup.getView());
                return true;
            }
            if (player != null && (player.getState() == 0 || player.getState() == 1)
                    && showHint) {
                if (!hintShown) {
                    hintShown = true;
                    Toast.makeText(this, ResourceHelper.getString(45), Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            // When the controller does not take Back, the flags mark a user exit and
            // super.onKeyDown finishes the activity.
            if (playbackController != null && playbackController.handleKey(keyCode, event)) {
                return true;
            } else {
                userExit = true;
                exiting = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume keys do nothing while the loading screen is up, so the mute from onPlaybackStart
            // stays in place.
            if (nonPlayController != null && nonPlayController.isShown()) {
                return true;
            }
            // The controller may take the volume keys itself; otherwise the stream steps one notch
            // with the system volume UI.
            if (playbackController != null && playbackController.handleKey(keyCode, event)) {
                return true;
            }

            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.getStreamVolume(AudioManager.STREAM_MUSIC);
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                break;
            default:
                break;
            }
            // The new level becomes savedVolume, so later restores after a loading mute keep the
            // user's choice, and the controller's display is synced.
            int streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            savedVolume = streamVolume;
            if (playbackController != null) {
                playbackController.setVolume(streamVolume);
            }
            return true;
        } else {
            if (playbackController != null && playbackController.handleKey(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume key releases are consumed to match onKeyDown, which handles the presses itself.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * With no loading screen, ad popup, menu or panel on top, an installed host touch handler gets
     * every event and the controller only handles lifts the host did not. On a lift the image ad
     * shows when the controls are hidden and hides when they are shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handledByHost = false;
        if (!nonPlayController.isShown() && !isAdPopupShowing() && !isAdPopupShowing() && !playbackController.isMenuShown()
                && !playbackController.isPanelShown()) {
            VideoOnTouchEvent touchHandler = GalmevelEnvironment.getVideoOnTouchEvent();
            if (touchHandler != null) {
                touchHandler.onTouchEvent(event);
                if (GalmevelEnvironment.getOverlayView() != null) {
                    // Keeps the controller aware of whether the host's overlay view is visible
                    // after the host handled the touch.
                    playbackController.setOverlayShown(GalmevelEnvironment.getOverlayView().getVisibility() == View.VISIBLE ? true : false);
                }
                handledByHost = true;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!nonPlayController.isShown() && !isAdPopupShowing() && !playbackController.isMenuShown() && !playbackController.isPanelShown()) {
                if (!handledByHost)
                    playbackController.handleTouch(event);

                if (!playbackController.isControlsShown()) {
                    adImageView.setVisibility(View.VISIBLE);
                } else {
                    adImageView.setVisibility(View.INVISIBLE);
                    // Controls being shown counts as activity, resetting the controller's idle
                    // time to now.
                    playbackController.lastActivityTime = System.currentTimeMillis();
                }

            }
        } else
            return super.onTouchEvent(event);

        // Every lift is reported as handled; other actions returned earlier through the default
        // handler.
        return true;
    }

    /**
     * Called when the player starts. It re-arms the Back hint and the volume restore, starts the
     * info lookup (message 23), ends the loading phase if the loading ad already completed, mutes
     * the music stream and, for mode 1 channels, preloads the floating, logo and title ad links.
     */
    @Override
    public final void onPlaybackStart() {
        adActive = true;
        showHint = true;
        hintShown = false;
        volumeRestore = true;
        handler.sendEmptyMessage(23);
        if (adLoaded) {
            handler.sendEmptyMessage(200034);
        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Mute for the loading screen; message 200034 or onStop puts savedVolume back.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        if (channel.getMode() == 1) {
            AdFloatingItem floatingAd = AdManager.getInstance().getFloatingAd(channel.id, "GALMEVEL");
            AdLogoItem logoAd = AdManager.getInstance().getLogoAd(channel.id);
            TitleAdItem titleAd = AdManager.getInstance().getTitleAd(channel.id);

            // Slots are fixed: floating, logo, title; a missing ad leaves its slot null.
            String items[] = new String[3];
            if (floatingAd != null)
                items[0] = floatingAd.linkUrl;
            if (logoAd != null)
                items[1] = logoAd.linkUrl;
            if (titleAd != null)
                items[2] = titleAd.linkUrl;
            if (adPopup == null)
                adPopup = new AdPopupView(this);
            adPopup.preload(items);
        }
    }

    /**
     * The controller's hide callback ends the activity as a user exit.
     */
    @Override
    public final void onHide() {
        exiting = true;
        userExit = true;
        finish();
    }

    /**
     * Resolves the stream again after a decoder-error restart. A channel without a URL gets its
     * sources loaded, preferring the first level 1 stream over the first entry; a channel with a
     * URL gets a type 2 source copied from it.
     */
    public final class PlayUrlTask extends AsyncTask<Channel, Void, Void> {
        Channel channel;
        StreamInfo source;

        @Override
        protected Void doInBackground(Channel[] channelList) {
            if (channelList != null) {
                channel = channelList[0];
                if (channel.stream.url == null || channel.stream.url.length() == 0) {
                    ChannelSourceList list = ChannelLoader.loadSources(channel);
                    channel.shareImageUrl = list.shareImageUrl;
                    // The list type, when present, replaces the channel type as an integer.
                    if (list.type != null)
                        channel.type = Integer.parseInt(list.type);
                    int len = list.streams.size();
                    if (len > 0) {
                        channel.stream = (StreamInfo) list.streams.get(0);
                        for (int n = 0; n < len; n++) {
                            StreamInfo tmp = (StreamInfo) list.streams.get(n);
                            if (tmp.level == 1) {
                                channel.stream = (StreamInfo) list.streams.get(n);
                                break;

                            }
                        }
                    }
                } else {
                    source = new StreamInfo();
                    source.url = channel.stream.url;
                    source.level = channel.stream.level;
                    source.type = 2;
                    source.name = channel.name;
                }
            }

            return null;

        }

        /**
         * Under the activity lock, picks the play path from the channel type: 0, 1 and 10 play
         * in-app via message 7, and type 2 goes to playExternal, finishing through message 4 when
         * it returns 0. source is only set when the channel already had a URL; otherwise the
         * failure alert is shown.
         */
        @Override
        protected void onPostExecute(Void result) {
            synchronized (VideoActivity.this.lock) {
                if (source == null || source.url == null) {
                    ChannelHelper.showAlert(VideoActivity.this, ResourceHelper.getString(88), ResourceHelper.getString(49));
                    StatsReporter.onEvent(VideoActivity.this, "error-2");
                } else {
                    switch (channel.type) {
                    case 0:
                    case 1:
                    case 10:
                        handler.sendEmptyMessage(7);
                        break;
                    case 2:
                        if (ChannelLoader.playExternal(channel, source, VideoActivity.this) == 0)
                            handler.sendEmptyMessage(4);
                        break;
                    default:
                        break;
                    }

                }
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Stops the player off the UI thread and then clears the shared player reference, which lets a
     * waiting message 7 proceed.
     */
    final class PlayerStopThread extends Thread {

        @Override
        public void run() {
            super.run();
            if (player != null)
                player.stop();
            GalmevelEnvironment.setPlayer(null);
        }

    }

    /**
     * Resolves the stream URL on each onResume, then hands the result to message 7 or to a failure
     * dialog.
     */
    final class ChannelLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void[] params) {
            // Outer channels are looked up by identity, loading the channel list first if it is
            // empty; a found channel replaces the current one with its stream URL and level
            // cleared, so a fresh URL is resolved below.
            if (channel.outer) {
                ChannelList list = GalmevelEnvironment.getChannelList();
                int len = list.items != null ? list.items.size() : 0;
                if (len == 0)
                    GalmevelEnvironment.loadChannelList();
                Channel found = GalmevelEnvironment.getChannelList().findByIdentity(channel.identify);
                // An unknown identity keeps the channel and sets unknownChannel. onPostExecute
                // then shows a failure dialog.
                unknownChannel = found == null;
                if (found == null) {
                    Log.e("VideoActivity", "Illlegal DChannelId");
                    return null;

                }
                channel = found;
                if (channel.stream != null) {
                    channel.stream.url = null;
                    channel.stream.level = -1;
                }
            }

            GalmevelEnvironment.refresh();

            if (channel.stream.url == null || channel.stream.url.length() == 0) {

                // Only channel types 1 and 10 fill an empty URL here: type 1 from the source list
                // (first level 1 entry, else the first), type 10 from the catch-up loader. Other
                // types keep the empty URL.
                if (channel.type == 1) {
                    ChannelSourceList list = ChannelLoader.loadSources(channel);
                    channel.shareImageUrl = list.shareImageUrl;
                    int len = list.streams.size();
                    if (len > 0) {
                        channel.stream = (StreamInfo) list.streams.get(0);
                        for (int n = 0; n < len; n++) {
                            StreamInfo data = (StreamInfo) list.streams.get(n);
                            if (data.level == 1) {
                                channel.stream = (StreamInfo) list.streams.get(n);
                                break;
                            }
                        }
                    }
                } else if (channel.type == 10) {
                    channel.stream = ChannelHelper.loadCatchUpStream(channel.id, GalmevelEnvironment.getDownloader());
                }
            }

            // The play count is appended only for types 1 and 2. Examples: "a/b" becomes
            // "a/b?count=3", and "a/b?x=1" becomes "a/b?x=1&count=3". A URL kept from an earlier
            // resume already ends with it and stays as it is.
            String param = "count=" + GalmevelEnvironment.getPlayCount();
            if (channel.stream.url != null && (channel.type == 1 || channel.type == 2)
                    && !channel.stream.url.endsWith(param)) {
                if (channel.stream.url.indexOf("?") == -1) {
                    channel.stream.url += "?" + param;
                } else {
                    channel.stream.url += ('&') + param;
                }
            }

            return null;

        }

        /**
         * Results arriving after onPause are dropped because resumed is false; the next onResume
         * starts a new task.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!resumed)
                return;
            if (unknownChannel) {
                String msg = ResourceHelper.getString(90);
                // The message text depends on DimenHelper.isAvailable for the application context.
                if (!DimenHelper.isAvailable(getApplicationContext()))
                    msg = ResourceHelper.getString(89);

                if (VideoActivity.this == null || VideoActivity.this.isFinishing())
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
                builder.setTitle(ResourceHelper.getString(88)).setMessage(msg)
                        .setPositiveButton(ResourceHelper.getString(13), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                exiting = true;
                                userExit = true;
                                finish();
                                dialog.dismiss();
                            }
                        });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();

            } else {
                // The loading screen still holds the channel it was built with, so a replaced
                // outer channel is handed to it.
                if (nonPlayController != null && nonPlayController.isShown()) {
                    nonPlayController.setChannel(channel);
                }
                // Only a null URL counts as unresolved; an empty string still goes to message 7.
                // The null case reports an error and a non-cancelable dialog ends the activity.
                if (channel.stream.url != null) {
                    handler.sendEmptyMessage(7);
                } else {
                    StatsReporter.onError(VideoActivity.this, "error-2");
                    if (VideoActivity.this != null && !VideoActivity.this.isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
                        builder.setTitle(ResourceHelper.getString(88)).setMessage(ResourceHelper.getString(49))
                                .setPositiveButton(ResourceHelper.getString(13), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        exiting = true;
                                        userExit = true;
                                        finish();
                                        dialog.dismiss();
                                    }
                                });
                        builder.setCancelable(false);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        }

    }

    /**
     * Sends the image ad's report URL through the popup off the UI thread.
     */
    final class AdPreloadTask extends AsyncTask<AdActionImageItem, Void, Void> {

        @Override
        protected Void doInBackground(AdActionImageItem[] params) {
            if (params == null)
                return null;
            // Only the first item of the array is used.
            AdActionImageItem adItem = params[0];
            if (adItem.reportUrl != null && adItem.reportUrl.length() > 0)
                adPopup.report(adItem.reportUrl);
            return null;
        }

    }

    /**
     * Runs on each playback start: records the play time in AdCache, and for play mode 0 loads the
     * channel record from the cache, else from the server, else requests it, posting 17, or 5 for
     * a priced channel whose request succeeded.
     */
    final class ChannelInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void[] params) {
            // A failed play-time update is only logged; the lookup still runs.
            if (!AdCache.getInstance().updatePlayTime(channel, System.currentTimeMillis() / 1000)) {
                Log.e("VideoActivity", "update channel play_time failed .");
            }

            if (playMode == 0) {
                Channel tmpChannel = channel;
                channelInfo = ChannelLoader.loadCachedInfo(tmpChannel, ChannelHelper.getCachePath());
                if (channelInfo == null) {
                    channelInfo = ChannelLoader.fetchInfo(tmpChannel, ChannelHelper.getCachePath(), ChannelHelper.getServerAddress(),
                            GalmevelEnvironment.getDownloader());
                }
                if (channelInfo != null) {
                    AdCache.getInstance().saveChannelInfo(channelInfo, channel);
                    handler.sendEmptyMessage(17);
                } else {
                    channelInfo = new ChannelRecord();
                    if (ChannelLoader.requestInfo(channel, channelInfo, GalmevelEnvironment.getData(),
                            GalmevelEnvironment.getDownloader())) {
                        if (channel.price > 0)
                            handler.sendEmptyMessage(5);
                        else
                            handler.sendEmptyMessage(17);
                    } else {
                        handler.sendEmptyMessage(17);
                    }
                }
            }

            super.onPostExecute(null);
            return null;
        }
    }

    /**
     * Created with the activity on the main thread, so each case below runs on the UI thread;
     * background tasks and threads post codes here instead of touching views. retryCount belongs
     * to message 7.
     */
    Handler handler = new Handler() {
        int retryCount = 0;

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {
            // Ends the loading phase. It is sent both by onAdComplete (when adActive) and by
            // onPlaybackStart (when adLoaded), so whichever of the two events comes second triggers it.
            // Messages 200034 are collapsed first so it runs once.
            case 200034: {
                removeMessages(200034);

                // Image and floating ads appear only when the host has no overlay view, and the
                // floating one also waits while an ad popup is open.
                if (GalmevelEnvironment.getOverlayView() == null) {
                    if (!isAdPopupShowing()) {
                        floatingHtmlView.showAd();
                    }
                    adImageView.showAd();
                }

                if (nonPlayController != null) {
                    nonPlayController.dismiss();
                }

                // Restores the volume that onPlaybackStart set to 0. Clearing volumeRestore stops onStop
                // from setting it again.
                volumeRestore = false;
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                // Controls appear and start their hide timer only when no ad popup is open.
                if (playbackController != null && nonPlayController != null && !isAdPopupShowing()) {
                    playbackController.showControls();
                    playbackController.startHideTimer();
                }

                break;
            }

            // Three seconds after onCreate: the loading screen gets its back button and the Back
            // hint is turned off.
            case 1000:
                if (nonPlayController != null)
                    nonPlayController.showBackButton();
                showHint = false;
                break;

            // Posted by onPlaybackStart. Mode 0 playback is limited to 60 seconds through message
            // 16, and the channel info task starts each time.
            case 23: {
                if (playMode == 0)
                    handler.sendEmptyMessageDelayed(16, 60000);

                ChannelInfoTask task = new ChannelInfoTask();
                task.execute();
                break;
            }
            // Non-cancelable notice whose only button ends the activity; skipped while exiting.
            case 0: {
                if (!exiting) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
                    builder.setTitle(ResourceHelper.getString(15)).setMessage(ResourceHelper.getString(23)).setCancelable(false)
                            .setPositiveButton(ResourceHelper.getString(13), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    exiting = true;
                                    userExit = true;
                                    finish();
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            }
            // Toast only while the shared data count is zero or below and the activity is not
            // exiting.
            case 1: {
                if (GalmevelEnvironment.getData() != null && GalmevelEnvironment.getData().count <= 0 && !exiting) {
                    ChannelHelper.showToast(VideoActivity.this, ResourceHelper.getString(48));
                }
                break;
            }
            // Used after an external player took over; duplicate copies are removed before
            // finishing.
            case 4: {
                removeMessages(4);
                exiting = true;
                userExit = true;
                finish();
                break;
            }
            case 9: {
                playbackController.showControls();
                break;
            }

            case 7: {
                removeMessages(7);
                // wait until the previous playback session has been released
                if (GalmevelEnvironment.getData() != null && GalmevelEnvironment.getData().playing == true) {
                    // This poll has no retry limit. It runs every 300 ms until something clears
                    // the playing flag: the release of the previous player (setPlayer(null)), an
                    // engine broadcast with action_type 5, onError, or onDestroy.
                    handler.sendEmptyMessageDelayed(7, 300);
                } else {
                    // Worked case: with sessionStarted still true, arrivals see retryCount 0, 1
                    // and 2 and re-post 300 ms apart; the fourth sees 3 and finishes, about 900 ms
                    // after the first. retryCount resets on either outcome.
                    if (sessionStarted && retryCount < 3) {
                        retryCount++;
                        handler.sendEmptyMessageDelayed(7, 300);
                    } else if (sessionStarted && retryCount == 3) {
                        retryCount = 0;
                        userExit = true;
                        finish();
                    } else if (!sessionStarted) {
                        retryCount = 0;

                        // The player is rebuilt only when none exists, or the alternative player
                        // choice changed and the existing player disagrees with it; the loading
                        // screen is rebuilt with it and shows its back button at once.
                        if (player == null || lastAltPlayer != useAltPlayer) {
                            lastAltPlayer = useAltPlayer;
                            if (player == null || player.isUseDPlayer() != useAltPlayer) {

                                rootLayout.removeView(player.getView());
                                player = new VideoPlayer(VideoActivity.this, rootLayout);
                                player.setUseDPlayer(useAltPlayer);

                                player.setBufferListener(VideoActivity.this);
                                player.setCompletionListener(VideoActivity.this);
                                player.setErrorListener(VideoActivity.this);
                                player.setStartListener(VideoActivity.this);
                                player.setStopListener(VideoActivity.this);
                                player.setSeekCompleteListener(VideoActivity.this);

                                if (nonPlayController != null) {
                                    nonPlayController.release(userExit);
                                }
                                nonPlayController = new NonPlayController(VideoActivity.this, rootLayout, channel);
                                nonPlayController.showBackButton();
                                nonPlayController.setOnAdListener(adListener);

                                nonPlayController.setOnAdTimeOutListener(new AdView.OnAdTimeOutListener() {

                                    @Override
                                    public void onAdTimeOut(AdView view) {
                                        if (playbackController != null)
                                            playbackController.showControls();
                                        exiting = true;
                                        userExit = true;
                                        GalmevelEnvironment.setPlayer(null);
                                        finish();

                                    }
                                });
                                nonPlayController.setBackButtonListener(backButtonListener);
                            }
                        }

                        // The controller is rebuilt on every start and bound to the current
                        // player, channel and listeners.
                        if (playbackController != null)
                            playbackController.release(userExit);

                        getWindow();
                        playbackController = new PlayerView(VideoActivity.this, mediaType, rootLayout, this, channel);
                        playbackController.setPlayer(player);
                        playbackController.setVisibilityListener(VideoActivity.this);
                        playbackController.setOnAdListener(adListener);
                        playbackController.setErrorListener(errorListener);

                        // The image and floating ads are created once per activity and stay in the
                        // root layout across restarts, keeping the channel they were first given.
                        if (adImageView == null) {
                            adImageView = new AdImageView(VideoActivity.this);
                            adImageView.setChannel(channel);
                            adImageView.setOnAdListener(adListener);
                            rootLayout.addView(adImageView, RelativeLayout.LayoutParams.FILL_PARENT,
                                    RelativeLayout.LayoutParams.FILL_PARENT);
                        }

                        if (floatingHtmlView == null) {
                            floatingHtmlView = new FloatingHtmlView(VideoActivity.this);
                            floatingHtmlView.setChannel(channel);
                            floatingHtmlView.setOnAdListener(adListener);
                            rootLayout.addView(floatingHtmlView, RelativeLayout.LayoutParams.FILL_PARENT,
                                    RelativeLayout.LayoutParams.FILL_PARENT);
                        }

                        // After onStop the views are built but nothing plays. Otherwise the
                        // loading indicator goes, the shared playing flag and a weak player
                        // reference are set so other sessions wait, and playback resumes from the
                        // position saved for this URL, 0 if none.
                        if (!stopped) {
                            removeLoadingViews();
                            sessionStarted = true;
                            if (GalmevelEnvironment.getData() != null)
                                GalmevelEnvironment.getData().playing = true;
                            GalmevelEnvironment.setPlayer(new WeakReference(player));
                            // statsStarted is false only for the first play, whose session
                            // reportPlayStart opened in onCreate.
                            if (statsStarted) {
                                reportPlayStart();
                            }

                            player.play(channel.stream.url, mediaType);
                            player.seekTo(prefs.getInt(channel.stream.url, 0));
                            statsStarted = true;
                        }

                    }
                }
                break;
            }
            case REFRESH: {
                rootLayout.invalidate();
                break;
            }
            case PAUSE: {
                player.pause();
                break;
            }
            case RESTART: {
                player.start();
                break;
            }

            // Fallback restart after a decoder error. It marks a restart as pending, re-captures
            // the current volume unless the loading ad still mutes it, shows the loading screen and
            // stops the player off the UI thread.
            // The restart happens only when the engine broadcast reaches videoReceiver.
            case 12: {

                screenshotPending = true;
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // While the loading mute is still pending the stream sits at 0 from
                // onPlaybackStart, so the earlier savedVolume is kept instead.
                if (!volumeRestore)
                    savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                // adActive is false until the next onPlaybackStart, so an ad completing in between does
                // not end the loading phase.
                adActive = false;
                if (nonPlayController != null) {
                    nonPlayController.setProgressText(ResourceHelper.getString(9));
                    nonPlayController.setBackground();
                    nonPlayController.showLoading();
                }

                if (playbackController != null) {
                    playbackController.hideControls();
                }
                HashMap<String, String> map = new HashMap();
                map.put("Dname", channel.name);
                map.put("videoid", "" + channel.id);
                map.put("cpid", "" + channel.cpId);
                map.put("url", channel.stream.url);
                // The stats session ends and the player stops on its own thread, so the UI thread
                // does not wait for it.
                StatsReporter.session.end(requestId);
                PlayerStopThread pThread = new PlayerStopThread();
                pThread.start();

                break;

            }
            // Mode 0 time limit reached 60 seconds after playback start: the session ends, the
            // player stops and a non-cancelable dialog ends the activity.
            case 16: {
                HashMap<String, String> map = new HashMap();
                map.put("Dname", channel.name);
                map.put("videoid", "" + channel.id);
                map.put("cpid", "" + channel.cpId);
                map.put("url", channel.stream.url);
                StatsReporter.session.end(requestId);
                PlayerStopThread pThread = new PlayerStopThread();
                pThread.start();

                if (!exiting) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
                    builder.setTitle(ResourceHelper.getString(15)).setMessage(ResourceHelper.getString(24)).setCancelable(false)
                            .setPositiveButton(ResourceHelper.getString(13), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    exiting = true;
                                    userExit = true;
                                    finish();
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                break;
            }
            // Posted by onError for extra 1102: the same stop as message 16 with a different
            // notice.
            case 1102: {
                HashMap<String, String> map = new HashMap();
                map.put("Dname", channel.name);
                map.put("videoid", "" + channel.id);
                map.put("cpid", "" + channel.cpId);
                map.put("url", channel.stream.url);
                StatsReporter.session.end(requestId);
                PlayerStopThread pThread = new PlayerStopThread();
                pThread.start();

                if (!exiting) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
                    builder.setTitle(ResourceHelper.getString(88)).setMessage(ResourceHelper.getString(23))
                            .setPositiveButton(ResourceHelper.getString(13), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    exiting = true;
                                    userExit = true;
                                    finish();
                                    dialog.dismiss();
                                }
                            });

                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            }

            // For media types other than 4, asks the downloader, if one exists, for the share
            // image with definition 0; results arrive in shareImageListener.
            case 11: {
                if (mediaType != 4) {
                    String[] urls = { channel.shareImageUrl };
                    int[] defs = { 0 };
                    AdConfig.ShareRequest req = new AdConfig.ShareRequest(urls, defs, shareImageListener);
                    if (GalmevelEnvironment.getDownloader() != null)
                        GalmevelEnvironment.getDownloader().submit(req);
                }
                break;
            }

            default:
                break;
            }

        }
    };

    /**
     * Buffer progress goes to the host's buffer listener when set, otherwise to the loading screen
     * text, e.g. 45 gives the resource text followed by 45%. Nothing happens without a loading
     * screen.
     */
    @Override
    public final void onBuffering(int percent) {
        if (nonPlayController != null) {
            if (GalmevelEnvironment.getBufferListener() != null) {
                GalmevelEnvironment.getBufferListener().onBuffer(percent);
            } else {
                nonPlayController.showBackButton();
                nonPlayController.setProgressText(ResourceHelper.getString(46) + percent + "%");
            }
        }
    }

    /**
     * Natural end: the activity finishes and the saved position for this URL is removed, so the
     * next open starts from 0.
     */
    @Override
    public final void onCompletion() {
        userExit = true;
        exiting = true;
        finish();
        prefsEditor.remove(channel.stream.url).commit();
    }

    /**
     * Every error clears the shared playing flag and is counted. Code 400 decoder errors restart
     * through message 12 with the standard player, only while resumed; other codes show a dialog,
     * except a recording reporting -10, which ends quietly. Always returns true.
     */
    @Override
    public final boolean onError(int what, int extra) {
        Log.e("VideoActivity", "what:" + what + " extra:" + extra);

        if (GalmevelEnvironment.getData() != null)
            GalmevelEnvironment.getData().playing = false;
        StatsReporter.onEvent(this, "Play_Error");

        // Extras 1024 to 1032 and -1 fall through to one case. Example: what 400 with extra 1027
        // while resumed switches to the standard player and posts 12.
        if (what == 400) {

            switch (extra) {
            case 1024:

            case 1025:

            case 1026:

            case 1027:

            case 1029:

            case 1028:

            case 1030:

            case 1031:

            case 1032:

            case -1:
                if (resumed) {
                    lastAltPlayer = useAltPlayer;
                    useAltPlayer = false;
                    handler.sendEmptyMessage(12);
                }
                break;
            case 1102:
                if (!exiting) {
                    handler.sendEmptyMessage(1102);
                }
                break;
            default:
                break;

            }
        } else {
            if (!exiting) {
                if (channel.recordName != null && extra == (-10)) {
                    if (nonPlayController != null)
                        nonPlayController.dismiss();
                    exiting = true;
                    userExit = true;
                    finish();
                } else {
                    // The dialog is built once and reused, and shown only when not already
                    // showing, so repeated errors give one dialog. Its positive button exits; its
                    // negative one only dismisses it.
                    if (errorDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(ResourceHelper.getString(15)).setMessage(ResourceHelper.getString(21)).setCancelable(false)
                                .setPositiveButton(ResourceHelper.getString(8), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        if (nonPlayController != null)
                                            nonPlayController.dismiss();
                                        exiting = true;
                                        userExit = true;
                                        finish();
                                    }
                                })
                                .setNegativeButton(ResourceHelper.getString(22), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        errorDialog = builder.create();
                    }

                    if (!errorDialog.isShowing()) {
                        errorDialog.show();
                    }
                }
            }
        }

        return true;
    }

    public final boolean isExiting() {
        return exiting;
    }

    /**
     * When the player stops and the loading screen is not up, a waiting indicator appears: the
     * host's pending view if registered, with its own layout if given, else a centred spinner
     * created once. removeLoadingViews takes it away again.
     */
    @Override
    public final void onPlaybackStop() {

        if (nonPlayController != null && !nonPlayController.isShown()) {

            if (GalmevelEnvironment.getVideoPendingView() != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                if (GalmevelEnvironment.getVideoPendingLayoutParams() != null)
                    rootLayout.addView(GalmevelEnvironment.getVideoPendingView(), GalmevelEnvironment.getVideoPendingLayoutParams());
                else
                    rootLayout.addView(GalmevelEnvironment.getVideoPendingView(), params);

                if (GalmevelEnvironment.getPendingListener() != null)
                    GalmevelEnvironment.getPendingListener().onPendingBegin();
            } else {
                if (progressBar == null)
                    progressBar = new ProgressBar(this);
                // The parent check keeps the spinner from being added a second time.
                if (rootLayout == null || progressBar.getParent() != rootLayout) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    rootLayout.addView(progressBar, params);
                }
            }
        }
    }

    @Override
    public final void onSeekComplete() {
        removeLoadingViews();
    }

    /**
     * Removes whichever loading indicator onPlaybackStop added. It runs at play start and after each
     * seek, and the pending listener is told that waiting ended.
     */
    private void removeLoadingViews() {
        if (GalmevelEnvironment.getVideoPendingView() != null) {
            ViewGroup vg = ((ViewGroup) GalmevelEnvironment.getVideoPendingView().getParent());
            if (vg != null) {
                vg.removeView(GalmevelEnvironment.getVideoPendingView());
            }

            if (GalmevelEnvironment.getPendingListener() != null)
                GalmevelEnvironment.getPendingListener().onPendingEnd();
        } else if (progressBar != null) {
            ViewGroup vg = ((ViewGroup) progressBar.getParent());
            if (vg != null) {
                vg.removeView(progressBar);
            }
        }
    }

    /**
     * Opens a stats session describing the channel and keeps its id in requestId. The id is
     * SessionIds.prefix() followed by an unpadded random number from 0 to 9999, e.g. the prefix
     * plus 427.
     */
    public final void reportPlayStart() {
        HashMap<String, String> map = new HashMap();
        map.put("Dname", channel.name);
        map.put("videoid", "" + channel.id);
        map.put("cpid", "" + channel.cpId);
        map.put("url", channel.stream.url);
        map.put("did", channel.did + "");
        StringBuffer buf = new StringBuffer();
        String s = SessionIds.prefix();
        Random rand = new Random();
        buf.append(s + rand.nextInt(10000));
        requestId = buf.toString();
        StatsReporter.session.begin(map, buf.toString());
    }

    /**
     * Pending messages are removed first so delayed codes such as 7, 16 or 1000 cannot run on a
     * destroyed activity; then audio focus, shared flags, receivers and the ad popup are released.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);

        exiting = true;

        if (GalmevelEnvironment.getLifecycleListener() != null)
            GalmevelEnvironment.getLifecycleListener().onDestroy();

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);

        // A session that never reached play clears the shared playing flag so the next activity's
        // message 7 does not wait on it.
        if (sessionStarted == false && GalmevelEnvironment.getData() != null)
            GalmevelEnvironment.getData().playing = false;

        if (GalmevelEnvironment.getFileCache() != null) {
            GalmevelEnvironment.getFileCache().deleteFile("SignPic.png");
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFY_ME_ID);

        unregisterReceiver(videoReceiver);

        unregisterReceiver(audioReceiver);
        unregisterReceiver(brightnessReceiver);

        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);

        if (nonPlayController != null)
            nonPlayController.dismiss();

        nonPlayController = null;

        sessionStarted = false;
        if (adPopup != null) {
            adPopup.hide();
            rootLayout.removeView(adPopup.getView());
            adPopup.release();
            adPopup = null;
        }

        super.onDestroy();
    }

    /**
     * Warns once when the network switches to mobile. The first broadcast after onCreate records
     * the starting type; later ones compare against that baseline, which is not updated, and only
     * a different type named mobile in any case shows the dialog.
     */
    final class NetworkChangeReceiver extends BroadcastReceiver {

        private String lastNetworkType;
        private boolean mobileWarned = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null) {
                    // networkChecked lives on the activity and is set only in onCreate.
                    if (networkChecked) {
                        lastNetworkType = info.getTypeName();
                        networkChecked = false;
                    } else if (!mobileWarned) {
                        if (lastNetworkType != null && !lastNetworkType.equals(info.getTypeName())
                                && info.getTypeName().equalsIgnoreCase("mobile")) {
                            mobileWarned = true;
                            // The positive button leaves playback as a user exit; the negative one
                            // keeps playing.
                            AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
                            builder.setTitle(ResourceHelper.getString(15)).setMessage(ResourceHelper.getString(25)).setCancelable(false)
                                    .setPositiveButton(ResourceHelper.getString(26), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();

                                            exiting = true;
                                            userExit = true;
                                            finish();

                                        }
                                    })
                                    .setNegativeButton(ResourceHelper.getString(27), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            }

        }

    }

    /**
     * Saves the resume position for media type 4 while playing and cancels any pending restart;
     * when this follows a resume it ends the stats session, stops the player and releases both
     * controllers. RESULT_OK is set on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (player != null && player.isPlaying()) {
            if (mediaType == 4)
                prefsEditor.putInt(channel.stream.url, player.getCurrentPosition()).commit();
        }
        screenshotPending = false;

        if (playbackController != null) {
            playbackController.hideControls();
        }
        hideAdPopup();

        // resumed limits the teardown to once per resume and tells a late ChannelLoadTask result
        // to stop.
        if (resumed) {
            resumed = false;
            HashMap<String, String> map = new HashMap();
            map.put("Dname", channel.name);
            map.put("videoid", "" + channel.id);
            map.put("cpid", "" + channel.cpId);
            map.put("url", channel.stream.url);
            StatsReporter.session.end(requestId);
            PlayerStopThread pThread = new PlayerStopThread();
            pThread.start();

            if (playbackController != null) {
                playbackController.release(userExit);
            }
            if (GalmevelEnvironment.getVideoPendingView() != null) {
                if (rootLayout != null && GalmevelEnvironment.getVideoPendingView().getParent() == rootLayout) {
                    rootLayout.removeView(GalmevelEnvironment.getVideoPendingView());
                }
                // The host's pending view is forgotten only on a user exit; otherwise it is kept
                // for the next resume.
                if (userExit)
                    GalmevelEnvironment.setVideoPendingView(null, null);
            }
            if (nonPlayController != null) {
                nonPlayController.release(userExit);
            }
        }

        setResult(RESULT_OK);

        if (GalmevelEnvironment.getLifecycleListener() != null)
            GalmevelEnvironment.getLifecycleListener().onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (GalmevelEnvironment.getLifecycleListener() != null)
            GalmevelEnvironment.getLifecycleListener().onStart();
    }

    /**
     * Puts the volume back if the loading mute never ended, then marks the activity stopped so
     * message 7 does not start playback in the background.
     */
    @Override
    protected void onStop() {
        if (volumeRestore) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        super.onStop();

        stopped = true;
        if (GalmevelEnvironment.getLifecycleListener() != null)
            GalmevelEnvironment.getLifecycleListener().onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (GalmevelEnvironment.getLifecycleListener() != null)
            GalmevelEnvironment.getLifecycleListener().onRestart();
    }

    /**
     * Nothing happens while the keyguard restricts input, leaving resumed false. Otherwise the
     * loading screen shows again, adActive is cleared so the loading phase needs a new playback
     * start, and ChannelLoadTask resolves the URL and posts message 7.
     */
    @Override
    protected void onResume() {
        super.onResume();
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (!km.inKeyguardRestrictedInputMode()) {
            resumed = true;

            stopped = false;
            adActive = false;
            if (playbackController != null) {
                playbackController.refresh();
                playbackController.hideControls();
            }

            if (nonPlayController != null) {
                nonPlayController.setProgressText(ResourceHelper.getString(9));
                nonPlayController.setBackground();
                nonPlayController.showLoading();
            }
            ChannelLoadTask task = new ChannelLoadTask();
            task.execute();

            if (GalmevelEnvironment.getLifecycleListener() != null)
                GalmevelEnvironment.getLifecycleListener().onResume();
        }
    }
}
