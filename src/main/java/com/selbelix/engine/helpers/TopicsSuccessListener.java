/*
 * Volley success callback for topic registration that only logs success; it reads neither the
 * response nor its owner.
 */
package com.selbelix.engine.helpers;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONObject;

class TopicsSuccessListener implements Response.Listener<JSONObject>
{
    final PushRegistrar owner ;
    TopicsSuccessListener(PushRegistrar aOwner)
    {
        owner = aOwner ;
    }
    @Override
    public void onResponse(final JSONObject response)
    {
        Log.i("PushNotifications", "Topics request success!");
    }
}
