/*
 * Defines the projection for expert rating rows and the position of each of its nine columns, so
 * cursor values can be read by index rather than by name.
 */
package com.evletra.expert.io;

public interface QueryExpertRatings {
    public static final String[] PROJECTION = new String[] {
            "_id",
            "id",
            "caller_name",
            "call_time",
            "rating_value",
            "field_competence_rating",
            "communication_skills_rating",
            "comment",
            "id_profile"
    };

    // Column indexes
    public static final int ID = 0;
    public static final int ID_RATING = 1;
    public static final int CALLER_NAME = 2;
    public static final int CALL_TIME = 3;
    public static final int RATING_VALUE = 4;
    /**
     * The constants at positions 5 to 7 map to "field_competence_rating",
     * "communication_skills_rating" and "comment", which are not named like their constants.
     */
    public static final int RATING_FIELD_COMPETENCE = 5;
    public static final int RATING_COMMUNICATION_SKILLS = 6;
    public static final int RATING_COMMENT = 7;
    public static final int ID_PROFILE = 8;
}
