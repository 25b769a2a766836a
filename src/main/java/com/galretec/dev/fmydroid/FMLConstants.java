/*
 * Collects the keys, wire values, intent actions, request codes and HTTP framing strings shared
 * across the app, grouped in nested interfaces so callers refer to one definition. Every field is
 * implicitly public static final. All of them except Server.ADDRESS are compile-time constants,
 * which are copied into each class that uses them, so changing a value means rebuilding those
 * classes too. The groups are API tokens, bundle and intent keys at the top level, then database,
 * user, item and page keys, intent actions, numeric request codes, content types, badge names and
 * multipart pieces.
 */
package com.galretec.dev.fmydroid;

public interface FMLConstants {
    interface Server {
        /**
         * Not a compile-time constant: it is evaluated once when the interface is initialised. A
         * value in the fml.server system property replaces the default host, so the property must
         * be set before first use.
         */
        String ADDRESS = System.getProperty("fml.server", "https://api.fmylife.com");
        String FML_DEV_KEY = "YOUR_FML_DEV_KEY";
    }

    /**
     * Short tokens grouped as API names. ID and REPLY_TO repeat the top-level strings of the same
     * names, so either reference yields the same value.
     */
    interface API {
        String ADD_FAVORITE = "add";
        String AUTHOR = "author";
        String BIRTHDATE = "birthdate";
        String CAT = "cat";
        String CITY = "city";
        String CODE = "code";
        String COMMENT = "comment";
        String COUNTRY = "country";
        String DAY = "day";
        String DELETE = "delete";
        String DELETE_FAVORITE = "delete";
        String DESCRIPTION = "description";
        String EMAIL = "mail";
        String ERRORS = "errors";
        String FAVORITES = "favorites";
        String FLOP = "flop";
        String ID = "id";
        String ILLUSTRATED = "illustrated";
        String INFOS = "infos";
        String LIST = "list";
        String LOGIN = "login";
        String LOGOUT = "logout";
        String MODERATE = "mod";
        String MONTH = "month";
        String MOST_RECENTS = "last";
        String NO = "no";
        String PAGE = "page";
        String PASSWORD = "pass";
        String PHOTO = "photo";
        String RANDOM = "random";
        String REPLY_TO = "in_reply_to";
        String SEARCH = "search";
        String SIGNUP = "signup";
        String SUBMIT = "submit";
        String TEXT = "text";
        String THUMB = "thumb";
        String THUMB_DOWN = "down";
        String THUMB_UP = "up";
        String TITLE = "title";
        String TOP = "top";
        String UPDATE = "update";
        String UPLOAD = "uplaod";
        String VIEW = "view";
        String VOTE = "vote";
        String VOTE_AGREED = "agree";
        String VOTE_DESERVED = "deserved";
        String YEAR = "year";
        String YES = "yes";
        String ACCOUNT = "account";
    }

    /**
     * Top-level string keys, kept apart from the API tokens. ID and REPLY_TO here hold the same
     * values as their API counterparts.
     */
    String CATEGORY = "category";
    String CONTENT_LENGTH = "Content-Length";
    String CONTENT_TYPE = "Content-Type";
    String DATA = "data";
    String DATE = "date";
    String DIRECTION = "direction";
    String ERROR = "error";
    String ID = "id";
    String ITEM = "item";
    String KEY = "key";
    String LANGUAGE = "language";
    String PAGES = "pages";
    String REQUEST_TYPE = "request_type";
    String SELECTION = "selection";
    String LOAD_DATA = "load_data";
    String CLEAR_CACHE = "clear_cache";
    String USE_CACHE = "use_cache";
    String REQUEST_ID = "request_id";
    String DRAFT_ID = "draft_id";
    String REPLY_TO = "in_reply_to";
    String ACTION_BAR_TITLE_ID = "action_bar_title_id";
    /**
     * Two separate key names, one for header names and one for header values, so callers store the
     * two under different keys.
     */
    String HEADER_KEYS = "header_keys";
    String HEADER_VALUES = "header_values";

    /**
     * Naming the database file and its version in one place keeps the values consistent for every
     * caller that opens the database.
     */
    interface Database {
        String DB_NAME = "FMD_database.db";
        int DB_VERSION = 2;

        String SILENT_QUERY = "silent_query";
    }

    interface User {
        String USERNAME = "username";
        String PASSWORD = "password";
        String EMAIL = "email";
        String TOKEN = "token";
    }

    interface ItemType {
        String ILLUSTRATED = "illustrated";
        String STORY = "story";
        String PAGE = "page";
    }

    /**
     * TYPE and SUBTYPE are key names, while the constants after SUMMARY are values for them. For
     * example, a tops/flops page pairs TOPS_FLOPS with the AGREED or DESERVED subtype and a period
     * of ALL, DAY, WEEK or MONTH.
     */
    public interface Page {
        String NUMBER = "number";
        String TYPE = "type";
        String SUBTYPE = "subtype";
        String SUMMARY = "summary";

