/*
 * Lets the user write a new story, choose its category, keep it as a draft and submit it to
 * FMLService as a SUBMIT request. Drafts come from FMLDataController through loader 0 and are
 * listed by DraftAdapter. Tapping a draft loads its text and category into the editor and sets
 * mEditId, which ties later saves and the submit to that draft. Each resume registers
 * SubmitReceiver for the submit broadcast and DraftChangeObserver for the drafts URI, then reloads
 * the list. Both stay registered until onDestroy. The watcher and submitFML apply 30 to 300 char
 * limits.
 */
package com.galretec.dev.fmydroid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.FMLContract;
import com.galretec.dev.fmydroid.data.FMLDataController;
import com.galretec.dev.fmydroid.data.FMLServiceDataOperations;
import com.galretec.dev.fmydroid.fml.FMLCategory;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.utils.FMLDateUtils;

public class SubmitFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextWatcher, LoaderManager.LoaderCallbacks<Cursor> {

    private Spinner mCategorySpinner;
    private EditText mEditText;
    private ListView mListView;
    private ProgressBar mProgressBar;

    private Button mSubmitButton;
    private Button mSaveButton;

    private SubmitReceiver mReceiver;
    private DraftChangeObserver mDraftChangeObserver;

    /**
     * False until the first loadData, which then uses initLoader; every later call restarts loader
     * 0 instead.
     */
    private boolean mInitialised;
    /**
     * True while both the receiver and the draft observer are registered; the two are always added
     * and removed together.
     */
    private boolean mRegistered;

    /**
     * Row id of the draft being edited, 0 for none. saveDraft passes it to FMLDataController and
     * keeps the id that comes back, submitFML sends it as "draft_id" only when above 0, and
     * clearViews resets it after a successful submit.
     */
    private long mEditId;

    /**
     * Parallel arrays from FMLCategory: the spinner shows the names, and the same position in
     * mCategoryCodes gives the code that is saved or sent.
     */
    private String[] mCategoryNames;
    private String[] mCategoryCodes;

    private DraftAdapter mAdapter;

    private static final int MIN_CHAR = 30;
    private static final int MAX_CHAR = 300;

    public static SubmitFragment newInstance() {
        return new SubmitFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the items inflated from R.menu.submit appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_submit, container, false);

        mCategorySpinner = (Spinner) layout.findViewById(R.id.submit_category);
        mEditText = (EditText) layout.findViewById(R.id.submit_text);
        mSaveButton = (Button) layout.findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(this);

        mSubmitButton = (Button) layout.findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(this);
        layout.findViewById(R.id.cancel_button).setOnClickListener(this);

        mListView = (ListView) layout.findViewById(R.id.list);
        mProgressBar = (ProgressBar) layout.findViewById(R.id.progress);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FMLCategory categoryController = FMLCategory.getInstance(mActivity);
        mCategoryNames = categoryController.getCategoryNames();
        mCategoryCodes = categoryController.getCategoryCodes();

        // The spinner's positions are indexes into mCategoryNames, so getSelectedItemPosition also
        // indexes mCategoryCodes.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
                R.layout.view_category_spinner_item, mCategoryNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCategorySpinner.setAdapter(adapter);

        mEditText.addTextChangedListener(this);

