/*
 * Shows the main layout, starts Entry with this activity and a fixed user string, and inflates an
 * options menu whose selections go to the default handler.
 */
package com.ixvazo.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixvazo.entry.Entry;

import net.prime31.R;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs after setContentView, so the layout is already attached when Entry receives the
        // activity.
        Entry.init(this,"sampleuser");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
