/*
 * Registers the device for push notifications. configure reads the endpoint, app id, request
 * queue, service type, storage and context from a map and, outside preview mode, calls start.
 * start checks Play Services and loads the stored registration id, which is dropped if it was
 * saved under another app version. It then either fetches a new GCM token or posts the
 * registration. A token received through onRegistrationIdReceived is stored and posted. Each
 * registration post is guarded by isConfigured, and start needs the storage set by configure.
 * registerTopics posts the installation id and topic list as JSON.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.selbelix.engine.EngineMode;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.general.NetworkConnectionReceiver;
import com.selbelix.engine.push.PushService;
import com.selbelix.engine.push.providers.NotificationsProvider;
import com.selbelix.engine.core.providers.NetworkRequestProvider;
import com.selbelix.engine.core.providers.PersistentStorageProvider;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.wix.touch.visualizer.R;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushRegistrar implements NotificationsProvider, PushService
{
	/**
	 * Lazily created singleton; getInstance is synchronized, so concurrent first calls create only
	 * one instance.
	 */
	static private PushRegistrar instance=null;

	GoogleCloudMessaging gcm;

	private NetworkRequestProvider requestQueue;

	private String endpointUrl;			// endpoint url
	private String appServiceType;		// the app service type
	private String appId;				// the app id

	String senderId;					// GCM sender Id given by Google
	String registrationId;				// the registration fetched from Google

	PersistentStorageProvider persistentStore;
	/**
	 * While true, isConfigured returns false, so no registration request is sent.
	 */
	boolean tokenRefreshing;


	class EndpointConfig
	{
		public String name;
		public String value;
	}


	public static synchronized PushRegistrar getInstance()
	{
		if (instance == null)
			instance = new PushRegistrar();

		return instance;
	}

	void onRegistrationIdReceived(final Context context, final String registrationId)
	{
		// Stored in the field first, because isConfigured requires a non-empty registrationId.
		this.registrationId = registrationId;

		// save the registration ID for future reference
		saveRegistration(context, registrationId);

		// send the registration once everything is configured
		if (isConfigured())
			sendRegistrationRequest();
	}

	private void sendRegistrationRequest()
	{
		// e.g. appId "a1" and type "t" give
		// /registrations?app-instance-id=a1&version=1.0.0&app-service-type=t, which is appended to
		// endpointUrl.
		String path = "/registrations?app-instance-id=" + appId + "&version=1.0.0&app-service-type=" + appServiceType;

		String fullUrl = endpointUrl + path;

		// send request
		RegistrationRequestTask pushRequestTask = new RegistrationRequestTask(this, fullUrl);

		pushRequestTask.execute(null, null, null);
	}


	private void fetchGcmToken(Context context)
	{
		// get the GCM registration id
		TokenFetchTask tokenTask = new TokenFetchTask(this, context);

		tokenTask.execute(null, null, null);
	}

	final void onTokenError(final Context context, final String error)
	{
		Log.e("PlayServicesHelper", "Failed to get token, error: " + error);
	}

	private static int getAppVersionCode(Context context)
	{
		// The -1 default is never returned, because a missing package is rethrown as a
		// RuntimeException.
		int versionCode = -1;

		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not get package name: " + e);
		}

		return versionCode;
	}

	private void saveRegistration(Context context, String registrationId)
	{
		int appVersionCode = getAppVersionCode(context);

		// The id and the app version are stored together in shared scope so loadRegistrationId can
		// reject ids saved by a different build.
		persistentStore.put(registrationId, "GcmRegistrationId", String.class, PersistentStorageProvider.StorageScope.Shared);
		persistentStore.put(appVersionCode, "GcmRegIdAppVersion", Integer.class, PersistentStorageProvider.StorageScope.Shared);

		Log.i("PlayServicesHelper", "Saving GCM registration Id for app version: " + appVersionCode);
	}

	private boolean isConfigured()
	{
		// All four strings must be non-empty (null counts as empty) and no token refresh may be
		// running; appServiceType is not part of the check.
		return !TextUtils.isEmpty(endpointUrl) &&
				!TextUtils.isEmpty(appId) &&
				!TextUtils.isEmpty(registrationId) &&
				!TextUtils.isEmpty(senderId) &&
				!tokenRefreshing;
	}

	private String loadRegistrationId(Context context)
	{
		String registrationId = (String)persistentStore.get("GcmRegistrationId", String.class, PersistentStorageProvider.StorageScope.Shared);

		if (TextUtils.isEmpty(registrationId))
		{
			Log.i("PlayServicesHelper", "GCM Registration not found.");
			// An empty string, not null, tells start that no usable id exists.
			registrationId = "";
		}
		else
		{
			Integer registeredVer = (Integer)persistentStore.get("GcmRegIdAppVersion", Integer.class, PersistentStorageProvider.StorageScope.Shared);
			int currentVer = getAppVersionCode(context);

			// e.g. a stored version of 12 against a current version of 13 clears the id, so start
			// fetches a fresh token.
			if (registeredVer != currentVer)
			{
				Log.i("PlayServicesHelper", "App version changed.");
				registrationId = "";
			}
		}

		return registrationId;
	}

	public void start(Context context)
	{
		if (isPlayServicesAvailable(context, false))
		{
			// get the GCM
			gcm = GoogleCloudMessaging.getInstance(context);

			registrationId = loadRegistrationId(context);

			if (TextUtils.isEmpty(registrationId))
			{
				// retrieve a token for the GCM
				fetchGcmToken(context);
			}
			else
			{
				if (isConfigured())
					sendRegistrationRequest();
			}
		}
		else
		{
			Log.i("PlayServicesHelper", "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't and the error is recoverable, optionally display the error dialog.
	 */
	public boolean isPlayServicesAvailable(Context context, boolean supportApp)
	{
		// A status of 0 is the Play Services success code.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

		boolean available = true;

		// 0 means the services are available
		if (status != 0)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(status) && supportApp)
			{
				// The error dialog is shown over the current activity only when supportApp is true
				// and the error is user-recoverable; the result is false either way.
				GooglePlayServicesUtil.getErrorDialog(status, AppDelegate.getInstance().getCurrentActivity(), 9000).show();
			}
			else
			{
				Log.i("PlayServicesHelper", "GooglePlayServices is not supported. errorCode: " + status);
			}

			available = false;
		}

		return available;
	}

	@Override
	public void onConnectionChanged(final NetworkConnectionReceiver.ConnectionState connection)
	{
	}

	@Override
	public void onOfflineChanged(boolean isOffline)
	{
		// offline events are ignored
	}

	@Override
	public void registerTopics(final List<String> topics)
	{
		// send request
		String path = "/topics?app-instance-id=" + appId + "&version=1.0.0&app-service-type=" + appServiceType;

		String fullUrl = endpointUrl + path;

		// Nothing is sent without a stored installation id, which is read from the same shared
		// scope as the GCM id.
		String installationId = (String)persistentStore.get("MnsInstallationId", String.class, PersistentStorageProvider.StorageScope.Shared);

		if (installationId != null)
		{
			try
			{
				JSONObject body = new JSONObject();

				body.put("installationId", installationId);

				JSONArray apps = new JSONArray();

				// Each topic becomes one element of the apps array; e.g. ["news","sport"] gives
				// {"installationId":…,"apps":["news","sport"]}.
				for (String topic : topics)
					apps.put(topic);

				body.put("apps", apps);

				// Volley sends this as a POST because a body is supplied; the error listener keeps
				// the url and body for its log.
				JsonObjectRequest request = new JsonObjectRequest(fullUrl, body, new TopicsSuccessListener(this), new TopicsErrorListener(this, fullUrl, body));

				requestQueue.addToQueue(request);
			}
			catch (JSONException je)
			{
			}
		}
	}

	@Override
	public void configure(Map<String, Object> configInfo)
	{
		// Saved before it is overwritten, so a change of app id can be detected below.
		String oldAppId = appId;

		endpointUrl = (String)configInfo.get("endpoint-url");

		appId = (String)configInfo.get("app-id");

		requestQueue = (NetworkRequestProvider)configInfo.get("request-queue-provider");

		appServiceType = (String)configInfo.get("app-service-type");

		// get the persistent storage instance
		persistentStore = (PersistentStorageProvider)configInfo.get("notifications-persistent-provider");

		// the google API sender Id
		Context context = (Context)configInfo.get("context");

		// The map must hold a context, since the sender id comes from the app's string resources.
		senderId = context.getString(R.string.google_api_project_number);

		// In preview mode only the fields are updated; nothing is sent or started.
		if (!EngineMode.isPreview())
		{
			// if the app instance id changed and we've already got a registration to the old id
			if (oldAppId == null || !oldAppId.equals(appId))
			{
				// Posts at once with the new app id when a registration id is already held; start
				// may then post again.
				if (isConfigured())
					sendRegistrationRequest();
			}

			start(context);
		}
	}
}
