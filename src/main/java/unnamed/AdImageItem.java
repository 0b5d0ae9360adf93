package unnamed;

public class AdImageItem {
	public String fileName;
	public String imageUrl;
}
