/*
 * A plain holder for an int id and an imageUrl string.
 */
package unnamed;

public class RecommendTagItem {
	public int id;
	public String imageUrl;
}
