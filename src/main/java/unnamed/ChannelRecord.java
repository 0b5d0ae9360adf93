package unnamed;

/**
 * A channel's play information (price and the plays left), loaded from the cache or the SDK's
 * server and stored with AdCache.saveChannelInfo.
 */
public class ChannelRecord {
	public int id;
	public int price;
	public int count;
	public long version;

	public ChannelRecord() {
	}
}
