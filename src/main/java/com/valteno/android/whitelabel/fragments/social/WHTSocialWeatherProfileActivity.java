/*
 * Lets the user edit an email address and name, prefilled from WDTPrefs, and either saves them and
 * closes or saves them and returns them to the calling activity as a result. onCreate creates the
 * service connection and calls initViews, which fills both fields and sets profileComplete.
 * onCreateOptionsMenu then uses that flag to choose between the submit and done menus. Done or the
 * up arrow only saves and finishes, while submit also builds the result Intent. The service
 * connection is bound in onStart and unbound in onStop, and the terms link opens
 * WHTTermsConditionsDialog.
 */
package com.valteno.android.whitelabel.fragments.social;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;

public class WHTSocialWeatherProfileActivity extends AppCompatActivity {

    /**
     * These two keys serve as both the WDTPrefs keys and the result extra keys, so a caller can
     * read the returned values under the same names that deserializeEmail and deserializeName use.
     */
    public static final String KEY_EMAIL_ADDRESS = "emailAddress";
    public static final String KEY_NAME = "name";

    private WDTApplicationStateServiceConnection serviceConnection;
    private TextView emailAddressView;
    private TextView nameView;
    /**
     * Set only in initViews from the stored values, not from later edits, so the menu choice
     * reflects what was saved when the activity was created.
     */
    private boolean profileComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        serviceConnection = new WDTApplicationStateServiceConnection();

        initViews();
    }

    private void initViews() {
        // Grab stored fields and check to see if all fields have been entered
        emailAddressView = (TextView) findViewById(R.id.emailAddressField);
        nameView = (TextView) findViewById(R.id.nameField);
        String email = deserializeEmail();
        String name = deserializeName();
        emailAddressView.setText(email);
        nameView.setText(name);
        // For example, a stored email with no stored name gives false whenever
        // WDTStringUtils.isValid rejects the missing name, so the done menu and up arrow are shown
        // instead of submit.
        profileComplete = WDTStringUtils.isValid(email) && WDTStringUtils.isValid(name);

        View termsLink = findViewById(R.id.buttonTerms);
        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                WHTTermsConditionsDialog termsConditionsDialog = WHTTermsConditionsDialog.newInstance();
                termsConditionsDialog.show(fm, WHTTermsConditionsDialog.TAG);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If profile has been previously completed, use submit. Otherwise, use done
        int menuRes = profileComplete ? R.menu.actionbar_profile_submit : R.menu.actionbar_profile_done;

        // Show home as arrow if we're still in the process of completing the profile
        if (!profileComplete) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        getMenuInflater().inflate(menuRes, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Done and up both save whatever is in the two fields, valid or not, and finish
            // without calling setResult, so the caller receives RESULT_CANCELED and no extras.
            case R.id.actionDone:
                // Fall through ...
            case android.R.id.home:
                saveEmailAddress();
                finish();
                break;
            case R.id.actionSubmit:
                submitProfile();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound in onStart and released in onStop so the binding lasts only while the activity is
        // visible; each start is matched by one stop.
        serviceConnection.bindToService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        serviceConnection.unbindFromService(this);
    }

    private void submitProfile() {
        boolean emailValid = isEmailValid();
        boolean nameValid = isNameValid();

        Intent intent = new Intent();
        // Extras are only attached when the email is valid, so a caller that gets RESULT_CANCELED
        // from submit finds no extras in the Intent. An invalid email also means nothing is saved
        // to WDTPrefs.
        Bundle bundle = emailValid ? new Bundle() : null;
        if (bundle != null) {
            if (emailValid) {
                // Save email address and send back in result
                saveEmailAddress();
                bundle.putString(KEY_EMAIL_ADDRESS, getEmailAddress());
            }

            // The name is optional in the result: with a valid email but an invalid name, the
            // bundle holds only the email key, although both fields were already saved.
            if (nameValid) {
                // Send back name in result
                bundle.putString(KEY_NAME, getName());
            }

            intent.putExtras(bundle);
        }

        // Return the result to the calling activity
        setResult(emailValid ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

    private String getEmailAddress() {
        return emailAddressView.getText().toString();
    }

    private String getName() {
        return nameView.getText().toString();
    }

    private boolean isEmailValid() {
        String email = getEmailAddress();
        return WDTStringUtils.isValid(email);
    }

    private boolean isNameValid() {
        String name = getName();
        return WDTStringUtils.isValid(name);
    }

    private void saveEmailAddress() {
        // Written under the keys deserializeEmail and deserializeName read.
        WDTPrefs.setStringForKey(getEmailAddress(), KEY_EMAIL_ADDRESS);
        WDTPrefs.setStringForKey(getName(), KEY_NAME);
        WDTPrefs.synchronize();
    }

    /**
     * Static so other classes can read the saved email without an instance of this activity; it
     * returns whatever WDTPrefs gives for a key that was never written.
     */
    public static String deserializeEmail() {
        return WDTPrefs.stringForKey(KEY_EMAIL_ADDRESS);
    }

    public static String deserializeName() {
        return WDTPrefs.stringForKey(KEY_NAME);
    }

}