        // Starts with no cursor; onLoadFinished supplies one.
        mAdapter = new DraftAdapter(mActivity);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Created here and registered with the resolver from the first resume, in registerReceiver.
        mDraftChangeObserver = new DraftChangeObserver();
    }

    @Override
    public void onResume() {
        super.onResume();

        registerReceiver();
        // Reloads on every resume; the receiver and the draft observer stay until onDestroy, so a
        // submit answer that arrives while the screen is away still re-enables it.
        loadData();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration done on resume; the flag makes this do nothing if no resume
        // happened.
        unregisterReceiver();

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.submit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;

        // The menu items repeat the buttons' actions and return true; any other item goes to the
        // superclass, whose result is returned.
        switch (item.getItemId()) {
        case R.id.action_submit:
            submitFML();
            break;

        case R.id.action_cancel:
            mActivity.finish();
            break;

        case R.id.action_settings:
            mActivity.displaySettings();
            break;

        case R.id.action_save:
            saveDraft();
            break;

        default:
            consumed = super.onOptionsItemSelected(item);
            break;
        }

        return consumed;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id and args are ignored; only the drafts loader is served.
        return FMLDataController.getInstance(mActivity).getDraftsLoader();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mProgressBar.setVisibility(View.GONE);
        mActivity.displayProgressBar(false);

        // Drops the cursor so the list keeps no reference to the one being reset.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mProgressBar.setVisibility(View.GONE);
        mActivity.displayProgressBar(false);

        // Progress hides on both finish and reset, matching the show in loadData.
        mAdapter.changeCursor(data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel_button:
            mActivity.finish();
            break;

        case R.id.save_button:
            saveDraft();
            break;

        case R.id.submit_button:
            submitFML();
            break;
        }
    }

    private void saveDraft() {
        String text = mEditText.getText().toString();
        // Empty text is not saved; unlike submit, a draft has no length limits.
        if (text.isEmpty()) {
            return;
        }

        int categoryPos = mCategorySpinner.getSelectedItemPosition();
        String category = mCategoryCodes[categoryPos];

        // The returned id replaces mEditId, so the next save and the next submit pass that id.
        mEditId =
                FMLDataController.getInstance(mActivity).saveDraft(text, category, mEditId);
    }

    /**
     * Loads a draft into the editor: its text and its category. Its row id becomes mEditId, so
     * later saves and submits refer to that draft.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item is its cursor moved to this row, and id is the row id the
        // CursorAdapter reports for it.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        mEditText.setText(cursor.getString(FMLDataController.DRAFT_PROJ_TEXT));

        String categoryCode = cursor.getString(FMLDataController.DRAFT_PROJ_CATEGORY);

        int idx = indexOfCategory(categoryCode);

        // A code not in the current list leaves the selection as it is.
        if (idx != -1)
            mCategorySpinner.setSelection(idx);

        mEditId = id;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        int length = s.length();

        if (length > MAX_CHAR)
            return;

        // Example: replacing a 2-char selection in 295 chars with a 10-char paste gives 295 - 2 +
        // 10 = 303, over 300, so the too-long toast shows; the paste itself is not blocked.
        int newlength = length - count + after;

        if (newlength > MAX_CHAR) {
            Toast.makeText(mActivity, R.string.submit_text_too_long_error,
                    Toast.LENGTH_SHORT).show();
        }

        else if ((newlength < MIN_CHAR) && (length >= MIN_CHAR)) {
            // Only crossing down through 30 warns: at 30 chars, deleting one gives 29 with length
            // 30; from 29 on, it stays silent.
            Toast.makeText(mActivity, R.string.submit_text_too_short_error,
                    Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void registerReceiver() {
        if (mReceiver == null)
            mReceiver = new SubmitReceiver();
        if (!mRegistered) {
            mActivity.registerReceiver(mReceiver,
                    new IntentFilter("com.galretec.dev.fmydroid.actions.submit"));

            // notifyForDescendants is true, so a change to any URI under the drafts URI also
            // reaches onChange.
            mActivity.getContentResolver().registerContentObserver(
                    FMLContract.Drafts.CONTENT_URI, true, mDraftChangeObserver);

            mRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (mRegistered) {
            mActivity.unregisterReceiver(mReceiver);

            mActivity.getContentResolver().unregisterContentObserver(mDraftChangeObserver);

            mRegistered = false;
        }
    }

    private void loadData() {
        if (!mInitialised) {
            // Restarting on later calls makes each resume or draft change run a fresh load instead
            // of reusing the last result of loader 0.
            getLoaderManager().initLoader(0, null, this);
            mInitialised = true;
        } else
            getLoaderManager().restartLoader(0, null, this);

        // Shown here and hidden in onLoadFinished or onLoaderReset.
        mProgressBar.setVisibility(View.VISIBLE);
        mActivity.displayProgressBar(true);
    }

    /**
     * The text must hold 30 to 300 chars inclusive; empty text is reported separately.
     */
    private void submitFML() {
        String text = mEditText.getText().toString();

        if (text.isEmpty()) {
            mEditText.setError(getString(R.string.submit_text_empty_error));
            return;
        }

        int length = text.length();
        if (length < MIN_CHAR) {
            mEditText.setError(getString(R.string.submit_text_too_short_error));
        }

        else if (length > MAX_CHAR) {

            mEditText.setError(getString(R.string.submit_text_too_long_error));
        }

        else {

            int categoryPos = mCategorySpinner.getSelectedItemPosition();
            // The spinner position maps to the code through the parallel arrays.
            String category = mCategoryCodes[categoryPos];

            Intent serviceIntent = new Intent(mActivity, FMLService.class);
            int requestId = FMLServiceDataOperations.getRequestId(mActivity);

            serviceIntent.putExtra("request_id", requestId);
            serviceIntent.putExtra("request_type", FMLConstants.Requests.SUBMIT);

            serviceIntent.putExtra("data", text);
            serviceIntent.putExtra("category", category);

            // 0 means the text isn't from a draft, so fresh text goes out without "draft_id".
            if (mEditId > 0)
                serviceIntent.putExtra("draft_id", mEditId);

            // Disabled until SubmitReceiver answers, so the same text can't be submitted twice
            // meanwhile.
            mSubmitButton.setEnabled(false);
            mActivity.startService(serviceIntent);
            mProgressBar.setVisibility(View.VISIBLE);
            mActivity.displayProgressBar(true);
        }

    }

    private void clearViews() {
        // The watcher is detached so emptying text of 30 chars or more doesn't raise the too-short
        // toast. The mEditId reset below makes the next save start without a draft id.
        mEditText.removeTextChangedListener(this);
        mEditText.setText(null);
        mEditId = 0;
        mEditText.addTextChangedListener(this);
    }

    private class SubmitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mProgressBar.setVisibility(View.GONE);
            mActivity.displayProgressBar(false);

            // A missing "error" extra counts as success.
            int error = intent.getIntExtra("error", FMLError.NONE);

            if (error == FMLError.NONE) {
                Toast.makeText(mActivity, getString(R.string.submit_success),
                        Toast.LENGTH_SHORT).show();
                // Only success clears the editor and the draft id; on failure both stay for
                // another try.
                clearViews();
            }

            else {
                String errorMessage = FMLError.getErrorMessage(mActivity, intent);
                Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();
            }
            // Re-enabled on either result.
            mSubmitButton.setEnabled(true);
        }

    }

    /**
     * Linear search by code that returns -1 when no code matches, including for a null code, since
     * String.equals(null) is false.
     */
    private int indexOfCategory(String category) {
        int idx = 0;
        for (; idx < mCategoryCodes.length; ++idx) {
            if (mCategoryCodes[idx].equals(category))
                return idx;
        }
        return -1;
    }

    private class DraftAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public DraftAdapter(Context context) {
            // Starts with no cursor and flags 0, so the adapter neither observes nor requeries by
            // itself; the loader callbacks hand it each cursor.
            super(context, null, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with no parent; the ListView attaches the row itself.
            View layout = mInflater.inflate(R.layout.list_item_fml_draft, null);

            // The holder keeps both TextViews so bindView skips findViewById on recycled rows.
            ViewHolder holder = new ViewHolder();
            holder.draftView = (TextView) layout.findViewById(R.id.text);
            holder.detailsView = (TextView) layout.findViewById(R.id.details);
            layout.setTag(holder);

            return layout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ViewHolder holder = (ViewHolder) view.getTag();
            holder.draftView.setText(cursor.getString(FMLDataController.DRAFT_PROJ_TEXT));
            // The draft's date is stored as a long and formatted by FMLDateUtils for display.
            String dateText = FMLDateUtils.formatDate(context, cursor.getLong(FMLDataController.DRAFT_PROJ_DATE));

            String categoryCode = cursor.getString(FMLDataController.DRAFT_PROJ_CATEGORY);
            int idx = indexOfCategory(categoryCode);

            // indexOfCategory's result indexes mCategoryNames, because names and codes share
            // positions. A code not in the current list shows as itself.
            holder.detailsView.setText(getString(R.string.comment_header,
                    idx != -1 ? mCategoryNames[idx] : categoryCode, dateText));
        }

        private class ViewHolder {
            public TextView draftView;
            public TextView detailsView;
        }
    }

    private class DraftChangeObserver extends ContentObserver {

        public DraftChangeObserver() {
            // The Handler binds to the thread that creates it, the one running onActivityCreated,
            // so onChange runs there and loadData can touch views.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mAdapter != null) { // only reload once the adapter exists
                loadData();
            }
        }

    }
}
