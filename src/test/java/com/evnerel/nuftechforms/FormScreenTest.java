/*
 * Drives the form screen under Robolectric the way a user would. Each test signs in, waits for the
 * synced form list, taps a form or a saved task, then acts on the form's pages through their tabs,
 * rows and dialogs. Results are checked on the views and also in the task tree of the Firebase
 * database, which is read by reflection and walked as nested maps by path. Inputs save after a
 * pause, so actions poll with waitFor until the task holds the new value before asserting on the
 * screen. open must run first in every test that uses the form, since it sets the list, form and
 * task fields the helpers read.
 */
package com.evnerel.nuftechforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.evnerel.nuftechforms.activities.FormActivity;
import com.evnerel.nuftechforms.activities.FormSelectActivity;
import com.evnerel.nuftechforms.activities.ImageEditActivity;
import com.evnerel.nuftechforms.fragments.formelement.FormElementListFragment;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.managers.DataSetManager;
import com.evnerel.nuftechforms.managers.RepeaterManager;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.sync.FormContract;
import com.evnerel.nuftechforms.view.InputValidationSettings;
import com.evnerel.nuftechforms.view.inputs.UiCheckbox;
import com.evnerel.nuftechforms.view.inputs.UiColourButton;
import com.evnerel.nuftechforms.view.inputs.UiLocation;
import com.evnerel.nuftechforms.view.inputs.UiRating;
import com.evnerel.nuftechforms.view.inputs.UiSegment;
import com.evnerel.nuftechforms.view.inputs.UiSlider;
import com.evnerel.nuftechforms.view.inputs.UiSpinner;
import com.evnerel.nuftechforms.view.inputs.UiSwitch;
import com.evnerel.nuftechforms.view.inputs.UiText;
import com.evnerel.nuftechforms.view.inputs.UiText_Old;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValueInput;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The form screen, reached as a user reaches it: sign in, wait for the sync to store the forms, then tap a
 * form on the "New Form" tab or a task on the "In Progress" tab.
 */
public class FormScreenTest extends AppTestCase {
    /**
     * Ends with a slash so that appending a task id gives that task's path. db(TASKS) still
     * reaches the map of all tasks because split drops the trailing empty segment.
     */
    private static final String TASKS = "organisations/org-acme/tasks/";
    /**
     * Set by open; form is replaced by turn, because recreating the screen makes a new activity
     * instance.
     */
    private FormSelectActivity list;
    private FormActivity form;
    /**
     * Id of the task the open form edits: the taskId extra for a saved task, otherwise the new
     * task found in the database.
     */
    private String task;

