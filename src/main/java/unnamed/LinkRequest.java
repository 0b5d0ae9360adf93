/*
 * Carries the link URL that LinkOpener.open checks and hands to another app.
 */
package unnamed;

public class LinkRequest {
	public String url;

	public LinkRequest(String url) {
		this.url = url;
	}
}
