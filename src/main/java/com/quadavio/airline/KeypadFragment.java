/*
 * Drives an airport-code keypad. Each key press appends its label to the working code.
 * updateContent then uses the activity's TreeNode and the ORMLite Identvalue DAO to enable only
 * the keys that can still lead to a known code, to show the matching airports, and to enable the
 * external-link, Wikipedia and Google Maps buttons. Focusing the search view swaps the keypad and
 * ad out for search mode, and leaving it swaps them back. Ads load after a random delay and are
 * hidden on pause. The database helper is acquired lazily and released in onDestroy. updateContent
 * depends on the views that onCreateView sets up.
 */
package com.quadavio.airline;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/*
 * The KeypadFragment sets up the keypad View, which consists of:
 * - a search view
 * - a display area for the code typed by the user (workingEditText)
 * - a display area for the data of the selected airport (selectedTextView)
 * - a container component for the keypad rows (keypad_rows)
 *
 * It manages the interactions of the individual keypad buttons and the
 * link buttons of the bottom row, and shows or hides the ad view.
 */
public class KeypadFragment extends Fragment {

	private static final String TAG = "AirportPadFragment";

    private EditText mWorkingEditText;	// display which holds the working value
    private TextView mSelectedTextView;	// display which holds selected airport data
    /**
     * Minimum length of the working code. Delete does nothing at or below it, and the delete
     * button is disabled there. Because it is empty, any non-empty code can be shortened.
     */
    private final String baseCode = "";
    /**
     * Bundle key under which the working code is read back in onCreateView when saved state
     * exists.
     */
    private String STATE_WORKING_TEXT = "stateWorkingText";

    /**
     * Lazily filled by getHelper and released in onDestroy, so each fragment instance acquires the
     * OpenHelperManager helper at most once.
     */
    private DatabaseHelper databaseHelper = null;

    private LinearLayout mKeypadRows;
    private int bottomLines = 5;

    /**
     * Set by updateContent to the first match of a complete code in place-name order. It is set to
     * null when the code is not complete or the query fails. Link button 1 reads it.
     */
    private Identvalue mIdentvalue;
    /**
     * Holds the single pending delayed ad load. It is cancelled before a new one is created and
     * when the ad is hidden.
     */
    private CountDownTimer adTimer;

    public KeypadFragment() {
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Creates the View for this Fragment.
	 * We create it from the fragment_keypad layout, then initialize pointers for the relevant
	 * display components.  For each of the pad buttons, we register a click listener that
	 * delegates to a handler in this class.
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate the keypad layout
		final View keypadView = inflater.inflate(R.layout.fragment_keypad, container, false);

        // Set up the search view.
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView)keypadView.findViewById(R.id.search);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default
        // Switches between keypad mode and search mode whenever the search query field gains or
        // loses focus.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Clears the working code and refreshes keys and display before either mode is
                // applied.
                updateContent("");

                // Looked up through the activity rather than keypadView, so any of these may be
                // null and each use is guarded.
                View keypadRows = getActivity().findViewById(R.id.keypad_rows);
                View workingEditText = getActivity().findViewById(R.id.workingEditText);
                TextView selectedTextView = (TextView)getActivity().findViewById(R.id.selectedTextView);
                View aboutButton = getActivity().findViewById(R.id.about_button);
                View shareButton = getActivity().findViewById(R.id.share_button);

