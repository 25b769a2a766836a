package com.galretec.dev.fmydroid.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.cache.FMLCacheController;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.utils.FMLDateUtils;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

/**
 * Allows user to edit her profile information
 */
public class EditProfileActivity extends BaseActivity {

    private static final String TAG = "EDIT_PROFILE";

    /*
     * BaseActivity overriden methods    
     */
    
    /**
     * Initialize Activity View
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        
        // Add the main fragment
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under this tag. Adding only
        // when it is absent avoids a duplicate.
        Fragment f = fm.findFragmentByTag(TAG);
        if (f == null) {
            FragmentTransaction ft = fm.beginTransaction();
            f = EditProfileFragment.newInstance();
            ft.add(R.id.edit_profile_content, f, TAG);
            ft.commit();
        }
        
        // Set Actionbar properties
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.edit_profile);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * User data has changed: leave if the user is no longer registered
     */
    @Override
    protected void onUserManagerChange(Bundle data) {
        FMLLog.d(getClass(), "onUserManagerChange");
        if (!FMLUserManager.getInstance(this).isRegistered()) {
            cancelActivity(getString(R.string.not_registered_error));
        }
    }

    /**
     * Finish the activity
     * 
     * @param message an optional message to show the user 
     */
    public void cancelActivity(String message) {
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
        finish();
    }
    
    /*
     * Private classes
     */
    
    /** 
     * Main Activity fragment 
     */
    public static class EditProfileFragment extends BaseFragment implements View.OnClickListener {

        // Request codes
        private static final int PICK_REQUEST    = 45;
        private static final int CAPTURE_REQUEST = 46;

        // Constants
        private static final int PIX_MAX_SIZE = 500*1024;  // The max size allowed for the picture.
        
        // DataMembers (ui widgets)
        private ImageView    mPhotoView;
        private ImageButton  mDeletePhotoView;
        private ImageButton  mTakePhotoView;
        private ImageButton  mPickPhotoView;
        private EditText     mTownView;
        private EditText     mCountryView;
        private EditText     mAboutView;
        private RadioGroup   mTitleView;
        private TextView     mBirthdateView;
        // DataMembers (Others)
        private Uri          mPhotoUri;
        private File         mImageFile;
        private boolean      mDeletedPicture;
        private long         mBirthday;
        /**
         * Long.MIN_VALUE means the user has not picked a date in this session. onClick and
         * submitBirthdayChanges test for it, so it must never be a real picked value.
         */
        private long         mNewBirthday = Long.MIN_VALUE;
        // DataMembers (Observers)
        private UserObserver   mUserObserver;
        // DataMembers (FML Utilities)
        FMLUserManager         mUserManager;
        FMLCacheController     mCacheController;
        
        /*
         * Life Cycle
         */
        
        /**
         * Constructor
         */        
        public static EditProfileFragment newInstance() {
            return new EditProfileFragment(); 
        }
        
