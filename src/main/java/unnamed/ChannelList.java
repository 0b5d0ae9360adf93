package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's channel list. items holds Channel objects.
 */
public class ChannelList {
	public List items = new ArrayList();

	public ChannelList() {
	}

	/**
	 * Returns a copy of the channel with this identity, or null. The copy can be changed without
	 * changing the list. It is marked outer: a channel named by its identity from outside, which
	 * the player looks up again (with a fresh stream) each time it starts.
	 */
	public Channel findByIdentity(String identify) {
		if (identify == null || items == null)
			return null;
		synchronized (this) {
			for (Object o : items) {
				Channel c = (Channel) o;
				if (identify.equals(c.identify)) {
					Channel copy = new Channel();
					copy.copyFrom(c);
					copy.outer = true;
					return copy;
				}
			}
		}
		return null;
	}
}
