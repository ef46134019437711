/*
 * Defines the URIs, MIME types, column names and default sort clauses that callers and
 * EvletraProvider share for the four tables EvletraDatabase creates. Each public nested class
 * pairs one package-private column interface with BaseColumns, so a caller reaches the column
 * names, the _ID row key, the table's CONTENT_URI and its sort clause through one type. The path
 * constants must stay in step with the provider's UriMatcher and the table names in
 * EvletraDatabase.Tables.
 */
package com.evletra.expert.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract class for interacting with {@link EvletraProvider}.
 */
public class EvletraContract {

    /**
     * The provider's UriMatcher, every CONTENT_URI and the applyBatch call in
     * EvletraDatabase.clear all use this authority, so it must match the authority the provider
     * is registered under.
     */
    public static final String CONTENT_AUTHORITY = "com.evletra";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * These paths are protected so EvletraProvider, in the same package, can register them with
     * its UriMatcher. A new path needs a matcher entry, a table and a CONTENT_URI.
     */
    protected static final String PATH_EXPERT_PROFILE = "expert_profile";

    protected static final String PATH_CALL_HISTORY = "call_history";

    protected static final String PATH_EXPERT_RATINGS = "expert_ratings";

    protected static final String PATH_AVAILABILITY = "availability";

    /**
     * Column names for expert_profile. ID_PROFILE is a TEXT column separate from the autoincrement
     * _ID that BaseColumns adds, and the table's UNIQUE ON CONFLICT REPLACE on it makes a second
     * insert with the same id replace the earlier row.
     */
    interface ExpertProfileColumns {
        /** Unique value referencing an Expert ID. */
        String ID_PROFILE = "id";

        String IMAGE_URL = "url";

        String DISPLAY_NAME = "display_name";

        String HEADLINE = "headline";

        String NUMBER_OF_CALLS = "number_of_calls";

        String RATING = "rating";

        String QUIET_MODE_FOR = "quiet_mode_for";

        String LINPHONE_TOKEN = "linphone_token";

        String AVAILABILITY = "availability";

        String QUIET_MODE_EXPIRES = "quiet_mode_expires";

        String AVAILABLE_MODE_FOR = "available_mode_for";

        String AVAILABLE_MODE_EXPIRES = "available_mode_expires";

        String VIDEO_RESOLUTION = "video_resolution";

        String SIP_ADDRESS = "sip_address";
        
        String PRESENCE_STATUS = "presence_status";
        
        String EXPERT_TYPE = "expert_type";
        
        String EXPERT_VERSION = "expert_version";
    }

    /**
     * Column names for call_history; ID_CALL is the column the table's unique constraint uses, so
     * a repeated call id replaces the stored row.
     */
    interface CallHistoryColumns {
        String ID_CALL = "id";
        String ID_PROFILE = "id_profile";
        String CALLER_NAME = "caller_name";
        String DATE = "date";
        String DURATION = "duration";
        String ENDED_REASON = "ended_reason";
    }

    interface ExpertRatingsColumns {
        String ID_RATING = "id";
        String ID_PROFILE = "id_profile";
        String CALLER_NAME = "caller_name";
        String CALL_TIME = "call_time";
        String RATING_VALUE = "rating_value";
        String RATING_FIELD_COMPETENCE = "field_competence_rating";
        String RATING_COMMUNICATION_SKILLS = "communication_skills_rating";
        String RATING_COMMENT = "comment";
    }

    /**
     * Column names for availability. Here EvletraDatabase.onCreate places the unique constraint on
     * SELF_TOKEN rather than on ID_AVAILABILITY, so replacement on insert keys on that column.
     */
    interface AvailabilityColumns {
        String ID_AVAILABILITY = "id";
        String ID_PROFILE = "id_profile";
        String WEEK_DAYS = "weekDays";
        String START_TIME = "startTime";
        String END_TIME = "endTime";
        String SELF_TOKEN = "self";
    }

    /**
     * Implementing both interfaces lets callers write ExpertProfiles.DISPLAY_NAME or
     * ExpertProfiles._ID without naming the package-private column interface.
     */
    public static class ExpertProfiles implements ExpertProfileColumns, BaseColumns {

        /**
         * Returned by EvletraProvider.getType for this table's path; the dir prefix marks a set of
         * rows rather than a single item.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.evletra.expert_profile";

        /** Uri to query all columns. */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(
                PATH_EXPERT_PROFILE).build();

        /** Default "ORDER BY" clause. */
        public static final String DEFAULT_SORT = EvletraDatabase.Tables.EXPERT_PROFILE + "."
                + ExpertProfileColumns.ID_PROFILE + " ASC";

    }

    public static class CallHistories implements CallHistoryColumns, BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.evletra.call_history";

        /** Uri to query all columns. */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(
                PATH_CALL_HISTORY).build();

        /** Default "ORDER BY" clause. */
        public static final String DEFAULT_SORT = EvletraDatabase.Tables.CALL_HISTORY + "."
                + CallHistoryColumns.DATE + " DESC";

    }

    public static class ExpertRatings implements ExpertRatingsColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.evletra.expert_ratings";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(
                PATH_EXPERT_RATINGS).build();

        /**
         * Expands to expert_ratings.call_time DESC; call_time is a TEXT column, so rows are
         * ordered by string comparison.
         */
        public static final String DEFAULT_SORT = EvletraDatabase.Tables.EXPERT_RATINGS + "."
                + ExpertRatings.CALL_TIME + " DESC";

    }

    public static class Availabilities implements AvailabilityColumns, BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.evletra.availability";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(
                PATH_AVAILABILITY).build();

        /** Default "ORDER BY" clause. */
        public static final String DEFAULT_SORT = EvletraDatabase.Tables.AVAILABILITY + "."
                + Availabilities.START_TIME + " ASC";

    }
}
