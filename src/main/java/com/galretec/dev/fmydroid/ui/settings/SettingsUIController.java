/*
 * Wires the settings screen's preferences to this controller and acts on each change or click.
 * Cache duration and comment count are saved straight to the app settings. Clear cache, FAQ, About
 * and Contact each trigger their own action. A content country change applies at once for
 * unregistered users. For registered users it first shows a logout confirmation dialog: a
 * DialogFragment on API 11 and above, a plain AlertDialog below. Confirming starts the user
 * service with a logout request and then calls onContentCountryChange. setSettings must run before
 * any callback, since both listeners match the stored preference references by identity.
 */
package com.galretec.dev.fmydroid.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.FMLAppSettings;
import com.galretec.dev.fmydroid.data.cache.FMLCacheController;
import com.galretec.dev.fmydroid.fml.FMLCategory;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.fml.user.FMLUserService;
import com.galretec.dev.fmydroid.ui.AboutActivity;
import com.galretec.dev.fmydroid.ui.BaseActivity;
import com.galretec.dev.fmydroid.ui.ContactUsActivity;
import com.galretec.dev.fmydroid.ui.FAQActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Class that manages the interaction settings ui elements with user action.
 * It implement the {@link Preference.OnPreferenceChangeListener} and {@link Preference.OnPreferenceClickListener}
 * and implement the listener code for the elements it manages.
 */
