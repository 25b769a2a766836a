package com.galretec.dev.fmydroid.fml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ShareCompat;
import android.widget.Toast;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.FMLServiceDataOperations;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;

public class FMLAPIUtils {

	/**
	 * Checks that the user is registered and hasn't voted on the story yet.
	 * If everything is OK, submits a request to vote for the given story.
	 * @param context the Context to display error messages and request a download.
	 * @param story the FMLStorySummary to vote for.
	 * @param voteType 1 for an agree vote, anything else for a deserved vote.
	 */
	public static void submitVote(Context context, FMLStorySummary story, int voteType) {
		// A null story is ignored silently, with no toast.
		if (story != null) {
			if (FMLUserManager.getInstance(context).isRegistered()) {
				// Either flag blocks a new vote. Both flags are set only in onVoteResponse, so a
				// vote still in flight does not block a second one.
				if (!story.userAgreed && !story.userDeserved) {
					Intent i = new Intent(context, FMLService.class);
					i.putExtra("request_id", FMLServiceDataOperations.getRequestId(context));
					i.putExtra("request_type", FMLConstants.Requests.VOTE);
					i.putExtra("id", story.id);
					// Only voteType 1 sends true (agree). Any other value, such as 0 or 2, sends
					// false (deserved).
					i.putExtra("direction", voteType == 1);
					context.startService(i);
				} else {
					Toast.makeText(context, R.string.already_voted_error, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, R.string.not_registered_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Determines whether an error occurred while requesting to vote, whether the vote
	 * was processed, and if so, whether it was an agree or a deserved vote. If successful,
	 * updates the FMLStorySummary's user agreed and user deserved flags.
	 * @param context the Context to display error messages.
	 * @param story the FMLStorySummary to update.
	 * @param response the Intent with the details for processing.
	 */
	public static void onVoteResponse(Context context, FMLStorySummary story, Intent response) {
		// A missing "error" extra defaults to 1, so a response without it is never treated as a
		// success.
		int error = response.getIntExtra("error", 1);
		long id = response.getLongExtra("id", 0);
		// Responses for a different story id are ignored entirely, with no toast. A missing "id"
		// defaults to 0 and so only matches a story whose id is 0.
		if (story.id == id) {
			if (error == FMLError.NONE) {
				boolean agree = response.getBooleanExtra("direction", false);
				// On success the two flags are kept mutually exclusive.
				if (agree) {
					story.userAgreed = true;
					story.userDeserved = false;
				} else {
					story.userDeserved = true;
					story.userAgreed = false;
				}
				Toast.makeText(context, R.string.vote_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, FMLError.getErrorMessage(context, response), Toast.LENGTH_LONG).show();
				// The server says a vote exists but not which kind, so both flags are set. Either
				// one then makes submitVote refuse further votes.
				if (error == FMLError.ALREADY_VOTED) {
					story.userDeserved = true;
					story.userAgreed = true;
				}
			}
		}
	}
	
	/**
	 * Checks that the user is registered. If everything is OK, submits a
	 * request to favorite or unfavorite the story.
	 * @param context the Context to show error messages and start the Service.
	 * @param story the FMLStorySummary to favorite/unfavorite.
	 */
	public static void setFavorited(Context context, FMLStorySummary story) {
		if (story != null) {
			if (FMLUserManager.getInstance(context).isRegistered()) {
				Intent i = new Intent(context, FMLService.class);
				i.putExtra("request_id", FMLServiceDataOperations.getRequestId(context));
				i.putExtra("request_type", FMLConstants.Requests.SET_FAVORITE);
				i.putExtra("id", story.id);
				// This asks for the opposite of the current state. The flag itself changes only
				// when onFavoritedResponse sees a success.
				i.putExtra("direction", !story.userFavorited);
				context.startService(i);
			} else {
				Toast.makeText(context, R.string.not_registered_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Determines whether an error occured while requesting to favorite/unfavorite,
	 * whether the request was processed, and if so, if the request was successful.
	 * If successful, updates the FMLStorySummary's user favorited flag.
	 * @param context the Context to display error messages.
	 * @param story the FMLStorySummary to update.
	 * @param response the Intent with the details for processing.
	 */
	public static void onFavoritedResponse(Context context, FMLStorySummary story, Intent response) {
		int error = response.getIntExtra("error", 1);
		long id = response.getLongExtra("id", 0);
		// A missing "direction" reads as false, so a successful response without it marks the
		// story as not favorited.
		boolean isAdding = response.getBooleanExtra("direction", false);
		if (story.id == id) {
			if (error == FMLError.NONE) {				
				story.userFavorited = isAdding;
				if (isAdding) {
					Toast.makeText(context, R.string.favorite_add_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.favorite_remove_success, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, FMLError.getErrorMessage(context, response), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Shares the given story.
	 * 
	 * @param activity The Activity to start the sharing activity from.
	 * @param story The story to share.
	 */
	public static void shareStory(Activity activity, FMLStorySummary story) {
		if (story != null) {
			ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity);
			intentBuilder.setChooserTitle(R.string.share);
			// story.text must not be null, because the StringBuffer constructor throws on null.
			// The shared text is "text\n\nshareUrl\nfooter".
			StringBuffer sb = new StringBuffer(story.text).append("\n\n");
			sb.append(story.shareUrl).append("\n").append(activity.getString(R.string.share_footer));
			intentBuilder.setText(sb.toString());
			intentBuilder.setType("text/plain");
			intentBuilder.startChooser();
		}
	}
	
	/**
	 * Converts the title code of the author to a localized String.
	 * 
	 * @param context The Context to provide localized Strings.
	 * @param titleCode The title code of the author to localize.
	 * @return A translated title for the display.
	 */
	public static String getLocalizedTitle(Context context, String titleCode) {
		// Matching is exact and case-sensitive. An unknown or null title code returns null.
		if ("mr".equals(titleCode)) {
			return context.getString(R.string.profile_title_mr);
		} else if ("mrs".equals(titleCode)) {
			return context.getString(R.string.profile_title_mrs);
		} else if ("miss".equals(titleCode)) {
			return context.getString(R.string.profile_title_miss);
		}
		return null;
	}
	
	/**
	 * Converts the translated title of the author into the standard
	 * call to request data.
	 * 
	 * @param context The Context to provide the original String.
	 * @param title The localized title of the author.
	 * @return The slug for the title of the author.
	 */
	public static String getUnlocalizedTitle(Context context, String title) {
		// This is the reverse of getLocalizedTitle but ignores case. A null or unmatched title
		// returns null.
		if (context.getString(R.string.profile_title_mr).equalsIgnoreCase(title)) {
			return "mr";
		} else if (context.getString(R.string.profile_title_mrs).equalsIgnoreCase(title)) {
			return "mrs";
		} else if (context.getString(R.string.profile_title_miss).equalsIgnoreCase(title)) {
			return "miss";
		}
		return null;
	}
	
}
