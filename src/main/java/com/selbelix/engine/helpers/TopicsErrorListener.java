/*
 * Volley error callback for topic registration: logs the error with the URL and JSON body captured
 * when the request was built, without retrying.
 */
package com.selbelix.engine.helpers;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

class TopicsErrorListener implements Response.ErrorListener
{
    final PushRegistrar owner ;
    final String url ;
    final JSONObject body ;
    TopicsErrorListener(PushRegistrar aOwner, String aUrl, JSONObject aBody)
    {
        owner = aOwner ;
        url = aUrl ;
        body = aBody ;
    }

    @Override
    public void onErrorResponse(final VolleyError error)
    {
        Log.e("PushNotifications", "Topics request failure! " + error + ", url=" + url + ", post body=" + body);
    }
}
