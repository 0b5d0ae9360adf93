package unnamed;

/**
 * The floating ad shown over playback. frequencyCount shows are allowed per frequencyPeriod
 * seconds; a count of 0 means no limit.
 */
public class AdFloatingItem {
	public String fileName;
	public String imageUrl;
	public String statisticsUrl;
	public String iconUrl;
	public String thirdApi;
	public String thirdStatistics;
	public String thirdClick;
	public String location;
	public String params;
	public String content;
	public String baseUrl;
	public String linkUrl;
	public String reportUrl;
	public long expireTime;
	public int channelId;
	public int sourceType;
	public int frequencyCount;
	public long frequencyPeriod;
}
