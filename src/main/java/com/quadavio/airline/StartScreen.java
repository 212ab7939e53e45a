/*
 * Decides at launch whether the ad-consent question must be asked. The question is shown only when
 * the request comes from the EEA or an unknown location and no status is stored yet. The chosen
 * button stores PERSONALIZED or NON_PERSONALIZED in ConsentInformation. Both buttons and the
 * no-question path end in openKeypad, which starts KeypadActivity and finishes this screen.
 */
package com.quadavio.airline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/*
 * The launcher. Where the ad consent is still UNKNOWN for a request from the EEA or an unknown
 * location, it asks for it and stores the answer; then it opens the keypad.
 */
public class StartScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
        if (consentInformation.isRequestLocationInEeaOrUnknown()
                && consentInformation.getConsentStatus() == ConsentStatus.UNKNOWN) {
            // Not cancelable, so back or a tap outside cannot dismiss it, and the keypad opens
            // only after one of the two buttons.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.consent_question)
                    .setCancelable(false)
                    .setPositiveButton(R.string.consent_personalized, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Stored before the keypad opens, so the ad request made there already
                            // reads the answer.
                            consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                            openKeypad();
                        }
                    })
                    .setNegativeButton(R.string.consent_non_personalized, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                            openKeypad();
                        }
                    })
                    .show();
        } else {
            openKeypad();
        }
    }

    private void openKeypad() {
        startActivity(new Intent(this, KeypadActivity.class));
        // Finishing drops the launcher from the back stack, so back from the keypad does not
        // return here.
        finish();
    }
}
