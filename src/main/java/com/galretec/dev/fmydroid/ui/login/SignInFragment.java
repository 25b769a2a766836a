/*
 * Collects a username and password, checks them, and starts FMLUserService with a sign-in request.
 * The result comes back as a broadcast that the LoginFragment receiver passes to onDataReceived.
 * On success it sends an analytics event and finishes the host activity. On failure it shows a
 * toast and re-enables the button. The sign-in button stays disabled from the moment a request is
 * sent until a result arrives, so it cannot start a second request meanwhile.
 */
package com.galretec.dev.fmydroid.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.user.FMLUserService;
import com.galretec.dev.fmydroid.ui.SignInUpActivity;
import com.google.android.gms.analytics.HitBuilders;

public class SignInFragment extends LoginFragment implements View.OnClickListener {
	private EditText mUsernameEdit, mPasswordEdit;
	private View mSignInButton;

    public static SignInFragment getInstance() {
		return new SignInFragment();
	}

	@Override
	protected IntentFilter getIntentFilter() {
		// The receiver that LoginFragment registers in onResume only gets broadcasts carrying this
		// action.
		return new IntentFilter("com.galretec.dev.fmydroid.actions.sign_in");
	}

	@Override
    protected String getTitle() {
		// LoginFragment calls this from onActivityCreated, when the fragment is attached and
		// string resources can be read.
		return getString(R.string.sign_in);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_sign_in, container, false);
        mUsernameEdit = (EditText) layout.findViewById(R.id.username);
        mPasswordEdit = (EditText) layout.findViewById(R.id.password);
        mSignInButton = layout.findViewById(R.id.sign_in_button);
        // The fragment handles all three click targets itself, and onClick tells them apart by
        // view id.
        mSignInButton.setOnClickListener(this);
        layout.findViewById(R.id.cancel_button).setOnClickListener(this);
        layout.findViewById(R.id.sign_up_text).setOnClickListener(this);
		// displayProgress checks mProgress for null, so progress calls made before this assignment
		// do nothing.
		mProgress = (ProgressBar) layout.findViewById(R.id.progress);
        return layout;
	}


    @Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.cancel_button:
                // Cancel finishes the whole host activity, not just this fragment.
                getActivity().finish();
                break;
            case R.id.sign_in_button:
                signIn();
                break;
            // The cast throws ClassCastException if the host activity is not a SignInUpActivity.
            case R.id.sign_up_text:
                ((SignInUpActivity)getActivity()).onSignUpRequired();
                break;
            default:

		}
	}

    /**
     * The text is trimmed both for the empty checks and for the values sent, so a username of "  "
     * is rejected and " bob " is sent as "bob".
     */
    private void signIn() {
        Editable username = mUsernameEdit.getText();
        Editable password = mPasswordEdit.getText();

        // Only the first empty field gets an error, username before password. The check uses the
        // trimmed text that is sent, so a value of "  " counts as empty.
        if (TextUtils.isEmpty(username.toString().trim())) {
            mUsernameEdit.setError(getString(R.string.enter_username));
        } else if (TextUtils.isEmpty(password.toString().trim())) {
            mPasswordEdit.setError(getString(R.string.enter_password));
        } else {
            // Both fields get a hide call so that the keyboard is closed before the progress
            // indicator appears.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mUsernameEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);

            // On failure, onDataReceived re-enables the button. On success the activity finishes,
            // so the button stays disabled.
            mSignInButton.setEnabled(false);

            Intent signInIntent = new Intent(getActivity(), FMLUserService.class);
            // The service reads request_type to choose the operation, and reads the credentials
            // from the extras below.
            signInIntent.putExtra("request_type", FMLConstants.Requests.SIGN_IN);
            signInIntent.putExtra("username", username.toString().trim());
            signInIntent.putExtra("password", password.toString().trim());

            // The service runs apart from this call, so this returns at once. The outcome arrives
            // only through the sign_in broadcast.
            getActivity().startService(signInIntent);

            displayProgress(true);
        }
    }

    /**
     * No event is sent while mTracker is null. Both category and action use the sign-in string.
     */
    private void trackSignIn() {
        if (mTracker != null) {
            HitBuilders.EventBuilder evb = new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.sign_in))
                .setAction(getString(R.string.sign_in));

            mTracker.send(evb.build());
        }
    }

    @Override
    protected void onDataReceived(Intent intent) {
        displayProgress(false);
        // If the broadcast has no "error" extra, the value defaults to NONE and the result is
        // treated as a success.
        int error = intent.getIntExtra("error", FMLError.NONE);
        if (error == FMLError.NONE) {
            trackSignIn();
            getActivity().finish();
        } else{
            // The message is built by FMLError from the extras of the failed broadcast.
            Toast.makeText(getActivity(),
                    FMLError.getErrorMessage(getActivity(), intent),
                            Toast.LENGTH_LONG).show();
            mSignInButton.setEnabled(true);
        }
    }
}
