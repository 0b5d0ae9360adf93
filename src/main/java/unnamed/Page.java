package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class Page {
	static HashMap contexts = new HashMap();
	private MMBridge api;
	private String[] tags = null;
	private AdState adConfig = null;
	private String contextName;
	private String contextGuid;
	private Intent intent;
	private ArrayList placeHolders;

	/**
	 * @param name a full context name (containing a dot) or a context guid
	 */
	public Page(String name) {
		if (name != null && name.indexOf(".") > 0)
			contextName = name;
		else
			contextGuid = name;

		placeHolders = new ArrayList();
	}

	/**
	 * Gets the name of the context
	 * 
	 * @return name
	 */
	public final String getName() {
		return contextName != null ? contextName : contextGuid;
	}

	/**
	 * Gets the tags associated with the context
	 * 
	 * @return tags
	 */
	public final String[] getTags() {
		return tags;
	}

	/**
	 * Gets the number of placeholders associated with the context
	 * 
	 * @return placeholder count
	 */
	private int getPlaceHolderCount() {
		log("GetPlaceHolderCount called");

		return placeHolders.size();
	}

	/**
	 * Gets the placeholder associated with the context
	 * 
	 * @return placeholder
	 */
	private AdSession getPlaceHolder() {
		log("GetPlaceHolder called");
		return (AdSession) placeHolders.get(0);
	}

	/**
	 * Removes all the placeholders associated with the context
	 */
	final void removeAllPlaceHolders() {
		log("RemoveAllPlaceHolders called");

		while (getPlaceHolderCount() > 0) {
			log("RemovePlaceHolder called");

			AdSession placeHolder = getPlaceHolder();
			placeHolder.log("RenmoveAdFromLayout");
			try {
				placeHolder.updateCount++;
				placeHolder.attached = false;
				placeHolder.container.removeView(placeHolder.view);
			} catch (Exception exception) {
				AdSession.logError(exception);
			}

			placeHolder.page = null;
			placeHolders.remove(0);
		}
	}

	/**
	 * Adds a placeholder for fulfilling an ad to the context
	 * 
	 * @param session
	 */
	public final void addPlaceHolder(AdSession session) {
		log("AddPlaceHolder called");

		session.page = this;
		if (!placeHolders.contains(session))
			placeHolders.add(session);
	}

	/**
	 * Gets the MMBridge api
	 * 
	 * @return api
	 */
	public final MMBridge getApi() {
		return api;
	}

	/**
	 * Sets the api host
	 * 
	 * @param api
	 */
	final void setApi(MMBridge api) {
		this.api = api;
	}

	/**
	 * Gets the ad configuration
	 * 
	 * @return ad configuration
	 */
	public final AdState getAdConfig() {
		return adConfig;
	}

	/**
	 * Gets the current intent
	 * 
	 * @return intent
	 */
	public final Intent getIntent() {
		return intent;
	}

	public final String createUrl(String requestType) {
		log("CreateUrl called");

		return api == null ? "" : new StringBuilder(String.valueOf(api
				.createUrl(requestType))).append(
				contextName == null ? "" : "&contextFullName="
						+ URLEncoder.encode(contextName)).append(
				contextGuid == null ? "" : "&contextGuid="
						+ URLEncoder.encode(contextGuid)).toString();
	}

	/**
	 * Sends a page view request to the server
	 */
	public final void sendPageViewRequest(Context context) {
		log("SendPageViewRequest called");

		if (!contexts.containsKey(getName())
				|| contexts.get(getName()) != context) {
			contexts.put(getName(), context);

			Thread requestThread = new Thread() {
				@Override
				public final void run() {
					log("PageViewRequestThread called");

					try {
						String pageViewRequestUrl = createUrl("PageViewRequest");
						log("requestUrl=" + pageViewRequestUrl);
						HttpGet pageViewRequestGet = new HttpGet(pageViewRequestUrl);
						pageViewRequestGet.addHeader("mmbridge_api_version",
								"MMBridgeAndroidAPI / 1.2");
						HttpClient pageViewRequestClient = new DefaultHttpClient();
						HttpResponse pageViewRequestResponse = pageViewRequestClient
								.execute(pageViewRequestGet);
						HttpEntity pageViewRequestEntity = pageViewRequestResponse
								.getEntity();

						InputStream inputStream = pageViewRequestEntity
								.getContent();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(inputStream));
						String line = reader.readLine();
						
						String result = "";
						while (line != null) {
							result = new StringBuilder(String.valueOf(result))
									.append(line).toString();
							line = reader.readLine();
						}

						log("PageViewRequestThread result: " + result);
					} catch (Exception exception) {
						try {
							Log.e("MMPage", new StringBuilder(String.valueOf("Page view request error:")).append(
									"\n").append(
									exception.getMessage() == null ? exception
											.toString() : exception
											.getMessage()).toString());
						} catch (Exception ex) {
						}
					}
				}
			};
			requestThread.start();
		}
	}

	/**
	 * Displays a debug message
	 * 
	 * @param message
	 */
	private void log(String message) {
		try {
			if (api.isDebug())
				Log.d("MMPage", message);
		} catch (Exception exception) {

		}
	}
}
