/*
 * Holds one expert profile. It is filled either from a cursor row laid out by
 * QueryExpertProfile.PROJECTION or through its setters, and it is written back as ContentValues
 * keyed by the same column names. Null strings and negative numbers act as "unset" markers, so
 * toContentValues writes only the columns that hold values. Equality and hashing consider only id
 * and linphoneToken, so two objects compare as the same profile even when their other fields
 * differ.
 */
package com.evletra.expert.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.evletra.expert.io.QueryExpertProfile;

import java.io.Serializable;

public class ExpertProfile implements Serializable {

    /**
     * This is the scheme prefix that setImageUrl both tests for and prepends.
     */
    private static final String HTTP_START = "https:";

    private String id = null;
    private String imageUrl = null;
    private String displayName = null;
    private String headline = null;
    /**
     * A value of -1 marks a numeric field as unset. toContentValues checks these markers to decide
     * which columns to write.
     */
    private long quietModeFor = -1;
    private long quietModeExpires = -1;
    private int nrOfCalls = -1;
    private float avgRating = -1;
    private String linphoneToken = null;
    private String availability = null;
    private long availableModeFor = -1;
    private long availableModeExpires = -1;
    /**
     * Unlike the other strings, this one starts non-null, so toContentValues writes "qcif" unless
     * the caller sets null.
     */
    private String videoResolution = "qcif";
    private String sipAddress = null;
    private String presenceStatus;
    /**
     * When never set, version stays at Java's default of 0 and is still written, while
     * presenceStatus and type stay null and are skipped.
     */
    private int version;
    private String type;

    public ExpertProfile() {
    }

