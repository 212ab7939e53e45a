/*
 * Drives the whole app under Robolectric the way a user would. Each test starts at StartScreen,
 * answers the consent dialog and builds KeypadActivity from the intent that answer started. It
 * then taps keys, bottom-row buttons and dialog items and reads back texts, enabled states and the
 * intents started. Keys are found by label and the bottom-row buttons by position, and enter
 * clears the typed code before typing a new one. The expected texts depend on the rows of the
 * bundled airline data.
 */
package com.quadavio.airline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/*
 * Each job run as a user would: from StartScreen, through the keypad that it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class KeypadAppTest {

    /**
     * Kept so a test can pause, resume, send a new intent to or recreate the same activity.
     */
    private ActivityController<KeypadActivity> controller;
    private KeypadActivity activity;

    /** Starts the app, answers the consent question with the given button and opens the keypad. */
    private void start(int consentButton) {
        StartScreen startScreen = Robolectric.setupActivity(StartScreen.class);
        // start relies on the consent dialog being up, since no answer is stored when a test
        // begins.
        ShadowAlertDialog.getLatestAlertDialog().getButton(consentButton).performClick();
        controller = Robolectric.buildActivity(KeypadActivity.class,
                shadowOf(startScreen).getNextStartedActivity()).setup();
        activity = controller.get();
        // Empties the queue, so a later read of the next started activity sees only what the
        // action under test started.
        shadowOf(activity).clearNextStartedActivities();
    }

    private void start() {
        // The negative button is the non-personalised answer.
        start(AlertDialog.BUTTON_NEGATIVE);
    }

    private ViewGroup keypadRows() {
        return (ViewGroup) activity.findViewById(R.id.keypad_rows);
    }

    /**
     * Searches every row and throws instead of returning null, so a missing label fails the test
     * with that label in the message.
     */
    private View key(String label) {
        for (int i = 0; i < keypadRows().getChildCount(); i++) {
            TableRow row = (TableRow) keypadRows().getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View key = row.getChildAt(j);
                if (key instanceof Button && label.equals(((Button) key).getText().toString())) {
                    return key;
                }
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** Web site, Wikipedia, map and delete: children 1 to 4 of the last row. */
    private View bottomKey(int index) {
        return ((ViewGroup) keypadRows().getChildAt(keypadRows().getChildCount() - 1)).getChildAt(index);
    }

    /** Deletes what is typed, then taps the keys of the code. */
    private void enter(String code) {
        // Delete stays enabled while any character is typed, so pressing it until it is disabled
        // empties the field whatever was there: three presses for "DLH".
        while (bottomKey(4).isEnabled()) {
            bottomKey(4).performClick();
        }
        for (char c : code.toCharArray()) {
            key(String.valueOf(c)).performClick();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent clickForIntent(View button) {
        button.performClick();
        // Null when the click started nothing, for example when it opened a choice dialog instead.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent chooseForIntent(int item) {
        // The item index counts from 0 in the dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startAsksForConsentOnceThenShowsTheKeys() {
        start();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof KeypadFragment);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < keypadRows().getChildCount(); i++) {
            TableRow row = (TableRow) keypadRows().getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof Button) {
                    labels.append(((Button) row.getChildAt(j)).getText());
                }
            }
        }
        // Labels are read row by row, so this checks both which keys exist and their order: digits
        // first, then letters.
        assertEquals("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ", labels.toString());

        // with the answer stored, the next start asks nothing
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        StartScreen again = Robolectric.setupActivity(StartScreen.class);
        // The same dialog object as before shows that the second start opened no new one.
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(KeypadActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keysLeadOnlyTowardsStoredCodesAndDeleteRemovesOne() {
        start();
        // Before typing, only keys that begin some stored code are enabled: D and 3 do, Z and 1 do
        // not.
        assertTrue(key("D").isEnabled());
        assertTrue(key("3").isEnabled());
        assertFalse(key("Z").isEnabled());
        assertFalse(key("1").isEnabled());
        assertFalse(bottomKey(4).isEnabled());

        enter("DL");
        assertEquals("DL", text(R.id.workingEditText));
        // After "DL", H stays enabled because DLH is stored, and A is disabled because no code
        // starts with DLA.
        assertTrue(key("H").isEnabled());
        assertFalse(key("A").isEnabled());
        assertTrue(bottomKey(4).isEnabled());

        bottomKey(4).performClick();
        assertEquals("D", text(R.id.workingEditText));
        // Back at "D", A is enabled again because some code starts with DA.
        assertTrue(key("A").isEnabled());
        bottomKey(4).performClick();
        assertEquals("", text(R.id.workingEditText));
        assertFalse(bottomKey(4).isEnabled());
    }

    @Test
    public void codeShowsItsAirlineSharedCodeTheListPrefixNothing() {
        start();
        enter("U2");
        // A complete code held by one row shows that row's name, country, ICAO code, IATA code and
        // callsign.
        assertEquals("easyJet\nCountry: United Kingdom\nICAO: EZY\nIATA: U2\nCallsign: EASY",
                text(R.id.selectedTextView).trim());

        enter("PA");
        // A code held by several rows lists them sorted by name, each as "» name (ICAO)".
        assertEquals("Ambiguous:\n» Airblue (ABQ) \n» Pan Am (PAA)", text(R.id.selectedTextView));

        bottomKey(4).performClick();
        // "P" is only a prefix, so the empty text shows and the web, Wikipedia and map buttons are
        // all disabled.
        assertEquals(activity.getString(R.string.empty_text), text(R.id.selectedTextView));
        for (int i = 1; i <= 3; i++) {
            assertFalse(bottomKey(i).isEnabled());
        }
    }

    @Test
    public void linkButtonsFollowTheFieldsOfTheMatch() {
        start();
        enter("PAA");    // no web site
        // With one match, each button is enabled only when that row has the field it uses.
        assertFalse(bottomKey(1).isEnabled());
        assertTrue(bottomKey(2).isEnabled());
        enter("ABQ");
        assertTrue(bottomKey(1).isEnabled());
        assertFalse(bottomKey(2).isEnabled());   // no Wikipedia link
        assertTrue(bottomKey(3).isEnabled());
        enter("TWB");
        assertFalse(bottomKey(3).isEnabled());   // no position
    }

    @Test
    public void linkButtonsOpenWebSiteWikipediaAndMap() {
        start();
        enter("LH");
        Intent web = clickForIntent(bottomKey(1));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The web site button opens the stored site with ACTION_VIEW.
        assertEquals("https://www.lufthansa.com", web.getDataString());
        assertEquals("https://en.wikipedia.org/wiki/Lufthansa", clickForIntent(bottomKey(2)).getDataString());
        // The map URL is built from the name and country joined by "+NEAR+", then the latitude and
        // longitude as "loc=lat+lng", then "z=14".
        assertEquals("https://maps.google.com/maps?q=Lufthansa+NEAR+Germany&loc=50.9413+6.9583&z=14",
                clickForIntent(bottomKey(3)).getDataString());
    }

    @Test
    public void sharedCodeOffersAChoiceWhereSeveralMatchesHaveTheLink() {
        start();
        enter("TW");
        // When two matches have the link, the click starts nothing and shows a choice titled
        // Wikipedia, and item 1 is the second match by name.
        assertNull(clickForIntent(bottomKey(2)));
        assertEquals("Wikipedia", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("https://en.wikipedia.org/wiki/Trans_World_Airlines", chooseForIntent(1).getDataString());

        enter("PA");
        assertNull(clickForIntent(bottomKey(3)));
        // Spaces inside the name and country become %20, the separators stay "+", and a negative
        // longitude keeps its minus sign.
        assertEquals("https://maps.google.com/maps?q=Pan%20Am+NEAR+United%20States&loc=40.7531+-73.9764&z=14",
                chooseForIntent(1).getDataString());
    }

    @Test
    public void oneUsableMatchOfASharedCodeOpensThatMatch() {
        start();
        enter("PA");     // Airblue, first by name, has no Wikipedia link
        // When only one match has the field, no choice is offered and the button opens that match
        // at once.
        assertEquals("https://en.wikipedia.org/wiki/Pan_Am", clickForIntent(bottomKey(2)).getDataString());

        enter("TW");     // T'way Air, first by name, has no position
        assertEquals("https://maps.google.com/maps?q=Trans%20World%20Airlines+NEAR+United%20States&loc=39.0847+-94.5864&z=14",
                clickForIntent(bottomKey(3)).getDataString());
    }

    @Test
    public void searchListsAirlinesByNameAndHidesTheKeypadWhileFocused() {
        start();
        SearchView searchView = (SearchView) activity.findViewById(R.id.search);
        assertTrue(searchView.requestFocus());
        // While the search view has focus, the keypad rows and the share button are hidden.
        assertEquals(View.GONE, keypadRows().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.share_button).getVisibility());

        // Pause, new intent and resume run onNewIntent and then onPostResume, where the stored
        // query is shown.
        controller.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "AIRLINES")).resume();
        assertEquals("» American Airlines (AAL) \n» Austrian Airlines (AUA) \n» Japan Airlines (JAL) \n» Sichuan Airlines (CSC) \n"
                + "» Singapore Airlines (SIA) \n» Trans World Airlines (TWA) \n» Turkish Airlines (THY) \n"
                + "» United Airlines (UAL)", text(R.id.selectedTextView));
        // The keypad is visible again once the result is shown.
        assertEquals(View.VISIBLE, keypadRows().getVisibility());

        controller.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zeppelin")).resume();
        // A query that matches no name shows the empty text.
        assertEquals(activity.getString(R.string.empty_text), text(R.id.selectedTextView));
    }

    @Test
    public void shareNamesOnlyACompleteCode() {
        start();
        enter("D");
        String general = "Airline Codes (free app) - https://app.sample-vendor.example/airline";
        Intent send = clickForIntent(activity.findViewById(R.id.share_button));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(general, send.getStringExtra(Intent.EXTRA_TEXT));
        enter("DLH");
        // A prefix shares only the general line, while a complete code is named in front of it.
        assertEquals("Flying with DLH! Confused? Look at " + general,
                clickForIntent(activity.findViewById(R.id.share_button)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutOffersAcknowledgementsPrivacyPolicyAndSettings() {
        start(AlertDialog.BUTTON_POSITIVE);
        activity.findViewById(R.id.about_button).performClick();
        // The about dialog offers three items: credits, the privacy policy, and a restart that
        // asks for consent again.
        assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        Intent about = chooseForIntent(0);
        // Built from the started intent so the credits layout can be read.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        TextView credits = (TextView) ((ViewGroup) aboutActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(credits.getText().toString().startsWith("Airline data: Wikipedia"));

        activity.findViewById(R.id.about_button).performClick();
        // Item 1 opens the privacy policy page.
        assertEquals("https://app.sample-vendor.example/privacy_policy.html", chooseForIntent(1).getDataString());

        activity.findViewById(R.id.about_button).performClick();
        Intent restart = chooseForIntent(2);
        assertEquals(StartScreen.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Item 2 resets consent to UNKNOWN, finishes the keypad and starts StartScreen.
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(activity).getConsentStatus());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Robolectric.buildActivity(StartScreen.class, restart).setup();
        // Because consent is UNKNOWN again, the restarted StartScreen shows a new dialog, not the
        // one from before.
        assertTrue(before != ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void adsAreNonPersonalisedUnlessConsentIsPersonalised() {
        start();
        // Advances the main looper by 8 seconds, so ad work posted with a delay up to that long
        // has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        AdView adView = (AdView) activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        // Non-personalised consent puts "npa" = "1" into the extras stored under the AdMobAdapter
        // key.
        assertEquals("1", adView.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        controller.pause();
        // Pausing hides the ad view.
        assertEquals(View.GONE, adView.getVisibility());

        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // After a switch to PERSONALIZED and a resume, the latest loaded request carries no extras
        // for that adapter.
        assertNull(adView.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void typedCodeIsKeptWhenTheScreenIsRecreated() {
        start();
        enter("LH");
        controller.recreate();
        // Recreation gives the controller a new instance, so the field is read again, and the
        // typed code and its result come back from saved state.
        activity = controller.get();
        assertEquals("LH", text(R.id.workingEditText));
        assertTrue(text(R.id.selectedTextView).contains("Lufthansa"));
    }
}
