/*
 * Singleton that hands a moderation screen one story at a time, in ascending id order, and sends
 * the user's votes to FMLService. Stories come in through addStoryToModerate into an id-sorted
 * cache. requestStories either passes the fragment the first cached id above the last moderated
 * one, or empties the cache and asks the service for more. notifyStoryLoaded ends that load and
 * repeats the lookup. onModerationComplete saves a successful vote's id in settings and moves on,
 * or restores the saved id after an error. Results reach the screen only after
 * setModerationFragment has been called.
 */
package com.galretec.dev.fmydroid.fml;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.LongSparseArray;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.data.FMLAppSettings;
import com.galretec.dev.fmydroid.data.FMLServiceDataOperations;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.ui.ModerateActivity;

public class FMLModerationController {
    /**
     * Id of the last story voted on. It is saved in settings only on success, but submitModeration
     * moves it ahead before the reply arrives.
     */
    private long mLastId;
    private Context mContext;
    /**
     * True from the moment a load is sent to the service until notifyStoryLoaded runs. While it is
     * set, no second load is sent.
     */
    private boolean mRequestingData;
    private static FMLModerationController sInstance = null;
    private ModerateActivity.ModerateFragment mFragment;
    private LongSparseArray<FMLStorySummary> mModerateStories;
    private FMLAppSettings mAppSettings;

    private FMLModerationController(Context context){
        // The singleton keeps the application context, so it holds no reference to the activity
        // that created it.
        mContext = context.getApplicationContext();
        mModerateStories = new LongSparseArray<>();
        mAppSettings = FMLAppSettings.getInstance(context);
        mLastId = mAppSettings.getLastModeratedStoryId();
    }

    /**
     * Synchronized so that concurrent first calls still build a single instance. Only the first
     * caller's context is used; contexts passed later are ignored.
     */
    public static synchronized FMLModerationController getInstance(Context context){
        if(sInstance == null){
            sInstance = new FMLModerationController(context);
        }

        return sInstance;
    }

    public void setModerationFragment(ModerateActivity.ModerateFragment moderationFragment) {
        mFragment = moderationFragment;
    }

    public void addStoryToModerate(long id, FMLStorySummary storySummary){
        mModerateStories.put(id, storySummary);
    }

    public void notifyStoryLoaded(){
        // requestStories runs while the flag is still true. If the finished load added nothing
        // above mLastId, the cache is cleared but no new load is sent, which ends the cycle.
        if(mRequestingData){
            if (mFragment != null) {
                requestStories(mLastId);
            }

            // The flag is cleared even when no fragment is set, so a screen that attaches later
            // has to call requestStories itself.
            mRequestingData = false;
        }
    }

    public void onModerationComplete(int error, long id){
        // On success the voted id becomes the new floor: it is persisted, dropped from the cache,
        // and the next story above it is requested.
        if (error == FMLError.NONE){
            mLastId = id;
            mAppSettings.setLastModeratedStoryId(id);
            mModerateStories.remove(id);

            if (mFragment != null){
                mFragment.onModerationSuccess();
            }

            requestStories(id);
        }else{
            // The vote did not count, so the same story can be voted on again.
            mLastId = mAppSettings.getLastModeratedStoryId();

            if (mFragment != null){
                mFragment.onModerationError(error);
            }
        }
    }

    /**
     * An id of 0 or less means "use mLastId". For example, with cached keys 5, 9 and 12 and a
     * lastId of 9, story 12 is sent. With a lastId of 12 there is no match, so the cache is
     * cleared and a load starts.
     */
    public void requestStories(long id){
        long lastId = id;

        if (lastId <= 0){
            lastId = mLastId;
        }

        // LongSparseArray keeps keys in ascending order, so the first key above lastId is the next
        // story. Without a fragment it stays here for the next screen to ask for.
        if (mModerateStories.size() > 0){
            for (int i = 0; i < mModerateStories.size(); i++) {
                long key = mModerateStories.keyAt(i);
                if (key > lastId){
                    if (mFragment != null) {
                        mFragment.onStoryReceived(mModerateStories.get(key));
                    }
                    return;
                }
            }
        }

        // Every key left in the cache is at or below lastId, so these stories are stale.
        mModerateStories.clear();

        requestStories();
    }

    private void requestStories(){
        if (!mRequestingData){
            Intent serviceIntent = new Intent(mContext, FMLService.class);

            serviceIntent.putExtra("request_id", FMLServiceDataOperations.getRequestId(mContext));
            serviceIntent.putExtra("request_type", FMLConstants.Requests.MODERATE);
            serviceIntent.putExtra("load_data", true);

            // The id extra is sent only when mLastId is positive. Otherwise the request carries no
            // starting point.
            if (mLastId > 0){
                serviceIntent.putExtra("id", mLastId);
            }

            mContext.startService(serviceIntent);

            mRequestingData = true;
        }
    }

    public void submitModeration(long id, boolean vote){
        // mLastId changes before the service replies, so a second vote on the same id is dropped
        // until an error reply restores it.
        if(mLastId != id){
            mLastId = id;

            Intent serviceIntent = new Intent(mContext, FMLService.class);

            serviceIntent.putExtra("request_id", FMLServiceDataOperations.getRequestId(mContext));
            serviceIntent.putExtra("request_type", FMLConstants.Requests.MODERATE);
            serviceIntent.putExtra("load_data", false);
            serviceIntent.putExtra("id", id);
            serviceIntent.putExtra("direction", vote);

            mContext.startService(serviceIntent);
        }
    }
}
