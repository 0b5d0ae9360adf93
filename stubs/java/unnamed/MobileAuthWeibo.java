// Stand-in for the sign-in service's mobile-operator provider (type 1): besides OAuth it names
// the SMS number to sign in by text message, as XML from the stub server.
package unnamed;

public class MobileAuthWeibo extends Weibo {
	MobileAuthWeibo() {
		super(1);
	}

	/** The XML with the number in <cmcc>, or null when the server has none. */
	public String getSmsNumberXml() {
		int[] status = new int[1];
		byte[] body = AdConfig.get(base() + "/sdk/oauth/smsnumber", status);
		if (status[0] != 200) {
			return null;
		}
		try {
			return new String(body, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return null;
		}
	}
}
