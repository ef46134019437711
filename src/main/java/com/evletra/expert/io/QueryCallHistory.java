/*
 * Defines the projection for call history rows together with index constants that locate each
 * projected column in a cursor built from that projection.
 */
package com.evletra.expert.io;

public interface QueryCallHistory {
    public static final String[] PROJECTION = new String[] {
            "_id",
            "id",
            "caller_name",
            "date",
            "duration",
            "ended_reason",
            "id_profile"
    };

    // Column indexes
    public static final int ID = 0;
    /**
     * ID_CALL is position 1, the "id" column, which is distinct from ID at position 0 for "_id".
     */
    public static final int ID_CALL = 1;
    public static final int CALLER_NAME = 2;
    public static final int DATE = 3;
    public static final int DURATION = 4;
    public static final int ENDED_REASON = 5;
    public static final int ID_PROFILE = 6;
}
