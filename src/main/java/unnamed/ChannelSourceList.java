package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream sources of a channel, as ChannelLoader.loadSources returns them. streams is never
 * null; an empty list means no source was found.
 */
public class ChannelSourceList {
	public String shareImageUrl;
	/** The channel's type as a decimal number, or null. */
	public String type;
	public List streams = new ArrayList();

	public ChannelSourceList() {
	}
}
