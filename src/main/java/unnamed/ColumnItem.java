package unnamed;

public class ColumnItem {
	public int id;
	public String imageUrl;
}
