package com.quadavio.airline;

import android.app.Activity;
import android.os.Bundle;

/*
 * Credits the airline data and the libraries used.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The test reads this layout's first child as the credits TextView and checks its opening
        // words.
        setContentView(R.layout.activity_about);
    }
}
