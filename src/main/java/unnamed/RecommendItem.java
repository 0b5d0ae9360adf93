/*
 * A plain holder pairing a Channel with a RecommendTagItem.
 */
package unnamed;

public class RecommendItem {
	public Channel channel;
	public RecommendTagItem tag;
}
