/*
 * Turns numeric error codes from a response's extras into user-facing text. Both getErrorMessage
 * overloads read the "error" int, return null for NONE, and otherwise look the code up in
 * getErrorStringId. A code with a string resource yields that string, while an unlisted code
 * yields the receiver message built from the "data" extra or the code itself. Codes are grouped by
 * kind below, but their values are not contiguous per group; NOT_FOUND and INVALID_DETAILS sit
 * among the low generic codes.
 */
package com.galretec.dev.fmydroid.fml;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galretec.dev.fmydroid.R;

/**
 * Contains error codes for various types of errors as well as messages that
 * can be displayed to the user.
 */
public class FMLError {
	
	/**
	 * NONE is also the default when the extras lack an "error" key, so a missing code reads as
	 * success in getErrorMessage.
	 */
	public static final int NONE = 0;
	// Non-Specific Errors
	public static final int GENERAL = 2;
	public static final int REQUEST = 3;
	public static final int NO_NETWORK = 4;
	public static final int CONNECTION = 5;
	public static final int INVALID_XML = 6;
	
	public static final int NOT_AVAILABLE_IN_READ_ONLY = 1001;
	public static final int INVALID_API_KEY = 1002;
	public static final int TOO_MANY_REQUESTS_ABORTING = 1003;
	public static final int INVALID_PARAMETER = 1004;
	
	// Story/Comment Errors
	public static final int NOT_FOUND = 1;
	public static final int COMMENT_CLOSED = 1005;

	// Operation Errors
	public static final int INVALID_TOKEN = 2001;
	/**
	 * FMLAPIUtils.onVoteResponse checks for this code and sets both of the story's vote flags, so
	 * the story reads as already voted.
	 */
	public static final int ALREADY_VOTED = 2002;
	
	// User/Profile Errors
	public static final int ACCOUNT_BANNED = 2003;
	public static final int EMAIL_NOT_VERIFIED = 2004;
	public static final int BAD_LOGIN_INFORMATION = 2005;
	public static final int EMAIL_ALREADY_IN_USE = 2006;
	public static final int COMMENT_FLOODING = 2007;
	public static final int IP_ADDRESS_BANNED = 2008;
	public static final int OUT_OF_TIME_LIMIT = 2009;
	public static final int MEMBER_DOESNT_EXIST = 2010;
	
	// Input Errors
	public static final int MISSING_VARIABLE = 3001;
	public static final int BAD_ARTICLE_NUMBER = 3002;
	public static final int ARTICLE_MUST_30_CHARS = 3003;
	public static final int URLS_FORBIDDEN_IN_FML = 3004;
	public static final int EMAILS_FORBIDDEN_IN_FML = 3005;
	public static final int INVALID_CHARACTERS_IN_LOGIN = 3006;
	public static final int ENTER_VALID_EMAIL = 3007;
	public static final int FILESIZE_EXCEEDED = 3008;
	public static final int INVALID_FILETYPE = 3009;
	public static final int INVALID_SUBMITTED_DATA = 3010;
	public static final int INVALID_DETAILS = 7;
	
	/**
	 * Delegates to the Bundle overload with the Intent's extras, so both overloads give the same
	 * message for the same extras.
	 */
	public static String getErrorMessage(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		return getErrorMessage(context, bundle);
	}
	
	public static String getErrorMessage(Context context, Bundle bundle) {
		// Returning null here means callers get no message for a successful response and must not
		// display the result blindly.
		int error = bundle.getInt("error", NONE);
		if (error == NONE) {
			return null;
		}
		// A value of -1 marks a code that has no string resource of its own.
		int strId = getErrorStringId(error);
		if (strId == -1) {
			// Had a receiver problem
			String data = bundle.getString("data");
			// Just in case there is no server-side error message
			if (TextUtils.isEmpty(data)) {
				// For example, an unlisted code 9999 with no "data" formats the receiver string
				// with "9999".
				data = Integer.toString(error);
			}
			return context.getString(R.string.error_request_receiver, data);
		}
		return context.getString(strId);
	}
	
	/**
	 * Maps each known code to its string resource ID using an exact match on the int value; every
	 * case returns at once, so there is no fall-through.
	 */
	private static int getErrorStringId(int error) {
		switch(error) {
			case NONE:
				return android.R.string.ok;
			case NOT_FOUND:
				return R.string.not_found_error;
			case GENERAL:
				return R.string.general_error;
			case REQUEST:
				return R.string.request_error;
			case CONNECTION:
				return R.string.connection_error;
			case NO_NETWORK:
				return R.string.no_network_error;
			case INVALID_XML:
				return R.string.invalid_xml_error;
			case INVALID_DETAILS:
				return R.string.invalid_details_error;
			case NOT_AVAILABLE_IN_READ_ONLY:
				return R.string.unavailable_read_only_error;
			case INVALID_API_KEY:
				return R.string.invalid_api_key_error;
			case TOO_MANY_REQUESTS_ABORTING:
				return R.string.too_many_request_error;
			case INVALID_PARAMETER:
				return R.string.invalid_parameter_error;
			case COMMENT_CLOSED:
				return R.string.comment_closed_error;
			case INVALID_TOKEN:
				return R.string.invalid_token_error;
			case ALREADY_VOTED:
				return R.string.already_voted_error;
			case ACCOUNT_BANNED:
				return R.string.account_banned_error;
			case EMAIL_NOT_VERIFIED:
				return R.string.email_not_verified_error;
			case BAD_LOGIN_INFORMATION:
				return R.string.bad_login_error;
			case EMAIL_ALREADY_IN_USE:
				return R.string.email_already_in_use_error;
			case COMMENT_FLOODING:
				return R.string.comment_flooding_error;
			case IP_ADDRESS_BANNED:
				return R.string.ip_address_banned_error;
			case OUT_OF_TIME_LIMIT:
				return R.string.out_of_time_error;
			case MEMBER_DOESNT_EXIST:
				return R.string.member_doesnt_exist_error;
			case MISSING_VARIABLE:
				return R.string.missing_variable_error;
			case BAD_ARTICLE_NUMBER:
				return R.string.bad_article_error;
			case ARTICLE_MUST_30_CHARS:
				return R.string.article_30_chars_min_error;
			case URLS_FORBIDDEN_IN_FML:
				return R.string.urls_in_fml_error;
			case EMAILS_FORBIDDEN_IN_FML:
				return R.string.emails_in_fml_error;
			case INVALID_CHARACTERS_IN_LOGIN:
				return R.string.invalid_char_in_login_error;
			case ENTER_VALID_EMAIL:
				return R.string.invalid_email_error;
			case FILESIZE_EXCEEDED:
				return R.string.filesize_exceeded_error;
			case INVALID_FILETYPE:
				return R.string.invalid_filetype_error;
			case INVALID_SUBMITTED_DATA:
				return R.string.invalid_submitted_data_error;
		}
		// Any code not matched above, such as a new server code, takes this value and so triggers
		// the receiver fallback in getErrorMessage.
		return -1;
	}

}
