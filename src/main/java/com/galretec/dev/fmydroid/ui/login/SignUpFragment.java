/*
 * Sign-up form that validates the email, username, password and confirmation, then sends a sign-up
 * request to FMLUserService. It relies on the LoginFragment receiver to deliver the sign_up result
 * broadcast to onDataReceived. On success it logs an analytics event and shows a confirmation
 * dialog, and pressing OK in that dialog finishes the activity. On failure it shows a toast and
 * re-enables the button. The sign-up button stays disabled while a request is pending.
 */
package com.galretec.dev.fmydroid.ui.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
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

public class SignUpFragment extends LoginFragment implements View.OnClickListener {
	private EditText mUsernameEdit, mPasswordEdit, mEmailEdit, mConfirmPasswordEdit;
	private View mSignUpButton;

    public static SignUpFragment getInstance() {
		return new SignUpFragment();
	}

	@Override
    protected IntentFilter getIntentFilter() {
		// This action is kept separate from sign-in, so each fragment only handles results for its
		// own request type.
		return new IntentFilter("com.galretec.dev.fmydroid.actions.sign_up");
	}

	@Override
    protected String getTitle(){
		return getString(R.string.sign_up);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_sign_up, container, false);
		mUsernameEdit = (EditText) layout.findViewById(R.id.username);
        mPasswordEdit = (EditText) layout.findViewById(R.id.password);
        // Unlike sign-in, this layout adds email and confirmation fields, so onCreateView must
        // find four inputs.
        mEmailEdit = (EditText) layout.findViewById(R.id.email);
        mConfirmPasswordEdit = (EditText) layout.findViewById(R.id.password_confirm);
        mSignUpButton = layout.findViewById(R.id.sign_up_button);
        mSignUpButton.setOnClickListener(this);
        layout.findViewById(R.id.cancel_button).setOnClickListener(this);
        layout.findViewById(R.id.sign_in_text).setOnClickListener(this);
        mProgress = (ProgressBar) layout.findViewById(R.id.progress);
        return layout;
	}

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.cancel_button:
                getActivity().finish();
                break;
            case R.id.sign_up_button:
                signUp();
                break;
            // The cast throws ClassCastException if the host activity is not a SignInUpActivity.
            case R.id.sign_in_text:
                ((SignInUpActivity)getActivity()).onSignInRequired();
                break;
		}
	}

    /**
     * Checks run in a fixed order, and only the first failing one sets an error: empty email,
     * email pattern, username, password, then mismatch.
     */
    private void signUp() {
        Editable username = mUsernameEdit.getText();
        Editable password = mPasswordEdit.getText();
        Editable email = mEmailEdit.getText();
        Editable passwordConfirm = mConfirmPasswordEdit.getText();

        // The email is tested without trimming, but the trimmed value is sent. An address with
        // surrounding spaces fails the pattern, because the whole text must match.
        if (TextUtils.isEmpty(email)) {
            mEmailEdit.setError(getString(R.string.enter_email));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            mEmailEdit.setError(getString(R.string.invalid_email_error));
        } else if (TextUtils.isEmpty(username.toString().trim())) {
            mUsernameEdit.setError(getString(R.string.enter_username));
        } else if (TextUtils.isEmpty(password.toString().trim())) {
            mPasswordEdit.setError(getString(R.string.enter_password));
        } else if (!TextUtils.equals(password, passwordConfirm)){
                // Both fields are marked, so the user sees the mismatch on each of them.
                mPasswordEdit.setError(getString(R.string.passwords_are_different_error));
                mConfirmPasswordEdit.setError(getString(R.string.passwords_are_different_error));
        } else {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mUsernameEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mConfirmPasswordEdit.getWindowToken(), 0);
            // The button is only re-enabled on a failed result. After a success, the dialog closes
            // the screen instead.
            mSignUpButton.setEnabled(false);
            Intent signUpIntent = new Intent(getActivity(), FMLUserService.class);
            signUpIntent.putExtra("request_type", FMLConstants.Requests.SIGN_UP);
            signUpIntent.putExtra("username", username.toString().trim());
            signUpIntent.putExtra("password", password.toString().trim());
            // The email is the only extra that sign-up adds beyond the sign-in request.
            signUpIntent.putExtra("email", email.toString().trim());
            // The call returns at once, and the result arrives later as the sign_up broadcast.
            getActivity().startService(signUpIntent);
            displayProgress(true);
        }

    }

    /**
     * The category uses the sign-in string while the action uses the sign-up string, so both
     * screens share one category. No event is sent while mTracker is null.
     */
    private void trackSignUp() {
        if (mTracker != null) {
            HitBuilders.EventBuilder evb = new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.sign_in))
                .setAction(getString(R.string.sign_up));

            mTracker.send(evb.build());
        }
    }

	@Override
	protected void onDataReceived(Intent intent) {
		displayProgress(false);
		// If the "error" extra is missing, it defaults to NONE, which counts as success.
		int error = intent.getIntExtra("error", FMLError.NONE);
		if (error == FMLError.NONE) {
            trackSignUp();
            // On success the button stays disabled, and the only way forward is the dialog's OK
            // button.
            displayConfirmationDialog();
		} else {
			mSignUpButton.setEnabled(true);
            Toast.makeText(getActivity(), FMLError.getErrorMessage(getActivity(), intent), Toast.LENGTH_LONG).show();
		}
	}

	private void displayConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirmation_registration_title);
        // The address in the message is read from the user manager, not from the email field.
        builder.setMessage(getString(R.string.confirmation_registration_text, mUserManager.getEmail()));
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Finishing the activity closes the whole sign-in and sign-up flow.
				getActivity().finish();				
			}
		});
        builder.show();
	}
}
