/*
 * Creates an account or logs in against the server, either by email and password or with a
 * Facebook user. configureEmail() or configureFacebook() builds the JSON body and chooses the
 * endpoint. Both add referrer, device identifiers, build, locale, country and app version, so
 * getContext() must already return a context when they run. doInBackground() PUTs that body on the
 * 12 s fast connection, saves the returned user when the status is one of the three OK values, and
 * reports to the delegate. Timing and outcome go to GFlurryAgent, and every failure is caught
 * here, so the base class does not retry.
 */
package com.purplebrain.giftiz.network.requests;

import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.model.GraphUser;
import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.network.URLUtil;
import com.purplebrain.giftiz.proxy.ReferrerProxy;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.bean.User;
import com.purplebrain.giftiz.receiver.GiftizConnectivityReceiver;
import com.purplebrain.giftiz.util.CountryHelper;
import com.purplebrain.giftiz.util.DeviceUuidHelper;
import com.purplebrain.giftiz.util.GFlurryAgent;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountOrLoginRequest extends GenericRequest {

	/**
	 * Value of the "status" field in a 200 reply; only the three *_OK values lead to a user being
	 * saved.
	 */
	public static enum CreateAccountStatus {
		CREATE_ACCOUNT_OK, EXISTING_EMAIL_LOGIN_OK, EXISTING_FACEBOOK_LOGIN_OK, EXISTING_EMAIL_LOGIN_KO, EXISTING_FACEBOOK_LOGIN_KO, UNEXISTING_EMAIL, INVALID_EMAIL, INVALID_PASSWORD
	}

	/**
	 * A 403 goes to didReceiveForbiddenResponse(); any other non-200 code and any exception go to
	 * didFinishWithError().
	 */
	public interface CreateAccountOrLoginDelegate {
		void didReceiveResponse(CreateAccountStatus createAccountStatus);

		void didFinishWithError();

		void didReceiveForbiddenResponse();
	}

	/**
	 * Set by whichever configure method ran last; it picks the Facebook or email endpoint.
	 */
	private boolean isFacebook;
	private CreateAccountOrLoginDelegate answerDelegate;
	/**
	 * JSON body built by a configure method; if building it threw JSONException, the field keeps
	 * its earlier value.
	 */
	private String requestContent;

	@Override
	protected boolean isLowPriorityRequest() {
		return false;
	}

	@Override
	protected void doInBackground() throws IOException, JSONException {
		// Start time for the Duration reported by either log method.
		long before = System.currentTimeMillis();
		HttpURLConnection urlConnection = null;
		try {
			if (isFacebook) {
				urlConnection = createFastPutConnection(URLUtil.getUserCreateOrLoginFacebookResource(), requestContent);
			} else {
				urlConnection = createFastPutConnection(URLUtil.getUserCreateOrLoginEmailResource(), requestContent);
			}

			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HTTP_OK) {
				JSONObject jsonOut = new JSONObject(getResponseAsString(urlConnection));
				// getString() throws if "status" is absent and valueOf() throws for an unknown
				// name; both cases end in the catch below.
				CreateAccountStatus createAccountStatus = CreateAccountStatus.valueOf(jsonOut.getString("status"));
				if (CreateAccountStatus.CREATE_ACCOUNT_OK.equals(createAccountStatus)
						|| CreateAccountStatus.EXISTING_EMAIL_LOGIN_OK.equals(createAccountStatus)
						|| CreateAccountStatus.EXISTING_FACEBOOK_LOGIN_OK.equals(createAccountStatus)) {
					// activateUser runs before the delegate callback, so the user is already saved
					// when the delegate hears of success.
					activateUser(jsonOut);
				}
				// Other statuses, such as INVALID_PASSWORD, skip activateUser but are still logged
				// as a success and passed on.
				logFlurrySuccess(before);
				answerDelegate.didReceiveResponse(createAccountStatus);
			} else if (responseCode == HTTP_FORBIDDEN) {
				answerDelegate.didReceiveForbiddenResponse();
			} else {
				answerDelegate.didFinishWithError();
			}
		} catch (Exception e) {
			logFlurryTimeout(before, e);
			answerDelegate.didFinishWithError();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Every key is required: a missing one makes its getter throw JSONException, so the user is
	 * not saved and the delegate gets didFinishWithError().
	 */
	private void activateUser(JSONObject jsonOut) throws JSONException {
		User user = new User();
		user.setId(jsonOut.getLong("i"));
		user.setEmail(jsonOut.getString("e"));
		user.setUserDisplayName(jsonOut.getString("udn"));
		user.setSharedKey(jsonOut.getString("sk"));
		user.setGiftiz(jsonOut.getInt("g"));
		user.setInAppPurchaseMade(jsonOut.getInt("ia"));
		user.setRealizedOfferwallOffers(jsonOut.getInt("rspo"));
		user.setXp(jsonOut.getLong("x"));
		user.setSentPartnerId(jsonOut.getLong("spi"));
		user.setgCode(jsonOut.getString("gco"));
		user.setHasGodfather(jsonOut.getBoolean("hg"));
		user.setGodsonCount(jsonOut.getInt("goco"));
		UserProxy.saveCreatedUserInPreferences(getContext(), user);
	}

	/**
	 * Selects the email endpoint and puts the email, password and isLogin flag into the body
	 * alongside the shared device fields.
	 */
	public void configureEmail(String email, String password, boolean isLogin) {
		isFacebook = false;
		try {
			JSONObject jsonIn = new JSONObject();
			jsonIn.put("email", email);
			jsonIn.put("password", password);
			jsonIn.put("isLogin", isLogin);
			addGenericInfoToRequestContent(jsonIn);
			requestContent = jsonIn.toString();
		} catch (JSONException e) {
		}
	}

	/**
	 * Name, id, link and username come from GraphUser getters, while email and gender are read as
	 * raw properties.
	 */
	public void configureFacebook(GraphUser user) {
		isFacebook = true;
		try {
			JSONObject jsonIn = new JSONObject();
			jsonIn.put("fb_id", user.getId());
			jsonIn.put("fb_name", user.getName());
			jsonIn.put("fb_first_name", user.getFirstName());
			jsonIn.put("fb_last_name", user.getLastName());
			jsonIn.put("fb_link", user.getLink());
			jsonIn.put("fb_username", user.getUsername());
			jsonIn.put("fb_email", user.getProperty("email"));
			jsonIn.put("fb_gender", user.getProperty("gender"));
			addGenericInfoToRequestContent(jsonIn);
			requestContent = jsonIn.toString();
		} catch (JSONException e) {
		}
	}

	/**
	 * Build values describe the running device, and the language comes from the current
	 * configuration locale.
	 */
	private void addGenericInfoToRequestContent(JSONObject jsonIn) throws JSONException {
		jsonIn.put("referrer", ReferrerProxy.getReferrer(getContext()));
		jsonIn.put("deviceUuid", DeviceUuidHelper.getDeviceUUID(getContext()));
		jsonIn.put("androidId", DeviceUuidHelper.getAndroidId(getContext()));
		jsonIn.put("googleAid", DeviceUuidHelper.getGoogleAdvertisingId(getContext()));
		jsonIn.put("imei", DeviceUuidHelper.getIMEI(getContext()));
		jsonIn.put("imsi", DeviceUuidHelper.getIMSI(getContext()));
		jsonIn.put("simSerial", DeviceUuidHelper.getSimSerial(getContext()));
		jsonIn.put("wifiMac", DeviceUuidHelper.getWifiMac(getContext()));
		jsonIn.put("androidSerial", DeviceUuidHelper.getAndroidSerial(getContext()));
		jsonIn.put("brand", Build.BRAND);
		jsonIn.put("manufacturer", Build.MANUFACTURER);
		jsonIn.put("model", Build.MODEL);
		jsonIn.put("release", Build.VERSION.RELEASE);
		jsonIn.put("language", getContext().getResources().getConfiguration().locale.getLanguage());
		jsonIn.put("country", CountryHelper.getCountryISO(getContext()));
		// Stays "unknown" when the package manager cannot find this package.
		String appVersionCode = "unknown";
		try {
			appVersionCode = String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		jsonIn.put("appVersion", appVersionCode);

	}

	public void setAnswerDelegate(CreateAccountOrLoginDelegate answerDelegate) {
		this.answerDelegate = answerDelegate;
	}

	private void logFlurrySuccess(long before) {
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("Type", "CreateAccountOrLogin");
		requestParams.put("Result", "Success");
		// The cast applies before the division, giving whole seconds rounded down: 4500 ms gives
		// 4.
		requestParams.put("Duration", String.valueOf((int) (System.currentTimeMillis() - before) / 1000));
		GFlurryAgent.logEvent("Request", requestParams);

		Map<String, String> networkParams = new HashMap<String, String>();
		// A second event splits the same outcome by whether GiftizConnectivityReceiver reports a
		// fast connection.
		if (GiftizConnectivityReceiver.isConnectedFast(getContext())) {
			networkParams.put("Result", "Success-Fast");
		} else {
			networkParams.put("Result", "Success-Slow");
		}
		GFlurryAgent.logEvent("Request_CreateAccountOrLogin", networkParams);
	}

	private void logFlurryTimeout(long before, Exception e) {
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("Type", "CreateAccountOrLogin");
		requestParams.put("Result", "TimeOut");
		requestParams.put("Duration", String.valueOf((int) (System.currentTimeMillis() - before) / 1000));
		GFlurryAgent.logEvent("Request", requestParams);

		Map<String, String> networkParams = new HashMap<String, String>();
		if (GiftizConnectivityReceiver.isConnectedFast(getContext())) {
			networkParams.put("Result", "TimeOut-Fast");
		} else {
			networkParams.put("Result", "TimeOut-Slow");
		}
		networkParams.put("Exception", e.getClass().getSimpleName());
		networkParams.put("ExceptionMessage", getShortStackTrace(e));
		GFlurryAgent.logEvent("Request_CreateAccountOrLogin", networkParams);
	}

	/**
	 * Caps the printed stack trace at its first 254 characters; shorter traces are returned whole.
	 */
	public static String getShortStackTrace(Throwable aThrowable) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		String stack = result.toString();
		if (stack.length() < 254) {
			return stack;
		} else {
			return stack.substring(0, 254);
		}

	}

}
