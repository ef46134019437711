/*
 * Serves the four tables of EvletraDatabase through the content resolver, mapping each URI to a
 * table with one static UriMatcher built from the paths in EvletraContract. query, insert, delete,
 * update and getType each resolve the table from that matcher and throw
 * UnsupportedOperationException for a URI it does not know. Each write notifies observers of the
 * URI it was given, and query registers its cursor for those notifications. applyBatch wraps a
 * list of operations in one SQLite transaction while they call back into insert, update and
 * delete. onCreate must run first, as it creates the helper the other methods use.
 */
package com.evletra.expert.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.evletra.expert.utils.Logger;
import com.evletra.expert.utils.SelectionBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provider that stores {@link EvletraContract} data.
 */
public class EvletraProvider extends ContentProvider {
    private Logger LOGGER = Logger.getInstance(EvletraProvider.class);

    /**
     * Set in onCreate; SQLiteOpenHelper opens the database on the first getReadableDatabase or
     * getWritableDatabase call, running EvletraDatabase.onCreate or onUpgrade when needed.
     */
    private EvletraDatabase mOpenHelper;

    private static final int EXPERT_PROFILE = 101;

    private static final int CALL_HISTORY = 102;

    private static final int EXPERT_RATINGS = 103;

    private static final int AVAILABILITIES = 104;

    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Build and return a {@link UriMatcher} that catches all {@link Uri}
     * variations supported by this {@link ContentProvider}.
     */
    private static UriMatcher buildUriMatcher() {
        // NO_MATCH (-1) is what match returns for any URI not added below, and every switch in
        // this class sends it to its throwing default branch.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = EvletraContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, EvletraContract.PATH_EXPERT_PROFILE, EXPERT_PROFILE);
        matcher.addURI(authority, EvletraContract.PATH_CALL_HISTORY, CALL_HISTORY);
        matcher.addURI(authority, EvletraContract.PATH_EXPERT_RATINGS, EXPERT_RATINGS);
        matcher.addURI(authority, EvletraContract.PATH_AVAILABILITY, AVAILABILITIES);

        return matcher;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Instantiates the {@link EvletraDatabase} helper.
     * </p>
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new EvletraDatabase(getContext());
        // No database work happens here; errors opening the database surface on the first query or
        // write.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // The builder is made before the db check, so an unknown URI throws rather than returning
        // null.
        final SQLiteQueryBuilder builder = buildSimpleQueryBuilder(uri);
        Cursor queryCursor = null;
        String argsValues = "";
        if (selectionArgs != null) {
            argsValues = Arrays.asList(selectionArgs).toString();
        }
        LOGGER.d("QUERY - Query Uri=" + uri.toString() + " selection = " + selection + " args = "
                + selectionArgs + " argsArrayValues = " + argsValues);
        // if no db or bad selection args then return null cursor
        if (db == null || !isSelectionArgsValid(selectionArgs)) {
            // Callers get null, not an empty cursor: selectionArgs {null, "x"} take this path,
            // while {"x", null} pass isSelectionArgsValid and reach the query.
            return queryCursor;
        }
        queryCursor = builder
                .query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the queried URI, so a later notifyChange on that URI from insert,
        // update or delete tells the cursor's observers to requery.
        queryCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return queryCursor;
    }

    /**
     * Only the first element is checked. A null or empty array passes.
     */
    private boolean isSelectionArgsValid(String[] args) {
        boolean ret = true;
        if (args != null && args.length > 0) {
            if (args[0] == null) {
                ret = false;
            }
        }

        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case EXPERT_PROFILE:
                return EvletraContract.ExpertProfiles.CONTENT_TYPE;
            case CALL_HISTORY:
                return EvletraContract.CallHistories.CONTENT_TYPE;
            case EXPERT_RATINGS:
                return EvletraContract.ExpertRatings.CONTENT_TYPE;
            case AVAILABILITIES:
                return EvletraContract.Availabilities.CONTENT_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri resultUri;

        switch (match) {
            case EXPERT_PROFILE: {
                // The row id from db.insert is not used; the method returns the table's
                // CONTENT_URI in every case, and because each table declares a UNIQUE ON CONFLICT
                // REPLACE column, values repeating that column replace the existing row.
                db.insert(EvletraDatabase.Tables.EXPERT_PROFILE, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = EvletraContract.ExpertProfiles.CONTENT_URI;
                break;
            }
            case CALL_HISTORY: {
                db.insert(EvletraDatabase.Tables.CALL_HISTORY, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = EvletraContract.CallHistories.CONTENT_URI;
                break;
            }
            case EXPERT_RATINGS: {
                db.insert(EvletraDatabase.Tables.EXPERT_RATINGS, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = EvletraContract.ExpertRatings.CONTENT_URI;
                break;
            }
            case AVAILABILITIES: {
                db.insert(EvletraDatabase.Tables.AVAILABILITY, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = EvletraContract.Availabilities.CONTENT_URI;
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return resultUri;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // buildSimpleSelection throws for an unknown URI before the database is touched; the
        // caller's selection and arguments go into the builder's where clause, and the count comes
        // from its delete.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).delete(db);
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    /** {@inheritDoc} */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Every branch below either assigns a table name or throws, so this empty value never
        // reaches db.update.
        String table = "";
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case EXPERT_PROFILE: {
                table = EvletraDatabase.Tables.EXPERT_PROFILE;
                break;
            }
            case CALL_HISTORY: {
                table = EvletraDatabase.Tables.CALL_HISTORY;
                break;
            }
            case EXPERT_RATINGS: {
                table = EvletraDatabase.Tables.EXPERT_RATINGS;
                break;
            }
            case AVAILABILITIES: {
                table = EvletraDatabase.Tables.AVAILABILITY;
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // The result is the number of rows db.update changed.
        int retVal = db.update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    /** {@inheritDoc} */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The helper hands the same database instance to the insert, update and delete calls each
        // operation makes, so their writes join this transaction.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing results and i lets an operation resolve back-references to earlier
                // results in this batch. If any apply throws, setTransactionSuccessful is skipped
                // and endTransaction in finally rolls back every write of the batch, though
                // notifications sent by earlier operations stay sent.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The switches here, in buildSimpleSelection, insert, update and getType must all list the
     * same match codes, or a path will work for some operations and throw for others.
     */
    private SQLiteQueryBuilder buildSimpleQueryBuilder(Uri uri) {
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case EXPERT_PROFILE: {
                builder.setTables(EvletraDatabase.Tables.EXPERT_PROFILE);
                break;
            }
            case CALL_HISTORY: {
                builder.setTables(EvletraDatabase.Tables.CALL_HISTORY);
                break;
            }
            case EXPERT_RATINGS: {
                builder.setTables(EvletraDatabase.Tables.EXPERT_RATINGS);
                break;
            }
            case AVAILABILITIES: {
                builder.setTables(EvletraDatabase.Tables.AVAILABILITY);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return builder;
    }

    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case EXPERT_PROFILE: {
                return builder.table(EvletraDatabase.Tables.EXPERT_PROFILE);
            }
            case CALL_HISTORY: {
                return builder.table(EvletraDatabase.Tables.CALL_HISTORY);
            }
            case EXPERT_RATINGS: {
                return builder.table(EvletraDatabase.Tables.EXPERT_RATINGS);
            }
            case AVAILABILITIES: {
                return builder.table(EvletraDatabase.Tables.AVAILABILITY);
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }
}
