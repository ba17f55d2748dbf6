package com.selbelix.engine.helpers;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Gets the GCM token for the owner's sender id in the background and hands it, or the error, to
 * the owner; the owner's tokenRefreshing is set while it runs.
 */
class TokenFetchTask extends AsyncTask<Void, Void, String>
{
    final PushRegistrar owner ;
    final Context context ;
    String error ;
    TokenFetchTask(PushRegistrar aOwner, Context aContext)
    {
        owner = aOwner ;
        context = aContext ;
    }
    @Override
    protected void onPreExecute()
    {
        owner.tokenRefreshing = true ;
    }
    @Override
    protected String doInBackground(final Void... params)
    {
        try
        {
            return owner.gcm.register(owner.senderId) ;
        }
        catch (final IOException e)
        {
            error = e.getMessage() ;
            return null ;
        }
    }
    @Override
    protected void onPostExecute(final String token)
    {
        owner.tokenRefreshing = false ;
        if (token != null)
            owner.onRegistrationIdReceived(context, token) ;
        else
            owner.onTokenError(context, error) ;
    }
}
