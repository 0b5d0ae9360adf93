// Stand-in for afinal's AjaxCallBack (net.tsz.afinal.http), the callbacks of a FinalHttp request.
// The FinalHttp stand-in calls them on the main thread; onLoading at most once a second and once
// at the end.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, String strMsg) {
	}
}
