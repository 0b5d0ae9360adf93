package galmevel.types;

/**
 * The host's settings for the SDK, handed to GalmevelEnvironment.setUp.
 */
public class SDKConf {
	/** The host's token for the SDK's servers. */
	public String mAppToken;
	/** Whether the VOD play view shows the favourite icon. */
	public boolean mShowFavIconInVODPlayView;
	/** Language of the SDK's texts, e.g. "zh". */
	public String mLanguage;
	/** Interval in ms at which the loading ad's visibility is checked. */
	public long monitorInterval = 1000;
}
