/*
 * Base activity that checks Google Play Services when created and on every resume, and on creation
 * starts the GCM registration service if no registration id is held yet. When services are missing
 * but the error is user-recoverable the standard error dialog is shown; otherwise the activity
 * logs and finishes.
 */
package com.renrerio.skills.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renrerio.skills.network.GCMRegistrationService;

public class GooglePlayActivity extends ActionBarActivity {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9001;
    public static final String TAG = GooglePlayActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (checkPlayServices()) {
            // Registration starts only when services are available and getHaveRegistrationId
            // reports none, so an existing id is not requested again.
            if ( ! GCMRegistrationService.Companion.getHaveRegistrationId() ) {
                startService(GCMRegistrationService.Companion.intent(this));
            }
        } else {
            Log.e(TAG, "No valid Google Play Services APK found. Panic o_O");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks on each resume because services may have been installed or updated meanwhile;
        // the returned flag is not used here.
        checkPlayServices();
    }

    protected boolean checkPlayServices() {
        boolean result = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            // False in both failing branches, including the recoverable one while the dialog is
            // still showing.
            result = false;
        }
        return result;
    }

}
