package com.evnerel.nuftechforms.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.evnerel.nuftechforms.RuggedApplication;
import com.evnerel.nuftechforms.enums.PublishedStatus;
import com.evnerel.nuftechforms.exceptions.CannotFindFileException;
import com.evnerel.nuftechforms.model.Task;
import com.evnerel.nuftechforms.model.Template;
import com.evnerel.nuftechforms.model.forms.JsonSerialiser;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormIndex;
import com.evnerel.nuftechforms.sync.FormContract;
import com.evnerel.nuftechforms.util.ListUtil;
import com.evnerel.nuftechforms.util.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Reads and writes the forms kept on the device through FormsProvider. Rows are found by their
 * filename (the form id for templates) and by status. The upload queue and the in-progress list
 * are the tasks of the realtime task list.
 */
public class LocalStorageController {
    private static final String TAG = "LocalStorageController";

    private static LocalStorageController instance;

    private LocalStorageController() {
    }

    public static synchronized LocalStorageController get() {
        if (instance == null) {
            instance = new LocalStorageController();
        }
        return instance;
    }

    /**
     * The statuses a downloaded template row can have. Task statuses are never among them.
     */
    public static ArrayList<String> getTemplateStatuses() {
        return statuses(PublishedStatus.PUBLISHED, PublishedStatus.DRAFT);
    }

    public static ArrayList<String> getAssignedStatuses() {
        return statuses(PublishedStatus.ASSIGNED);
    }

    public static ArrayList<String> getInProgressStatuses() {
        return statuses(PublishedStatus.INPROGRESS);
    }

    public static ArrayList<String> getUploadingStatuses() {
        return statuses(PublishedStatus.PENDING);
    }

    public static ArrayList<String> getPendingStatuses() {
        return statuses(PublishedStatus.PENDING);
    }

    public static ArrayList<String> getSubmittedStatuses() {
        return statuses(PublishedStatus.SUBMITTED);
    }

    public static ArrayList<String> getDiscardedStatuses() {
        return statuses(PublishedStatus.DISCARDED);
    }

    private static ArrayList<String> statuses(PublishedStatus... statuses) {
        ArrayList<String> list = new ArrayList<>();
        for (PublishedStatus status : statuses) {
            list.add(status.toString());
        }
        return list;
    }

