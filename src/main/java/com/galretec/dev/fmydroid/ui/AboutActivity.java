/*
 * Shows the about screen: it reads the installed package's version name into the version line and
 * closes itself when the action bar's up arrow is tapped.
 */
package com.galretec.dev.fmydroid.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.TextView;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.utils.FMLLog;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.about);

        TextView versionView = (TextView) findViewById(R.id.about_version);
        PackageManager pckManager = getPackageManager();
        // Stays null when the package lookup fails, which sends the code to the fallback branch
        // that formats the version string with an empty argument.
        String version = null;
        try {
            // Flags 0 requests no extra package details, since only versionName is read.
            PackageInfo pckInfo = pckManager.getPackageInfo(getPackageName(), 0);
            version = pckInfo.versionName;
        } catch (NameNotFoundException e) {
            FMLLog.w(getClass(), "Package name unavailable", e);
        }

        if (version != null) {
            versionView.setText(getString(R.string.version, version));
        } else {
            versionView.setText(getString(R.string.version, ""));
        }
    }

    @Override
    protected void onUserManagerChange(Bundle data) {
        // Nothing to do here
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
        case android.R.id.home:
            // Up finishes this screen instead of navigating to a parent, so the user returns to
            // whichever activity launched it.
            finish();
            consumed = true;
            break;

        default:
            // call superclass to handle it
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

}