    /**
     * The cursor must already be positioned on a row. The url column must hold a non-null string,
     * because setImageUrl calls contains on its argument. The "_id" column at index 0 is not read.
     */
    public ExpertProfile(Cursor cursor) {
        setType(cursor.getString(QueryExpertProfile.EXPERT_TYPE));
        setVersion(cursor.getInt(QueryExpertProfile.EXPERT_VERSION));
        setId(cursor.getString(QueryExpertProfile.ID_PROFILE));
        setLinphoneToken(cursor.getString(QueryExpertProfile.LINPHONE_TOKEN));
        setDisplayName(cursor.getString(QueryExpertProfile.DISPLAY_NAME));
        setHeadline(cursor.getString(QueryExpertProfile.HEADLINE));
        setAvgRating(cursor.getFloat(QueryExpertProfile.RATING));
        setQuietModeFor(cursor.getLong(QueryExpertProfile.QUIET_MODE_FOR));
        setNrOfCalls(cursor.getInt(QueryExpertProfile.NUMBER_OF_CALLS));
        setImageUrl(cursor.getString(QueryExpertProfile.IMAGE_URL));
        setAvailability(cursor.getString(QueryExpertProfile.AVAILABILITY));
        setQuietModeExpires(cursor.getLong(QueryExpertProfile.QUIET_MODE_EXPIRES));
        setAvailableModeFor(cursor.getLong(QueryExpertProfile.AVAILABLE_MODE_FOR));
        setAvailableModeExpires(cursor.getLong(QueryExpertProfile.AVAILABLE_MODE_EXPIRES));
        setVideoResolution(cursor.getString(QueryExpertProfile.VIDEO_RESOLUTION));
        setSipAddress(cursor.getString(QueryExpertProfile.SIP_ADDRESS));
        setPresenceStatus(cursor.getString(QueryExpertProfile.PRESENCE_STATUS));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        // The check uses contains, not startsWith, so "https:" anywhere in the value leaves it
        // unchanged. The literal text "null" is also kept as it is and does not become
        // "https:null".
        boolean usableAsGiven = imageUrl.contains(HTTP_START) || imageUrl.equals("null");
        this.imageUrl = usableAsGiven ? imageUrl : HTTP_START + imageUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public int getNrOfCalls() {
        return nrOfCalls;
    }

    public void setNrOfCalls(int nrOfCalls) {
        this.nrOfCalls = nrOfCalls;
    }

    public float getAvgRating() {
        return avgRating;
    }

    public void setAvgRating(float avgRating) {
        this.avgRating = avgRating;
    }

    public long getQuietModeFor() {
        return quietModeFor;
    }

    public void setQuietModeFor(long quietModeFor) {
        this.quietModeFor = quietModeFor;
    }

    public String getLinphoneToken() {
        return linphoneToken;
    }

    public void setLinphoneToken(String linphoneToken) {
        this.linphoneToken = linphoneToken;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    public long getQuietModeExpires() {
        return quietModeExpires;
    }

    public void setQuietModeExpires(long quietModeExpires) {
        this.quietModeExpires = quietModeExpires;
    }

    public long getAvailableModeExpires() {
        return availableModeExpires;
    }

    public void setAvailableModeExpires(long availableModeExpires) {
        this.availableModeExpires = availableModeExpires;
    }

    public long getAvailableModeFor() {
        return availableModeFor;
    }

    public void setAvailableModeFor(long availableModeFor) {
        this.availableModeFor = availableModeFor;
    }

    public String getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(String videoResolution) {
        this.videoResolution = videoResolution;
    }

    public String getSipAddress() {
        return sipAddress;
    }

    public void setSipAddress(String sipAddress) {
        this.sipAddress = sipAddress;
    }

    public String getPresenceStatus() {
        return presenceStatus;
    }

    public void setPresenceStatus(String presenceStatus) {
        this.presenceStatus = presenceStatus;
    }

    /**
     * expert_version is always written, as 0 if never set. nrOfCalls is skipped only at exactly
     * -1. quietModeFor is written from -1 up, since -1 is what going online stores. avgRating and
     * the other expiry/mode times are skipped when negative.
     */
    public ContentValues toContentValues() {
        // Worked case: a fresh ExpertProfile with only id set yields id, expert_version=0,
        // quiet_mode_for=-1 and video_resolution="qcif", and no other keys.
        ContentValues values = new ContentValues();
        if (id != null) {
            values.put("id", id);
        }
        if (type != null) {
            values.put("expert_type", type);
        }
        values.put("expert_version", version);
        if (imageUrl != null) {
            values.put("url", imageUrl);
        }
        if (displayName != null) {
            values.put("display_name", displayName);
        }
        if (headline != null) {
            values.put("headline", headline);
        }
        if (nrOfCalls != -1) {
            values.put("number_of_calls", nrOfCalls);
        }
        if (avgRating >= 0) {
            values.put("rating", avgRating);
        }
        if (quietModeFor >= -1) {
            values.put("quiet_mode_for", quietModeFor);
        }
        if (linphoneToken != null) {
            values.put("linphone_token", linphoneToken);
        }
        if (availability != null) {
            values.put("availability", availability);
        }
        if (quietModeExpires >= 0) {
            values.put("quiet_mode_expires", quietModeExpires);
        }
        if (availableModeFor >= 0) {
            values.put("available_mode_for", availableModeFor);
        }
        if (availableModeExpires >= 0) {
            values.put("available_mode_expires", availableModeExpires);
        }
        if (videoResolution != null) {
            values.put("video_resolution", videoResolution);
        }
        if (sipAddress != null) {
            values.put("sip_address", sipAddress);
        }
        if (presenceStatus != null) {
            values.put("presence_status", presenceStatus);
        }
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ExpertProfile) {
            ExpertProfile that = (ExpertProfile) o;
            // TextUtils.equals treats two nulls as equal, so two profiles with null id and null
            // linphoneToken are equal whatever their other fields hold.
            return TextUtils.equals(this.id, that.id) &&
                    TextUtils.equals(this.linphoneToken, that.linphoneToken);
        }
        // Reached only when o is null or not an ExpertProfile; identity comparison then returns
        // false.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal profiles hash alike. With both fields null,
        // the result is 31 * (31 * 17 + 0) + 0 = 16337.
        int result = 17;
        result = 31 * result + (this.id != null ? id.hashCode() : 0);
        result = 31 * result + (this.linphoneToken != null ? linphoneToken.hashCode() : 0);
        return result;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return this.version;
    }
}
