/*
 * A plain holder for a single linkUrl string.
 */
package unnamed;

public class TitleAdItem {
	public String linkUrl;
}