        /**
         * Initialize Fragment's Data
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Initialize utilities
            mUserManager = FMLUserManager.getInstance(mActivity);
            mCacheController = FMLCacheController.getInstance(mActivity);
            // Initialize observers
            mUserObserver = new UserObserver();
            // The camera may still be writing the file it was given
            if (savedInstanceState != null && savedInstanceState.containsKey("image_file")) {
                mImageFile = new File(savedInstanceState.getString("image_file"));
            }
            // Fragment has options menu
            setHasOptionsMenu(true);
        }

        /**
         * Keeps the camera's file for its return, which may come to a recreated fragment
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (mImageFile != null) {
                outState.putString("image_file", mImageFile.getAbsolutePath());
            }
        }

        /**
         * Initialize the Fragment's View 
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.fragment_edit_profile, container, false);
            
            // Photo
            mPhotoView = (ImageView) layout.findViewById(R.id.photo);
            setPhotoData();
            // take photo
            mTakePhotoView = (ImageButton) layout.findViewById(R.id.edit_take_picture);
            mTakePhotoView.setOnClickListener(this);
            // pick photo
            mPickPhotoView = (ImageButton) layout.findViewById(R.id.edit_pick_picture);
            mPickPhotoView.setOnClickListener(this);
            // delete photo
            mDeletePhotoView = (ImageButton) layout.findViewById(R.id.edit_delete_photo);
            mDeletePhotoView.setOnClickListener(this);
            
            // Title
            mTitleView = (RadioGroup) layout.findViewById(R.id.title_radio_group);
            // check(-1) clears the group, so an unknown or missing title shows no selection.
            int titleId = -1;
            String title = mUserManager.getTitle();
            if ("mr".equals(title)) {
                titleId = R.id.title_radio_mr;
            } else if ("mrs".equals(title)) {
                titleId = R.id.title_radio_mrs;
            } else if ("miss".equals(title)) {
                titleId = R.id.title_radio_miss;
            }
            mTitleView.check(titleId);
            
            // Town
            mTownView = (EditText) layout.findViewById(R.id.town_edit);
            mTownView.setText(mUserManager.getTown());
            
            // Country
            mCountryView = (EditText) layout.findViewById(R.id.country_edit);
            mCountryView.setText(mUserManager.getCountry());
            
            // Birth day
            mBirthdateView = (TextView) layout.findViewById(R.id.birthdate);
            mBirthdateView.setOnClickListener(this);
            // The stored birthdate is in seconds and mBirthday is in milliseconds, e.g. 631152000
            // becomes 631152000000. A value of 0 or less counts as no birthdate, so the label is
            // left unset.
            mBirthday = mUserManager.getBirthdate()*1000L;
            if (mBirthday > 0) 
                mBirthdateView.setText(getString(R.string.birthdate_profile,
                        FMLDateUtils.formatDate(mActivity,mBirthday)));
            
            // About
            mAboutView = (EditText) layout.findViewById(R.id.about_edit);
            mAboutView.setText(mUserManager.getDescription());
            
            return layout;
        }

        /**
         * Sets the photo view data (from -cache-)
         */
        final void setPhotoData() {
            Bitmap bm = mCacheController.getBitmap(mUserObserver,mUserManager.getPhoto());
            if (bm != null) {
                mPhotoView.setImageBitmap(bm);
            } else {
                mPhotoView.setImageResource(android.R.color.transparent);               
            }
        }
        
        /**
         * If fragment looses focus, the keyboard must be hidden
         */
        @Override
        public void onPause() {
            // hide keyboard
            final InputMethodManager imm = (InputMethodManager)(mActivity.getSystemService(Context.INPUT_METHOD_SERVICE));
            // Each field's window token is used to hide the keyboard before the fragment pauses.
            imm.hideSoftInputFromWindow(mTownView.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mCountryView.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mAboutView.getWindowToken(), 0);
            super.onPause();
        }
        
        /**
         * Clean data
         */
        @Override
        public void onDestroy() {
            // This unregisters the observer that setPhotoData passed to getBitmap. Otherwise the
            // cache could call back into a destroyed fragment.
            mCacheController.removeBitmapObserver(mUserObserver);
            super.onDestroy();
        }

        /**
         * Fragment's menu creation (option Fragment)
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.edit_profile, menu);
        }

        /**
         * Manage options item selection
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean superCall;
            switch (item.getItemId()) {
            case R.id.action_submit: 
                Intent result = submitChanges();
                if (result != null) {
                    // The activity finishes only when something changed. Submitting with no
                    // changes leaves the screen open.
                    mActivity.setResult(Activity.RESULT_OK,result);
                    mActivity.finish();
                }
                superCall = false;
                break;
            case R.id.action_cancel:
                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
                superCall = false;
                break;
            case R.id.action_settings:
                mActivity.displaySettings();
                superCall = false;
                break;
            default:
                superCall = true;
            }

            if (superCall) {
                return super.onOptionsItemSelected(item);
            } else {
                return true;
            }
        }

        /**
         * Manage other activities' return 
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == PICK_REQUEST) {
                // user has selected a photo from her gallery
                if (resultCode == Activity.RESULT_OK) {
                    // The picked image is decoded and rotated off the UI thread, and the result is
                    // shown in onPostExecute.
                    new LocalThumbnailLoader().execute(data);
                }
            
            } else if (requestCode == CAPTURE_REQUEST) {
                // user has taken a photo with the camera
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote into mImageFile through EXTRA_OUTPUT, so the returned
                    // intent is not read here.
                    setLocalPhotoData();
                }

            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        /**
         * Manage button clicks
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.edit_take_picture:
                // Open a camera (external application), delegate process
                {
                    Intent intent = createTakePictureIntent();
                    if (intent != null) {
                        startActivityForResult(Intent.createChooser(intent,
                                getString(R.string.take_picture_with)), CAPTURE_REQUEST);
                    }
                }
                break;
            case R.id.edit_pick_picture:
                // Open a gallery (external application), delegate process
                {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(Intent.createChooser(intent,
                            getString(R.string.open_images_with)), PICK_REQUEST);
                }
                break;
            case R.id.edit_delete_photo:
                // delete picture: flag and null the picture file holders
                mDeletedPicture = true;
                mPhotoUri = null;
                mImageFile = null;
                mPhotoView.setImageDrawable(null);
                break;
            case R.id.birthdate:
                // Pick a new date for birthday
                Calendar c = Calendar.getInstance();
                // The dialog opens at the newly picked date if there is one, else at the stored
                // one. With no stored birthdate that is the epoch day.
                c.setTimeInMillis((mNewBirthday > Long.MIN_VALUE)? mNewBirthday : mBirthday);
                DialogFragment d = BirthdatePickerFragment.newInstance(c.get(Calendar.YEAR),
                                c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)); 
                // The dialog must go through the child fragment manager. That way
                // getParentFragment() in onDateSet returns this fragment.
                d.show(getChildFragmentManager(), "birthdate");
            }
        }
        
        /*
         * Other
         */
                
