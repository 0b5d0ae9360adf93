// Stand-in for the sign-in service's account list: one provider client for each type 1..5
// (type 1 is the mobile-operator one).
package unnamed;

public final class AccountManager {
	private static final AccountManager instance = new AccountManager();
	private final Weibo[] weibos = { new MobileAuthWeibo(), new Weibo(2), new Weibo(3), new Weibo(4), new Weibo(5) };

	public static AccountManager getInstance() {
		return instance;
	}

	/** The provider client of type 1..5. */
	public Weibo getWeibo(int type) {
		return weibos[type - 1];
	}
}
