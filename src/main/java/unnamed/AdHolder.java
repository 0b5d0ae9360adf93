package unnamed;

/**
 * What an ad session belongs to: the place that asked for the ad, with its bridge to the ad server.
 */
public interface AdHolder {
	MMBridge getBridge();
}