        /**
         * Prepares the result intent by checking which data has changed.
         * 
         * @return The intent with modified data, or null if nothing changed.
         */
        private Intent submitChanges() {
            Intent result = new Intent();
            submitTitleChanges(result);
            submitCityChanges(result);
            submitCountryChanges(result);
            submitDescriptionChanges(result);
            submitBirthdayChanges(result);
            submitPhotoChanges(result);
            
            // check if any value changed
            if (result.getExtras() == null) {
                result = null;
            }
            return result;
        }
        
        /**
         * Adds the new title data
         * 
         * @param result the intent to fill with new data
         */
        private void submitTitleChanges(Intent result) {
            int titleId = mTitleView.getCheckedRadioButtonId();
            String title = null;
            if (titleId ==  R.id.title_radio_mr) {
                title = "mr";
            } else if (titleId ==  R.id.title_radio_mrs) {
                title = "mrs";
            } else if (titleId ==  R.id.title_radio_miss) {
                title = "miss";
            }
            
            // With no radio button checked the title is never submitted.
            if (title != null) {
                if (!title.equals(mUserManager.getTitle())) {
                    result.putExtra("title",title);
                }
            }
        }
        
        /**
         * Adds the new city data
         * 
         * @param result the intent to fill with new data
         */
        private void submitCityChanges(Intent result) {
            String text = mTownView.getText().toString();
            String stored = mUserManager.getTown();
            // The field shows a missing value as empty text, so that is no change
            if (!TextUtils.equals(text, stored == null ? "" : stored)) {
                result.putExtra("city",text);
            }
        }
        
        /**
         * Adds the new country data
         * 
         * @param result the intent to fill with new data
         */
        private void submitCountryChanges(Intent result) {
            String text = mCountryView.getText().toString();
            String stored = mUserManager.getCountry();
            // The field shows a missing value as empty text, so that is no change
            if (!TextUtils.equals(text, stored == null ? "" : stored)) {
                result.putExtra("country",text);
            }
        }
        
        /**
         * Adds the new description data
         * 
         * @param result the intent to fill with new data
         */
        private void submitDescriptionChanges(Intent result) {
            String text = mAboutView.getText().toString();
            String stored = mUserManager.getDescription();
            // The field shows a missing value as empty text, so that is no change
            if (!TextUtils.equals(text, stored == null ? "" : stored)) {
                result.putExtra("description",text);
            }
        }
        
        /**
         * Adds the new birthdate
         * 
         * @param result the intent to fill with new data
         */
        private void submitBirthdayChanges(Intent result) {
            // A birthdate is sent only when a date was picked and it differs from the loaded
            // value. The extra carries milliseconds, not the seconds the user manager returned.
            if (mBirthday != mNewBirthday && mNewBirthday > Long.MIN_VALUE) {
                result.putExtra("birthdate",mNewBirthday);
            }
        }
        