    @Test
    public void newFormShowsItsPagesAndAnInputPerFieldType() {
        open("New Form", "Site Inspection");
        assertEquals("Site Inspection", form.getTitle().toString());
        TabLayout tabs = form.findViewById(R.id.form_tablayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(List.of("Site", "Checks", "Defects", "Readings", "Sign off"), titles);

        // Each field type maps to its own input class. Text fields carry input types from their
        // settings: capitalised words for the site name and an email keyboard for the inspector
        // email.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                ((UiText) input("Site", "Site name")).getEditText().getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((UiText) input("Site", "Inspector email")).getEditText().getInputType());
        assertTrue(input("Site", "Site location") instanceof UiLocation);
        assertTrue(input("Checks", "PPE worn") instanceof UiCheckbox);
        // Before any input, the slider must reach 100, the spinner must list four options, and the
        // segment and colour button must show Good and Low.
        assertEquals(100, ((UiSlider) input("Checks", "Tank fill level (%)")).getMax());
        assertTrue(input("Checks", "Overall rating") instanceof UiRating);
        assertEquals(4, ((UiSpinner) input("Checks", "Overall condition")).getAdapter().getCount());
        assertEquals("Good", ((UiSegment) input("Checks", "Roof condition")).getInputValue());
        assertEquals("Low", ((UiColourButton) input("Checks", "Risk level")).getText().toString());
        assertTrue(input("Checks", "Site accessible") instanceof UiSwitch);

        // Opening a new form creates its task at once. The task is marked INPROGRESS, tied to
        // template 101, records the email of the user who started it and marks that user as having
        // read it.
        assertEquals("INPROGRESS", db(TASKS + task + "/info/status"));
        assertEquals("101", String.valueOf(db(TASKS + task + "/info/template/id")));
        assertEquals("alice@example.com", db(TASKS + task + "/info/events/started/userEmail"));
        assertEquals(true, db(TASKS + task + "/info/users/u-alice/read"));
    }

    @Test
    public void taskOpensWithItsSavedValues() {
        open("In Progress", "Harbour Pumping Station");
        // Values come from the saved task, including a switch stored as the text "FALSE" and one
        // existing reading.
        assertEquals("Harbour Pumping Station", value("Site", "Site name"));
        assertEquals("Fair", value("Checks", "Overall condition"));
        assertEquals("4.5", value("Checks", "Total hours"));
        assertEquals("FALSE", value("Defects", "Defects found"));
        assertEquals(List.of("Inlet 12.5"), items());
        // The database started with three tasks and still has three, so opening a saved task must
        // not create another.
        assertEquals(3, ((Map<?, ?>) db(TASKS)).size());
    }

    @Test
    public void editsAreSavedLiveAndStoredChangesShow() {
        open("New Form", "Site Inspection");
        type("Site", "Site name", "Acme Depot");
        // type has already waited for the value to be saved. The field's update record must then
        // name the signed-in user and carry a numeric time.
        assertEquals("u-alice", db(TASKS + task + "/fields/site-name/updated/user"));
        assertTrue(db(TASKS + task + "/fields/site-name/updated/at") instanceof Number);

        // A change written straight to the database, with its own update record, stands for an
        // edit from another device. The input must pick it up, and removing the stored field must
        // clear the input to the empty string.
        Map<String, Object> stored = new HashMap<>();
        stored.put("value", "ZZ9 9ZZ");
        stored.put("updated", Map.of("user", "u-dave", "device", "web", "at", 1709640000000L));
        FirebaseDatabase.getInstance().getReference(TASKS + task + "/fields/site-postcode").setValue(stored);
        IValueInput postcode = input("Site", "Postcode");
        waitFor("the stored change in the input", () -> "ZZ9 9ZZ".equals(postcode.getInputValue()));
        FirebaseDatabase.getInstance().getReference(TASKS + task + "/fields/site-postcode").removeValue();
        waitFor("the removed value gone from the input", () -> "".equals(postcode.getInputValue()));
    }

    @Test
    public void fieldsAndSectionsShowAsTheirControllerChanges() {
        open("New Form", "Site Inspection");
        // With Defects found off, the summary and details are hidden and the no-defects
        // confirmation shows. Switching it on must invert all three.
        assertFalse(shown("Defects", "Defect summary"));
        assertTrue(shown("Defects", "I confirm no defects were seen"));
        assertFalse(shown("Defects", "Defect details"));

        click("Defects", "Defects found");
        assertTrue(shown("Defects", "Defect summary"));
        assertFalse(shown("Defects", "I confirm no defects were seen"));
        assertTrue(shown("Defects", "Defect details"));
    }

    /**
     * On screen the template's chain (the second switch follows the first) hides the slip, so the stored
     * template is checked too: FlowSlave reads a single flowSlave param, which must name both groups.
     */
    @Test
    public void fieldAfterTwoSwitchesFollowsBoth() throws Exception {
        open("New Form", "Site Inspection");
        assertFalse(shown("Checks", "Ladder required"));
        click("Checks", "Site accessible");
        assertTrue(shown("Checks", "Ladder required"));
        assertFalse(shown("Checks", "Ladder height (m)"));
        click("Checks", "Ladder required");
        assertTrue(shown("Checks", "Ladder height (m)"));
        // Turning the first switch off again must hide the height even though Ladder required is
        // still on. So the height follows both switches, not only the nearer one.
        click("Checks", "Site accessible");
        assertFalse(shown("Checks", "Ladder height (m)"));

        // The synced template is read back from the content provider by its form id.
        Cursor stored = form.getContentResolver().query(FormContract.FormMeta.CONTENT_URI,
                new String[]{FormContract.FormMeta.COLUMN_NAME_FORM_DATA}, "form_id = ?", new String[]{"101"}, null);
        stored.moveToFirst();
        // The stored column holds JSON whose "body" member is itself JSON text, so it is parsed
        // twice.
        JSONObject body = new JSONObject(new JSONObject(stored.getString(0)).getString("body"));
        stored.close();
        // element finds the ladder-height object however deeply it is nested. Every flowSlave
        // param is collected, so a split into two params would show up as two entries.
        JSONArray params = element(body, "ladder-height").getJSONArray("params");
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < params.length(); i++) {
            if ("flowSlave".equals(params.getJSONObject(i).getString("name"))) groups.add(params.getJSONObject(i).getString("value"));
        }
        assertEquals(List.of("visSwitch1;visSwitch2"), groups);
    }

