package unnamed;

public class TitleAdItem {
	public String title;
	public String linkUrl;
}