public class SettingsUIController implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private Activity mActivity;
    private ListPreference mContentCountryPref;
    private ListPreference mCommentNumberPref;
    private ListPreference mCacheDurationPref;
    private Preference mClearCachePref;
    private Preference mFaqPref;
    private Preference mContactsPref;
    private Preference mAboutPref;

    /**
     * Created only below Honeycomb and used only on that same path in displayChangeCountryDialog,
     * so on newer devices it stays null.
     */
    private ChangeLanguageDialogPreV11 mDialogManager;
    private FMLAppSettings mAppSettings;
    /**
     * Optional; while it is null, locale changes are simply not reported.
     */
    private Tracker mTracker;

    public SettingsUIController(Activity activity){
        this.mActivity = activity;
        this.mAppSettings = FMLAppSettings.getInstance(activity);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            this.mDialogManager = new ChangeLanguageDialogPreV11();
        }
    }

    /**
     * method to set the controlled Preference
     * @param contentCountryPref
     * @param commentNumberPref
     * @param cacheDurationPref
     * @param clearCachePref
     * @param faqPref
     * @param contactsPref
     * @param aboutPref
     */
    public void setSettings(ListPreference contentCountryPref,
                            ListPreference commentNumberPref,
                            ListPreference cacheDurationPref,
                            Preference clearCachePref,
                            Preference faqPref,
                            Preference contactsPref,
                            Preference aboutPref){
        this.mContentCountryPref = contentCountryPref;
        // The same controller listens to every preference, so the callbacks below tell them apart
        // by comparing these fields with ==.
        this.mContentCountryPref.setOnPreferenceChangeListener(this);
        this.mCommentNumberPref = commentNumberPref;
        this.mCommentNumberPref.setOnPreferenceChangeListener(this);
        this.mCacheDurationPref = cacheDurationPref;
        this.mCacheDurationPref.setOnPreferenceChangeListener(this);
        this.mClearCachePref = clearCachePref;
        this.mClearCachePref.setOnPreferenceClickListener(this);
        this.mFaqPref = faqPref;
        this.mFaqPref.setOnPreferenceClickListener(this);
        this.mContactsPref = contactsPref;
        this.mContactsPref.setOnPreferenceClickListener(this);
        this.mAboutPref = aboutPref;
        this.mAboutPref.setOnPreferenceClickListener(this);
    }

    public void setTracker(Tracker tracker){
        this.mTracker = tracker;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The return value decides whether the framework stores newValue. A registered user gets
        // false, so the list keeps its old value until the dialog is confirmed. Cache duration and
        // comment number also return false, because mAppSettings stores them itself. An
        // unregistered user's country change and unknown preferences return true.
        if(mContentCountryPref == preference){
            String countryLocale = (String)newValue;
            if(FMLUserManager.getInstance(mActivity).isRegistered()){
                displayChangeCountryDialog(countryLocale);
                return false;
            } else {
                trackLocaleChange(countryLocale);
                mAppSettings.setContentLocale(countryLocale);
                // Same sequence as onContentCountryChange, except setValue is not needed because
                // returning true lets the framework store the new value.
                mAppSettings.clearLastModeratedStoryId();
                // Sets the result this activity returns to its caller when it finishes, so the
                // caller can see that settings changed.
                mActivity.setResult(Activity.RESULT_OK);
                FMLCategory.getInstance(mActivity).loadArrays();
                // Runs after the new locale is stored, so the cache is cleared off the main thread
                // once the settings already hold the new locale.
                new ClearCacheAsync().execute();
            }
        } else if(mCacheDurationPref == preference){
            mAppSettings.setCacheDuration((String)newValue);
            return false;
        } else if(mCommentNumberPref == preference){
            mAppSettings.setCommentNumber((String)newValue);
            return false;
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the clear cache click returns true (handled). Every other branch falls through to
        // false, which leaves the framework's default click handling in place.
        if(mClearCachePref == preference){
            new ClearCacheAsync().execute();
            return true;
        } else if(mFaqPref == preference){
            Intent intent = new Intent(mActivity, FAQActivity.class);
            mActivity.startActivity(intent);
        } else if(mAboutPref == preference){
            Intent intent = new Intent(mActivity, AboutActivity.class);
            mActivity.startActivity(intent);
        } else if(mContactsPref == preference){
            Intent intent = new Intent(mActivity, ContactUsActivity.class);
            mActivity.startActivity(intent);
        }
        return false;
    }

    /**
     * Method called when the user is logged in and decides to change country
     * @param countryLocale the new content locale
     */
    public void onContentCountryChange(String countryLocale){
        trackLocaleChange(countryLocale);
        // Needed because onPreferenceChange returned false for registered users, so the list still
        // shows the old country until this call.
        mContentCountryPref.setValue(countryLocale);
        mAppSettings.setContentLocale(countryLocale);
        mAppSettings.clearLastModeratedStoryId();
        mActivity.setResult(Activity.RESULT_OK);
        FMLCategory.getInstance(mActivity).loadArrays();
        new ClearCacheAsync().execute();
    }

    private void trackLocaleChange(String countryLocale) {
        if(this.mTracker != null){
            // Each event uses the settings string as category, the content language title as
            // action and the raw locale code as label, e.g. a change to "fr" is sent with label
            // "fr".
            HitBuilders.EventBuilder evb = new HitBuilders.EventBuilder()
                   .setCategory(mActivity.getString(R.string.settings))
                   .setAction(mActivity.getString(R.string.setting_content_language_title))
                   .setLabel(countryLocale);
            mTracker.send(evb.build());
        }
    }

    private void displayChangeCountryDialog(String countryLocale) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            this.mDialogManager.createDialog(mActivity, countryLocale);
        } else {
            ChangeLanguageDialogFragment f = ChangeLanguageDialogFragment.newInstance(countryLocale);
            // This path requires the hosting activity to be an ActionBarActivity. The fragment is
            // shown with a null tag, so it cannot be looked up by tag later.
            f.show(((ActionBarActivity) mActivity).getSupportFragmentManager(), null);
        }
    }

    /**
     * Background task to clear the application cache
     */
    private class ClearCacheAsync extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread. The task always yields true and has no onPostExecute, so
            // nothing is reported back when it finishes or fails.
            FMLCacheController.getInstance(mActivity).clearCache();
            return true;
        }
    }

    /**
     * Convenience {@link DialogFragment} class that encampsulate the actions to execute when
     * displaying the change language dialog when targeting a Honeycomb or higher SDK level.
     */
    public static class ChangeLanguageDialogFragment extends DialogFragment
                                                     implements DialogInterface.OnClickListener {
        private SettingsUIControllerSupplier mSupplier;
        private String mLocale;

        /**
         * Factory method to create new instances of the {@link ChangeLanguageDialogFragment}.
         * @param locale The new locale that the user wants to change to.
         * @return the fragment instance.
         */
        public static ChangeLanguageDialogFragment newInstance(String locale){
            // The locale travels in the arguments bundle under "language", so the framework can
            // restore it when it re-creates the fragment after a configuration change.
            ChangeLanguageDialogFragment f = new ChangeLanguageDialogFragment();
            Bundle arg = new Bundle();
            arg.putString("language", locale);
            f.setArguments(arg);
            return f;
        }

        /**
         * The framework needs a public no-argument constructor to re-create the fragment, which is
         * why state goes through arguments and not constructor parameters.
         */
        public ChangeLanguageDialogFragment(){
            super();
        }

        @Override
        public void onAttach(Activity activity){
            super.onAttach(activity);
            // The host activity must implement SettingsUIControllerSupplier, otherwise this cast
            // throws ClassCastException as soon as the fragment attaches.
            mSupplier = (SettingsUIControllerSupplier) activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            // Reads the key written in newInstance. Without newInstance, getArguments() would be
            // null and this would fail.
            mLocale = getArguments().getString("language");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.logout);
            builder.setMessage(R.string.change_language_logout_confirmation);
            builder.setPositiveButton(R.string.yes, this);
            builder.setNegativeButton(R.string.no, this);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both buttons are routed here, and only the positive one acts. The logout request
            // carries the new locale alongside it.
            if(which == DialogInterface.BUTTON_POSITIVE){
                // The host must also be a BaseActivity for this cast to succeed.
                BaseActivity act = (BaseActivity)getActivity();
                Intent serviceIntent = new Intent(act, FMLUserService.class);
                serviceIntent.putExtra("request_type",
                                       FMLConstants.Requests.LOGOUT);
                serviceIntent.putExtra("language",
                                       mLocale);
                act.startService(serviceIntent);
                // The controller is fetched from the activity at click time instead of being kept
                // in the fragment, so after re-creation it reaches the activity's current
                // controller.
                mSupplier.getUiController().onContentCountryChange(mLocale);
            }
            dialog.dismiss();
        }
    }

    /**
     * Convenience class to use when displaying the {@link AlertDialog} below SDK level 11
     * and uses the callback to manage the action selected by the user.
     */
    private class ChangeLanguageDialogPreV11 implements DialogInterface.OnClickListener {
        /**
         * Holds the locale from the latest createDialog call, for use by onClick. A second dialog
         * opened before the first is answered overwrites it.
         */
        private String mContentLocale;

        public void createDialog(Activity activity, String countryLocale){
            this.mContentLocale = countryLocale;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.logout);
            builder.setMessage(R.string.change_language_logout_confirmation);
            builder.setPositiveButton(R.string.yes, this);
            builder.setNegativeButton(R.string.no, this);
            // Unlike the fragment version, this dialog is not restored by the framework after the
            // activity is re-created.
            builder.show();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_POSITIVE){
                Intent serviceIntent = new Intent(mActivity, FMLUserService.class);
                serviceIntent.putExtra("request_type",
                                       FMLConstants.Requests.LOGOUT);
                serviceIntent.putExtra("language",
                                       mContentLocale);
                mActivity.startService(serviceIntent);
                // As a non-static inner class, it calls the outer controller directly, so it needs
                // no supplier interface.
                onContentCountryChange(mContentLocale);
            }
            dialog.dismiss();
        }
    }

    /**
     * Implemented by activities that give access to their {@link SettingsUIController}.
     */
    public interface SettingsUIControllerSupplier {
        /**
         * The fragment uses this to reach the live controller after attaching, since it cannot
         * hold the controller across re-creation.
         */
        SettingsUIController getUiController();
    }
}
