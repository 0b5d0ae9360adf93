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
	 * changing the list.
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
					return copy;
				}
			}
		}
		return null;
	}
}
