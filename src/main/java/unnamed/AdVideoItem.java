package unnamed;

public class AdVideoItem {
	public String fileName;
	public String videoUrl;
}
