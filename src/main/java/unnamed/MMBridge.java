package unnamed;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * MMBridge The main mmbridge class
 * 
 */
public class MMBridge {
	static Context context;
	static Handler handler;
	private static String msisdn = null;
	private static String imei = null;
	private static String phoneNumber = null;
	private static String carrierId = null;
	private static String deviceUserAgent = null;
	private static String deviceBrandModel = null;
	private static String deviceOsVersion = null;
	private static String screenResolution = null;
	private static String cell = null;
	private static HashMap globalParams = new HashMap();
	private static HashMap serverParams = new HashMap();
	private static Object lock = new Object();

	private Intent intent;
	private boolean isTest = false;
	private boolean debug = false;
	private int timeout = 10000;

	private String userGeneratedId = null;
	private String geoLocation = null;
	private String wifiLocation = null;
	private String lastGeo = null;
	private String lastWifi = null;
	private AdState adConfig = null;
	LocationTracker geoTracker = null;
	LocationTracker networkTracker = null;

	private String serverIp;
	private ArrayList pages;

	/**
	 * Initiates a new mmbridge instance
	 * 
	 * @param serverIp
	 */
	public MMBridge(String serverIp) {
		Log.d("com.rlm.client.android",
				"VersionMMBridgeAndroidAPI / 1.2");
		this.serverIp = serverIp;
		pages = new ArrayList();

		if (!globalParams.containsKey(serverIp))
			globalParams.put(serverIp, new HashMap());

		if (!serverParams.containsKey(serverIp)) {
			serverParams.put(serverIp, new HashMap());

			Thread thread = new Thread() {
				@Override
				public final void run() {
					log("GetDynamicParams called");
					
					try {
						String requestUrl = "http://" + getServerIp() + "/XmlChannel/dynamic_parameters.txt";
						log("requestUrl=" + requestUrl);
						
						HttpGet requestGet = new HttpGet(requestUrl);
						requestGet.addHeader("mmbridge_api_version", "MMBridgeAndroidAPI / 1.2");
						
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse response = httpClient.execute(requestGet);
						HttpEntity entity = response.getEntity();

						InputStream inputStream = entity.getContent();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(inputStream));
						String line = reader.readLine();
						String result = "";
						while (line != null) {
							result = result + line;
							result = result + "\n";
							line = reader.readLine();
						}
						reader.close();
						inputStream.close();
						log("XmlChannel/dynamic_parameters.txt result: " + result);

						String[] splitResult = result.split("\\n");
						for (String dynamicParam : splitResult) {
							if (dynamicParam.indexOf("=") < 0)
								continue;
							String name = dynamicParam.substring(0,
									dynamicParam.indexOf("=")).trim();
							String dynamicValue = dynamicParam.substring(
									dynamicParam.indexOf("=") + 1,
									dynamicParam.length());

							if (!"".equals(getMsisdn()))
								dynamicValue = dynamicValue.replace(
										"${msisdn}", getMsisdn());

							if (!"".equals(getImei()))
								dynamicValue = dynamicValue.replace("${imei}",
										getImei());

							if (!"".equals(getPhoneNumber()))
								dynamicValue = dynamicValue.replace(
										"${phoneNumber}", getPhoneNumber());

							if (!"".equals(getGeo()))
								dynamicValue = dynamicValue.replace("${geo}",
										getGeo());

							if (!"".equals(getCarrierId()))
								dynamicValue = dynamicValue.replace(
										"${carrierId}", getCarrierId());

							// Inside a URL the user agent and model are encoded; elsewhere createUrl does it.
							boolean isUrl = dynamicValue.contains("http://")
									|| dynamicValue.contains("https://");
							if (!"".equals(getDeviceUserAgent()))
								dynamicValue = dynamicValue.replace(
										"${deviceUserAgent}",
										isUrl ? URLEncoder.encode(getDeviceUserAgent()) : getDeviceUserAgent());

							if (!"".equals(getDeviceBrandModel()))
								dynamicValue = dynamicValue.replace(
										"${deviceBrandModel}",
										isUrl ? URLEncoder.encode(getDeviceBrandModel()) : getDeviceBrandModel());

							if (!"".equals(getWifi()))
								dynamicValue = dynamicValue.replace("${wifi}",
										getWifi());

							if (!"".equals(getCell()))
								dynamicValue = dynamicValue.replace("${cell}",
										getCell());

							if (!"".equals(getMsisdn()))
								dynamicValue = dynamicValue
										.replace("${isTest}", URLEncoder
												.encode(Boolean.toString(isTest)));

							// Values that are URLs are resolved by fetching their content
							if (dynamicValue.contains("http://")
									|| dynamicValue.contains("https://")) {
								log(name + " = " + dynamicValue);
								
								try {
									String httpGetUrl = dynamicValue;
									
									HttpGet httpGet = new HttpGet(httpGetUrl);
									httpGet.addHeader("mmbridge_api_version", "MMBridgeAndroidAPI / 1.2");

									HttpClient client = new DefaultHttpClient();
									HttpResponse httpResponse = client.execute(httpGet);
									HttpEntity httpEntity = httpResponse.getEntity();

									InputStream httpInputStream = httpEntity.getContent();
									BufferedReader httpReader = new BufferedReader(new InputStreamReader(httpInputStream));
									String httpLine = httpReader.readLine();

									String httpResult = "";
									while (httpLine != null) {
										httpResult = httpResult + httpLine;
										httpResult = httpResult + "\n";
										httpLine = httpReader.readLine();
									}
									httpReader.close();
									httpInputStream.close();
									
									log(name + " = " + httpResult);

									if (httpResult != null
											&& httpResult.trim().length() > 0) {
										if (!applyParam(name, httpResult))
											storeServerParam(name, httpResult);
									}
								} catch (Exception exception) {
									logError("XmlChannel/dynamic_parameters.txt Error:", exception);
								}

							} else {
								if (!applyParam(name, dynamicValue))
									storeServerParam(name, dynamicValue);
							}
						}
					} catch (Exception exception) {
						logError("XmlChannel/dynamic_parameters.txt Error:",
								exception);
					}
				}
			};
			thread.start();
		}