    @Test
    public void repeatingSectionKeepsConfirmedItemsUpToItsLimit() {
        open("In Progress", "Harbour Pumping Station");
        View add = row("Readings", "Readings").findViewById(R.id.control_overlay_repeater_button);

        // Confirming a new item without a reading point must keep the dialog open, because the
        // point is mandatory.
        add.performClick();
        dialogButton(R.id.fragment_rugged_dialog_affirm_button).performClick();
        assertNotNull("an item without its mandatory point stays open", itemDialog());
        addItem("Outlet", "7.5");

        // Removing an unconfirmed item closes the dialog and adds nothing. The add button stays
        // visible because the limit has not been reached.
        add.performClick();
        dialogButton(R.id.fragment_rugged_dialog_remove_button).performClick();
        assertNull(itemDialog());
        assertEquals(View.VISIBLE, add.getVisibility());

        // The third item reaches the limit: the list shows all three in order, the add button is
        // gone and the task holds three items under collections/readings.
        add.performClick();
        addItem("Bypass", "20");
        assertEquals(List.of("Inlet 12.5", "Outlet 7.5", "Bypass 20"), items());
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(3, ((Map<?, ?>) db(TASKS + task + "/collections/readings")).size());

        // Summaries over 12.5, 7.5 and 20: count 3, lowest 7.5, highest 20, average 40 / 3 shown
        // to two places as 13.33. Only one item has the Inlet point.
        waitFor("the summary", () -> "3".equals(value("Readings", "Number of readings")));
        assertEquals("7.5", value("Readings", "Lowest reading"));
        assertEquals("20", value("Readings", "Highest reading"));
        assertEquals("13.33", value("Readings", "Average reading"));
        assertEquals("1", value("Readings", "Inlet readings"));
    }

    @Test
    public void formulasAndCopiesFollowTheirSources() {
        open("New Form", "Site Inspection");
        // Report for site is a copy of Site name, checked in the database first and then on
        // screen.
        type("Site", "Site name", "Depot");
        waitFor("the copy", () -> "Depot".equals(stored("report-site")));
        assertEquals("Depot", value("Site", "Report for site"));

        // With days 5 and 10 of the same month the test expects 6, so the count includes both end
        // days.
        pickDate("Inspection date", 2024, 2, 5);
        pickDate("Next inspection date", 2024, 2, 10);
        waitFor("the days", () -> "6".equals(stored("days-to-next")));
        assertEquals("6", value("Site", "Days to next inspection"));

        // Arrival 9:00 and departure 11:30 give 2:30 on site.
        pickTime("Arrival time", 9, 0);
        pickTime("Departure time", 11, 30);
        ((UiText) input("Site", "Travel time")).getEditText().performClick();
        idle();
        // Travel time opens a duration dialog, and only its minutes are set to 45. Since 2:30 plus
        // travel must equal 3:15, the hours picker has to stay at zero.
        Dialog duration = ShadowDialog.getLatestDialog();
        ((NumberPicker) duration.findViewById(R.id.fragment_duration_picker_minutes_numberpicker)).setValue(45);
        ((AlertDialog) duration).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stored formula result is awaited first, because results are saved after a pause;
        // then the inputs are checked.
        waitFor("the total time", () -> "3:15".equals(stored("total-duration")));
        assertEquals("2:30", value("Site", "Time on site"));
        assertEquals("3:15", value("Site", "Total time"));

        // Labour 2 plus travel 1.5 must store and show 3.5.
        type("Checks", "Labour hours", "2");
        type("Checks", "Travel hours", "1.5");
        waitFor("the total hours", () -> "3.5".equals(stored("hours-total")));
        assertEquals("3.5", value("Checks", "Total hours"));
    }

