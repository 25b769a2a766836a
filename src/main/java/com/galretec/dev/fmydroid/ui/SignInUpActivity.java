/*
 * Hosts either the sign-in or the sign-up form in a window sized to a fraction of the visible
 * display width. The mSigningIn flag records which form is current; it is saved with the instance
 * state and decides which fragment onCreate adds after a recreation. Fragments are looked up by
 * tag, so a form the FragmentManager has already restored is not added twice. Sign-up is pushed on
 * the back stack over sign-in, and both a pop and Back set the flag back to sign-in.
 */
package com.galretec.dev.fmydroid.ui;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.ui.login.SignInFragment;
import com.galretec.dev.fmydroid.ui.login.SignUpFragment;

public class SignInUpActivity extends FragmentActivity {
	/**
	 * These tags name the fragments in the FragmentManager, and SIGN_IN_TAG is also the key used
	 * for the saved flag.
	 */
	private static final String SIGN_IN_TAG = "SIGN_IN";
	private static final String SIGN_UP_TAG = "SIGN_UP";
	
	private boolean mSigningIn = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	if (savedInstanceState != null) {
			mSigningIn = savedInstanceState.getBoolean(SIGN_IN_TAG);
        }
    	
        setContentView(R.layout.activity_sign_in_up);
        
        // Size the window width as a fraction of the visible display width
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        
        Resources res = getResources();
        int newSize;
        // Landscape uses the major fraction and portrait the minor one, each applied to the
        // display width; for example, a 60% fraction of a 1000 px width gives a 600 px window.
        if (displayRectangle.width() > displayRectangle.height()) {
            newSize = (int) res.getFraction(R.dimen.dialog_fixed_width_major, displayRectangle.width(), 1);
        } else {
            newSize = (int) res.getFraction(R.dimen.dialog_fixed_width_minor, displayRectangle.width(), 1);
        }
        
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = newSize;
        getWindow().setAttributes(params);
        
        FragmentManager fm = getSupportFragmentManager();
        
        if(mSigningIn) {
        	// Only add SignInFragment if not already added
        	if (fm.findFragmentByTag(SIGN_IN_TAG) == null) {
                Fragment f = SignInFragment.getInstance();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.content, f, SIGN_IN_TAG);
                ft.commit();
            }
        } else {
        	// Only add SignUpFragment if not already added
        	if (fm.findFragmentByTag(SIGN_UP_TAG) == null) {
                Fragment f = SignUpFragment.getInstance();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.content, f, SIGN_UP_TAG);
                ft.commit();
            }
        }
    }
    
    public void onSignUpRequired() {
    	FragmentManager fm = getSupportFragmentManager();
        
    	// Only add SignUpFragment if not already added
    	Fragment f = fm.findFragmentByTag(SIGN_UP_TAG);
    	if (f == null) {
    		f = SignUpFragment.getInstance();
            FragmentTransaction ft = fm.beginTransaction();
            // Replace plus addToBackStack lets onSignInRequired or Back pop back to the sign-in
            // form.
            ft.replace(R.id.content, f, SIGN_UP_TAG);
            ft.addToBackStack(null);
            ft.commit();
            
            mSigningIn = false;
        }
    }
    
    public void onSignInRequired() {
    	FragmentManager fm = getSupportFragmentManager();
    	// Pops the sign-up transaction added in onSignUpRequired, which restores the sign-in
    	// fragment.
    	fm.popBackStack();
    	mSigningIn = true;
    }
    
    @Override
    public void onBackPressed() {
    	// Back pops the sign-up form as onSignInRequired does, or closes the screen.
    	mSigningIn = true;
    	super.onBackPressed();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Lets onCreate know which form to show if the activity is recreated.
    	outState.putBoolean(SIGN_IN_TAG, mSigningIn);
    }
}
