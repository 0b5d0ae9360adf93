package unnamed;

/**
 * Reads the text block that follows a share preview image.
 */
public final class MicroVideoApi {

	private MicroVideoApi() {
	}

	/**
	 * The block is the text, then '#' and its length as 8 digits. The text's first line is the
	 * title and the rest its text, e.g. "Final\nTonight 20:00#00000020".
	 */
	public static PreviewImage parse(String block) {
		PreviewImage image = new PreviewImage();
		if (block == null)
			return image;
		int end = block.lastIndexOf('#');
		String text = end >= 0 ? block.substring(0, end) : block;
		int nl = text.indexOf('\n');
		if (nl >= 0) {
			image.title = text.substring(0, nl).trim();
			image.text = text.substring(nl + 1).trim();
		} else {
			image.text = text.trim();
		}
		return image;
	}
}