    @Test
    public void minAndMaxTakeAnItemWithoutMathValueAsZero() {
        // Option 3 is the last of the spinner's four, N/A. The worst condition stored as 0 shows
        // that an option without a math value counts as zero in min and max.
        open("New Form", "Site Inspection");
        ((UiSpinner) input("Checks", "Overall condition")).setSelection(3);
        awaitSaved("condition-overall", "N/A");
        // Segment options are text views inside the segment input; the one reading Poor is
        // clicked.
        for (View option : allViews(input("Checks", "Roof condition"))) {
            if (option instanceof TextView && "Poor".contentEquals(((TextView) option).getText())) option.performClick();
        }
        awaitSaved("condition-roof", "Poor");
        waitFor("the worst condition", () -> "0".equals(stored("condition-worst")));
        assertEquals("0", value("Checks", "Worst condition"));
        assertEquals("1", value("Checks", "Condition score"));
    }

    @Test
    public void scannedBarcodeGoesIntoTheFieldThatAskedForIt() {
        open("New Form", "Site Inspection");
        // The scan button starts another activity for a result. A result carrying SCAN_RESULT must
        // fill the field that started the scan.
        row("Site", "Asset tag").findViewById(R.id.ScanButton).performClick();
        Intent scan = shadowOf(form).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("SCAN_RESULT", "TAG-123").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
        shadowOf(form).receiveResult(scan, Activity.RESULT_OK, result);
        awaitSaved("asset-tag", "TAG-123");
        assertEquals("TAG-123", value("Site", "Asset tag"));
    }

