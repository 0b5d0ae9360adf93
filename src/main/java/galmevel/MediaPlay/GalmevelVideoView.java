/*
 * Runs full-screen playback of a channel in one MediaPlayerProxy placed in playerContainer. While
 * the channel starts, a LoadingContainer is shown; afterwards the media controller, an image ad
 * and a floating HTML ad are added on top. playChannel either asks the player to play, posts
 * MSG_SWITCH_CHANNEL when a different stream is playing, or does nothing when the same stream
 * already plays, and the handler carries out switches and the post-loading setup. Player callbacks
 * pass through forwarder listeners, which set videoPrepared, mute the music stream or show an
 * error dialog before anything reaches the host's listeners. The flags videoPrepared, loadingShown
 * and sentStart are shared by onPrepared, onAdComplete and onTimeOut, so MSG_STOP_LOADING_VIEW is
 * posted once per start; callers must call setActivity for window and orientation changes and
 * setMediaCtrlView for a controller to appear.
 */
package galmevel.MediaPlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import galmevel.ad.AdImageView;
import galmevel.ad.AdView;
import galmevel.ad.FloatingHtmlView;
import galmevel.ad.LoadingView;

import java.lang.ref.WeakReference;

import unnamed.AdBannerItem;
import unnamed.AdActionImageItem;
import unnamed.AdPopupView;
import unnamed.Channel;
import unnamed.LinkOpener;
import unnamed.LinkRequest;
import unnamed.LoadingContainer;
import unnamed.ResourceHelper;
import unnamed.UrlBuilder;
import unnamed.MediaPlayerProxy;

/**
 * <p>
 * 全屏媒体播放视图。
 * </p>
 * <p>
 * 使用步骤：
 * <ol>
 * <li>创建VideoView对象并将之加入到UI中</li>
 * <li>调用方法setActivity设置Activity上下文</li>
 * <li>调用方法setMediaCtrlView设置MediaController</li>
 * </ol>
 * </p>
 */
