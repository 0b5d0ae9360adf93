package unnamed;

/**
 * One stream source of a channel. level 1 marks the preferred stream.
 */
public class StreamInfo {
	public String url;
	public int level;
	public int type;
	public String name;

	public StreamInfo() {
	}

	final StreamInfo copy() {
		StreamInfo s = new StreamInfo();
		s.url = url;
		s.level = level;
		s.type = type;
		s.name = name;
		return s;
	}
}