    @Test
    public void submitShowsWhatIsMissingThenFinalisesAValidForm() {
        open("New Form", "Site Inspection");
        // An invalid email together with an empty required site name must block submission: no
        // activity starts, the status stays INPROGRESS and both inputs show an error.
        type("Site", "Inspector email", "not-an-email");
        confirm();
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals("INPROGRESS", db(TASKS + task + "/info/status"));
        assertNotNull(((UiText) input("Site", "Site name")).getError());
        assertNotNull(((UiText) input("Site", "Inspector email")).getError());

        // Once both fields are valid, confirming moves the task to PRESUBMIT, locks the still
        // hidden defect summary with its visibility stored as GONE, and finishes the screen.
        type("Site", "Site name", "Depot");
        type("Site", "Inspector email", "alice@example.com");
        confirm();
        assertEquals("PRESUBMIT", db(TASKS + task + "/info/status"));
        assertEquals(true, db(TASKS + task + "/fields/defect-summary/locked"));
        assertEquals("GONE", db(TASKS + task + "/fields/defect-summary/visibility"));
        assertTrue(form.isFinishing());
        // The screen returns to the list with the task id and with CLEAR_TOP plus SINGLE_TOP,
        // which reuse the list activity already running. Delivering that intent to the list must
        // make it show a submitting message.
        Intent back = shadowOf(form).getNextStartedActivity();
        assertEquals(FormSelectActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(task, back.getStringExtra("SubmittedTaskId"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(list, back);
        idle();
        assertTrue(texts(list.getWindow().getDecorView()).contains("Submitting form"));
    }

    @Test
    public void decimalFieldTakesANegativeNumberTypedSignFirst() {
        open("New Form", "Site Inspection");
        // A standalone input with two decimal places. Typing one character at a time checks that a
        // lone leading minus sign is kept rather than dropped.
        UiText number = new UiText(form);
        number.setDecimalPlaces(2);
        for (char c : "-2.5".toCharArray()) number.getEditText().getText().append(String.valueOf(c));
        assertEquals("-2.5", number.getInputValue());
    }

    @Test
    public void decimalPlacesKeepTheirPointWhereTheLocaleWritesAComma() {
        // German writes decimals with a comma, yet the reading must show a point and two places.
        // The default locale is restored in finally so later tests keep theirs.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            open("In Progress", "Harbour Pumping Station");
            assertEquals("12.50", value("Readings", "Average reading"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void segmentGivenNewDataSelectsItsFirstItem() {
        open("New Form", "Site Inspection");
        // After Poor is chosen from the condition dataset, giving the segment the risk dataset
        // must select that dataset's first item, Low.
        UiSegment segment = new UiSegment(form);
        segment.setData(DataSetManager.getDataSet("condition").getDataset());
        segment.setInputValue("Poor", InputChangeSource.LOCAL);
        segment.setData(DataSetManager.getDataSet("risk").getDataset());
        assertEquals("Low", segment.getInputValue());
    }

    @Test
    public void oldTextInputShowsItsErrorOnTheLayoutAroundIt() {
        open("New Form", "Site Inspection");
        // The field at index 1 of the first section supplies the validation settings. Its error
        // must appear on the enclosing TextInputLayout once errors are shown.
        IField siteName = ApplicationController.get().getTemplatesDatastore().getTemplate("101").form
                .getPages().get(0).getSections().get(0).getFields().get(1);
        TextInputLayout layout = new TextInputLayout(form);
        UiText_Old text = new UiText_Old(form, new InputValidationSettings(siteName));
        layout.addView(text);
        text.setShowErrors(true);
        assertEquals("Field is required", String.valueOf(layout.getError()));
    }

    // --- reaching the form

    /** Signs in, waits for the sync to store the forms, then taps the row showing rowText on the tab. */
    private void open(String tab, String rowText) {
        // Waits for Site Inspection on New Form first, so the synced form is downloaded even when
        // the row sought is on another tab.
        list = signInToFormList();
        listRow("New Form", "Site Inspection");
        listRow(tab, rowText).performClick();
        form = startNext(list, FormActivity.class);
        // Saved tasks arrive with a taskId extra. A new form has none, so its id is found as the
        // task just added to the database.
        task = form.getIntent().hasExtra("taskId") ? form.getIntent().getStringExtra("taskId") : newTaskId();
    }

    /** The row of the form list tab that shows text, once its form is downloaded. */
    private View listRow(String tab, String text) {
        int position = selectTab(list.findViewById(R.id.formselect_tablayout), tab);
        View[] row = new View[1];
        waitFor(text + " on " + tab, () -> {
            // Pages are found by the tag FragmentPagerAdapter gives them, "android:switcher:" plus
            // pager id and position. The page or its view may not exist yet, hence the null checks
            // inside the wait.
            Fragment page = list.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.formselect_pager + ":" + position);
            RecyclerView rows = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.list);
            for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
                // A row counts only once its loading indicator is gone or absent. When several
                // rows match, the last one is returned.
                View loading = rows.getChildAt(i).findViewById(R.id.listitem_template_isLoading);
                if (texts(rows.getChildAt(i)).contains(text) && (loading == null || loading.getVisibility() == View.GONE)) {
                    row[0] = rows.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    /**
     * Linear search by title; idling lets the selection and page switch run. A title missing from
     * the tabs runs past the last tab, where getTabAt gives null and the loop throws.
     */
    private static int selectTab(TabLayout tabs, String title) {
        int i = 0;
        while (!title.contentEquals(tabs.getTabAt(i).getText())) i++;
        tabs.getTabAt(i).select();
        idle();
        return i;
    }

    /** The id of the task the form screen started; the stand-in's own tasks all start with "t-". */
    private static String newTaskId() {
        // The database starts with three tasks, so more than three means the screen has written
        // the new one. The new one is the first key without the "t-" prefix.
        waitFor("the new task", () -> ((Map<?, ?>) db(TASKS)).size() > 3);
        for (Object id : ((Map<?, ?>) db(TASKS)).keySet()) {
            if (!((String) id).startsWith("t-")) return (String) id;
        }
        throw new AssertionError("no new task");
    }

    // --- on the form

    /** Shows the page and returns the row of the element named name, scrolled into view. */
    private View row(String page, String name) {
        int position = selectTab(form.findViewById(R.id.form_tablayout), page);
        Fragment fragment = form.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.form_pager + ":" + position);
        // The page fragment is looked up by the same pager tag scheme as on the form list.
        return rowIn(fragment.getView(), name);
    }

    private static View rowIn(View root, String name) {
        RecyclerView rows = first(root, RecyclerView.class);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // A RecyclerView binds only the positions it lays out. Each position is scrolled to
            // and the looper idled before its view holder is read; otherwise
            // findViewHolderForAdapterPosition would give null for rows off screen. The first
            // label match wins.
            rows.scrollToPosition(i);
            idle();
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (name.contentEquals(((TextView) row.findViewById(R.id.listItem_formElement_label)).getText())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    @SuppressWarnings("unchecked")
    private <T> T input(String page, String name) {
        return (T) first(row(page, name), IFormInput.class);
    }

    private String value(String page, String name) {
        return ((IValueInput) input(page, name)).getInputValue();
    }

    private boolean shown(String page, String name) {
        // Visibility is read from the row's inner layout, because a hidden element's row is still
        // found in the list.
        return row(page, name).findViewById(R.id.listItem_formElement_innerLayout).getVisibility() == View.VISIBLE;
    }

    /**
     * Inputs hand their values on after a short pause, and a row bound meanwhile shows the old value again, so
     * each action waits, as a user would, until the task holds the new value.
     */
    private void click(String page, String name) {
        View input = input(page, name);
        input.performClick();
        // A click toggles the input, so the value to wait for is read back from the input after
        // the click.
        awaitSaved(slug(name), ((IValueInput) input).getInputValue());
    }

    /**
     * Waits for exactly the text that was set to be stored.
     */
    private void type(String page, String name, String text) {
        ((UiText) input(page, name)).getEditText().setText(text);
        awaitSaved(slug(name), text);
    }

    /**
     * The field's picker is the latest dialog. After confirming, the value the input now shows is
     * what must reach the database.
     */
    private void pickDate(String name, int year, int month, int day) {
        UiText input = input("Site", name);
        input.getEditText().performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        awaitSaved(slug(name), input.getInputValue());
    }

    /**
     * Same steps as pickDate, with the time picker the field opens.
     */
    private void pickTime(String name, int hour, int minute) {
        UiText input = input("Site", name);
        input.getEditText().performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        awaitSaved(slug(name), input.getInputValue());
    }

    private void awaitSaved(String slug, String value) {
        waitFor(slug + " saved as " + value, () -> value.equals(stored(slug)));
    }

    /**
     * Null until the field has been saved, so awaitSaved keeps polling.
     */
    private String stored(String slug) {
        return (String) db(TASKS + task + "/fields/" + slug + "/value");
    }

    /** The slug of the field named name in the form as the sync stored it. */
    private static String slug(String name) {
        // Looks through the synced template 101; the first field with that name across all pages
        // gives the slug.
        for (IPage page : ApplicationController.get().getTemplatesDatastore().getTemplate("101").form.getPages()) {
            for (ISection section : page.getSections()) {
                for (IField field : section.getFields()) {
                    if (field.getName().equals(name)) return field.getSlug();
                }
            }
        }
        throw new AssertionError("no field " + name);
    }

    private void confirm() {
        // The confirmation button is on the Sign off page; idling lets the click's effects run
        // before the caller asserts.
        int position = selectTab(form.findViewById(R.id.form_tablayout), "Sign off");
        Fragment page = form.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.form_pager + ":" + position);
        page.getView().findViewById(R.id.control_overlay_confirmation_button).performClick();
        idle();
    }

    // --- the Readings repeater

    /** The open item dialog, or null. */
    private FormElementListFragment itemDialog() {
        // Idling first lets pending fragment transactions run, so a dialog just opened or
        // dismissed is reflected.
        idle();
        return (FormElementListFragment) form.getSupportFragmentManager().findFragmentByTag(RepeaterManager.INPUT_DIALOG_TAG);
    }

    private View dialogButton(int id) {
        return itemDialog().getDialog().findViewById(id);
    }

    private void addItem(String point, String value) {
        // Each entry waits until the database holds it. The point comes first and also picks out
        // the new item among the readings; then the value must arrive on that same item before the
        // item is confirmed, after which the dialog must be closed.
        View root = itemDialog().getDialog().getWindow().getDecorView();
        ((UiText) first(rowIn(root, "Reading point"), IFormInput.class)).getEditText().setText(point);
        waitFor("the point to be kept", () -> itemWith("reading-point", point) != null);
        ((UiText) first(rowIn(root, "Value"), IFormInput.class)).getEditText().setText(value);
        waitFor("the value to be kept", () -> value.equals(db(itemWith("reading-point", point), "fields/reading-value/value")));
        dialogButton(R.id.fragment_rugged_dialog_affirm_button).performClick();
        assertNull(itemDialog());
    }

    private Object itemWith(String slug, String value) {
        // Returns the first item whose field with that slug holds the value, or null when none
        // does.
        for (Object item : ((Map<?, ?>) db(TASKS + task + "/collections/readings")).values()) {
            if (value.equals(db(item, "fields/" + slug + "/value"))) return item;
        }
        return null;
    }

    /** The texts of the rows in the Readings list, each row's texts joined by a space. */
    private List<String> items() {
        // getView with a null convertView builds each row from the adapter, so rows not on screen
        // are read too.
        ListView rows = row("Readings", "Readings").findViewById(R.id.repeaterSection_listView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            out.add(String.join(" ", texts(rows.getAdapter().getView(i, null, rows))));
        }
        return out;
    }

    // --- helpers

    /** The object with the given slug anywhere in the serialised form. */
    private static JSONObject element(Object json, String slug) {
        // Depth-first search: a matching object is returned before its children are looked at,
        // array entries are searched in order, and values that are neither objects nor arrays give
        // null.
        List<Object> children = new ArrayList<>();
        if (json instanceof JSONObject) {
            if (slug.equals(((JSONObject) json).optString("slug"))) return (JSONObject) json;
            ((JSONObject) json).keys().forEachRemaining(key -> children.add(((JSONObject) json).opt(key)));
        }
        for (int i = 0; json instanceof JSONArray && i < ((JSONArray) json).length(); i++) children.add(((JSONArray) json).opt(i));
        for (Object child : children) {
            JSONObject found = element(child, slug);
            if (found != null) return found;
        }
        return null;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so clicks, dialogs and fragment changes take
        // effect before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : allViews(root)) {
            // Only visible views with non-empty text count.
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
                out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> T first(View root, Class<T> type) {
        // Null when no view under root is of that type.
        for (View v : allViews(root)) {
            if (type.isInstance(v)) return (T) v;
        }
        return null;
    }

    /** Reads the database stand-in's tree. */
    private static Object db(String path) {
        try {
            // The tree is taken from the private mRoot field by reflection and then walked by
            // path; reflection failures become AssertionError so the test fails.
            java.lang.reflect.Field root = FirebaseDatabase.class.getDeclaredField("mRoot");
            root.setAccessible(true);
            return db(root.get(FirebaseDatabase.getInstance()), path);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object db(Object node, String path) {
        // Each segment selects a map entry, and a non-map step gives null for the rest, so a
        // missing path yields null instead of an exception. For example, "a/b" on {a:{b:1}} gives
        // 1, and on {a:1} it gives null.
        for (String key : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @Test
    public void formulaOverAnAnswerBeyondNumbersShowsAMark() {
        open("New Form", "Site Inspection");
        // The answer is written straight to the database as 1e400, which is beyond what a Java
        // double can hold. Once travel hours is typed, the stored total must be the mark "!"
        // rather than a number.
        Map<String, Object> answer = new HashMap<>();
        answer.put("value", "1e400");
        answer.put("updated", Map.of("user", "u-dave", "device", "web", "at", 1709640000000L));
        FirebaseDatabase.getInstance().getReference(TASKS + task + "/fields/hours-labour").setValue(answer);
        waitFor("the stored answer", () -> "1e400".equals(value("Checks", "Labour hours")));
        type("Checks", "Travel hours", "2");
        waitFor("the total hours", () -> "!".equals(stored("hours-total")));
    }

    @Test
    public void locationIsWrittenWithPointsAndItsRequestsStop() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // The location permission is granted and both providers enabled before the tap, so the
            // request can start.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            open("New Form", "Site Inspection");
            LocationManager manager = form.getSystemService(LocationManager.class);
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            View button = row("Site", "Site location").findViewById(R.id.control_overlay_location_button);
            // Two taps must leave a single network listener: the second tap drops the first
            // request.
            button.performClick();
            button.performClick();
            assertEquals("a new tap drops the waiting request", 1, shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

            // After this GPS fix the saved text uses points and six decimal places even in the
            // German locale, with the accuracy in metres after the ± sign, and no listener is left
            // on any provider.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(51.5074);
            fix.setLongitude(-0.1278);
            fix.setAccuracy(12);
            shadowOf(manager).simulateLocation(fix);
            awaitSaved("site-location", "(51.507400, -0.127800) \u00b1 12m");
            assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        } finally {
            Locale.setDefault(locale);
        }
    }

    // --- turning the device

    @Test
    public void pageKeepsItsElementsAndItemDialogClosesWhenTheDeviceTurns() {
        open("In Progress", "Harbour Pumping Station");
        // An item dialog open while the screen is recreated must be gone afterwards, and the
        // Readings row must still have its add button.
        row("Readings", "Readings").findViewById(R.id.control_overlay_repeater_button).performClick();
        assertNotNull(itemDialog());
        turn();
        assertNull(itemDialog());
        assertNotNull(row("Readings", "Readings").findViewById(R.id.control_overlay_repeater_button));
    }

    @Test
    public void pickersOpenWhileTheDeviceTurnsCloseAndTheFieldOpensAnother() {
        // A picker left open while the screen is recreated must not be showing afterwards, and the
        // field must then open a fresh picker that works.
        open("New Form", "Site Inspection");
        ((UiText) input("Site", "Inspection date")).getEditText().performClick();
        turn();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pickDate("Inspection date", 2024, 2, 5);
        ((UiText) input("Site", "Arrival time")).getEditText().performClick();
        turn();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pickTime("Arrival time", 9, 0);
    }

    @Test
    public void signingPadOpenWhileTheDeviceTurnsCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        open("New Form", "Site Inspection");
        // The signature pad is a fragment found by its tag; recreating the screen must remove it.
        row("Sign off", "Inspector signature").findViewById(R.id.control_overlay_signature_sign_button).performClick();
        idle();
        assertNotNull(form.getSupportFragmentManager().findFragmentByTag("543894532"));
        turn();
        assertNull(form.getSupportFragmentManager().findFragmentByTag("543894532"));
    }

    @Test
    public void editorLaunchedWithAnImagePathShowsThatImage() throws Exception {
        list = signInToFormList();
        // A small 40 by 30 JPEG is written to the app's files directory. Launching the editor with
        // its absolute path must give the editor's source view a drawable.
        File image = new File(list.getFilesDir(), "pump.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageEditActivity.launch(list, image.getAbsolutePath());
        ImageEditActivity editor = startNext(list, ImageEditActivity.class);
        assertNotNull(((PhotoEditorView) editor.findViewById(R.id.photoEditorView)).getSource().getDrawable());
    }

    /** Turns the device: Android makes the form screen again from its saved state. */
    private void turn() {
        // recreate builds a new activity instance.
        form.recreate();
        idle();
        // The new instance is found among resumed activities and stored in form, so later helpers
        // do not keep using the destroyed one.
        for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (resumed instanceof FormActivity) form = (FormActivity) resumed;
        }
    }

    /**
     * A field placed before the checkbox that drives it also follows the switch that drives the checkbox
     * (Defects page: Repair notes, then Repair needed, which follows Defects found).
     */
    @Test
    public void fieldBeforeItsChainedControllerFollowsTheChain() {
        open("New Form", "Site Inspection");
        assertFalse(shown("Defects", "Repair notes"));
        click("Defects", "Defects found");
        click("Defects", "Repair needed");
        assertTrue(shown("Defects", "Repair notes"));
        click("Defects", "Defects found");
        assertFalse(shown("Defects", "Repair notes"));
    }
}
