package unnamed;

public class AdCoupletItem {
	public String fileName1;
	public String fileName2;
	public String imageUrl1;
	public String imageUrl2;
}
