package unnamed;

/**
 * The text that comes with a share preview image.
 */
public class PreviewImage {
	public String title;
	public String text;

	public PreviewImage() {
	}
}
