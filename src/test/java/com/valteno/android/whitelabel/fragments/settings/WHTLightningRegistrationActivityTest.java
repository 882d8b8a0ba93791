/*
 * Robolectric test for the lightning registration activity. An address that fails validation must
 * raise an Invalid e-mail dialog, keep the activity open and store nothing. The EULA button must
 * start the EULA activity, which, built from that same intent, shows non-empty terms. A valid
 * address must be stored in the preferences and finish the activity with RESULT_OK.
 */
package com.valteno.android.whitelabel.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.prefs.WHTPrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WHTLightningRegistrationActivityTest {

    @Test
    public void refusesAnInvalidEmailStoresAValidOneAndOpensTheEula() throws Exception {
        WHTLightningRegistrationActivity registration = Robolectric.buildActivity(WHTLightningRegistrationActivity.class).setup().get();
        EditText email = registration.findViewById(R.id.email);

        email.setText("not an address");
        registration.findViewById(R.id.registerButton).performClick();
        // Runs pending main-looper work so the dialog is showing before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid e-mail", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(registration.isFinishing());
        assertNull(WHTPrefsHelper.lightningRegistrationEmail());

        registration.findViewById(R.id.eulaButton).performClick();
        Intent opened = shadowOf(registration).getNextStartedActivity();
        assertEquals(WHTLightningEulaActivity.class.getName(), opened.getComponent().getClassName());
        // Building the EULA activity from the captured intent runs it with whatever extras the
        // registration screen put there.
        WHTLightningEulaActivity eula = Robolectric.buildActivity(WHTLightningEulaActivity.class, opened).setup().get();
        assertTrue(((TextView) eula.findViewById(R.id.termsOfUseText)).getText().length() > 0);

        email.setText("me@weather.example");
        // No idle is needed here: the address is stored and the activity is finished within the
        // click itself.
        registration.findViewById(R.id.registerButton).performClick();
        assertEquals("me@weather.example", WHTPrefsHelper.lightningRegistrationEmail());
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        assertTrue(registration.isFinishing());
    }
}
