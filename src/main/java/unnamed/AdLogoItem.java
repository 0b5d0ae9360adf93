package unnamed;

public class AdLogoItem {
	public String fileName;
	public String imageUrl;
	public String linkUrl;
}
