/*
 * The constructor copies the owner's registrationId. doInBackground, off the main thread, posts it
 * as JSON and reads back installationId. onPostExecute, back on the main thread, saves a non-null
 * result in the owner's shared persistent store. Any IO or JSON failure is logged and ends as
 * null, so nothing is stored.
 */
package com.selbelix.engine.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.selbelix.engine.core.providers.PersistentStorageProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the owner's registration id to the url in the background and stores the installation id
 * that the endpoint answers under "MnsInstallationId".
 */
class RegistrationRequestTask extends AsyncTask<Void, Void, String>
{
    final PushRegistrar owner ;
    final String url ;
    final String registrationId ;
    RegistrationRequestTask(PushRegistrar aOwner, String aUrl)
    {
        owner = aOwner ;
        url = aUrl ;
        // The id is read once here, so setting the owner's registrationId later does not change
        // what an already created task sends.
        registrationId = aOwner.registrationId ;
    }
    @Override
    protected String doInBackground(final Void... params)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection() ;
            connection.setRequestMethod("POST") ;
            connection.setDoOutput(true) ;
            connection.setRequestProperty("Content-Type", "application/json") ;
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(new JSONObject().put("registrationId", registrationId).toString().getBytes("UTF-8")) ;
            }
            // Any status other than 200 becomes an IOException, so it takes the same log-and-null
            // path as a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("status " + connection.getResponseCode()) ;
            ByteArrayOutputStream answer = new ByteArrayOutputStream() ;
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[4096] ;
                // The loop reads until the stream ends. The bytes are decoded as UTF-8 only once
                // the whole body is collected, so a multi-byte character split across two buffers
                // stays intact.
                for (int n; (n = in.read(buffer)) > 0; )
                    answer.write(buffer, 0, n) ;
            }
            return new JSONObject(answer.toString("UTF-8")).getString("installationId") ;
        }
        catch (final IOException | JSONException e)
        {
            Log.e("PushNotifications", "Registration request failure! " + e + ", url=" + url) ;
            return null ;
        }
    }
    @Override
    protected void onPostExecute(final String installationId)
    {
        if (installationId != null)
            owner.persistentStore.put(installationId, "MnsInstallationId", String.class, PersistentStorageProvider.StorageScope.Shared) ;
    }
}
