package unnamed;

/**
 * The loading-screen ad. content and baseUrl hold inline HTML shown in the popup instead of the
 * link.
 */
public class AdBannerItem extends AdActionImageItem {
	public String statisticsUrl;
	public String thirdApi;
	public String thirdStatistics;
	public String thirdClick;
	public String iconUrl;
	public String location;
	public String params;
	public String content;
	public String baseUrl;
	public int channelId;
	public long expireTime;
	public int position;
}
