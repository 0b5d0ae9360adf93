package unnamed;

/**
 * An image ad with a click action: the in-play image ad, and the base of the loading ad (the
 * image cache's loading-ad slot takes either). Type "adimage_tel" dials (actionType 1) or opens
 * an SMS draft (actionType 2); any other type opens linkUrl in the ad popup. duration is how
 * many seconds the ad stays up.
 */
public class AdActionImageItem {
	public String fileName;
	public String imageUrl;
	public String type;
	public int actionType;
	public String phone;
	public String smsBody;
	public String linkUrl;
	public String reportUrl;
	public int duration;
}