                // Leaving search restores the keypad, puts the cursor at the end of the code and
                // schedules a new ad.
                if (!hasFocus) {
                    mWorkingEditText.requestFocus();
                    mWorkingEditText.setSelection(mWorkingEditText.getText().length());
                    if (keypadRows != null) keypadRows.setVisibility(View.VISIBLE);
                    if (workingEditText != null) workingEditText.setVisibility(View.VISIBLE);
                    if (selectedTextView != null) selectedTextView.setText(R.string.empty_text);
                    if (aboutButton != null) aboutButton.setVisibility(View.VISIBLE);
                    if (shareButton != null) shareButton.setVisibility(View.VISIBLE);

                    showAd();
                } else {
                    // Cancels any pending ad load first, so an ad cannot appear while search mode
                    // is showing.
                    hideAd();
                    if (keypadRows != null) keypadRows.setVisibility(View.GONE);
                    if (workingEditText != null) workingEditText.setVisibility(View.GONE);
                    if (selectedTextView != null) selectedTextView.setText("");
                    if (aboutButton != null) aboutButton.setVisibility(View.GONE);
                    if (shareButton != null) shareButton.setVisibility(View.GONE);

                }

            }

        });

        ImageButton aboutButton = (ImageButton)keypadView.findViewById(R.id.about_button);
        aboutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Item order fixes the dialog indexes: 0 acknowledgements, 1 privacy policy, 2
                // privacy settings.
                List<String> mItems = new ArrayList<String>();
                mItems.add(getResources().getString(R.string.acknowledgements));
                mItems.add(getResources().getString(R.string.privacy_policy));
                // The privacy settings entry exists only when the consent library reports the user
                // as in the EEA or location unknown. Otherwise the dialog has just two items and
                // index 2 cannot occur.
                if (ConsentInformation.getInstance(getActivity().getApplicationContext()).
                        isRequestLocationInEeaOrUnknown()) {
                    mItems.add(getResources().getString(R.string.privacy_settings));
                }

                CharSequence[] itemsArray = mItems.toArray(new CharSequence[mItems.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // Index 0 opens AboutActivity, index 1 opens the privacy policy page in a
                        // browser, and any other index is the privacy settings entry.
                        if (i==0) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), AboutActivity.class);
                            startActivity(intent);
                        } else if (i==1) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://app.sample-vendor.example/privacy_policy.html"));
                            startActivity(intent);
                        } else {
                            // Resetting consent to UNKNOWN and restarting StartScreen asks for
                            // consent again. Finishing this activity keeps it from remaining in
                            // the back stack behind that screen.
                            ConsentInformation consentInformation = ConsentInformation.getInstance(getActivity().getApplicationContext());
                            consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);
                            Intent intent = new Intent(getActivity().getApplicationContext(), StartScreen.class);
                            startActivity(intent);
                            getActivity().finish();
                        }

                    }
                });

                builder.show();
            }
        });

        Button shareButton = (Button)keypadView.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                String prolog = "";
                String epilog = "";

                // Builds a plain-text share message. The airport-specific prolog is added only
                // when the current code is a complete entry in the tree.
                final TreeNode<Boolean> treeNode = ((KeypadActivity)getActivity()).getTreeNode();
                String currNode = mWorkingEditText.getText().toString();

                // For a complete code the message reads roughly "flying_with CODE! confused?
                // look_at " followed by the app name, the optional postfix, free_app and app_url.
                if (treeNode.hasContent(currNode)) {
                    prolog = getResources().getText(R.string.flying_with) + " " + currNode + "! " +
                            getResources().getText(R.string.confused) + "? " +
                            getResources().getText(R.string.look_at) + " ";

                    // The postfix is added only when its string resource is not blank, which
                    // avoids a stray space.
                    if (StringUtils.isNotBlank(getResources().getText(R.string.look_at_postfix).toString())) {
                        epilog = " " + getResources().getText(R.string.look_at_postfix);
                    }
                }

                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        prolog +
                        getResources().getText(R.string.app_name_short) + epilog + " " +
                        getResources().getText(R.string.free_app) +
                        " - " + getResources().getText(R.string.app_url));

                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        mSelectedTextView = (TextView)keypadView.findViewById(R.id.selectedTextView);
        // Makes the Wikipedia anchors in the HTML set by updateContent clickable.
        mSelectedTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mSelectedTextView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                v.requestFocus();
                ((KeypadActivity)getActivity()).resetSearchView();
                // Returning false lets LinkMovementMethod still handle the touch, so links keep
                // working after focus moves here.
                return false;
            }
        });

    	// working value display
        mWorkingEditText = (EditText)keypadView.findViewById(R.id.workingEditText);
        mWorkingEditText.requestFocus();
        // The field accepts no typed input of its own. Text is only set by the keypad buttons,
        // delete and updateContent. On API 11 and up it stays selectable. Below that, TYPE_NULL
        // input plus explicit focusability is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mWorkingEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            mWorkingEditText.setTextIsSelectable(true);
        } else {
            mWorkingEditText.setRawInputType(InputType.TYPE_NULL);
            mWorkingEditText.setFocusable(true);
        }

        // workaround for cursor navigation by touch
        View.OnTouchListener workingTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                v.requestFocus();
                mWorkingEditText.setSelection(mWorkingEditText.getText().length());
                ((KeypadActivity)getActivity()).resetSearchView();
                // Consuming the touch stops the default cursor placement, so the cursor always
                // stays at the end where the keys append.
                return true;
            }

        };
        mWorkingEditText.setOnTouchListener(workingTouchListener);

        // reset the cursor to the end when the text changes (e.g. new values from model)
        TextWatcher workingTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                // Runs after every change, including setText from updateContent and delete,
                // keeping the cursor at the end.
                mWorkingEditText.setSelection(mWorkingEditText.getText().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        };
        mWorkingEditText.addTextChangedListener(workingTextWatcher);

        // add keypad click listeners
        View.OnClickListener keypadClickListener =
            new View.OnClickListener(){
                // Shared by every labelled key. The key's own label is the character it appends,
                // so the listener needs no per-key data.
                public void onClick(View v){

                    // cast to the actual object type
                    TextView keypadButton = (TextView)v;
                    // ...working display
                    String displayText = mWorkingEditText.getText().toString();
                    // ...button text
                    String buttonTextString = keypadButton.getText().toString();
                    // ...and set working display value
                    mWorkingEditText.setText(displayText+buttonTextString);
                    ((KeypadActivity)getActivity()).resetSearchView();

                    // Null keeps the text just built and re-evaluates the enabled keys, the
                    // display and the link buttons.
                    updateContent(null);
                }
            };

        mKeypadRows = (LinearLayout)keypadView.findViewById(R.id.keypad_rows);

        // set button labels (digits in the first two rows, letters below) and click listeners
        int offset1 = 1;
        int offset2 = 1;
        // Labels keys in row order. offset1 counts across the first two rows and offset2 across
        // the rows after them. Each labelled key's byte is one higher than the previous key's in
        // the same group.
        for (int i = 0; i < mKeypadRows.getChildCount(); i++) {

            TableRow row = (TableRow)mKeypadRows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View key = row.getChildAt(j);
                // Ends the row at its first image button, so it and any later children keep their
                // layout labels and get no keypad listener.
                if (key instanceof ImageButton) {
                    break;
                }
                Button keypadButton = (Button) key;

                // Rows 0 and 1 use the first sequence. Rows 2 to 7 and only the first key of row 8
                // use the second. Any other key, including later keys in row 8, is left unlabelled
                // and unwired.
                if (i < 2) {
                    // With offset1 starting at 1, the first key gets byte 48, the next 49, and so
                    // on across both rows.
                    keypadButton.setText(new String(new byte[] { (byte) (47 + offset1++) }));
                    keypadButton.setOnClickListener(keypadClickListener);
                } else if (i < 8 || (i == 8 && j == 0)) {
                    keypadButton.setText(new String(new byte[] { (byte) (64 + offset2++) }));
                    keypadButton.setOnClickListener(keypadClickListener);
                }
            }
        }

        // The last row holds the image buttons. Children 1 to 4 are link 1, Wikipedia, map and
        // delete, and child 0 is not touched here.
        TableRow bottomRow = (TableRow)mKeypadRows.getChildAt(mKeypadRows.getChildCount() - 1);
        ImageButton btnLink1 = (ImageButton) bottomRow.getChildAt(1);
        ImageButton btnLink2 = (ImageButton) bottomRow.getChildAt(2); // wiki
        ImageButton btnLink3 = (ImageButton) bottomRow.getChildAt(3); // google maps
        ImageButton deleteButton = (ImageButton) bottomRow.getChildAt(4); // del

        // register click listener for link button 1
        btnLink1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mIdentvalue is the first match shown by updateContent, so with several matches
                // this opens that first entry's link2.
                if (mIdentvalue != null && mIdentvalue.getLink2() != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mIdentvalue.getLink2()));
                    startActivity(intent);
                }
            }
        });

        // register click listener for wikipedia button
        btnLink2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                String displayText = mWorkingEditText.getText().toString();
                final RuntimeExceptionDao<Identvalue, Integer> airportDao = getHelper().getIdentvalueDao();

                List<Identvalue> matches = null;
                try {
                    // Finds entries whose first or second code equals the typed text, sorted by
                    // the ort column ascending.
                    matches = airportDao.queryBuilder().orderBy("ort", true).where().eq("kennzeichen", displayText).or().eq("kennzeichen2", displayText).query();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                final List<Identvalue> finalList = new ArrayList<Identvalue>();
                // A failed query leaves matches null, and this loop then throws NullPointerException.
                for (Identvalue identvalue : matches) {
                    // Keeps only entries with a Wikipedia link, so the chooser never offers an
                    // entry that cannot be opened.
                    if (identvalue.getLink() != null) {
                        finalList.add(identvalue);
                    }
                }

                // Names are filled in finalList order, so a dialog index selects the same entry in
                // finalList.
                CharSequence[] arrayItems = new CharSequence[finalList.size()];
                int index = 0;
                for (Identvalue identvalue : finalList)
                {
                    arrayItems[index++] = identvalue.getOrt();
                }

                // Several linked entries get a chooser, exactly one opens directly, and none does
                // nothing.
                if (finalList.size() > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Wikipedia");
                    builder.setItems(arrayItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The stored link is appended to the Wikipedia host, so it must be a
                            // path beginning with a slash.
                            intent.setData(Uri.parse("https://en.wikipedia.org" + finalList.get(i).getLink()));
                            startActivity(intent);
                        }
                    });
                    builder.show();

                } else if (finalList.size() == 1) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://en.wikipedia.org" + finalList.get(0).getLink()));
                    startActivity(intent);
                }
            }
        });

        // register click listener for map button
        btnLink3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String displayText = mWorkingEditText.getText().toString();
                final RuntimeExceptionDao<Identvalue, Integer> airportDao = getHelper().getIdentvalueDao();

                List<Identvalue> matches = null;
                try {
                    // Same lookup as the Wikipedia button, sorted by ort.
                    matches = airportDao.queryBuilder().orderBy("ort", true).where().eq("kennzeichen", displayText).or().eq("kennzeichen2", displayText).query();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                final List<Identvalue> finalList = new ArrayList<Identvalue>();
                for (Identvalue identvalue : matches) {
                    // Only entries with both latitude and longitude can be placed on the map.
                    if (identvalue.getLat() != null && identvalue.getLng() != null) {
                        finalList.add(identvalue);
                    }
                }

                CharSequence[] arrayItems = new CharSequence[finalList.size()];
                int index = 0;
                for (Identvalue identvalue : finalList)
                {
                    arrayItems[index++] = identvalue.getOrt();
                }

                if (finalList.size() > 1) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Google Maps");
                    builder.setItems(arrayItems, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int i) {

                            Identvalue tmpIdentvalue = finalList.get(i);
                            String tmpCombinedText = "";

                            // Adds the country as a "+NEAR+" hint to the query text when present.
                            if (tmpIdentvalue.getLand() != null) {
                                tmpCombinedText = "+NEAR+" + Uri.encode(tmpIdentvalue.getLand());
                            }

                            // For latitude 1.5 and longitude 2.5 the tail reads
                            // "&loc=1.5+2.5&z=14". The place name and country are URI-encoded, and
                            // the coordinates are appended as their string form.
                            String url = "https://maps.google.com/maps?q=" + Uri.encode(tmpIdentvalue.getOrt()) + tmpCombinedText + "&loc=" + tmpIdentvalue.getLat() + "+" + tmpIdentvalue.getLng() + "&z=14";
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    builder.show();

                } else if (finalList.size() == 1) {
                    // With one usable match the URL uses that match, the only one with a position.
                    Identvalue tmpIdentvalue = finalList.get(0);

                    String tmpCombinedText = "";

                    if (tmpIdentvalue.getLand() != null) {
                        tmpCombinedText = "+NEAR+" + Uri.encode(tmpIdentvalue.getLand());
                    }

                    String url = "https://maps.google.com/maps?q=" + Uri.encode(tmpIdentvalue.getOrt()) + tmpCombinedText + "&loc=" + tmpIdentvalue.getLat() + "+" + tmpIdentvalue.getLng() + "&z=14";
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        });

        // register click listener for delete button
        deleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	// get the previous working value
                String displayText = mWorkingEditText.getText().toString();
                // With the empty baseCode this only returns when the code is already empty, so
                // substring never gets a negative end.
                if (displayText.length() <= baseCode.length()) {
                    return;
                }
            	// trim the last character from the string
            	displayText = displayText.substring(0, displayText.length() - 1);
                // ...and reset the display
                mWorkingEditText.setText(displayText);

                ((KeypadActivity)getActivity()).resetSearchView();
            	
                // Null keeps the shortened text and refreshes keys, display and link buttons to
                // match it.
                updateContent(null);
            }
        });

        // Restores the working code saved under STATE_WORKING_TEXT.
        if (savedInstanceState != null) {
        	// retrieve the working value
        	mWorkingEditText.setText(savedInstanceState.getString(STATE_WORKING_TEXT));
        }

        ((KeypadActivity)getActivity()).restoreTree();
        // restoreTree runs first so updateContent has a tree to test against. The empty argument
        // then sets the working code to empty before the refresh.
        updateContent("");
        return keypadView;
     }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        KeypadActivity keypadActivity = (KeypadActivity)getActivity();

        // The activity can be null if the fragment is detached, in which case only the ad is
        // scheduled.
        if (keypadActivity != null) {
            keypadActivity.resetSearchView();
            // Refreshes the fragment currently in fragmentContainer with its existing text, so the
            // key states and display match any data changed while paused.
            KeypadFragment fragment = (KeypadFragment) getFragmentManager().findFragmentById(R.id.fragmentContainer);
            fragment.updateContent(null);
        }

        // Every resume schedules a fresh delayed ad load, matching the hide done in onPause.
        showAd();
    }

    private void hideAd() {
        // A pending ad load is cancelled, so the ad stays hidden until showAd runs again.
        if (adTimer != null) adTimer.cancel();
        AdView mAdView = (AdView) getActivity().findViewById(R.id.adView);
        // Collapsing the container to zero height removes the space the ad occupied. onAdLoaded
        // restores it.
        mAdView.setVisibility(View.GONE);
        ((LinearLayout)this.getActivity().findViewById(R.id.ad_container)).getLayoutParams().height = 0;
    }

    private void showAd() {

        Random random = new Random();
        // nextInt(8) yields 0 to 7, so the delay is 0 to 7000 ms. A 0 gives an immediate onFinish.
        int randomSeconds = random.nextInt(8);

        // load the ad after a random delay of up to seven seconds
        if (adTimer != null) adTimer.cancel();
        // Only onFinish matters. The one-second tick interval drives an empty onTick.
        adTimer = new CountDownTimer(randomSeconds * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                // The timer may finish after the fragment has detached. Then getActivity is null
                // and no ad is requested.
                if (getActivity() != null) {
                    final AdView mAdView = (AdView) getActivity().findViewById(R.id.adView);

                    AdRequest.Builder build = new AdRequest.Builder();

                    // In the EEA or an unknown location without personalised consent, the request
                    // carries the AdMob "npa" extra asking for non-personalised ads.
                    if (ConsentInformation.getInstance(getActivity().getApplicationContext()).isRequestLocationInEeaOrUnknown() &&
                            !ConsentInformation.getInstance(getActivity().getApplicationContext()).getConsentStatus().equals(ConsentStatus.PERSONALIZED)) {

                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");

                        build = build.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    }

                    AdRequest adRequest = build.build();

                    mAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // Code to be executed when an ad finishes loading.
                            mAdView.setVisibility(View.VISIBLE);

                            if (getActivity() != null) {
                                LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.ad_container);
                                if (layout != null) {
                                    // Undoes the zero height set by hideAd, so the container grows
                                    // to fit the loaded ad.
                                    layout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                }
                            }
                        }
                    });

                    mAdView.loadAd(adRequest);
                }
            }

        }.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the ad and cancels any pending load, so nothing loads while the fragment is
        // paused.
        hideAd();
        Log.i(TAG, "onPause");
    }

	/**
	 * Enables each key in rows 0 to 8 only when the working code plus that key's label is a
	 * complete code or a prefix of one in the activity's tree. Keys after a row's first image
	 * button are not touched. Nothing changes if the tree is not yet available.
	 */
	public void enableButtons() {
		
    	String displayText = mWorkingEditText.getText().toString();

    	KeypadActivity act = (KeypadActivity)getActivity();
        TreeNode<Boolean> treeNode = act.getTreeNode();
        // The tree is restored by the activity. Until then the keys keep their current enabled
        // state.
        if (treeNode == null) return;

        getHelper().getIdentvalueDao();

        // enable only the keys whose character extends the typed text towards a known code
        int[] keyRows = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
        // Indexes 0 to 8 are read directly, so the keypad container must have at least nine rows.
        for (int i : keyRows) {

            TableRow row = (TableRow)mKeypadRows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {

                View key = row.getChildAt(j);
                // Stops at the row's image buttons, so link and delete buttons are managed by
                // updateContent instead.
                if (key instanceof ImageButton) {
                    break;
                }

                final Button keypadButton = (Button) key;

                // With working code "AB", a key labelled "C" is enabled only if "ABC" is a known
                // code or the start of one.
                if (treeNode.hasContentOrChildren(displayText + keypadButton.getText().toString()) ) {
                    keypadButton.setEnabled(true);
                } else {
                    keypadButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Removes duplicates through a HashSet. The returned order follows the set's iteration, not
     * the input order.
     */
    private List<String> distinct(List<String> list) {
        // convert list to set
        Set<String> set = new HashSet<String>();
        // add the list to set
        set.addAll(list);
        // create a new array list and add the content of set to list

        List<String> newList = new ArrayList<String>();
        newList.addAll(set);

        return newList;
    }
    
    /**
     * Central refresh after any change to the working code. Null keeps the current text, and any
     * other value replaces it. It then updates the keys, the delete button, the airport display
     * and the three link buttons. It needs mKeypadRows and mSelectedTextView from onCreateView and
     * returns early when the tree or the matches are missing.
     */
    public void updateContent(String content) {

        if (mWorkingEditText == null) {
            mWorkingEditText = (EditText)this.getActivity().findViewById(R.id.workingEditText);
        }

        // An empty string clears the code. Null means refresh only.
        if (content != null) {
            mWorkingEditText.setText(content);
        }

        // Keys are updated before the tree check below, and enableButtons makes its own null
        // check.
        enableButtons();

        String displayText = mWorkingEditText.getText().toString();
        KeypadActivity act = (KeypadActivity)getActivity();
        TreeNode<Boolean> treeNode = act.getTreeNode();
        if (treeNode == null) return;
        final RuntimeExceptionDao<Identvalue, Integer> airportDao = getHelper().getIdentvalueDao();

        TableRow bottomRow = (TableRow)mKeypadRows.getChildAt(mKeypadRows.getChildCount() - 1);
        ImageButton deleteButton = (ImageButton) bottomRow.getChildAt(4); // del
        // With the empty baseCode, delete is enabled for any non-empty code.
        deleteButton.setEnabled(displayText.length() > baseCode.length());

        ImageButton btnLink1 = (ImageButton) bottomRow.getChildAt(1);
        ImageButton btnLink2 = (ImageButton) bottomRow.getChildAt(2); // wiki
        ImageButton btnLink3 = (ImageButton) bottomRow.getChildAt(3); // google maps

        List<Identvalue> matches;
        try {
            // Only a code that is a complete entry in the tree is looked up. Prefixes go to the
            // else branch and show no airport.
            if (treeNode.hasContent(displayText)) {

                // Sorted by ort, so the list, mIdentvalue and the dialogs all share the same
                // place-name order.
                matches = airportDao.queryBuilder().orderBy("ort", true).where().eq("kennzeichen", displayText).or().eq("kennzeichen2", displayText).query();

                // Display the result
                List<String> stringList = new ArrayList<String>();
                for (Identvalue airport : matches) {
                    String linkText = "";
                    // Each list line is "» place (code)", wrapped in a Wikipedia anchor only when
                    // the link is not blank.
                    if (StringUtils.isNotBlank(airport.getLink())) {
                        linkText = "<a href=\"https://en.wikipedia.org" + airport.getLink() + "\">";
                    }

                    String stringPoint = linkText + "» ";
                    stringPoint += airport.getOrt() + " (" + airport.getKennzeichen() + ")";

                    if (StringUtils.isNotBlank(airport.getLink())) {
                        stringPoint += "</a>";
                    }

                    stringList.add(stringPoint);
                }

                // With no rows, the display, mIdentvalue and the link buttons keep whatever the
                // previous refresh set.
                if(matches.size() == 0) {
                    return;
                }

                // The first match in place-name order. Link button 1 opens its link2 even when
                // several entries share the code.
                mIdentvalue = matches.get(0);

                String text = "";
                // Several matches show the "ambiguous" heading followed by one list line per
                // match, separated by line breaks.
                if (stringList.size() > 1) {
                    text = getResources().getString(R.string.ambiguous) + ":<br>";
                    text += StringUtils.join(stringList, " <br>");
                }

                // A single match shows the bold place name, linked when it has a Wikipedia link,
                // then the country and the three code fields that are present, each on its own
                // line.
                if (stringList.size() == 1) {

                    text += "<br>";

                    if (mIdentvalue.getOrt() != null) {
                        if (StringUtils.isNotBlank(mIdentvalue.getLink())) {
                            text += "<a href=\"https://en.wikipedia.org" + mIdentvalue.getLink() + "\">";
                        }
                        text += "<b>" + mIdentvalue.getOrt() + "</b>";
                        if (StringUtils.isNotBlank(mIdentvalue.getLink())) {
                            text += "</a>";
                        }
                    }

                    if (mIdentvalue.getLand() != null) {
                        text += "<br>" + getResources().getString(R.string.country) + ": " + mIdentvalue.getLand();
                    }

                    if (mIdentvalue.getKennzeichen() != null) {
                        text += "<br>" + getResources().getString(R.string.icao) + ": " + mIdentvalue.getKennzeichen();
                    }

                    if (mIdentvalue.getKennzeichen2() != null) {
                        text += "<br>" + getResources().getString(R.string.iata) + ": " + mIdentvalue.getKennzeichen2();
                    }

                    if (mIdentvalue.getKennzeichen3() != null) {
                        text += "<br>" + getResources().getString(R.string.callsign) + ": " + mIdentvalue.getKennzeichen3();
                    }
                }

                // Renders the built HTML so the anchors and bold text appear in the selected view.
                mSelectedTextView.setText(Html.fromHtml(text));

                // A single match decides each link button from its own fields: link2, link, and
                // both coordinates.
                if (stringList.size() == 1) {

                    if (StringUtils.isBlank(mIdentvalue.getLink2())) {
                        btnLink1.setEnabled(false);
                    } else {
                        btnLink1.setEnabled(true);
                    }

                    if (StringUtils.isBlank(mIdentvalue.getLink())) {
                        btnLink2.setEnabled(false);
                    } else {
                        btnLink2.setEnabled(true);
                    }

                    if (mIdentvalue.getLat() != null && mIdentvalue.getLng() != null) {
                        btnLink3.setEnabled(true);
                    } else {
                        btnLink3.setEnabled(false);
                    }

                } else if (stringList.size() > 1) {

                    // With several matches, each query adds one not-null condition to the code
                    // match. Its button is enabled when that query returns any row, meaning at
                    // least one match can use the button.
                    List<Identvalue> usableMatches = airportDao.queryBuilder().where().eq("kennzeichen", displayText).or().eq("kennzeichen2", displayText).and().isNotNull("link2").query();

                    if(usableMatches.size() == 0) {
                        btnLink1.setEnabled(false);
                    } else {
                        btnLink1.setEnabled(true);
                    }

                    usableMatches = airportDao.queryBuilder().where().eq("kennzeichen", displayText).or().eq("kennzeichen2", displayText).and().isNotNull("link").query();

                    if(usableMatches.size() == 0) {
                        btnLink2.setEnabled(false);
                    } else {
                        btnLink2.setEnabled(true);
                    }

                    usableMatches = airportDao.queryBuilder().where().eq("kennzeichen", displayText).or().eq("kennzeichen2", displayText).and().isNotNull("lat").and().isNotNull("lng").query();

                    if(usableMatches.size() == 0) {
                        btnLink3.setEnabled(false);
                    } else {
                        btnLink3.setEnabled(true);
                    }

                }

            } else {
                // A partial or empty code clears the selection, resets the display text and
                // disables all three link buttons.
                mIdentvalue = null;
                mSelectedTextView.setText(R.string.empty_text);
                btnLink1.setEnabled(false);
                btnLink2.setEnabled(false);
                btnLink3.setEnabled(false);
            }
        } catch (SQLException e) {
            // On a query failure, the same cleared state is applied as for a code that is not
            // complete.
            e.printStackTrace();
            mIdentvalue = null;
            mSelectedTextView.setText(R.string.empty_text);
            btnLink1.setEnabled(false);
            btnLink2.setEnabled(false);
            btnLink3.setEnabled(false);
        }
    }

    /**
     * Acquires the ORMLite helper once per fragment and reuses it. The single acquire matches the
     * single release in onDestroy.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases only if getHelper was called, and clears the field so the release cannot run
        // twice.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
 
}
