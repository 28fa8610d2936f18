/*
 * Serves the formmeta SQLite table through Android's content provider API. URIs under the
 * FormContract authority match either the whole table or one row by ID. Query, update and delete
 * turn the route plus the caller's selection into SQL through a SelectionBuilder, while insert
 * only accepts the table route. Every write calls notifyChange on the request URI, and query
 * cursors are registered on their URI, so observers and loaders refresh after changes. The nested
 * helper creates the table at schema version 3 and migrates older files by adding columns.
 */
package com.evnerel.nuftechforms.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

/**
 * Provides access to a database of forms. Each form has data and updated time.
 */
public class FormsProvider extends ContentProvider {
    /**
     * Must equal the authority in FormContract, otherwise no URI built from FormMeta.CONTENT_URI
     * would match the routes below.
     */
    private static final String AUTHORITY = FormContract.CONTENT_AUTHORITY;

    /**
     * URI ID for route: /forms
     */
    public static final int ROUTE_FORMS = 1;

    /**
     * URI ID for route: /forms/{ID}
     */
    public static final int ROUTE_FORMS_ID = 2;

    /**
     * UriMatcher, used to decode incoming URIs.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Matches the exact path formmeta, the same path that FormMeta.CONTENT_URI ends in.
        sUriMatcher.addURI(AUTHORITY, "formmeta", ROUTE_FORMS);
        // The wildcard matches any single segment, numeric or not, so formmeta/7 and formmeta/abc
        // both route here; the segment is later bound as a query argument rather than concatenated
        // into SQL.
        sUriMatcher.addURI(AUTHORITY, "formmeta/*", ROUTE_FORMS_ID);
    }

    /**
     * Database access
     */
    FormmetaDatabase mDatabaseHelper;

    /**
     * Initializes the content provider when it is created.
     */
    @Override
    public boolean onCreate() {
        // Only builds the helper; SQLiteOpenHelper opens or creates the file on the first
        // getReadableDatabase or getWritableDatabase call, so this does no disk work.
        mDatabaseHelper = new FormmetaDatabase(getContext());
        return true;
    }