public class GalmevelVideoView extends RelativeLayout {
	// 视频播放引擎对象
	private MediaPlayerProxy player = null;
	// 播放器容器
	private RelativeLayout playerContainer = null;
	// 数据对象
	private Channel channel;
	// 控制器控件
	ViewGroup mediaCtrlView = null;
	// LoadingContainer
	private LoadingContainer loadingView = null;
	// 视频是否准备好
	boolean videoPrepared = false;
	// 加载视图是否已显示完毕
	boolean loadingShown = false;
	// 准备完成监听
	private MediaPlayerProxy.OnPreparedListener preparedListener = null;
	// 缓存监听
	private MediaPlayerProxy.OnBufferListener bufferListener = null;
	// 错误监听
	private MediaPlayerProxy.OnInfoListener errorListener = null;
	/*
	 * 事件转发处理
	 */
	// 错误处理
	private MediaPlayerProxy.OnInfoListener errorForwarder = new MediaPlayerProxy.OnInfoListener() {
		// Info code 100 is how progressListener reports download progress, and only that code
		// reaches the host's errorListener. Any other code is acted on only while this view is not
		// shown, and true is returned for every code.
		public final boolean onInfo(int what, int extra) {
			if (what == 100) {
				if (errorListener != null)
					errorListener.onInfo(what, extra);
			} else {
				if (!isShown()) {
					// A channel with a playbackUrl that reports extra -10 is stopped without
					// asking; every other case asks the user through the dialog.
					if (channel.playbackUrl != null && extra == -10) {
						if (loadingView != null)
							loadingView.hide();
						GalmevelVideoView.this.stopPlayback();
					} else {
						// The dialog is built once and kept in errorDialog, and the isShowing
						// check keeps a second show from running while it is open, so repeated
						// errors reuse one dialog.
						if (errorDialog == null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							// The title, message and two button labels come from ResourceHelper by
							// index; the positive button stops playback and the negative one only
							// closes the dialog.
							builder.setTitle(ResourceHelper.getString(15))
									.setMessage(ResourceHelper.getString(21))
									.setCancelable(false)
									.setPositiveButton(ResourceHelper.getString(8),
											new DialogInterface.OnClickListener() {

												public final void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													// Stopping here also removes the overlay views and
													// restores the window, as stopPlayback does on every
													// path.
													GalmevelVideoView.this
															.stopPlayback();
												}

											})
									.setNegativeButton(ResourceHelper.getString(22),
											new DialogInterface.OnClickListener() {

												public final void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}

											});
							errorDialog = builder.create();
						}
						if (!errorDialog.isShowing())
							errorDialog.show();
					}
				}
			}
			return true;
		}
	};
	// 错误弹窗
	private AlertDialog errorDialog = null;
	// 准备完成处理
	private MediaPlayerProxy.OnPreparedListener preparedForwarder = new MediaPlayerProxy.OnPreparedListener() {
		public final void onPrepared() {
			// Set before the checks below so that onAdComplete or onTimeOut, arriving later, can
			// see the player is ready.
			GalmevelVideoView.this.videoPrepared = true;
			// Loading and player preparation can finish in either order. Whichever of onPrepared,
			// onAdComplete or onTimeOut finds both videoPrepared and loadingShown set posts
			// MSG_STOP_LOADING_VIEW, and sentStart keeps that to one post per start.
			if (GalmevelVideoView.this.loadingShown) {
				if (!sentStart)
					handler.sendEmptyMessage(MSG_STOP_LOADING_VIEW);
				// Set even when it was already true, so a second onPrepared during the same start
				// posts nothing more.
				sentStart = true;
			} else {
				// The music stream stays muted until the loading view is done.
				// MSG_STOP_LOADING_VIEW sets it back to savedVolume, the volume kept here.
				AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND);
			}
		}
	};
	// 缓存处理
	private MediaPlayerProxy.OnBufferListener bufferForwarder = new MediaPlayerProxy.OnBufferListener() {
		// Passes the buffer percent through unchanged; nothing is sent when no host listener is
		// set.
		public final void onBuffer(int percent) {
			if (GalmevelVideoView.this.bufferListener != null)
				GalmevelVideoView.this.bufferListener.onBuffer(percent);
		}
	};
	// 进度处理
	private ProgressListener progressListener = new ProgressListener() {
		// Progress 100 posts MSG_DOWNLOAD_FINISHED, which calls playChannel again with the current
		// channel. Every value, 100 included, is also forwarded as info code 100. Example:
		// onProgress(40) only reaches errorListener as onInfo(100, 40).
		public final void onProgress(int progress) {
			if (progress == 100)
				handler.sendEmptyMessage(MSG_DOWNLOAD_FINISHED);
			if (errorForwarder != null)
				errorForwarder.onInfo(100, progress);
		}
	};
	/*
	 * 广告控件相关
	 */
	private AdView.Listener adListener = new AdView.Listener() {
		// Clicks come from two senders: the in-play image ad (adImageView) and the LoadingView
		// inside the loading container. Both can open the same AdPopupView, which is created on
		// first use and reused after that.
		public final void onAdClick(AdView sender) {
			if (sender == adImageView) {
				// The controller is hidden while the ad action runs; controlClickListener makes it
				// visible again.
				if (mediaCtrlView != null)
					mediaCtrlView.setVisibility(View.GONE);
				// 播放时的广告
				AdActionImageItem selectAd = (AdActionImageItem) sender.getAdItem();
				if ((selectAd != null) && (selectAd.type != null)) {
					// 预加载
					(new PreloadTask()).execute(selectAd);
					// Type adimage_tel dials (actionType 1) or opens an SMS draft with the body
					// filled in (actionType 2); any other actionType does nothing. All other types
					// open the ad's link in the popup.
					if (selectAd.type.equals("adimage_tel")) {
						if (selectAd.actionType == 1) {
							if (selectAd.phone != null) {
								Uri number = Uri.parse("tel:" + selectAd.phone);
								Intent dial = new Intent(Intent.ACTION_DIAL, number);
								GalmevelVideoView.this.getContext().startActivity(dial);
							}
						} else if (selectAd.actionType == 2) {
							if ((selectAd.phone != null)
									&& (selectAd.smsBody != null)) {
								Intent intent = new Intent(Intent.ACTION_SENDTO,
										Uri.parse("smsto:" + selectAd.phone));
								intent.putExtra("sms_body", selectAd.smsBody);
								GalmevelVideoView.this.getContext().startActivity(intent);
							}
						}
					} else {
						// An ad with a non-empty link hides the image ad while the popup covers
						// the view.
						if ((selectAd.linkUrl != null) && (selectAd.linkUrl.length() > 0))
							adImageView.setVisibility(View.INVISIBLE);

						if (adPopup == null)
							adPopup = new AdPopupView(GalmevelVideoView.this.getContext());

						// The popup fills the parent less 20dp at top and bottom and 30dp at left
						// and right, converted to pixels by the screen density; at density 2.0
						// that is 40px and 60px.
						RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						popupParams.addRule(RelativeLayout.CENTER_IN_PARENT,
								RelativeLayout.TRUE);
						popupParams.bottomMargin = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 20.0f,
								GalmevelVideoView.this.getResources().getDisplayMetrics());
						popupParams.topMargin = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 20.0f,
								GalmevelVideoView.this.getResources().getDisplayMetrics());
						popupParams.leftMargin = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 30.0f,
								GalmevelVideoView.this.getResources().getDisplayMetrics());
						popupParams.rightMargin = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 30.0f,
								GalmevelVideoView.this.getResources().getDisplayMetrics());

						// On close, the popup hides. If the start handshake already finished
						// (videoPrepared and loadingShown), the type 2 cover and the controller
						// are added back. The getParent check keeps the controller from being
						// added while it still has a parent, which ViewGroup.addView rejects with
						// an exception.
						adPopup.setCloseListener(new AdPopupView.CloseListener() {
							public final void onClose() {
								if (adPopup != null)
									adPopup.hide();
								if ((videoPrepared) && (loadingShown)) {
					                if (mediaType == 2) {
					                    if (audioCover == null)
					                        audioCover = new ImageView(
					                                GalmevelVideoView.this.getContext());
					                    Drawable audioDraw = ResourceHelper
					                            .getDrawable("galmevel_audio_cache.9.png");
					                    if (audioDraw != null)
					                        audioCover
					                                .setBackgroundDrawable(audioDraw);
					                    if (audioCover != null) {
					                        RelativeLayout.LayoutParams layoutParams =new RelativeLayout.LayoutParams(
					                                RelativeLayout.LayoutParams.MATCH_PARENT,
					                                RelativeLayout.LayoutParams.MATCH_PARENT);
					                        GalmevelVideoView.this.addView(audioCover, layoutParams);   	
					                    }
					                }
									if ((mediaCtrlView != null) && 
										(mediaCtrlView.getParent() == null)) {
										 // Params given to setMediaCtrlView are used when present;
										 // otherwise the controller fills this view.
										 RelativeLayout.LayoutParams layoutParams = (mediaCtrlParams == null) 
												? new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT) 
														: mediaCtrlParams;
										GalmevelVideoView.this.addView(mediaCtrlView, layoutParams);
									}
								}
							}
						});

						// The popup slides down from one parent height above its place to its
						// final spot over one second, drawn above other content while it moves.
						TranslateAnimation translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT,
								0.0F, Animation.RELATIVE_TO_PARENT, -1.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
						translateAnimation.setZAdjustment(Animation.ZORDER_TOP);
						translateAnimation.setDuration(1000L);
						adPopup.getView().startAnimation(translateAnimation);
						adPopup.attach(GalmevelVideoView.this);
						// The floating HTML ad is hidden so it does not draw over the popup.
						if (floatingHtmlView != null)
							floatingHtmlView.setVisibility(View.INVISIBLE);

						// The popup URL is built from the ad's linkUrl and the current channel id.
						String url = UrlBuilder.build(selectAd.linkUrl,
								channel.id);
						adPopup.loadUrl(url);

					}
				}
			} else if (sender instanceof LoadingView) {
				// A loading-screen banner is first offered to LinkOpener; the popup opens only
				// when open returns false.
				AdBannerItem selectAd = (AdBannerItem) sender.getAdItem();
				if ((selectAd != null) && (selectAd.linkUrl != null) &&
						(selectAd.linkUrl.length() > 0)) {
					// The shared LinkOpener instance is given this view's context before each
					// open.
					LinkOpener.getInstance().context = GalmevelVideoView.this.getContext();

					if (!LinkOpener.getInstance().open(new LinkRequest(
						selectAd.linkUrl))) {
						if (adPopup == null)
							adPopup = new AdPopupView(GalmevelVideoView.this.getContext());

						RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						popupParams.addRule(RelativeLayout.CENTER_IN_PARENT,
								RelativeLayout.TRUE);
						popupParams.bottomMargin = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 20.0F,
								GalmevelVideoView.this.getResources().getDisplayMetrics());
						popupParams.topMargin = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 20.0F,
								GalmevelVideoView.this.getResources().getDisplayMetrics());
						popupParams.leftMargin = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 30.0F,
								GalmevelVideoView.this.getResources().getDisplayMetrics());
						popupParams.rightMargin = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 30.0F,
								GalmevelVideoView.this.getResources().getDisplayMetrics());

						adPopup.setCloseListener(new AdPopupView.CloseListener() {
							public final void onClose() {
								if (adPopup != null)
									adPopup.hide();
								if ((videoPrepared) && (loadingShown)) {
									if (mediaType == 2) {
					                    if (audioCover == null)
					                        audioCover = new ImageView(
					                                GalmevelVideoView.this.getContext());
					                    Drawable audioDraw = ResourceHelper
					                            .getDrawable("galmevel_audio_cache.9.png");
					                    if (audioDraw != null)
					                        audioCover
					                                .setBackgroundDrawable(audioDraw);
					                    if (audioCover != null) {
					                        RelativeLayout.LayoutParams layoutParams =new RelativeLayout.LayoutParams(
					                                RelativeLayout.LayoutParams.MATCH_PARENT,
					                                RelativeLayout.LayoutParams.MATCH_PARENT);
					                        GalmevelVideoView.this.addView(audioCover, layoutParams);   	
					                    }
					                }
									if ((mediaCtrlView != null) &&
											(mediaCtrlView.getParent() == null)) {
										RelativeLayout.LayoutParams layoutParams = (mediaCtrlParams == null) 
												? new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) 
														: mediaCtrlParams;
										GalmevelVideoView.this.addView(mediaCtrlView, layoutParams);
									}
								}
							}

						});

						TranslateAnimation translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT,
								0.0F, Animation.RELATIVE_TO_PARENT, -1.0F,
								Animation.RELATIVE_TO_PARENT, 0.0F);

						translateAnimation.setZAdjustment(Animation.ZORDER_TOP);
						translateAnimation.setDuration(1000L);

						adPopup.getView().startAnimation(translateAnimation);
						adPopup.attach(GalmevelVideoView.this);

						if (floatingHtmlView != null)
							floatingHtmlView.setVisibility(View.INVISIBLE);
						// Inline content is loaded with its base URL when both are non-empty;
						// otherwise the popup loads linkUrl.
						if ((selectAd.content != null) && (selectAd.baseUrl != null)
								&& (selectAd.baseUrl.length() > 0)
								&& (!selectAd.content.equals("")))
							adPopup.loadContent(selectAd.content, selectAd.baseUrl);
						else {
							adPopup.loadUrl(selectAd.linkUrl);
						}
					}
				}
			}
		}
		// Any ad that appears hides the floating HTML ad.
		public final void onAdShow(AdView sender) {
			if (floatingHtmlView != null)
				floatingHtmlView.setVisibility(View.INVISIBLE);
		}

		// Only completion of a LoadingView counts. It marks loadingShown and, if the player is
		// already prepared, posts MSG_STOP_LOADING_VIEW once per start; completions from other ad
		// views are ignored.
		public final void onAdComplete(AdView sender) {
			if (sender instanceof LoadingView) {
				GalmevelVideoView.this.loadingShown = true;
				if (!videoPrepared)
					return;
				if (!sentStart)
					GalmevelVideoView.this.handler.sendEmptyMessage(MSG_STOP_LOADING_VIEW);
				GalmevelVideoView.this.sentStart = true;
				return;
			}
		}
	};

	/*
	 * 显示网站弹出页面相关
	 */
	final class PreloadTask extends AsyncTask<AdActionImageItem, Object, Object> {
		/**
		 * Sends the first item's reportUrl through adPopup off the UI thread; the result is always
		 * null.
		 */
		private PreloadTask() {
		}
		@Override
		protected final Object doInBackground(AdActionImageItem[] params) {
			if ((params != null) && (params[0].reportUrl != null) && 
				(params[0].reportUrl.length() > 0)) {
				adPopup.report(params[0].reportUrl);
			}
			return null;
		}
	}
	private View.OnClickListener controlClickListener = new View.OnClickListener() {
		// Closes the popup, then shows the controller only when the start handshake is done and an
		// image ad view exists but is not shown. onKeyDown calls this directly when a popup is
		// open.
		public final void onClick(View v) {
			if (adPopup != null)
				adPopup.hide();
			if ((videoPrepared) && (loadingShown) && 
				(adImageView != null) &&
				 (!adImageView.isShown()) &&
				 (mediaCtrlView != null))
				mediaCtrlView.setVisibility(View.VISIBLE);
		}
	};
	/**
	 * Null until the first ad click that opens a popup; after that the same instance serves both
	 * kinds of ad.
	 */
	AdPopupView adPopup = null;

	/*
	 * 播放启动相关
	 */
	// 播放类型
	int mediaType;
	// 当前音量
	private int savedVolume;
	// 配置
	private int orientation;
	// 启动标识符
	private boolean sentStart = false;
	/**
	 * Codes for handler: one finishes a start, one replays the channel after a download, and one
	 * restarts the player on a new channel.
	 */
	private static final int MSG_STOP_LOADING_VIEW = 200034;
	private static final int MSG_DOWNLOAD_FINISHED = 123;
	private static final int MSG_SWITCH_CHANNEL = 12;
	// 启动处理器
	private Handler handler = new Handler() {
		// Bound to the looper of the thread that constructs the view, so all view changes
		// requested by callbacks run on that thread.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Finishes a start in this order: remove the loading view, restore the music volume,
			// tell the host it is prepared, then add the controls and ads.
			case MSG_STOP_LOADING_VIEW:
				// 隐藏加载视图
				if (loadingView != null) {
					loadingView.hide();
					GalmevelVideoView.this.removeView(loadingView);
				}
				AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				// 重置音量
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
				/*
				 * 发出prepared信号
				 */
				if (preparedListener != null)
					preparedListener.onPrepared();
				/*
				 * 如果广告不在显示, 显示控制按钮
				 */
				if ((adPopup == null) || (!adPopup.isShowing())) {
					// Skipped while a popup shows; its close listener adds these views later. For
					// type 2 a full-size cover image is added first, and the controller after it,
					// so the controller draws above the cover.
					if (mediaType == 2) {
						if (audioCover == null)
		                    audioCover = new ImageView(
		                            GalmevelVideoView.this.getContext());
		                    Drawable audioDraw = ResourceHelper
		                            .getDrawable("galmevel_audio_cache.9.png");
		                    if (audioDraw != null)
		                        audioCover
		                                .setBackgroundDrawable(audioDraw);
		                    if (audioCover != null) {
		                        RelativeLayout.LayoutParams layoutParams =new RelativeLayout.LayoutParams(
		                                RelativeLayout.LayoutParams.MATCH_PARENT,
		                                RelativeLayout.LayoutParams.MATCH_PARENT);
		                        GalmevelVideoView.this.addView(audioCover, layoutParams);   	
		                    }
		                }
					if ((mediaCtrlView != null) &&
							(mediaCtrlView.getParent() == null)) {
				        RelativeLayout.LayoutParams layoutParams = (mediaCtrlParams == null) 
								? new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) 
										: mediaCtrlParams;
							GalmevelVideoView.this.addView(mediaCtrlView, layoutParams);
						}
				}
				// Every type except 2 gets the image ad and the floating HTML ad. Each is created
				// once and added again with the current channel, and removeVideoViews takes them
				// out again.
				if (mediaType != 2) {
					// 广告相册
					if (adImageView == null) {
						adImageView = new AdImageView(GalmevelVideoView.this.getContext());
						adImageView.setOnAdListener(adListener);
					}
					adImageView.setChannel(channel);
					GalmevelVideoView.this.addView(adImageView, LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					adImageView.showAd();
					// 图文广告
					if (floatingHtmlView == null) {
						floatingHtmlView = new FloatingHtmlView(GalmevelVideoView.this.getContext());
						floatingHtmlView.setOnAdListener(adListener);
					}
					floatingHtmlView.setChannel(channel);
					// The floating ad is started only when no popup is open.
					GalmevelVideoView.this.addView(floatingHtmlView,LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					// 自主广告
					if (!isAdPopupShowing())
						floatingHtmlView.showAd();
				}
				break;
			// Posted by progressListener at 100 percent; playChannel runs with the same channel,
			// and its status decides whether the player restarts.
			case MSG_DOWNLOAD_FINISHED:
				GalmevelVideoView.this.playChannel(channel);
				break;
			// Posted by playChannel when a different stream is playing. Overlays from the old
			// channel are removed and the loading view is shown again with sentStart cleared. The
			// player's channel is then overwritten and the player is stopped with switchingChannel
			// set.
			case MSG_SWITCH_CHANNEL:
				// 播放器切换频道
				GalmevelVideoView.this.removeVideoViews();
				if (loadingView != null) {
					GalmevelVideoView.this.addView(loadingView, LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					loadingView.setChannel(channel);
					loadingView.show();
					sentStart = false;
				}
				MediaPlayerProxy switchPlayer = player;
				Channel newChannel = channel;
				Log.e("GalmevelMediaPlayer", "switchChannel");
				// switchingChannel is set before the channel copy and before stopPlayback, so it
				// is already true when the stop runs.
				switchPlayer.switchingChannel = true;
				switchPlayer.channel.copyFrom(newChannel);
				// A decoder error's fallback (arg1 1) keeps the default player; a new channel picks one.
				if (msg.arg1 == 0)
					switchPlayer.switchUsedPlayer();
				switchPlayer.stopPlayback();

				// A switch can arrive while the view is hidden, as after back hides type 2
				// playback, so the view is shown again.
				if (!GalmevelVideoView.this.isShown())
					GalmevelVideoView.this.showVideo();
				break;
			default:
				break;
			}
		}
	};
	// 音频封面
	ImageView audioCover;
	/**
	 * Controller layout from setMediaCtrlView; null means the controller fills this view.
	 */
	LayoutParams mediaCtrlParams;
	/**
	 * Held as a plain reference once taken from the WeakReference; while null, showVideo and
	 * hideVideo leave the window alone.
	 */
	private Activity activity;
	private FloatingHtmlView floatingHtmlView;

	public GalmevelVideoView(Context context) {
		// Builds the view hidden, on a black background, with the player container as its first
		// child so every later overlay draws above it.
		super(context);
		/*
		 * 建立布局
		 */
		setBackgroundColor(Color.BLACK);
		// 增加播放器容器
		this.playerContainer = new RelativeLayout(this.getContext());
		this.addView(this.playerContainer, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// The activity is still null here, so this call only sets GONE.
		this.hideVideo();
		/*
		 * 建立播放器
		 */
		orientation = context.getResources().getConfiguration().orientation;
		// The user's volume, for a stopPlayback before any loading view has muted the stream.
		savedVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The player is handed the forwarders rather than the host's listeners, so this view sees
		// every event first; the handler passed in is the one that processes switches.
		player = new MediaPlayerProxy(getContext(), playerContainer, handler);
		player.preparedListener = preparedForwarder;
		player.infoListener = errorForwarder;
		player.bufferListener = bufferForwarder;
		player.urlCallback = progressListener;
		/*
		 * 建立LoadingView
		 */
		loadingView = new LoadingContainer(this.getContext(), timeoutListener);
		// The loading container's ad view reports through adListener, so its completion sets
		// loadingShown; the timeoutListener passed to it covers a loading view that times out.
		loadingView.adView.setOnAdListener(adListener);
	}

	/**
	 * A null argument keeps the stored activity; a cleared reference stores null.
	 */
	public void setActivity(WeakReference<Activity> activity) {
		if (activity != null) {
			this.activity = activity.get();
		}
	}

	/*
	 * 容器视图自定义事件
	 */
	public boolean onTouchEvent(MotionEvent event) {
		/*
		 * 点击时切换媒体控制器的显示
		 */
		if (event.getAction() != MotionEvent.ACTION_UP) {
			// ACTION_DOWN while playing toggles the controller; other events except ACTION_UP go
			// to RelativeLayout. ACTION_UP always returns true with no action.
			if ((event.getAction() == MotionEvent.ACTION_DOWN)
					&& (player.isPlaying()) && 
					(mediaCtrlView != null)) {
				if (mediaCtrlView.isShown())
					mediaCtrlView.setVisibility(View.GONE);
				else
					mediaCtrlView.setVisibility(View.VISIBLE);
			} else {
				return super.onTouchEvent(event);
			}
		}
		return true;
	}
	// 按键处理
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are handled only while the view is shown; otherwise false lets the activity handle
		// them.
		boolean isHandled = false;
		if (GalmevelVideoView.this.isShown()) {
			/*
			 * 如果广告弹窗正在显示：关闭弹窗
			 */
			if (isAdPopupShowing()) {
				// With a popup open, any key closes it through controlClickListener and is
				// consumed.
				if (adPopup != null)
					this.controlClickListener.onClick(adPopup.getView());
				isHandled = true;
			} else {
				// Back is handled in this order: a hint and consume while the engine reports state
				// 1; stop when not playing; stop for any media type but 2; and for type 2 hide the
				// view and keep playing.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					/*
					 * 播放引擎处于状态1时：只提示一次并拦截返回键
					 */
					if (player != null) {
						MediaPlayerProxy currentPlayer = player;
						// Player types 2, 4 and 5 with a videoEngine in state 1 consume back. The
						// toast shows once per playChannel, since playChannel resets showExitHint.
						if ((((currentPlayer.mediaType == 2) || (currentPlayer.mediaType == 5)
								|| (currentPlayer.mediaType == 4)) && (currentPlayer.videoEngine != null))
								? currentPlayer.videoEngine.getState() == 1
								: false) {
							if (showExitHint) {
								Toast.makeText(getContext(),
										ResourceHelper.getString(45),
										Toast.LENGTH_LONG).show();
								showExitHint = false;
							}
							return true;
						}
					}
					/*
					 * 没有在播放：停止并隐藏
					 */
					if (!player.isPlaying()) {
						this.stopPlayback();
						return true;
					}
					/*
					 * 非音乐播放，返回关闭视频
					 */
					if (mediaType != 2) {
						// Playing was just checked, so stopPlayback takes its stopping branch and
						// returns true.
						return this.stopPlayback();
					}
					/*
					 * 音乐播放，返回只隐藏视图
					 */
					if (GalmevelVideoView.this.isShown()) {
						this.hideVideo();
						return true;
					}
				}
				// Other keys get RelativeLayout's default handling.
				isHandled = super.onKeyDown(keyCode, event);
			}
		}
		return isHandled;
	}
	/**
	 * Cleared after the first hint and set again by playChannel.
	 */
	private boolean showExitHint = true;

	/*
	 * 播放相关
	 */
	final void playChannel(Channel channel) {
		/*
		 * 初始化
		 */
		int playerType = 1;
		// Each call restarts the start handshake, so flags left from the previous channel are
		// dropped before anything else is checked.
		this.videoPrepared = false;
		this.loadingShown = false;
		this.showExitHint = true;
		this.channel = channel;
		mediaType = channel.type;
		/*
		 * 判断是否要启动
		 */
		MediaPlayerProxy currentPlayer = player;
		// A channel of unknown type cleared the player's channel: it starts again from an empty one.
		if (currentPlayer.channel == null)
			currentPlayer.channel = new Channel();
		Log.e("GalmevelMediaPlayer", "playMedia isPlaying=" + currentPlayer.isPlaying() + " channelid="
				+ channel.id + " mChannel.id=" + currentPlayer.channel.id);
		boolean playing = currentPlayer.isPlaying();
		// 频道类型转换为播放器类型
		if (channel.type == 0) {
			playerType = 4;
		} else if (channel.type == 1) {
			playerType = 2;
		} else if (channel.type != 2) {
			playerType = -123456;
		}
		// The mapping above gives channel type 0 player type 4, type 1 player type 2, type 2 the
		// default 1, and any other type -123456.
		currentPlayer.mediaType = playerType;

		int status;
		// 已经在播放
		if (playing) {
			// While playing, equal non-null stream URLs give status 3 (no change) and different
			// ones status 4 (switch). If either URL is null, the channel ids decide the same way;
			// for example, playing id 7 with no URL and a new channel id 9 gives status 4.
			if ((channel.stream.url != null) && (currentPlayer.channel.stream.url != null)) {
				if (channel.stream.url.equals(currentPlayer.channel.stream.url)) {
					// 已经在播放中
					status = 3;
				} else {
					// 链接不同，切换频道
					status = 4;
				}
			} else if ((channel.stream.url == null) || (currentPlayer.channel.stream.url == null)) {
				// 链接为空，根据频道ID判断
				if (channel.id != currentPlayer.channel.id) {
					status = 4;
				} else {
					status = 3;
				}
			} else {
				currentPlayer.switchUsedPlayer();
				currentPlayer.channel.copyFrom(channel);
				status = currentPlayer.play();
			}
		} else {
			// 未在播放，播放器直接播放新频道
			currentPlayer.switchUsedPlayer();
			// The channel is copied into the player's own Channel object, so later calls compare
			// URLs and ids against what is actually playing.
			currentPlayer.channel.copyFrom(channel);
			status = currentPlayer.play();
		}

		// A switch is carried out by the handler, so this call returns without showing the loading
		// view itself.
		if (status == 4) {
			handler.sendEmptyMessage(MSG_SWITCH_CHANNEL);
			return;
		}

		// Any other result from the player's play shows the loading view and restarts the start handshake.
		if (status != 3) {
			/*
			 * 需要播放的情况下
			 */
			if (loadingView != null) {
				// The loading view is added again for each start and given the channel before
				// show; clearing sentStart lets the next handshake post MSG_STOP_LOADING_VIEW.
				this.addView(loadingView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				loadingView.channel = channel;
				loadingView.show();
				sentStart = false;
			}
			/*
			 * 启动视图
			 */
			showVideo();
		}
	}

	/**
	 * Returns true only when a playing player was stopped. In both branches the views are removed
	 * and the window is restored. The not-playing branch writes savedVolume back, and the playing
	 * branch does so while the loading view mutes the stream.
	 */
	private boolean stopPlayback() {
		boolean ret = false;
		if ((player == null) || (!player.isPlaying())) {
			AudioManager audioManager = (AudioManager) getContext()
					.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
					AudioManager.FLAG_PLAY_SOUND);
			ret = false;
			// Overlays are removed before hiding, so the next start adds them to this view again.
			this.removeVideoViews();
			hideVideo();
		} else {
			// Stopped while the loading view still mutes the prepared video: the volume comes back too.
			if (videoPrepared && !loadingShown)
				((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(
						AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
			this.player.stopPlayback();
			ret = true;
			this.removeVideoViews();
			hideVideo();
		}
		return ret;
	}

	/*
	 * UI相关函数
	 */
	// 删除视频
	private void removeVideoViews() {
		// Only overlays are removed and playerContainer stays. The audio cover is checked for this
		// parent because it can exist without having been added.
		if (this.loadingView != null)
			this.removeView(this.loadingView);
		if (this.mediaCtrlView != null)
			this.removeView(this.mediaCtrlView);
		if ((this.audioCover != null) && (this.audioCover.getParent() == this))
			this.removeView(this.audioCover);
		if (this.floatingHtmlView != null)
			this.removeView(this.floatingHtmlView);
		if (this.adImageView != null)
			this.removeView(this.adImageView);
	}
	// 显示视频
	public final void showVideo() {
		// Without an activity only visibility changes. With one, the window goes full screen,
		// keeps the screen on, may lay out beyond the screen edges, and is locked to landscape.
		if (activity != null) {
			WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			activity.getWindow().setAttributes(attrs);

			// 尽可能屏幕全部被播放媒体的内容占据
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		this.setVisibility(View.VISIBLE);
	}

	// 隐藏视频
	private void hideVideo() {
		// Undoes showVideo's window flags. Orientation returns to portrait only if the view was
		// built in portrait; otherwise the landscape request stays.
		if (activity != null) {
			WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			activity.getWindow().setAttributes(attrs);
			activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		this.setVisibility(View.GONE);
	}
	//adImageView广告相册的参数
	private AdImageView adImageView;

	/**
	 * Implemented by progressListener, which the player receives as urlCallback; the value 100
	 * makes the channel play again.
	 */
	public interface ProgressListener {
		abstract public void onProgress(int progress);
	}

	/*
	 * 公开属性
	 */
	public void setMediaCtrlView(ViewGroup mediaCtrlView, RelativeLayout.LayoutParams params) {
		// Only stored here; the controller is added at the next finished start or popup close.
		this.mediaCtrlView = mediaCtrlView;
		mediaCtrlParams = params;
	}

	/**
	 * The old content view is removed only when it is a different view still attached to the
	 * container; the new one is just stored with its params.
	 */
	public void setLoadingCtrlView(ViewGroup loadingCtrlView, RelativeLayout.LayoutParams params) {
		if (this.loadingView != null) {
			LoadingContainer container = this.loadingView;
			// 替换旧的加载控制视图
			if ((container.contentView != null) && (container.contentView != loadingCtrlView)
					&& (container.contentView.getParent() == container))
				container.removeView(container.contentView);
			container.contentView = loadingCtrlView;
			container.contentParams = params;
		}
	}

	/**
	 * Receives only info code 100 with progress as extra; errorForwarder handles every other code
	 * itself.
	 */
	public void setOnErrorListener(MediaPlayerProxy.OnInfoListener onErrorListener) {
		this.errorListener = onErrorListener;
	}

	/**
	 * Called after the loading view is gone, not at the moment the player reports prepared.
	 */
	public void setOnPreparedListener(
			MediaPlayerProxy.OnPreparedListener onPreparedListener) {
		this.preparedListener = onPreparedListener;
	}

	public void setOnBufferListener(
			MediaPlayerProxy.OnBufferListener onBufferListener) {
		this.bufferListener = onBufferListener;
	}

	private boolean isAdPopupShowing() {
		// False when no popup has been created yet.
		return (this.adPopup == null) ? false : this.adPopup.isShowing();
	}
	private LoadingView.TimeOutListener timeoutListener = new LoadingView.TimeOutListener() {
		// A timed-out loading view counts as shown. If the player is not ready, the sender is kept
		// visible; otherwise MSG_STOP_LOADING_VIEW is posted once per start, as in onAdComplete.
		public final void onTimeOut(LoadingView sender) {
			GalmevelVideoView.this.loadingShown = true;
			if (!videoPrepared) {
				sender.setVisibility(View.VISIBLE);
				return;
			}
			if (!sentStart)
				GalmevelVideoView.this.handler.sendEmptyMessage(MSG_STOP_LOADING_VIEW);
			GalmevelVideoView.this.sentStart = true;
		}
	};
}
