package com.evnerel.nuftechforms.sync;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the contract for the {@link com.evnerel.nuftechforms.sync.FormsProvider}
 * Contains the name of all local tables and columns
 */
public class FormContract {

    /**
     * Content provider authority.
     */
    public static final String CONTENT_AUTHORITY = "com.evnerel.nuftechforms.provider.forms";

    /**
     * Base URI. (content://com.evnerel.nuftechforms.provider.forms)
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Path component for "formmeta" directory
     */
    private static final String PATH_FORMMETA = "formmeta";

    /**
     * Columns supported by "formmeta" records.
     */
    public static class FormMeta implements BaseColumns {
        /**
         * MIME type for lists of entries.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.formsyncadapter.formmetas";
        /**
         * MIME type for individual entries.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.formsyncadapter.formmeta";

        /**
         * Fully qualified URI for "formmeta" resources.
         */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_FORMMETA).build();

        /**
         * Table name where records are stored for "formmeta" resources.
         */
        public static final String TABLE_NAME = "formmeta";

        /**
         * Text name of the form. Can be used to display
         */
        public static final String COLUMN_NAME_FORMNAME = "name";

        /**
         * ID identifying this form
         */
        public static final String COLUMN_NAME_FORM_ID = "form_id";

        /**
         * Index string (filename) of the form
         */
        public static final String COLUMN_NAME_INDEX_STRING = "filename";

        /**
         * User's initials
         */
        public static final String COLUMN_NAME_INITIALS = "initials";

        /**
         * Status of completion of the form. Options are displayed in
         *
         * @see com.evnerel.nuftechforms.model.forms.interfaces.IMetadata
         */
        public static final String COLUMN_NAME_STATUS = "status";

        /**
         * Ready flag of the row
         */
        public static final String COLUMN_NAME_READY = "ready";

        /**
         * Last updated time. Used to determine if entries have changed since
         * last sync and can be updated
         */
        public static final String COLUMN_NAME_UPDATED = "updated";

        /**
         * Main ID displayed in title of form
         */
        public static final String COLUMN_NAME_IDENT_MAIN = "identMain";

        /**
         * ID displayed in the title
         */
        public static final String COLUMN_NAME_IDENT_SUB = "identSub";

        /**
         * Time when a form was started on this device
         */
        public static final String COLUMN_NAME_DATE_STARTED = "dateStarted";

        /**
         * Values of form in JSON
         */
        public static final String COLUMN_NAME_FORM_DATA = "formData";

        /**
         * Values of a form that are used as fallback
         */
        public static final String COLUMN_NAME_FORM_FALLBACK = "formFallback";

    }

    /**
     * Zero-based column positions in a cursor queried with PROJECTION_COMPLETE. Each value must
     * equal the index of its column in that array. Reordering either one makes reads return the
     * wrong column.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_FORM_ID = 1;
    public static final int COLUMN_FORMNAME = 2;
    public static final int COLUMN_STATUS = 3;
    public static final int COLUMN_UPDATED = 4;
    public static final int COLUMN_INDEXSTRING = 5;
    public static final int COLUMN_INITIALS = 6;
    public static final int COLUMN_READY = 7;
    public static final int COLUMN_IDENT_MAIN = 8;
    public static final int COLUMN_IDENT_SUB = 9;
    public static final int COLUMN_DATE_STARTED = 10;
    public static final int COLUMN_FORM_DATA = 11;
    /**
     * The highest index is 12, so PROJECTION_COMPLETE holds 13 columns. A new column goes at index
     * 13 and at the end of the array.
     */
    public static final int COLUMN_FORM_FALLBACK = 12;

    /**
     * Order matters: entry n is read with the COLUMN_* constant equal to n. For example, formData
     * is the twelfth entry because COLUMN_FORM_DATA is 11.
     */
    public static final String[] PROJECTION_COMPLETE =
            new String[]{
                    FormMeta._ID,
                    FormMeta.COLUMN_NAME_FORM_ID,
                    FormMeta.COLUMN_NAME_FORMNAME,
                    FormMeta.COLUMN_NAME_STATUS,
                    FormMeta.COLUMN_NAME_UPDATED,
                    FormMeta.COLUMN_NAME_INDEX_STRING,
                    FormMeta.COLUMN_NAME_INITIALS,
                    FormMeta.COLUMN_NAME_READY,
                    FormMeta.COLUMN_NAME_IDENT_MAIN,
                    FormMeta.COLUMN_NAME_IDENT_SUB,
                    FormMeta.COLUMN_NAME_DATE_STARTED,
                    FormMeta.COLUMN_NAME_FORM_DATA,
                    FormMeta.COLUMN_NAME_FORM_FALLBACK};


}
