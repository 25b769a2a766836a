/*
 * Shows a contact screen: the activity hosts one fragment, and the fragment turns taps on four
 * entries into a mail-compose or browser chooser built from string resources. The fragment is
 * added under a tag only when none is found, so a recreated activity keeps the restored fragment
 * instead of adding a second one. Up in the action bar closes the screen.
 */
package com.galretec.dev.fmydroid.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.galretec.dev.fmydroid.R;

public class ContactUsActivity extends BaseActivity {

	private static final String TAG = "CONTACT_US";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_us);

		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(TAG);
		// After a configuration change the fragment manager restores the tagged fragment itself,
		// and adding another here would duplicate the content.
		if (f == null) {
			FragmentTransaction ft = fm.beginTransaction();
			f = ContactUsFragment.newInstance();
			ft.add(R.id.contact_us_content, f, TAG);
			ft.commit();
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.contacts);
		actionBar.setDisplayHomeAsUpEnabled(true);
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
			finish();
			consumed = true;
			break;

		default:
			// call superclass to handle it
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	/**
	 * Static and public with an implicit no-argument constructor, which the framework needs to
	 * recreate the fragment after the process or activity is recreated.
	 */
	public static class ContactUsFragment extends BaseFragment implements View.OnClickListener {

		public static ContactUsFragment newInstance() {
			return new ContactUsFragment();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.fragment_contact_us, container, false);
			layout.findViewById(R.id.contact_galretec).setOnClickListener(this);
			layout.findViewById(R.id.contact_fml).setOnClickListener(this);
			layout.findViewById(R.id.visit_galretec).setOnClickListener(this);
			layout.findViewById(R.id.follow_galretec).setOnClickListener(this);
			return layout;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.contact_galretec:
				sendEmailIntent(getString(R.string.galretec_email), getString(R.string.contact_galretec_subject),
						getString(R.string.contact_galretec));
				break;

			case R.id.contact_fml:
				sendEmailIntent(getString(R.string.fml_email), getString(R.string.contact_fml_subject),
						getString(R.string.contact_fml));
				break;

			case R.id.visit_galretec:
				sendBrowserIntent(getString(R.string.galretec_website), getString(R.string.visit_galretec));
				break;

			case R.id.follow_galretec:
				sendBrowserIntent(getString(R.string.galretec_twitter), getString(R.string.follow_galretec));
				break;
			}

		}

		/**
		 * Send an Intent to user mail client to open draft mail already
		 * addressed.
		 * 
		 * @param address
		 * @param subject
		 * @param chooserTitle
		 * @throws IllegalArgumentException
		 *             if address isn't a valid mail address
		 */
		public void sendEmailIntent(String address, String subject, String chooserTitle) {
			// The address is checked against the platform's email pattern before anything else, so
			// a malformed resource string throws from the click handler and nothing is started.
			if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
				throw new IllegalArgumentException(address + " is not a valid email");
			}
			// ACTION_SENDTO with a mailto URI targets apps that handle that scheme, and building
			// the URI from parts keeps the address as its scheme-specific part.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// createChooser shows the chooser with the given title even when the user has picked a
			// default mail app.
			startActivity(Intent.createChooser(emailIntent, chooserTitle));
		}

		/**
		 * Send an Intent to start a browser. At opening, given url is already
		 * loaded.
		 * 
		 * @param url
		 * @param chooserTitle
		 */
		public void sendBrowserIntent(String url, String chooserTitle) {
			// The URL is parsed without any validation, unlike the address check in
			// sendEmailIntent.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(Intent.createChooser(intent, chooserTitle));
		}
	}

}