    /**
     * True when external storage is mounted (read-only will do unless writable is asked for) and,
     * for writing, the folder exists or can be made and is writable.
     */
    public static boolean hasExternalStorage(String path, boolean writable) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (!writable) {
                return true;
            }
            File dir = new File(path);
            return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
        }
        return !writable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Row values for a form in the server's list: the filename is the form id, updated is in
     * milliseconds, and ready says whether the form itself is stored.
     */
    public static ContentValues getContentValues(IFormIndex formIndex, boolean ready) {
        ContentValues values = new ContentValues();
        values.put(FormContract.FormMeta.COLUMN_NAME_FORM_ID, formIndex.getId());
        values.put(FormContract.FormMeta.COLUMN_NAME_FORMNAME, formIndex.getName());
        values.put(FormContract.FormMeta.COLUMN_NAME_STATUS, formIndex.getStatus());
        values.put(FormContract.FormMeta.COLUMN_NAME_INITIALS, ListUtil.getInitials(formIndex.getName()));
        values.put(FormContract.FormMeta.COLUMN_NAME_UPDATED, formIndex.getUpdated().getMillis());
        values.put(FormContract.FormMeta.COLUMN_NAME_INDEX_STRING, formIndex.getId());
        values.put(FormContract.FormMeta.COLUMN_NAME_READY, ready);
        return values;
    }

    public boolean isUploadQueueEmpty() {
        return !hasTaskWithStatus(getUploadingStatuses());
    }

    public boolean isInProgressListEmpty() {
        return !hasTaskWithStatus(getInProgressStatuses());
    }

    private boolean hasTaskWithStatus(List<String> statuses) {
        for (Task task : ApplicationController.get().getTasksDatastore().getTasks()) {
            if (statuses.contains(task.info.status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One Template per stored template row; its form is null until the form has been downloaded.
     */
    public List<Template> listTemplates() {
        List<Template> templates = new ArrayList<>();
        Cursor c = getCursorForStatus(getTemplateStatuses());
        if (c == null) {
            return templates;
        }
        try {
            while (c.moveToNext()) {
                templates.add(new Template(c.getString(FormContract.COLUMN_FORM_ID),
                        c.getString(FormContract.COLUMN_FORMNAME),
                        c.getString(FormContract.COLUMN_STATUS),
                        parseForm(c.getString(FormContract.COLUMN_FORM_DATA))));
            }
        } finally {
            c.close();
        }
        return templates;
    }

    /**
     * The filenames of the rows with any of the given statuses.
     */
    public List<String> getIndexStrings(List<String> statuses) {
        List<String> indexStrings = new ArrayList<>();
        Cursor c = getCursorForStatus(statuses);
        if (c == null) {
            return indexStrings;
        }
        try {
            while (c.moveToNext()) {
                indexStrings.add(c.getString(FormContract.COLUMN_INDEXSTRING));
            }
        } finally {
            c.close();
        }
        return indexStrings;
    }

    public IForm getForm(String indexString) throws CannotFindFileException {
        Cursor c = queryByIndexString(indexString);
        String formData = null;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    formData = c.getString(FormContract.COLUMN_FORM_DATA);
                }
            } finally {
                c.close();
            }
        }
        IForm form = parseForm(formData);
        if (form == null) {
            throw new CannotFindFileException("No stored form for " + indexString);
        }
        return form;
    }

    /**
     * Rows with any of the given statuses, with the PROJECTION_COMPLETE columns in their order.
     */
    public Cursor getCursorForStatus(List<String> statuses) {
        String[] args = statuses.toArray(new String[0]);
        String[] marks = new String[args.length];
        Arrays.fill(marks, "?");
        String selection = FormContract.FormMeta.COLUMN_NAME_STATUS + " IN (" + TextUtils.join(",", marks) + ")";
        return getResolver().query(FormContract.FormMeta.CONTENT_URI, FormContract.PROJECTION_COMPLETE,
                selection, args, null);
    }

    public boolean hasIndexString(String indexString) {
        Cursor c = queryByIndexString(indexString);
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /**
     * Stores the serialised form in the row with the form's filename.
     */
    public void saveForm(Context context, IForm form) {
        try {
            ContentValues values = new ContentValues();
            values.put(FormContract.FormMeta.COLUMN_NAME_FORM_DATA, JsonSerialiser.SerialiseForm(form).toString());
            values.put(FormContract.FormMeta.COLUMN_NAME_READY, true);
            context.getContentResolver().update(FormContract.FormMeta.CONTENT_URI, values,
                    FormContract.FormMeta.COLUMN_NAME_INDEX_STRING + "=?",
                    new String[]{form.getMetadata().getFilename()});
        } catch (Exception e) {
            LogHelper.severe(TAG, "Couldn't save form " + form.getName(), e);
        }
    }

    public void removeForm(Context context, String indexString) {
        context.getContentResolver().delete(FormContract.FormMeta.CONTENT_URI,
                FormContract.FormMeta.COLUMN_NAME_INDEX_STRING + "=?", new String[]{indexString});
    }

    /**
     * Blanks the updated time of every template row, so the next sync downloads them all again.
     * The stored forms stay usable until then.
     */
    public void invalidateTemplates(Context context) {
        List<String> statuses = getTemplateStatuses();
        String[] marks = new String[statuses.size()];
        Arrays.fill(marks, "?");
        ContentValues values = new ContentValues();
        values.putNull(FormContract.FormMeta.COLUMN_NAME_UPDATED);
        context.getContentResolver().update(FormContract.FormMeta.CONTENT_URI, values,
                FormContract.FormMeta.COLUMN_NAME_STATUS + " IN (" + TextUtils.join(",", marks) + ")",
                statuses.toArray(new String[0]));
    }

    /**
     * The app's private folder for photos and edited images. Callers create it when needed.
     */
    public File getInternalImageDir() {
        return new File(RuggedApplication.getAppContext().getFilesDir(), "images");
    }

    private Cursor queryByIndexString(String indexString) {
        return getResolver().query(FormContract.FormMeta.CONTENT_URI, FormContract.PROJECTION_COMPLETE,
                FormContract.FormMeta.COLUMN_NAME_INDEX_STRING + "=?", new String[]{indexString}, null);
    }

    private IForm parseForm(String formData) {
        if (TextUtils.isEmpty(formData)) {
            return null;
        }
        try {
            return JsonSerialiser.ParseForm(new JSONObject(formData));
        } catch (Exception e) {
            LogHelper.warning(TAG, "Couldn't read stored form", e);
            return null;
        }
    }

    private ContentResolver getResolver() {
        return RuggedApplication.getAppContext().getContentResolver();
    }
}
