/*
 * Defines the eighteen-column projection for expert profile rows and the index of each column
 * within it. The ExpertProfile cursor constructor reads its fields through these indexes, so a
 * cursor must be built with exactly this projection.
 */
package com.evletra.expert.io;

public interface QueryExpertProfile {
    /**
     * Adding, removing or reordering a column here means renumbering the constants below, because
     * each constant is a plain array position and nothing checks that the two agree.
     */
    public static final String[] PROJECTION = new String[] {
            "_id",
            "id",
            "url",
            "display_name",
            "headline",
            "number_of_calls",
            "rating",
            "quiet_mode_for",
            "linphone_token",
            "availability",
            "quiet_mode_expires",
            "available_mode_for",
            "available_mode_expires",
            "video_resolution",
            "sip_address",
            "presence_status",
            "expert_version",
            "expert_type",
    };

    // Column indexes
    public static final int ID = 0;
    public static final int ID_PROFILE = 1;
    /**
     * Some constant names differ from their columns: IMAGE_URL is the "url" column at position 2,
     * and LINPHONE_TOKEN is "linphone_token" at position 8.
     */
    public static final int IMAGE_URL = 2;
    public static final int DISPLAY_NAME = 3;
    public static final int HEADLINE = 4;
    public static final int NUMBER_OF_CALLS = 5;
    public static final int RATING = 6;
    public static final int QUIET_MODE_FOR = 7;
    public static final int LINPHONE_TOKEN = 8;
    public static final int AVAILABILITY = 9;
    public static final int QUIET_MODE_EXPIRES = 10;
    public static final int AVAILABLE_MODE_FOR = 11;
    public static final int AVAILABLE_MODE_EXPIRES = 12;
    public static final int VIDEO_RESOLUTION = 13;
    public static final int SIP_ADDRESS = 14;
    public static final int PRESENCE_STATUS = 15;
    public static final int EXPERT_VERSION = 16;
    public static final int EXPERT_TYPE = 17;

}
