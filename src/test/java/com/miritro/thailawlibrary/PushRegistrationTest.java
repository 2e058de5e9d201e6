/*
 * Runs the push-registration round trip against the shop server. MainActivity's first start sends
 * a registration intent to GCMIntentService, which the test delivers by hand; the stored
 * preferences and the shop's list of registration ids are then checked. A received message must
 * appear as a toast, a second start must ask for nothing, and an unregistration must clear both
 * the server's list and the preferences.
 */
package com.miritro.thailawlibrary;

import static com.miritro.thailawlibrary.TestSupport.app;
import static com.miritro.thailawlibrary.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest extends TestSupport.ShopTest {

    /** Plays Android's part: hands a started service its intent. */
    private static void deliver(Intent intent) {
        // Builds and creates the service, then calls its intent handling directly on the test
        // thread.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void theStartRegistersWithTheServerAndMessagesAreShown() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent registration = shadowOf(app()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        deliver(registration);
        SharedPreferences preferences = app().getSharedPreferences(GCMUtilities.SHARED_PREF, 0);
        // Waiting on SEND_TO_SERVER lets the server call finish before the stored id and the
        // shop's list are compared.
        waitFor("the server's answer", () -> preferences.getBoolean(GCMUtilities.SEND_TO_SERVER, false));
        String id = preferences.getString(GCMUtilities.REGISTRATION_ID, null);
        assertEquals(registration.getStringExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID), id);
        assertEquals(java.util.Collections.singletonList(id), shop.registrationIds());

        deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra(GCMUtilities.EXTRA_MESSAGE, "New: the land code"));
        waitFor("the message", () -> "New: the land code".equals(ShadowToast.getTextOfLatestToast()));

        // A second start asks for no new registration.
        Robolectric.buildActivity(MainActivity.class).setup();
        // With an id already saved from the first start, no registration service is queued this
        // time.
        assertNull(shadowOf(app()).getNextStartedService());

        deliver(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, id));
        waitFor("the removal", () -> shop.registrationIds().isEmpty());
        assertNull(preferences.getString(GCMUtilities.REGISTRATION_ID, null));
        assertFalse(preferences.getBoolean(GCMUtilities.SEND_TO_SERVER, true));
    }
}
