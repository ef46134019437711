/*
 * Pairs the column projection for availability rule rows with constants that give each column's
 * position in that array, so cursor values can be read by index.
 */
package com.evletra.expert.io;

public interface QueryAvailabilityRules {
    public static final String[] PROJECTION = new String[] {
            "_id",
            "id",
            "id_profile",
            "weekDays",
            "startTime",
            "endTime",
            "self"
    };

    // Column indexes
    public static final int ID = 0;
    /**
     * ID reads "_id" at position 0, while ID_AVAILABILITY reads the separate "id" column at
     * position 1.
     */
    public static final int ID_AVAILABILITY = 1;
    public static final int ID_PROFILE = 2;
    public static final int WEEK_DAYS = 3;
    public static final int START_TIME = 4;
    public static final int END_TIME = 5;
    public static final int SELF_TOKEN = 6;
}
