package unnamed;

/**
 * A channel of the SDK's channel list, or a single item handed to the player. type: 0 direct URL,
 * 1 live with a stream-source lookup, 2 audio (played in AudioActivity), 10 catch-up.
 */
public class Channel {
	public int id;
	public int did;
	public int cpId;
	public int price;
	public int type;
	public int fav;
	public int referrer;
	public int position;
	/** 1: the channel's ads come from the SDK's own store. */
	int mode;

	public long recordDuration;
	public long version;
	public long bVersion;
	public long sVersion;
	public long publishTime;
	public long loadingVersion;

	public String recordName;
	public String playbackUrl;
	public String videoList;
	public String name;
	public String cpName;
	public String epgDate;
	public String identify;
	public String imageUrl;
	public String smallImageUrl;
	public String bigImageUrl;
	public String bigImageFileName;
	public String shareImageUrl;
	public String shareInfo;
	public String loadingUrl;
	public String loadingImageName;
	public String loadingImageUrl;
	public String loadingImageTag;

	public boolean outer;

	/** The stream being played. Never null. */
	public StreamInfo stream = new StreamInfo();

	public Channel() {
	}

	public int getMode() {
		return mode;
	}

	public void copyFrom(Channel c) {
		id = c.id;
		did = c.did;
		cpId = c.cpId;
		price = c.price;
		type = c.type;
		fav = c.fav;
		referrer = c.referrer;
		position = c.position;
		mode = c.mode;
		recordDuration = c.recordDuration;
		version = c.version;
		bVersion = c.bVersion;
		sVersion = c.sVersion;
		publishTime = c.publishTime;
		loadingVersion = c.loadingVersion;
		recordName = c.recordName;
		playbackUrl = c.playbackUrl;
		videoList = c.videoList;
		name = c.name;
		cpName = c.cpName;
		epgDate = c.epgDate;
		identify = c.identify;
		imageUrl = c.imageUrl;
		smallImageUrl = c.smallImageUrl;
		bigImageUrl = c.bigImageUrl;
		bigImageFileName = c.bigImageFileName;
		shareImageUrl = c.shareImageUrl;
		shareInfo = c.shareInfo;
		loadingUrl = c.loadingUrl;
		loadingImageName = c.loadingImageName;
		loadingImageUrl = c.loadingImageUrl;
		loadingImageTag = c.loadingImageTag;
		outer = c.outer;
		stream = c.stream != null ? c.stream.copy() : new StreamInfo();
	}
}
