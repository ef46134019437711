/*
 * Maps each API call to a path template whose %s slots are filled by regex rewrites of the stored
 * description. The replace methods change the constant itself, so the rewritten path stays for
 * every later reader until the next rewrite.
 */
package com.evletra.expert.sync;

public enum ApiMethod {
    
    LOGIN("/oauth/token"),
    REGISTER_GCM("register_gcm"),
    SEND_GCM("send_gcm"),
    GET_EXPERT_LIST("/api/community/expert"),
    GET_USER("/api/community/user"),
    GET_PROPERTIES("/api/community/properties"),
    GET_TURN_CREDENTIALS("/api/community/turnCredentials"),
    UPDATE_USER("/api/community/user"),
    UPLOAD_PROFILE_PIC("/api/community/expert/%s/image"),
    UPDATE_EXPERT("/api/community/expert"),
    GET_ALL_EXPERTS("/api/community/expert"),
    GET_RATINGS_CURSOR("/api/community/expert/%s/rating/limit/%s/cursor/%s"),
    GET_RATINGS_LIMIT("/api/community/expert/%s/rating/limit/%s"),
    GET_CALL_HISTORY_LIMIT("/api/community/expert/%s/conversation/limit/%s"),
    GET_CALL_HISTORY_CURSOR("/api/community/expert/%s/conversation/limit/%s/cursor/%s"),
    AVAILABILITIES("/api/community/expert/%s/availability-rule"),
    GET_AVAILABILITIES("/api/community/expert/%s/availability-rule"),
    CREATE_AVAILABILITY("/api/community/expert/%s/availability-rule"),
    UPDATE_AVAILABILITY("/api/community/expert/%s/availability-rule"),
    DELETE_AVAILABILITY("/api/community/expert/%s/availability-rule/%s");

    private String mDescription;

    ApiMethod(String desc) {
        mDescription = desc;
    }

    public String getDescription() {
        return mDescription;
    }
    
    public void setDescription(String description) {
    	mDescription = description;
    }
    
    public void replaceProfileId(String profileId) {
    	// Rewrites the segment after expert/ up to the next slash, so it works on %s or on an
    	// earlier id: "/api/community/expert/%s/image" with "42" becomes
    	// "/api/community/expert/42/image".
    	mDescription = mDescription.replaceAll("expert/[%a-zA-Z-_0-9]*",  "expert/"+profileId);
    }
    
    public void replaceLimit(String profileId, int limit) {
    	replaceProfileId(profileId);
    	// The limit segment is set after the id: GET_RATINGS_LIMIT with "7" and 20 becomes
    	// "/api/community/expert/7/rating/limit/20".
    	mDescription = mDescription.replaceAll("limit/[%a-zA-Z-_0-9]*",  "limit/"+limit);
    }
    
    public void replaceCursor(String profileId, int limit, String cursor) {
    	replaceLimit(profileId, limit);
    	// Fills all three slots in the order id, limit, cursor.
    	mDescription = mDescription.replaceAll("cursor/[%a-zA-Z-_0-9]*",  "cursor/"+cursor);
    }
}
