/*
 * Keeps the push registration id in the shared preferences that MainActivity checks, and reports
 * each change to the server through GCMServerUtilities. A registration stores the id and an
 * unregistration removes it. Both clear SEND_TO_SERVER before the server call. Both use the same
 * listener, which hands the server's reply to GCMServerUtilities.finishRegistration. Incoming
 * messages go to GCMUtilities.displayMessage.
 */
package com.miritro.thailawlibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.miritro.rest.RestClient;

/**
 * Called by the GCM client library: keeps the registration id, tells the shop server of it, and
 * shows the messages that arrive.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        // The sender id is handed to the library base class.
        super(GCMUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // commit writes synchronously, so the id is stored before the server request starts and
        // stays stored even if that request fails.
        preferences(context).edit().putString(GCMUtilities.REGISTRATION_ID, registrationId)
                .putBoolean(GCMUtilities.SEND_TO_SERVER, false).commit();
        GCMServerUtilities.register(context, registrationId, finishRegistration(context));
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // With the id removed, MainActivity asks for a new registration on its next start.
        preferences(context).edit().remove(GCMUtilities.REGISTRATION_ID)
                .putBoolean(GCMUtilities.SEND_TO_SERVER, false).commit();
        GCMServerUtilities.unregister(context, registrationId, finishRegistration(context));
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        GCMUtilities.displayMessage(context, intent.getStringExtra(GCMUtilities.EXTRA_MESSAGE));
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(GCMUtilities.TAG, "GCM error: " + errorId);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(GCMUtilities.SHARED_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Any HTTP status, errors included, reaches finishRegistration with the response body. Only a
     * request that got no answer (an IOException) is logged.
     */
    private static RestClient.OnRequestFinishListener finishRegistration(final Context context) {
        return new RestClient.OnRequestFinishListener() {
            @Override
            public void onRequestFinish(RestClient.RequestMethod method, int responseCode, String message, String response) {
                GCMServerUtilities.finishRegistration(context, response);
            }

            @Override
            public void onRequestFinishWithError() {
                Log.e(GCMUtilities.TAG, "the registration server did not answer");
            }
        };
    }
}
