/*
 * Shows a dialog for writing a comment on a story, or a reply to an earlier comment, and hands the
 * text to FMLService as a SUBMIT_COMMENT request. The story id, reply target and author come from
 * the arguments set in newInstance and are read in onCreateDialog. updateFragment can later change
 * the reply target and title. While the user types, the watcher warns when an edit crosses the 30
 * or 300 char limit, and the send path checks both limits again. After sending, the button stays
 * disabled until SubmitReceiver gets the submit_comment broadcast, which it can only receive
 * between onStart and onStop.
 */
package com.galretec.dev.fmydroid.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.FMLServiceDataOperations;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.service.FMLService;

public class SubmitCommentFragment extends DialogFragment implements
        View.OnClickListener, TextWatcher {

    private EditText mEditText;
    private Button mSendButton;
    private ProgressBar mProgressBar;

    /**
     * Read from the arguments in onCreateDialog and sent as the "id" extra.
     */
    private long mStoryId;
    /**
     * 0 means a top-level comment; the value picks both the dialog title and the "in_reply_to"
     * extra, and updateFragment may replace it after creation.
     */
    private long mReplyToId;

    /**
     * True while mReceiver is registered with the activity, so registering and unregistering each
     * happen once.
     */
    private boolean mRegistered;
    private SubmitReceiver mReceiver;

    /**
     * Inclusive limits on comment length in chars, used by both beforeTextChanged and
     * submitComment.
     */
    private static final int MIN_CHAR = 30;
    private static final int MAX_CHAR = 300;

    /**
     * A replyToId of 0 means a top-level comment. The author is stored only when non-null and is
     * read back only for the reply title.
     */
    public static SubmitCommentFragment newInstance(long storyId, long replyToId, String author) {
        SubmitCommentFragment f = new SubmitCommentFragment();

        Bundle args = new Bundle();
        args.putLong("id", storyId);
        args.putLong("in_reply_to", replyToId);
        if (author != null)
            args.putString("data", author);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout =
                inflater.inflate(R.layout.fragment_submit_comment, container, false);

        mEditText = (EditText) layout.findViewById(R.id.edit_comment);

        mSendButton = (Button) layout.findViewById(R.id.send_button);
        mSendButton.setOnClickListener(this);

        layout.findViewById(R.id.cancel_button).setOnClickListener(this);

        mProgressBar = (ProgressBar) layout.findViewById(R.id.progress);

        return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A missing key yields 0, which selects the top-level title below.
        mStoryId = args.getLong("id");
        mReplyToId = args.getLong("in_reply_to");

        setStyle(STYLE_NORMAL, 0);

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (mReplyToId == 0) {
            dialog.setTitle(getString(R.string.add_comment));
        } else {
            String author = getArguments().getString("data");
            dialog.setTitle(getString(R.string.reply_to, author));
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // OnClickListeners set in onCreateView

        mEditText.addTextChangedListener(this);

        // The window exists only once the dialog has been created, so the full-width,
        // content-height layout is applied here.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onStart() {
        super.onStart();

        registerReceiver();
    }

    @Override
    public void onStop() {
        // Paired with onStart, so a dialog only paused keeps its receiver.
        unregisterReceiver();

        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.send_button:
            submitComment();
            break;

        case R.id.cancel_button:
            dismiss();
            break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do not overlap the two conditions
        int length = s.length();

        // Once the text is already past 300 chars no further toast shows, so each keystroke beyond
        // the limit doesn't repeat the warning.
        if (length > MAX_CHAR)
            return;

        // Length after the edit, where count chars are replaced by after new ones. Example: with
        // 300 chars, typing one gives 300 - 0 + 1 = 301, so the too-long toast shows; the edit
        // still goes in, since this only warns.
        int newlength = length - count + after;

        if (newlength > MAX_CHAR) {
            Toast.makeText(getActivity(), R.string.submit_text_too_long_error,
                    Toast.LENGTH_SHORT).show();
        }

        else if ((newlength < MIN_CHAR) && (length >= MIN_CHAR)) {
            // Fires only when crossing down through 30: at 30 chars, deleting one gives 29 with
            // length 30, so it warns; from 29, typing or deleting further stays silent.
            Toast.makeText(getActivity(), R.string.submit_text_too_short_error,
                    Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    
    /**
     * Retargets an open dialog to another reply without recreating it: only mReplyToId and the
     * title change, while the story id, the typed text and the stored arguments keep their old
     * values. getDialog() must already return the dialog, so this is only called after
     * onCreateDialog.
     */
    public void updateFragment(long replyToId, String author) {

        mReplyToId = replyToId;

        if (replyToId == 0)
            getDialog().setTitle(R.string.add_comment);
        else
            getDialog().setTitle(getString(R.string.reply_to, author));
    }

    private void registerReceiver() {
        // Created once and reused, so the same instance is the one later passed to
        // unregisterReceiver.
        if (mReceiver == null)
            mReceiver = new SubmitReceiver();
        if (!mRegistered) {
            // Any broadcast with this action ends the wait; the request id is not compared.
            getActivity().registerReceiver(mReceiver,
                    new IntentFilter("com.galretec.dev.fmydroid.actions.submit_comment"));
            mRegistered = true;
        }
    }

    private void unregisterReceiver() {
        // Guarded so a second call, or a call before any registration, never passes the activity a
        // receiver it doesn't hold.
        if (mRegistered) {
            getActivity().unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    private void submitComment() {
        String text = mEditText.getText().toString();

        // Empty text gets its own message before the length checks, which would otherwise report
        // it as too short.
        if (text.isEmpty()) {
            mEditText.setError(getString(R.string.submit_text_empty_error));
            return;
        }

        // Example: 29 chars gets the too-short error, 30 and 300 both pass, 301 gets the too-long
        // error.
        int length = text.length();
        if (length < MIN_CHAR) {
            mEditText.setError(getString(R.string.submit_text_too_short_error));
        }

        else if (length > MAX_CHAR) {

            mEditText.setError(getString(R.string.submit_text_too_long_error));
        }

        else {
            Activity act = getActivity();
            Intent serviceIntent = new Intent(act, FMLService.class);
            // The request id from FMLServiceDataOperations goes in "request_id", together with the
            // story, the reply target and the text.
            int requestId = FMLServiceDataOperations.getRequestId(act);

            serviceIntent.putExtra("request_id", requestId);
            serviceIntent.putExtra("request_type", FMLConstants.Requests.SUBMIT_COMMENT);
            serviceIntent.putExtra("id", mStoryId);
            serviceIntent.putExtra("in_reply_to", mReplyToId);
            serviceIntent.putExtra("data", text);
            
            // Disabled before the service starts so a second tap can't send the same comment
            // again; SubmitReceiver re-enables it on either result.
            mSendButton.setEnabled(false);
            getActivity().startService(serviceIntent);
            
            ((BaseActivity) getActivity()).displayProgressBar(true);
            // The host activity must be a BaseActivity for the cast above; its progress bar and
            // the dialog's own both show until the answer arrives.
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void clearViews() {
        // The watcher is detached while clearing: with it attached, emptying a 45-char text gives
        // newlength 0 with length 45 and would pop the too-short toast.
        mEditText.removeTextChangedListener(this);
        mEditText.setText(null);
        mEditText.addTextChangedListener(this);
    }

    private class SubmitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mProgressBar.setVisibility(View.GONE);
            ((BaseActivity) getActivity()).displayProgressBar(false);

            // A broadcast without an "error" extra counts as success.
            int error = intent.getIntExtra("error", FMLError.NONE);

            if (error == FMLError.NONE) {
                Toast.makeText(getActivity(),
                        getString(R.string.submit_comment_success), Toast.LENGTH_SHORT)
                        .show();
                // Only success clears and closes the dialog; on failure the text stays for another
                // try.
                clearViews();
                dismiss();
            }

            else {
                String errorMessage = FMLError.getErrorMessage(getActivity(), intent);
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
            // Re-enabled on both paths, ending the lock set in submitComment.
            mSendButton.setEnabled(true);
        }

    }
}
