package com.miritro.thailawlibrary;

import android.content.Context;
import android.content.Intent;

public final class GCMUtilities {

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMThaiLawLibrary";

    static final String DISPLAY_MESSAGE_ACTION = "com.miritro.thailawlibrary.DISPLAY_MESSAGE";

    static final String EXTRA_MESSAGE = "message";
    
    /**
     * Base URL of the GCM registration server.
     */
    static final String SERVER_URL = "http://server.example:8000/gcm";

    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    public static final String SHARED_PREF = "GCM_SHARED_PREF";
    public static final String REGISTRATION_ID = "GCM_REGISTRATION_ID";
    public static final String SEND_TO_SERVER = "GCM_SEND_TO_SERVER";
    
    static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
    
}
