// Stand-in for afinal's FinalHttp (net.tsz.afinal), its HTTP client. This stand-in has only the
// file download the app calls: a resumable GET into a file, run on its own thread (HttpHandler).
package net.tsz.afinal;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import java.io.File;

public class FinalHttp {

	public HttpHandler<File> download(String url, String target, boolean isResume,
			AjaxCallBack<File> callBack) {
		HttpHandler<File> handler = new HttpHandler<File>(url, target, isResume, callBack);
		handler.start();
		return handler;
	}
}
