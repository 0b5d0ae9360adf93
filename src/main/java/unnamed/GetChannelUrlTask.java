/*
 * Runs off the UI thread to pick a stream from the channel's source list and store it on the
 * channel. The result code is then handed to the listener on the UI thread.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import galmevel.MediaPlay.GalmevelVideoView;

/**
 * Reloads a channel's stream URL from the SDK's server into channel.stream, then reports
 * MediaPlayerProxy.ERRORCODE_NORMAL, or ERRORCODE_NOURL when there is no stream.
 */
public final class GetChannelUrlTask extends AsyncTask<Void, Void, Integer> {
	private final Context context;
	private final Channel channel;
	private final GalmevelVideoView.ProgressListener listener;

	public GetChannelUrlTask(Context context, Channel channel, GalmevelVideoView.ProgressListener listener) {
		this.context = context;
		this.channel = channel;
		this.listener = listener;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (channel == null)
			return MediaPlayerProxy.ERRORCODE_NOURL;
		ChannelSourceList list = ChannelLoader.loadSources(channel);
		int len = list.streams.size();
		if (len == 0)
			return MediaPlayerProxy.ERRORCODE_NOURL;
		StreamInfo chosen = (StreamInfo) list.streams.get(0);
		// Takes the first stream with level 1, or else the first stream: levels [2, 1, 3] pick
		// index 1, and [2, 3] pick index 0.
		for (int n = 0; n < len; n++) {
			StreamInfo s = (StreamInfo) list.streams.get(n);
			if (s.level == 1) {
				chosen = s;
				break;
			}
		}
		// This check comes before any write, so a failing result leaves channel.stream and
		// shareImageUrl unchanged.
		if (chosen.url == null)
			return MediaPlayerProxy.ERRORCODE_NOURL;
		channel.stream = chosen;
		if (list.shareImageUrl != null)
			channel.shareImageUrl = list.shareImageUrl;
		return MediaPlayerProxy.ERRORCODE_NORMAL;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (listener != null)
			listener.onProgress(result);
	}
}
