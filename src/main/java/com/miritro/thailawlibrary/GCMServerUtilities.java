/*
 * Static helpers that send the device's GCM registration id to the server's add and remove
 * endpoints, then reconcile the locally stored registration state once the server answers.
 * register and unregister only start an asynchronous POST and report through the listener. The
 * listener is expected to pass the response body to finishRegistration, which updates the
 * GCMUtilities shared preferences.
 */
package com.miritro.thailawlibrary;

import android.content.Context;
import android.content.SharedPreferences;

import com.miritro.rest.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class GCMServerUtilities {
	
	/**
	 * Returns true as soon as the request is started; success or failure arrives later through
	 * listener.
	 */
	static boolean register(Context context, String regId, RestClient.OnRequestFinishListener listener) {
	    // Sends the registration id returned by GCM to the server.
        RestClient restClient = new RestClient(GCMUtilities.SERVER_URL+"/add_registration_id");
        restClient.addHeader("Authorization", "Bearer YOUR_API_TOKEN");
        restClient.addParam("reg_id", regId);
        restClient.setOnRequestFinishListener(listener);
        restClient.execute(RestClient.RequestMethod.POST);

        return true;
	}
	
	static boolean unregister(Context context, String regId, RestClient.OnRequestFinishListener listener) {
		RestClient restClient = new RestClient(GCMUtilities.SERVER_URL+"/remove_registration_id");
        restClient.addHeader("Authorization", "Bearer YOUR_API_TOKEN");
        restClient.addParam("reg_id", regId);
        restClient.setOnRequestFinishListener(listener);
        restClient.execute(RestClient.RequestMethod.POST);
        
        return true;
	}
	
	/**
	 * Returns true only for a JSON body whose result is success; a stored id not yet marked sent
	 * is then marked sent, and a missing id still marked sent has the flag cleared. Other
	 * combinations are left as they are. A missing result key or unparsable body throws
	 * JSONException, which is caught, so false is returned.
	 */
	static boolean finishRegistration(Context context, String response) {
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.getString("result").equals("success")) {
				SharedPreferences sharedPreferences = context.getSharedPreferences(GCMUtilities.SHARED_PREF, Context.MODE_PRIVATE);
				String regId = sharedPreferences.getString(GCMUtilities.REGISTRATION_ID, null);
				boolean sendToServer = sharedPreferences.getBoolean(GCMUtilities.SEND_TO_SERVER, false);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (regId != null && !sendToServer) {
					editor.putBoolean(GCMUtilities.SEND_TO_SERVER, true);
					editor.commit();
				} else if (regId == null && sendToServer) {
					editor.remove(GCMUtilities.REGISTRATION_ID);
					editor.putBoolean(GCMUtilities.SEND_TO_SERVER, false);
					editor.commit();
				}
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

}
