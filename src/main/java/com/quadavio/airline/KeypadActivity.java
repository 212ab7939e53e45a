/*
 * Shows the keypad fragment and serves it two things. One is a tree of every stored ICAO and IATA
 * code, built once from the database on demand. The other is a list of airlines whose name
 * contains a search query. A search arrives as a new intent, and its query is held in a field
 * until onPostResume, where it is shown and cleared. The database helper is taken from ORMLite's
 * manager on first use and released in onDestroy.
 */
package com.quadavio.airline;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.widget.SearchView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.SelectArg;

import org.apache.commons.lang.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/*
 * Hosts the KeypadFragment above the ad view, keeps the tree of stored codes and lists the
 * airlines whose name holds a search query.
 */
public class KeypadActivity extends FragmentActivity {

    /**
     * Null until restoreTree runs, so getTreeNode returns null before then.
     */
    private TreeNode<Boolean> treeNode;
    /**
     * Set by onNewIntent and used once in onPostResume.
     */
    private String searchQuery;
    private DatabaseHelper databaseHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keypad);
        // After recreation the fragment manager restores the fragment it had, so adding one here
        // then would give two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, new KeypadFragment()).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
        }
    }

    @Override
    protected void onPostResume() {
        // The fragment resumes here and resets its display, so the search result is shown after.
        super.onPostResume();
        // Cleared after use, so a later resume without a new search leaves the fragment's display
        // alone.
        if (searchQuery != null) {
            showSearchResult(searchQuery);
            searchQuery = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases only when getHelper was called, so gets and releases on the manager stay
        // paired.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    public TreeNode<Boolean> getTreeNode() {
        return treeNode;
    }

    /** Builds the tree from the ICAO and IATA codes when there is none yet. */
    public void restoreTree() {
        if (treeNode == null) {
            treeNode = new TreeNode<Boolean>();
            for (Identvalue airline : getHelper().getIdentvalueDao().queryForAll()) {
                // Both kinds of code share one tree with the same content, so a lookup cannot tell
                // an ICAO code from an IATA code.
                treeNode.add(airline.getKennzeichen(), true);
                treeNode.add(airline.getKennzeichen2(), true);
            }
        }
    }

    /** Empties the search view and takes its focus away. */
    public void resetSearchView() {
        SearchView searchView = (SearchView) findViewById(R.id.search);
        searchView.setQuery("", false);
        searchView.clearFocus();
    }

    private void showSearchResult(String query) {
        TextView selectedTextView = (TextView) findViewById(R.id.selectedTextView);
        List<String> lines = new ArrayList<String>();
        try {
            // Matches names with LIKE "%query%", sorted by name. For "AIRLINES", SQLite's ASCII
            // case-insensitive LIKE finds every name ending in "Airlines". SelectArg binds the
            // pattern as a parameter, so a quote in the query does not end the SQL string.
            List<Identvalue> found = getHelper().getIdentvalueDao().queryBuilder().orderBy("ort", true)
                    .where().like("ort", new SelectArg("%" + query + "%")).query();
            for (Identvalue airline : found) {
                // Each line reads "» name (ICAO)". With a Wikipedia path, the whole line becomes a
                // link to that path on the English Wikipedia host.
                String line = "» " + airline.getOrt() + " (" + airline.getKennzeichen() + ")";
                if (StringUtils.isNotBlank(airline.getLink())) {
                    line = "<a href=\"https://en.wikipedia.org" + airline.getLink() + "\">" + line + "</a>";
                }
                lines.add(line);
            }
        } catch (SQLException e) {
            // A failed query leaves lines empty, so the screen shows the empty text as if nothing
            // matched.
            e.printStackTrace();
        }
        if (lines.isEmpty()) {
            selectedTextView.setText(R.string.empty_text);
        } else {
            // The " <br>" join parsed as HTML becomes a space and a newline between entries, as in
            // "» A (X) \n» B (Y)".
            selectedTextView.setText(Html.fromHtml(StringUtils.join(lines, " <br>")));
        }
    }

    /**
     * The first call, from restoreTree or a search, gets the helper, and onDestroy releases it
     * only when it was set.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }
}