    /**
     * Determine the mime type for entries returned by a given URI.
     */
    @Override
    public String getType(Uri uri) {
        // URIs that match neither route throw instead of returning null.
        switch (sUriMatcher.match(uri)) {
            case ROUTE_FORMS:
                return FormContract.FormMeta.CONTENT_TYPE;
            case ROUTE_FORMS_ID:
                return FormContract.FormMeta.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Perform a database query by URI.
     * <p/>
     * <p>Currently supports returning all forms ({@link com.evnerel.nuftechforms.sync.FormsProvider.FormmetaDatabase})
     * and individual forms.</p>
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        SelectionBuilder builder = new SelectionBuilder();
        int uriMatch = sUriMatcher.match(uri);
        switch (uriMatch) {
            // There is no break here: the single-row route adds its ID clause and then falls
            // through to the table route, so it ends up with both the ID filter and the caller's
            // selection.
            case ROUTE_FORMS_ID:
                // Return a single entry, by ID.
                String id = uri.getLastPathSegment();
                builder.where(FormContract.FormMeta._ID + "=?", id);
            case ROUTE_FORMS:
                // Return all known entries.
                builder.table(FormContract.FormMeta.TABLE_NAME)
                        .where(selection, selectionArgs);
                // Columns come back in the projection's order, so callers that read by the
                // FormContract.COLUMN_* positions need PROJECTION_COMPLETE.
                Cursor c = builder.query(db, projection, sortOrder);
                // Note: Notification URI must be manually set here for loaders to correctly
                // register ContentObservers.
                Context ctx = getContext();
                c.setNotificationUri(ctx.getContentResolver(), uri);
                return c;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Insert a new form into the database.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        long id;
        switch (sUriMatcher.match(uri)) {
            case ROUTE_FORMS:
                // insertOrThrow throws an SQLException when the row cannot be inserted, so the URI
                // below is only built for a real row ID.
                id = db.insertOrThrow(FormContract.FormMeta.TABLE_NAME, null, values);
                Uri result = Uri.parse(FormContract.FormMeta.CONTENT_URI + "/" + id);

                //notify any other apps listening for changes on the forms
                getContext().getContentResolver().notifyChange(uri, null, false);
                return result;
            case ROUTE_FORMS_ID:
                // Inserting at a row URI is refused; new rows always go to the table URI and get
                // their ID from SQLite.
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Delete an entry by database by URI.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case ROUTE_FORMS:
                count = builder.table(FormContract.FormMeta.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case ROUTE_FORMS_ID:
                // The last path segment is bound through the placeholder, just as in query.
                String id = uri.getLastPathSegment();
                count = builder.table(FormContract.FormMeta.TABLE_NAME)
                        .where(FormContract.FormMeta._ID + "=?", id)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Notifies even when count is zero, and passes syncToNetwork false so the change does not
        // request a network sync.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Update an entry by database by URI.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case ROUTE_FORMS:
                count = builder.table(FormContract.FormMeta.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case ROUTE_FORMS_ID:
                String id = uri.getLastPathSegment();
                count = builder.table(FormContract.FormMeta.TABLE_NAME)
                        .where(FormContract.FormMeta._ID + "=?", id)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Same notification as delete: it fires for every update, including ones that touch zero
        // rows, without asking for a network sync.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Database helper class used to manage the creation and upgrading of forms
     */
    static class FormmetaDatabase extends SQLiteOpenHelper {
        // If you change the database schema, you must increment the database version.
        public static final int DATABASE_VERSION = 3;
        /**
         * File name in the app's database directory; a different name would open a separate, empty
         * database.
         */
        public static final String DATABASE_NAME = "formmeta.db";
        /**
         * The type suffixes start with a space so they can be appended straight after a column
         * name.
         */
        private static final String TYPE_TEXT = " TEXT";
        private static final String TYPE_INTEGER = " INTEGER";
        private static final String COMMA_SEP = ",";
        /*
          The database that the provider uses as its underlying data store
         */
        private static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " +
                        FormContract.FormMeta.TABLE_NAME + " (" +
                        FormContract.FormMeta._ID + " INTEGER PRIMARY KEY," +
                        FormContract.FormMeta.COLUMN_NAME_FORM_ID + TYPE_INTEGER + COMMA_SEP +
                        FormContract.FormMeta.COLUMN_NAME_FORMNAME + TYPE_TEXT + COMMA_SEP +
                        FormContract.FormMeta.COLUMN_NAME_STATUS + TYPE_TEXT + COMMA_SEP +
                        FormContract.FormMeta.COLUMN_NAME_UPDATED + TYPE_INTEGER + COMMA_SEP +
                        FormContract.FormMeta.COLUMN_NAME_INDEX_STRING + TYPE_TEXT + COMMA_SEP +
                        FormContract.FormMeta.COLUMN_NAME_INITIALS + TYPE_TEXT + COMMA_SEP +
                        FormContract.FormMeta.COLUMN_NAME_READY + TYPE_TEXT + COMMA_SEP +
                        FormContract.FormMeta.COLUMN_NAME_IDENT_MAIN + TYPE_TEXT + COMMA_SEP +
                        FormContract.FormMeta.COLUMN_NAME_IDENT_SUB + TYPE_TEXT + COMMA_SEP +
                        FormContract.FormMeta.COLUMN_NAME_DATE_STARTED + TYPE_TEXT + COMMA_SEP +
                        FormContract.FormMeta.COLUMN_NAME_FORM_DATA + TYPE_TEXT + COMMA_SEP +
                        FormContract.FormMeta.COLUMN_NAME_FORM_FALLBACK + TYPE_TEXT +
                        ")";
        private static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + FormContract.FormMeta.TABLE_NAME;

        private final String TAG;

        public FormmetaDatabase(Context context) {
            // Version 3 is compared with the version stored in the file: a missing file runs
            // onCreate, and a lower stored version runs onUpgrade.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            TAG = "FormmetaDatabase";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The create statement already holds every column up to version 3, so a fresh install
            // never runs onUpgrade; any new column has to be added both here and as an upgrade
            // step.
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "Upgrading database. old Version = " + oldVersion + " new version =" + newVersion);
            // Cases fall through so every migration step after the old version is applied
            switch (oldVersion) {
                // From version 1 this adds identMain and identSub, then continues into case 2 for
                // dateStarted, formData and formFallback; from version 2 only those last three are
                // added.
                case 1:
                    addColumn(db, FormContract.FormMeta.TABLE_NAME, FormContract.FormMeta.COLUMN_NAME_IDENT_MAIN, TYPE_TEXT);
                    addColumn(db, FormContract.FormMeta.TABLE_NAME, FormContract.FormMeta.COLUMN_NAME_IDENT_SUB, TYPE_TEXT);
                case 2:
                    addColumn(db, FormContract.FormMeta.TABLE_NAME, FormContract.FormMeta.COLUMN_NAME_DATE_STARTED, TYPE_TEXT);
                    addColumn(db, FormContract.FormMeta.TABLE_NAME, FormContract.FormMeta.COLUMN_NAME_FORM_DATA, TYPE_TEXT);
                    addColumn(db, FormContract.FormMeta.TABLE_NAME, FormContract.FormMeta.COLUMN_NAME_FORM_FALLBACK, TYPE_TEXT);
            }
        }

        /**
         * Add a column and sets appropriate type, keeping the existing data.
         */
        private void addColumn(SQLiteDatabase database, String tableName, String columnName, String type) {
            // With the type's leading space this yields, for example, ALTER TABLE formmeta ADD
            // COLUMN identMain TEXT; SQLite keeps existing rows and gives them NULL in the new
            // column.
            String stmt = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + type;
            database.execSQL(stmt);
        }
    }
}
