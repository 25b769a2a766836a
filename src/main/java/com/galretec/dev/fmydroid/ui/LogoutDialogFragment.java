/*
 * Shows a yes/no logout confirmation and acts as the click listener for both of its buttons. Yes
 * starts FMLUserService with a LOGOUT request type, and either button then dismisses the dialog.
 * The dialog hands the logout off as a service intent and waits for no result.
 */
package com.galretec.dev.fmydroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.fml.user.FMLUserService;

/**
 * Asks the user to confirm the logout, then hands it to {@link FMLUserService}.
 */
public class LogoutDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	public static LogoutDialogFragment newInstance() {
		return new LogoutDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.logout);
		builder.setPositiveButton(R.string.yes, this);
		builder.setNegativeButton(R.string.no, this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button starts the service. No falls straight through to the dismiss.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Intent serviceIntent = new Intent(getActivity(), FMLUserService.class);
			serviceIntent.putExtra("request_type", FMLConstants.Requests.LOGOUT);
			getActivity().startService(serviceIntent);
		}
		dialog.dismiss();
	}
}
