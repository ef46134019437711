package com.evletra.expert.provider;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.RemoteException;
import android.provider.BaseColumns;

import com.evletra.expert.provider.EvletraContract.AvailabilityColumns;
import com.evletra.expert.provider.EvletraContract.CallHistoryColumns;
import com.evletra.expert.provider.EvletraContract.ExpertProfileColumns;
import com.evletra.expert.provider.EvletraContract.ExpertRatingsColumns;
import com.evletra.expert.utils.Lists;

import java.util.ArrayList;

/**
 * Helper for managing {@link SQLiteDatabase} that stores data for
 * {@link EvletraProvider}.
 */
public class EvletraDatabase extends SQLiteOpenHelper {
    /**
     * Raising this number runs onUpgrade, which drops and recreates every table, so all stored
     * rows are lost.
     */
    private static final int DATABASE_VERSION = 12;
    private static final String DATABASE_NAME = "evletra.db";

    public EvletraDatabase(Context context) {
        // A null CursorFactory means SQLite's default cursors are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public interface Tables {
        String EXPERT_PROFILE = "expert_profile";
        String CALL_HISTORY = "call_history";
        String AVAILABILITY = "availability";
        String EXPERT_RATINGS = "expert_ratings";
        String REQUESTS = "requests";
    }

    /**
     * Deletes the content of all tables through a single batch applied on the
     * content resolver.
     */
    public static void clear(Context context) {
        // All four deletes go into one batch, and EvletraProvider.applyBatch runs them in a
        // single transaction. Either every table is emptied or, on failure, none is. A delete with
        // no selection removes all rows, and each one notifies observers of its own URI.
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        batch.add(ContentProviderOperation.newDelete(EvletraContract.ExpertProfiles.CONTENT_URI)
                .build());
        batch.add(ContentProviderOperation.newDelete(EvletraContract.CallHistories.CONTENT_URI)
                .build());
        batch.add(ContentProviderOperation.newDelete(EvletraContract.ExpertRatings.CONTENT_URI)
                .build());
        batch.add(ContentProviderOperation.newDelete(EvletraContract.Availabilities.CONTENT_URI)
                .build());
        // A RemoteException or OperationApplicationException ends the method silently. The caller
        // cannot tell whether the tables were emptied.
        try {
            context.getContentResolver().applyBatch(EvletraContract.CONTENT_AUTHORITY, batch);
        } catch (RemoteException e) {
        } catch (OperationApplicationException e) {
        }
    }