		geoTracker = new LocationTracker(this, context, "geo");
		geoTracker.start();

		networkTracker = new LocationTracker(this, context,
				LocationManager.NETWORK_PROVIDER);
		networkTracker.start();

		new Timer().schedule(new TimerTask() {
			@Override
			public final void run() {
				if (geoTracker != null)
					geoTracker.stop();
				if (networkTracker != null)
					networkTracker.stop();

				this.cancel();
			}
		}, 60000, 1000);

		getDeviceUserAgent();
		getDeviceScreenResolution();
	}

	/**
	 * Gets the application context for the bridge
	 * 
	 * @return application context
	 */
	static Context getContext() {
		return context;
	}

	/**
	 * @return handler
	 */
	static Handler getHandler() {
		return handler;
	}

	/**
	 * 
	 * Gets a specific context for the bridge
	 * 
	 * @param name
	 * @return page
	 */
	public final Page getPage(String name) {
		log("CreatePage called");

		Page page = null;
		log("GetPage called");
		for (Iterator i = pages.iterator(); i.hasNext();) {
			Page it = (Page) i.next();
			if (it.getName().equals(name)) {
				page = it;
				break;
			}
		}

		if (page == null) {
			page = new Page(name);

			log("AddPage called");
			page.setApi(this);
			if (!pages.contains(page))
				pages.add(page);
		} else
			page.removeAllPlaceHolders();

		page.setApi(this);
		return page;
	}

	/**
	 * @return gets the server IP
	 */
	private String getServerIp() {
		log("GetDeliveryServerIp called");
		return serverIp;
	}

	/**
	 * @return get the debug state
	 */
	public final boolean isDebug() {
		return debug;
	}

	/**
	 * Turn on debug for the bridge
	 * 
	 * @param value
	 */
	public final void setDebug(boolean value) {
		log("SetDebug " + Boolean.toString(value) + " called");

		this.debug = value;
	}

	/**
	 * @return the timeout on the bridge
	 */
	public final int getTimeout() {
		return timeout;
	}

	/**
	 * @return the device user agent
	 */
	private String getDeviceUserAgent() {
		log("GetDeviceUserAgent called");

		synchronized (lock) {
			try {
				if (deviceUserAgent != null)
					return deviceUserAgent;

				handler.post(new Runnable() {
					@Override
					public final void run() {
						deviceUserAgent = new WebView(context).getSettings()
								.getUserAgentString();
					}
				});

			} catch (Exception exception) {
				logError("Device User Agent determination error:", exception);
			} finally {
				if (deviceUserAgent == null)
					deviceUserAgent = "";
			}
		}

		return deviceUserAgent;
	}

	/**
	 * Gets device Brand and model
	 * 
	 * @return device brand and model
	 */
	private String getDeviceBrandModel() {
		log("GetDeviceBrandModel called");

		if (deviceBrandModel != null)
			return deviceBrandModel;
		else {
			try {
				deviceBrandModel = new StringBuilder(
						String.valueOf(Build.MANUFACTURER.toUpperCase()))
						.append(".").append(Build.MODEL.toUpperCase())
						.toString();
			} catch (Exception exception) {
				logError("Device Brand & Model determination error:", exception);
			}

			if (deviceBrandModel == null)
				deviceBrandModel = "";

			return deviceBrandModel;
		}
	}

	/**
	 * Gets device Os and version
	 * 
	 * @return device os and version
	 */
	private String getDeviceOsVersion() {
		log("GetDeviceOsVersion called");

		if (deviceOsVersion != null)
			return deviceOsVersion;
		else {
			try {
				deviceOsVersion = "Android." + Build.VERSION.RELEASE;
			} catch (Exception exception) {
				logError("Device os & Version determination error:", exception);
			}

			if (deviceOsVersion == null)
				deviceOsVersion = "";

			return deviceOsVersion;
		}
	}

	/**
	 * Gets the screen resolution of the device
	 * 
	 * @return screen resolution
	 */
	public final String getDeviceScreenResolution() {
		log("GetDeviceScreenResolution called");

		if (screenResolution != null)
			return screenResolution;
		else {
			try {
				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay().getMetrics(metrics);

				int width = metrics.widthPixels;
				int height = metrics.heightPixels;

				if ("landscape".equals(getDeviceOrientation())) {
					width = metrics.heightPixels;
					height = metrics.widthPixels;
				}

				screenResolution = new StringBuilder(String.valueOf(width))
						.append("x").append(height).toString();
			} catch (Exception exception) {
				logError("Device Screen Resolution determination error:",
						exception);
			}

			if (screenResolution == null)
				screenResolution = "";

			return screenResolution;
		}
	}

	/**
	 * Gets the orientation of the device
	 * 
	 * @return orientation
	 */
	public final String getDeviceOrientation() {
		log("GetDeviceOrientation called");

		String orientation = null;

		try {
			Display display = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();

			orientation = display.getOrientation() == Surface.ROTATION_0
					|| display.getOrientation() == Surface.ROTATION_180 ? "portrait"
					: "landscape";
		} catch (Exception exception) {
			logError("Device Orientation determination error:", exception);
		}

		if (orientation == null)
			orientation = "";

		return orientation;
	}

	/**
	 * Gets the carrier id
	 * 
	 * @return carrier id
	 */
	private String getCarrierId() {
		log("GetCarrierId called");

		if (carrierId != null)
			return carrierId;
		else {
			try {
				carrierId = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getSimOperator();
			} catch (Exception exception) {
				logError("Carrier id determination error:", exception);
			}

			if (carrierId == null)
				carrierId = "";

			return carrierId;
		}
	}

	/**
	 * Gets the geo location
	 * 
	 * @return geo location
	 */
	private String getGeo() {
		log("GetGeo called");

		if (geoLocation != null)
			return geoLocation;
		else {
			if (lastGeo == null) {
				try {
					Location location = ((LocationManager) context
							.getSystemService(Context.LOCATION_SERVICE))
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);

					lastGeo = new StringBuilder(String.valueOf(Double
							.toString(location.getLatitude()))).append(",")
							.append(Double.toString(location.getLongitude()))
							.toString();
				} catch (Exception exception) {
					logError("Last location :", exception);
					lastGeo = "";
				}
			}

			return lastGeo;
		}
	}

	/**
	 * Gets the wifi location
	 * 
	 * @return wifi location
	 */
	private String getWifi() {
		log("GetWifi called");

		if (wifiLocation != null)
			return wifiLocation;
		else {
			if (lastWifi == null) {
				try {
					Location location = ((LocationManager) context
							.getSystemService(Context.LOCATION_SERVICE))
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

					lastWifi = new StringBuilder(String.valueOf(Double
							.toString(location.getLatitude()))).append(",")
							.append(Double.toString(location.getLongitude()))
							.toString();
				} catch (Exception exception) {
					logError("Last location :", exception);
					lastWifi = "";
				}
			}

			return lastWifi;
		}
	}

	/**
	 * Gets the cell
	 * 
	 * @return cell
	 */
	private String getCell() {
		log("GetCell called");

		if (cell != null)
			return cell;
		else {
			try {
				cell = Integer
						.toString(((GsmCellLocation) ((TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE))
								.getCellLocation()).getCid());
			} catch (Exception exception) {
				logError("Carrier name determination error:", exception);
			}

			if (cell == null)
				cell = "";

			return cell;
		}
	}

	/**
	 * Gets the msisdn
	 * 
	 * @return msisdn
	 */
	private String getMsisdn() {
		log("GetMSISDN called");

		if (msisdn != null)
			return msisdn;
		else {
			try {
				Class clazz = Class.forName("android.os.SystemProperties");
				Method method = clazz.getMethod("get", new Class[] { String.class });
				Object[] values = new Object[1];
				values[0] = "ro.serialno";
				msisdn = (String) method.invoke(clazz, values);
			} catch (Exception exception) {
				logError("MSISDN determination error:", exception);
			}

			if (msisdn == null)
				msisdn = "";

			return msisdn;
		}
	}

	/**
	 * Gets the imei
	 * 
	 * @return imei
	 */
	private String getImei() {
		log("GetIMEI called");

		if (imei != null)
			return imei;
		else {
			try {
				imei = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();
			} catch (Exception exception) {
				logError("IMEI determination error:", exception);
			}

			if (imei == null)
				imei = "";

			return imei;
		}
	}

	/**
	 * Gets the phoneNumber
	 * 
	 * @return phoneNumber
	 */
	private String getPhoneNumber() {
		log("GetPhoneNumber called");

		if (phoneNumber != null)
			return phoneNumber;
		else {
			try {
				phoneNumber = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getLine1Number();
			} catch (Exception exception) {
				logError("Phone number determination error:", exception);
			}

			if (phoneNumber == null)
				phoneNumber = "";

			return phoneNumber;
		}
	}

	/**
	 * Gets the user generated id
	 * 
	 * @return user generated id
	 */
	private String getUserGeneratedId() {
		return userGeneratedId == null ? "" : userGeneratedId;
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
	 * Gets the intent
	 * 
	 * @return intent
	 */
	public final Intent getIntent() {
		return intent;
	}

	/**
	 * Gets the collection of global parameters
	 * 
	 * @return global parameters, or null if none exist for the server
	 */
	private HashMap getGlobalParams() {
		if (!globalParams.containsKey(serverIp))
			return null;

		return (HashMap) globalParams.get(serverIp);
	}

	/**
	 * Stores a server parameter
	 * 
	 * @param name
	 * @param value
	 */
	private void storeServerParam(String name, String value) {
		if (serverParams.containsKey(serverIp))
			((HashMap) serverParams.get(serverIp)).put(name, value);
	}

	/**
	 * Gets the collection of server parameters
	 * 
	 * @return server parameters, or null if none exist for the server
	 */
	private HashMap getServerParams() {
		if (!serverParams.containsKey(serverIp)) {
			return null;
		}

		return (HashMap) serverParams.get(serverIp);
	}

	final void onLocationUpdate(LocationTracker locationTracker) {
		log("Location update" + locationTracker.provider + " called");

		String location = "";
		if (!locationTracker.hasFix) {
			location = "";
		} else {
			location = new StringBuilder(String.valueOf(Double
					.toString(locationTracker.latitude))).append(",")
					.append(Double.toString(locationTracker.longitude))
					.toString();
		}

		if ("geo".equals(locationTracker.provider)) {
			if (geoLocation == null)
				geoLocation = location;
		} else {
			if (wifiLocation == null)
				wifiLocation = location;
		}

		locationTracker.stop();

		if (geoTracker == locationTracker)
			geoTracker = null;
		else
			networkTracker = null;
	}

	/**
	 * Creates the url that will be used for all requests
	 * 
	 * @param requestType
	 * @return url
	 */
	final String createUrl(String requestType) {
		log("CreateUrl called");

		String url = new StringBuilder("http://")
				.append(getServerIp())
				.append("/")
				.append("XmlChannel")
				.append("/")
				.append(requestType)
				.append("?")
				.append(
						"".equals(getMsisdn()) ? ""
								: "&msisdn=" + URLEncoder.encode(getMsisdn()))
				.append(
						"".equals(getImei()) ? "" : "&imei="
								+ URLEncoder.encode(getImei()))
				.append(
						"".equals(getPhoneNumber()) ? "" : "&phoneNumber="
								+ URLEncoder.encode(getPhoneNumber()))
				.append(
						"".equals(getCarrierId()) ? "" : "&carrierId="
								+ URLEncoder.encode(getCarrierId()))
				.append(
						"".equals(getDeviceUserAgent()) ? ""
								: "&deviceUserAgent="
										+ URLEncoder.encode(getDeviceUserAgent()))
				.append(
						"".equals(getDeviceBrandModel()) ? ""
								: "&deviceBrandModel="
										+ URLEncoder.encode(getDeviceBrandModel()))
				.append(
						"".equals(getDeviceOsVersion()) ? "" : "&deviceOsVersion="
								+ URLEncoder.encode(getDeviceOsVersion()))
				.append(
						"".equals(getDeviceScreenResolution()) ? ""
								: "&deviceScreenResolution="
										+ URLEncoder
												.encode(getDeviceScreenResolution()))
				.append(
						"".equals(getDeviceOrientation()) ? ""
								: "&deviceOrientation="
										+ URLEncoder.encode(getDeviceOrientation()))
				.append(
						"".equals(getGeo()) ? "" : "&geo="
								+ URLEncoder.encode(getGeo()))
				.append(
						"".equals(getWifi()) ? "" : "&wifi="
								+ URLEncoder.encode(getWifi()))
				.append(
						"".equals(getCell()) ? "" : "&cell="
								+ URLEncoder.encode(getCell()))
				.append("&isTest=").append(URLEncoder.encode(Boolean.toString(isTest)))
				.append(
						"".equals(getUserGeneratedId()) ? ""
								: "&userGeneratedId="
										+ URLEncoder.encode(getUserGeneratedId()))
				.toString();

		HashMap globalParams = getGlobalParams();
		if (globalParams != null)
			for (Iterator i = globalParams.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				url = new StringBuilder(String.valueOf(url))
						.append("&")
						.append(URLEncoder.encode(key))
						.append("=")
						.append(URLEncoder.encode((String) globalParams.get(key)))
						.toString();
			}

		HashMap serverParams = getServerParams();
		if (serverParams != null)
			for (Iterator i = serverParams.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				url = new StringBuilder(String.valueOf(url))
						.append("&")
						.append(URLEncoder.encode(key))
						.append("=")
						.append(URLEncoder.encode((String) serverParams.get(key)))
						.toString();
			}

		return url;
	}

	private boolean applyParam(String name, String value) {
		boolean applied = false;

		if ("msisdn".equals(name)) {
			msisdn = value;
			applied = true;
		} else if ("imei".equals(name)) {
			imei = value;
			applied = true;
		} else if ("phoneNumber".equals(name)) {
			phoneNumber = value;
			applied = true;
		} else if ("geo".equals(name)) {
			geoLocation = value;
			applied = true;
		} else if ("carrierId".equals(name)) {
			carrierId = value;
			applied = true;
		} else if ("deviceUserAgent".equals(name)) {
			deviceUserAgent = value;
			applied = true;
		} else if ("deviceBrandModel".equals(name)) {
			deviceBrandModel = value;
			applied = true;
		} else if ("wifi".equals(name)) {
			wifiLocation = value;
			applied = true;
		} else if ("cell".equals(name)) {
			cell = value;
			applied = true;
		} else if ("isTest".equals(name)) {
			isTest = Boolean.parseBoolean(value);
			applied = true;
		} else {
			HashMap globalParams = getGlobalParams();

			if (globalParams != null) {
				for (Iterator i = globalParams.keySet().iterator(); i.hasNext();) {
					String key = i.next().toString();
					if (key.equals(name)) {
						globalParams.put(key, value);
						applied = true;
						break;
					}
				}
			}

			HashMap serverParams = getServerParams();

			if (serverParams != null && !applied) {
				for (Iterator i = serverParams.keySet().iterator(); i.hasNext();) {
					String key = i.next().toString();
					if (key.equals(name)) {
						serverParams.put(key, value);
						applied = true;
						break;
					}
				}
			}
		}

		return applied;
	}

	/**
	 * Displays a debug message
	 * 
	 * @param message
	 */
	private void log(String message) {
		try {
			if (isDebug())
				Log.d("MMApp", message);
		} catch (Exception exception) {

		}
	}

	/**
	 * Displays an error messasge
	 * 
	 * @param message
	 * @param exception
	 */
	private static void logError(String message, Exception exception) {
		try {
			Log.e("MMApp", new StringBuilder(String.valueOf(message)).append(
					"\n").append(
					exception.getMessage() == null ? exception.toString()
							: exception.getMessage()).toString());
		} catch (Exception ex) {
		}
	}
}