        /**
         * Adds the new photo data
         * 
         * @param result the intent to fill with new data
         */
        private void submitPhotoChanges(Intent result) {
            // Deletion takes precedence. "photo"=false requests removal, and "photo"=true plus
            // "data" sends a new file. When the photo is unchanged neither key is added. The file
            // sent is mPhotoUri's, the photo loaded and shown: mImageFile may already name a camera
            // file that was never written.
            if (mDeletedPicture) {
                result.putExtra("photo",false);
            } else if (mPhotoUri != null && mImageFile != null) {
                result.putExtra("photo",true);
                result.putExtra("data",mPhotoUri.getPath());
            }
        }
        
        /**
         * Creates the intent to open a take picture application
         * 
         * @return the intent with the external application 
         */
        private Intent createTakePictureIntent() {
            String state = Environment.getExternalStorageState();
            Intent intent;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // create a unique image file name
                String timeStamp = FMLDateUtils.formatFileDate(System.currentTimeMillis());
                String imageFileName = timeStamp+"_"+getString(R.string.picture_filename);
                File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                mImageFile = new File(storageDir, imageFileName+".jpg");
                
                // setup intent to pass to camera application
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The size limit is 500*1024 = 512000 bytes.
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, PIX_MAX_SIZE);
                // With EXTRA_OUTPUT the camera writes the full image into mImageFile. mImageFile
                // must therefore still be set when CAPTURE_REQUEST returns.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageFile));
            } else {
                // Returning null makes onClick start no camera.
                Toast.makeText(mActivity,R.string.take_picture_media_unavailable,Toast.LENGTH_SHORT).show();
                intent = null;
            }
            return intent;
        }
        
        /**
         * Loads the taken photo into the view, and updates the filename to use
         * on connection.
         */
        private void setLocalPhotoData() {
            try {
                String fileName = mImageFile.getAbsolutePath();
                // Only a preview is shown (the file itself is sent): it is decoded sampled down to
                // about the size of a gallery thumbnail (512 px), not at full resolution.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileName, options);
                options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 512);
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
                // corrects the orientation if needed
                ExifInterface exif = new ExifInterface(fileName);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // NORMAL and UNDEFINED skip the copy. Other values that are not a rotation still
                // copy the bitmap, through an identity matrix.
                if (orientation != ExifInterface.ORIENTATION_NORMAL && orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                    Matrix matrix = new Matrix();
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        matrix.postRotate(90);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        matrix.postRotate(180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        matrix.postRotate(270);
                    }
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                // The URI is set only after decoding and EXIF reading succeed. An IOException
                // leaves the previous URI and deletion flag as they were.
                mPhotoUri = Uri.fromFile(mImageFile);
                mDeletedPicture = false;

                // load to ui
                mPhotoView.setImageBitmap(bitmap);
            } catch (IOException e) {
                FMLLog.w(getClass(), "setLocalPhotoData: exception", e);
            }
        }
        
        /**
         * Updates the displayed date
         * 
         * @param timeInMillis Time since epoch in milliseconds of the new date
         */
        public void updateBirthday(long timeInMillis) {
            // mBirthday is left untouched so submit can still compare against the loaded value.
            mNewBirthday = timeInMillis;
            mBirthdateView.setText(getString(R.string.birthdate_profile,
                    FMLDateUtils.formatDate(mActivity,mNewBirthday)));
        }
        
        /*
         * Private classes
         */
        
        
        /**
         * Observer for both Picture/user-Info observing
         */
        class UserObserver implements Observer {

            @Override
            public void update(final Observable observable, Object data) {
                // The callback touches views and the activity, so its work is posted to the UI
                // thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Missing profile data closes the activity whichever observable fired. A
                        // bitmap change only refreshes the photo when data is still present.
                        if (!mUserManager.hasData()) {
                            ((EditProfileActivity)mActivity)
                                .cancelActivity(getString(R.string.no_profile_data_error));
                        } else if (observable == mCacheController.getBitmapObservable()) {
                            // bitmap has changed
                            setPhotoData();
                        }
                    }
                });
            }
        }
        
        /**
         * A dialog to pick a date
         */
        public static class BirthdatePickerFragment extends DialogFragment
            implements  DatePickerDialog.OnDateSetListener {
            
            // DataMembers
            private int year;
            private int month;
            private int day;

            /**
             * Constructor
             * 
             * @param year The date's year
             * @param month The date's month
             * @param day The date's month day
             */
            public static BirthdatePickerFragment newInstance(int year, int month, int day) {
                BirthdatePickerFragment f = new BirthdatePickerFragment();
                Bundle args = new Bundle();
                args.putInt("year", year);
                args.putInt("month", month);
                args.putInt("day", day);
                f.setArguments(args);
                return f;
            }

            /**
             * create dialog
             * 
             * @return The new constructed dialog
             */
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                final Calendar c = Calendar.getInstance();
                Bundle args = getArguments();
                year = args.getInt("year");
                month = args.getInt("month");
                day = args.getInt("day");

                // Create a new instance of DatePickerDialog and return it
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
                
                // set min date
                DatePicker dp = dialog.getDatePicker();
                // Calendar is lenient, so day 0 of January 1900 rolls back to 31 December 1899.
                // That makes 1 January 1900 the earliest selectable day.
                c.set(1900, Calendar.JANUARY, 0);
                dp.setMinDate(c.getTimeInMillis());

                return dialog;
            }

            /**
             * Update the date on dialog closure
             * 
             * @param view the DatePicker
             * @param year the selected year
             * @param month the selected month
             * @param day the selected day
             */
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                final Calendar c = Calendar.getInstance();
                // clear() zeroes the time-of-day fields, so the result is local midnight of the
                // picked day. Without it the current hour and minute would be carried into the
                // stored value.
                c.clear();
                // Month is 0-based here, as the DatePicker delivers it.
                c.set(year, month, day);
                ((EditProfileFragment) getParentFragment()).updateBirthday(c.getTimeInMillis());
            }
        }
        
        /**
         * Background task to retrieve and rotate retrieved image
         */
        private class LocalThumbnailLoader extends AsyncTask<Intent, Void, Bitmap> {
            
            // The picked file, taken on as the photo in onPostExecute, on the UI thread
            private File mPickedFile;
            
            /**
             * Load the thumbnail in background
             */
            @Override
            protected Bitmap doInBackground(Intent... params) {
                Bitmap bitmap = null;
                Cursor c = null;
                Intent data = params[0];
                try {
                    // get image id
                    String imageIdString = data.getData().getLastPathSegment();
                    long imageId = Long.parseLong(imageIdString);
                    // get file name
                    String[] proj = { MediaStore.Images.Thumbnails.DATA };
                    // The id was parsed as a long, so only digits reach the selection string.
                    String where = MediaStore.Images.Thumbnails.IMAGE_ID + "=" + imageId;
                    ContentResolver cr = mActivity.getContentResolver();
                    c = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, proj, where, null, null);
                    if (c.moveToFirst()) {
                        // This is the path of the thumbnail file, not the full image. It is the
                        // path later sent as "data" by submitPhotoChanges.
                        String filename = c.getString(0);
                        FMLLog.d(getClass(),"doInBackground: file "+filename);
                        // load the bitmap
                        bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId,
                                MediaStore.Images.Thumbnails.MINI_KIND, null);
                        if (bitmap != null) {
                            mPickedFile = new File(filename);
                            // Rotate the Bitmap (if needed)
                            ExifInterface exif = new ExifInterface(mPickedFile.getAbsolutePath());
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            // An orientation without rotation leaves the identity matrix, so the
                            // copy keeps the bitmap's pixels unchanged.
                            Matrix matrix = new Matrix();
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                matrix.postRotate(90);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                matrix.postRotate(180);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                matrix.postRotate(270);
                            }
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                    }
                } catch (Exception e) {
                    FMLLog.w(getClass(),"doInBackground: exception",e);
                    bitmap = null;
                } finally {
                    // The cursor is closed on every path, including exceptions and an empty
                    // result.
                    if (c != null) {
                        c.close();
                    }
                }
                return bitmap;
            }
            
            /**
             * Display the loading progress bar
             */
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // This is paired with displayProgressBar(false) in onPostExecute, which runs on
                // success and on failure.
                mActivity.displayProgressBar(true);
            }
            
            /**
             * Displays the new view image with the retrieved thumbnail 
             */
            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    mDeletedPicture = false;
                    mImageFile = mPickedFile;
                    mPhotoUri = Uri.fromFile(mImageFile);
                    mPhotoView.setImageBitmap(result);
                } else {
                    Toast.makeText(mActivity,R.string.pick_picture_loading_error,Toast.LENGTH_SHORT).show();
                }
                mActivity.displayProgressBar(false);
            }
        }
    }
}