    /**
     * This runs when the database file does not yet exist, and from onUpgrade. Each table pairs an
     * autoincrement _id with a TEXT key declared UNIQUE ON CONFLICT REPLACE. An insert whose key
     * already exists deletes the old row and inserts the new one under a larger _id, so inserts
     * act as upserts. Each String.format below needs its placeholders and arguments in the same
     * order, with the last argument filling UNIQUE (%s).
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create TABLE_EXPERT_PROFILE table
        db.execSQL(String.format(
                "CREATE TABLE %s ( "
                        + "%s INTEGER PRIMARY KEY AUTOINCREMENT,"
                        // Id of the Expert
                        + "%s TEXT, "
                        // Picture of the Expert
                        + "%s TEXT, "
                        // Display name of the Expert
                        + "%s TEXT, "
                        // Headline of the Expert
                        + "%s TEXT, "
                        // Number of calls of the Expert
                        + "%s INTEGER, "
                        // Rating of the Expert
                        + "%s REAL, "
                        // Quiet mode for of the Expert
                        + "%s TEXT, "
                        // LinpHone token of the Expert
                        + "%s TEXT, "
                        // Availability times of the Expert
                        + "%s TEXT, "
                        // Quiet mode expires our of the Expert
                        + "%s INTEGER, "
                        // Available mode for of the Expert
                        + "%s INTEGER, "
                        // Available mode expires our of the Expert
                        + "%s INTEGER, "
                        // The video resolution of the Expert
                        + "%s TEXT, "
                        // The Sip address of the Expert
                        + "%s TEXT, "
                        // The Presence status of the Expert
                        + "%s TEXT, "
                        // The Expert 's type of the Expert
                        + "%s TEXT, "
                        // The Expert 's version of the Expert
                        + "%s INTEGER, " + "UNIQUE (%s) ON CONFLICT REPLACE"
                        + " );", Tables.EXPERT_PROFILE, BaseColumns._ID,
                ExpertProfileColumns.ID_PROFILE, ExpertProfileColumns.IMAGE_URL,
                ExpertProfileColumns.DISPLAY_NAME, ExpertProfileColumns.HEADLINE,
                ExpertProfileColumns.NUMBER_OF_CALLS, ExpertProfileColumns.RATING,
                ExpertProfileColumns.QUIET_MODE_FOR, ExpertProfileColumns.LINPHONE_TOKEN,
                ExpertProfileColumns.AVAILABILITY, ExpertProfileColumns.QUIET_MODE_EXPIRES,
                ExpertProfileColumns.AVAILABLE_MODE_FOR,
                ExpertProfileColumns.AVAILABLE_MODE_EXPIRES,
                ExpertProfileColumns.VIDEO_RESOLUTION, ExpertProfileColumns.SIP_ADDRESS,
                ExpertProfileColumns.PRESENCE_STATUS, ExpertProfileColumns.EXPERT_TYPE,
                ExpertProfileColumns.EXPERT_VERSION, ExpertProfileColumns.ID_PROFILE));

        // Create TABLE_EXPERT_RATINGS table
        db.execSQL(String.format(
                "CREATE TABLE %s ( "
                        + "%s INTEGER PRIMARY KEY AUTOINCREMENT,"
                        // Id of the rating
                        + "%s TEXT, "
                        // Id of the Expert
                        + "%s TEXT, "
                        // Caller Name is the name of the contact who rated the
                        // Expert
                        + "%s TEXT, "
                        // Time of the rated call
                        + "%s TEXT, "
                        // The Rating Value
                        + "%s TEXT, "
                        // The rating of the rated Expert's Field Competence
                        + "%s TEXT, "
                        // The rating of the rated Expert's Communication Skill
                        + "%s TEXT, "
                        // The Rating Comment of rated Expert
                        + "%s TEXT, " + "UNIQUE (%s) ON CONFLICT REPLACE" + " );",
                Tables.EXPERT_RATINGS, BaseColumns._ID, ExpertRatingsColumns.ID_RATING,
                ExpertRatingsColumns.ID_PROFILE, ExpertRatingsColumns.CALLER_NAME,
                ExpertRatingsColumns.CALL_TIME, ExpertRatingsColumns.RATING_VALUE,
                ExpertRatingsColumns.RATING_FIELD_COMPETENCE,
                ExpertRatingsColumns.RATING_COMMUNICATION_SKILLS,
                ExpertRatingsColumns.RATING_COMMENT, ExpertRatingsColumns.ID_RATING));
        // Create TABLE_CALL_HISTORY table
        final String EXPERT_CALL_HISTORY_TABLE = String.format(
                "CREATE TABLE %s ( "
                        + "%s INTEGER PRIMARY KEY AUTOINCREMENT,"
                        // Id of the call
                        + "%s TEXT, "
                        // Caller Name is the name of the contact who called
                        // expert
                        + "%s TEXT, "
                        // Date of the call
                        + "%s TEXT, "
                        // Duration of the call
                        + "%s TEXT, "
                        // Reason of stopping the call
                        + "%s TEXT, "
                        // Id of the Expert
                        + "%s TEXT, " + "UNIQUE (%s) ON CONFLICT REPLACE" + " );",
                Tables.CALL_HISTORY, BaseColumns._ID, CallHistoryColumns.ID_CALL,
                CallHistoryColumns.CALLER_NAME, CallHistoryColumns.DATE,
                CallHistoryColumns.DURATION, CallHistoryColumns.ENDED_REASON,
                CallHistoryColumns.ID_PROFILE, CallHistoryColumns.ID_CALL);
        // Here id_profile is the last column, unlike its place in CallHistoryColumns. The
        // arguments follow the column order of the statement, not the interface.
        db.execSQL(EXPERT_CALL_HISTORY_TABLE);

        // Create TABLE_AVAILABILITY table
        final String EXPERT_AVAILABILITY_TABLE = String.format(
                "CREATE TABLE %s ( "
                        + "%s INTEGER PRIMARY KEY AUTOINCREMENT,"
                        // Id of the Expert availability
                        + "%s TEXT, "
                        // Id of the Expert
                        + "%s TEXT, "
                        // Week Days
                        + "%s TEXT, "
                        // Start Time
                        + "%s INTEGER, "
                        // End Time
                        + "%s INTEGER, "
                        // Self Id of Expert availability
                        + "%s TEXT, " + "UNIQUE (%s) ON CONFLICT REPLACE" + " );",
                Tables.AVAILABILITY, BaseColumns._ID, AvailabilityColumns.ID_AVAILABILITY,
                AvailabilityColumns.ID_PROFILE, AvailabilityColumns.WEEK_DAYS,
                AvailabilityColumns.START_TIME, AvailabilityColumns.END_TIME,
                AvailabilityColumns.SELF_TOKEN, AvailabilityColumns.SELF_TOKEN);
        // Uniqueness here is on SELF_TOKEN. Two rows with the same self value replace each other
        // even if their id differs. Rows with a null self never conflict, because SQLite treats
        // NULLs as distinct in UNIQUE.
        db.execSQL(EXPERT_AVAILABILITY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion is not consulted, so every upgrade discards all rows. No foreign keys link
        // the tables, so drop order does not matter.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.EXPERT_PROFILE);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.EXPERT_RATINGS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.CALL_HISTORY);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.AVAILABILITY);
        onCreate(db);
    }
}