        String FAVORITES = "favorites";
        String CATEGORIES = "categories";
        String ILLUSTRATED = "illustrated";
        String ILLUSTRATED_SUBTYPE = "";
        String SEARCH = "search";
        String MOST_RECENTS = "most_recents";
        String MOST_RECENTS_SUBTYPE = "";
        String TOPS_FLOPS = "tops_flops";
        String TOPS_FLOPS_AGREED_SUBTYPE = "agreed";
        String TOPS_FLOPS_DESERVED_SUBTYPE = "deserved";
        String TOPS_FLOPS_ALL = "all";
        String TOPS_FLOPS_DAY = "day";
        String TOPS_FLOPS_WEEK = "week";
        String TOPS_FLOPS_MONTH = "month";
    }

    /**
     * Each action is PREFIX with "actions." appended, plus a suffix. ACTION_VOTE, for example, is
     * "com.galretec.dev.fmydroid.actions.vote". Being built from constants, each one is still a
     * compile-time constant.
     */
    interface Intents {
        String PREFIX = "com.galretec.dev.fmydroid.";
        String ACTION_PREFIX = "com.galretec.dev.fmydroid.actions.";
        String ACTION_CATEGORIES = ACTION_PREFIX + "categories";
        String ACTION_ILLUSTRATED = ACTION_PREFIX + "illustrated";
        String ACTION_SEARCH = ACTION_PREFIX + "search";
        String ACTION_MOST_RECENTS = ACTION_PREFIX + "most_recents";
        String ACTION_RANDOM = ACTION_PREFIX + "random";
        String ACTION_TOP_FLOPS = ACTION_PREFIX + "tops_flops";
        String ACTION_FAVORITES = ACTION_PREFIX + "favorites";
        String ACTION_VOTE = ACTION_PREFIX + "vote";
        String ACTION_SUBMIT = ACTION_PREFIX + "submit";
        String ACTION_STORY = ACTION_PREFIX + "story";
        String ACTION_SUBMIT_COMMENT = ACTION_PREFIX + "submit_comment";
        String ACTION_THUMB = ACTION_PREFIX + "thumb";
        String ACTION_SET_FAVORITE = ACTION_PREFIX + "set_favorite";
        String ACTION_SIGN_UP = ACTION_PREFIX + "sign_up";
        String ACTION_SIGN_IN = ACTION_PREFIX + "sign_in";
        String ACTION_LOGOUT = ACTION_PREFIX + "logout";
        String ACTION_PROFILE = ACTION_PREFIX + "profile";
        String ACTION_EDIT_PROFILE = ACTION_PREFIX + "edit_profile";
        String ACTION_EDIT_PROFILE_PHOTO = ACTION_PREFIX + "edit_profile_photo";
        String ACTION_CLEAR_CACHE = ACTION_PREFIX + "clear_cache";
        String ACTION_DRAFTS = ACTION_PREFIX + "drafts";
    }

    /**
     * Codes fall into bands: list requests 1 to 7, user actions 50 to 54, story 100, moderation
     * 110 to 111, account 200 to 220 and profile 300 to 302. New codes should stay inside their
     * band and stay unique.
     */
    interface Requests {
        int MOST_RECENTS = 1;
        int TOP_FLOP = 2;
        int CATEGORY = 3;
        int FAVORITES = 4;
        int RANDOM = 5;
        int ILLUSTRATED = 6;
        int SEARCH = 7;
        int SUBMIT = 50;
        int SUBMIT_COMMENT = 51;
        int THUMB = 52;
        int VOTE = 53;
        int SET_FAVORITE = 54;
        int STORY = 100;
        int MODERATE = 110;
        int SUBMIT_MODERATION = 111;
        int SIGN_UP = 200;
        int SIGN_IN = 210;
        int LOGOUT = 220;
        int PROFILE = 300;
        int EDIT_PROFILE = 301;
        int EDIT_PROFILE_PHOTO = 302;

        /**
         * The test codes are negative, so they never collide with the positive codes above.
         */
        int TEST_1 = -1;
        int TEST_2 = -2;
    }

    /**
     * Standard MIME type strings.
     */
    interface ContentType {
        String JPEG_CONTENT_TYPE = "image/jpeg";
        String MULTIPART_CONTENT_TYPE = "multipart/form-data";
        String FORM_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";
    }

    interface BadgeType {
        String BRONZE = "bronze";
        String SILVER = "silver";
        String GOLD = "gold";
    }

    /**
     * Held as a String rather than an int, so numeric use needs Integer.parseInt first.
     */
    String MODERATE_COUNT = "40";

    /**
     * Multipart framing per the HTTP standard: lines end with CR LF, and the boundary must not
     * occur inside any part body.
     */
    String CRLF = "\r\n";
    String BINARY_TRANSFER_ENCODING = "Content-Transfer-Encoding: binary";
    String MULTIPART_BOUNDARY = "___FML_DROID_END_OF_PART___";
    /**
     * Appending this to MULTIPART_CONTENT_TYPE gives "multipart/form-data;
     * boundary=___FML_DROID_END_OF_PART___".
     */
    String MULTIPART_BOUNDARY_HEADER = "; boundary=" + MULTIPART_BOUNDARY;

    /**
     * CHARSET is the standard Content-Type parameter name, and UTF_8 is the standard charset name.
     */
    String CHARSET = "charset";
    String UTF_8 = "UTF-8";
}
