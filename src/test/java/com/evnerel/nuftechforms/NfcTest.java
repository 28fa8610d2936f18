/*
 * Exercises the app's NFC paths under Robolectric: writing a section slug plus field/value rows to
 * a tag from the write screen's launcher entry, and reading a scanned tag's JSON payload to offer
 * and open the matching form with the tag's values filled in. The payload holds the section under
 * "s" and an array "c" of {"f": field, "v": value} objects. writableTag gives the write test a tag
 * whose binder service is a dynamic proxy that records each call into the shared static tagCalls
 * map, which the test then reads to inspect the NDEF message. scanned builds the NDEF_DISCOVERED
 * intent and scan delivers it to a running form list; syncedFormList must run first, because a tag
 * is matched against stored templates.
 */
package com.evnerel.nuftechforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.evnerel.nuftechforms.activities.FirebaseLoginActivity;
import com.evnerel.nuftechforms.activities.FormActivity;
import com.evnerel.nuftechforms.activities.FormSelectActivity;
import com.evnerel.nuftechforms.activities.MainActivity;
import com.evnerel.nuftechforms.activities.NfcActivity;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.model.Template;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class NfcTest extends AppTestCase {

    /**
     * The MIME type of the single record both written and scanned; the written record must report
     * it, and the scanned intent carries it as its type so the manifest's filter routes it to the
     * form list.
     */
    static final String MIME = "application/vnd.ruggeddata.forms";
    /**
     * Keyed by INfcTag method name and holding that call's argument array; a later call with the
     * same name overwrites the earlier entry. It is static so the write test can read what the
     * proxy saw after the activity has finished with the tag.
     */
    static final Map<String, Object[]> tagCalls = new HashMap<>();

    /** A writable NDEF tag of the host: its tag service takes every call and keeps what is written. */
    static Tag writableTag() {
        // The handler records every call, then answers true for boolean methods and 0 for int ones
        // (0 is the NFC success status), so connect, write and make-read-only calls all appear to
        // succeed.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (p, m, args) -> {
            tagCalls.put(m.getName(), args);
            return m.getReturnType() == boolean.class ? (Object) true : m.getReturnType() == int.class ? (Object) 0 : null;
        });
        Bundle ndef = new Bundle();
        // A 512-byte limit leaves room for the small JSON payload, and the read-write card state
        // makes Ndef report the tag as writable.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        // The tech list and extras arrays are parallel, so the single NDEF entry is paired with
        // the bundle above; the tag is bound to the recording proxy as its service.
        Tag tag = new Tag(new byte[]{1}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0L, service);
        // Robolectric's connect() doesn't reach the tag, so the tag is handed over connected.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }

    /**
     * Reads the current text of the TextView with this id under root, for message and label
     * checks.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void writeTagFromLauncherEntry() throws Exception {
        // Both the package feature and the shadow's hardware flag are set so that
        // NfcAdapter.getDefaultAdapter returns an adapter for the activity.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Intent launcher = null;
        // The entry is found by its visible label rather than by class, so the test checks that
        // the manifest offers the write screen as a launcher icon of its own; if several entries
        // share the label, the last one wins.
        for (ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            if ("Write NFC tag".equals(ri.loadLabel(pm).toString())) {
                launcher = new Intent(Intent.ACTION_MAIN).setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
        }
        assertNotNull("no launcher entry for NFC", launcher);
        ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class, launcher).setup();
        NfcActivity activity = controller.get();
        // Once resumed, the activity must have enabled foreground dispatch, which is how the later
        // tag intents reach it through newIntent.
        assertEquals(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity());

        View root = activity.findViewById(R.id.container);
        ViewGroup rows = root.findViewById(R.id.writeTag_fieldDataPlaceholder);
        ((EditText) root.findViewById(R.id.writeTag_sectionSlugBox)).setText(" meter-reading ");
        ((EditText) rows.getChildAt(0).findViewById(R.id.writeTag_fieldSlugBox)).setText("meter-id");
        ((EditText) rows.getChildAt(0).findViewById(R.id.writeTag_dataBox)).setText("MTR-7");
        // With the first row filled, this click adds a second row.
        root.findViewById(R.id.writeTag_addDataButton).performClick();
        ((EditText) rows.getChildAt(1).findViewById(R.id.writeTag_fieldSlugBox)).setText("reading");
        ((EditText) rows.getChildAt(1).findViewById(R.id.writeTag_dataBox)).setText("42");
        root.findViewById(R.id.writeTag_addDataButton).performClick();
        root.findViewById(R.id.writeTag_addDataButton).performClick(); // an empty row blocks another
        // Three rows: the first click added row 1, the second added row 2, and the third was
        // refused because row 2 was still empty.
        assertEquals(3, rows.getChildCount());
        // Dropping the empty row leaves only the two filled rows to be written; the payload map
        // check below confirms that exactly two arrived.
        rows.getChildAt(2).findViewById(R.id.writeTag_removeButton).performClick();
        ((Switch) root.findViewById(R.id.writeTag_readonlySwitch)).setChecked(true);
        // This arms the write rather than writing; the data waits until a tag is presented.
        root.findViewById(R.id.writeTag_button).performClick();
        assertEquals("Touch and hold tag against phone to write.", text(root, R.id.writeTag_messageBox));

        // a tag without NDEF can't be written; the data stays for the next tag
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        assertEquals("Tag doesn't appear to support NDEF format.", text(root, R.id.writeTag_messageBox));
        // The same controller receives a second tag while the rows from before are still pending.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, writableTag()));
        // The message reports read-only because the switch was turned on before arming.
        assertEquals("Tag written successfully & is now read only", text(root, R.id.writeTag_messageBox));

        assertTrue(tagCalls.containsKey("ndefMakeReadOnly"));
        // ndefWrite is called with the tag handle first and the message second, so index 1 is the
        // NdefMessage.
        NdefMessage written = (NdefMessage) tagCalls.get("ndefWrite")[1];
        assertEquals(1, written.getRecords().length);
        NdefRecord record = written.getRecords()[0];
        assertEquals(MIME, record.toMimeType());
        // The slug was typed as " meter-reading " with spaces, and the payload holds it trimmed.
        JSONObject payload = new JSONObject(new String(record.getPayload()));
        assertEquals("meter-reading", payload.getString("s"));
        // The "c" entries are collected into a map, so the check does not depend on the order in
        // which rows were written.
        Map<String, String> rowsWritten = new HashMap<>();
        for (int i = 0; i < payload.getJSONArray("c").length(); i++) {
            rowsWritten.put(payload.getJSONArray("c").getJSONObject(i).getString("f"), payload.getJSONArray("c").getJSONObject(i).getString("v"));
        }
        assertEquals(Map.of("meter-id", "MTR-7", "reading", "42"), rowsWritten);
    }

    /**
     * Builds the intent Android dispatches for a tag whose first record is of this MIME type: one
     * message holding one MIME record with the payload's bytes.
     */
    static Intent scanned(String payload) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(MIME).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createMime(MIME, payload.getBytes()))});
    }

    /** The form list after sign-in, once the sync has stored the templates. */
    static FormSelectActivity syncedFormList() {
        FormSelectActivity list = signInToFormList();
        // Matching a tag needs the stored templates; the wait ends once template "102" exists with
        // its form, and before that a scan would find nothing.
        waitFor("templates to be stored", () -> {
            Template t = ApplicationController.get().getTemplatesDatastore().getTemplate("102");
            return t != null && t.form != null;
        });
        return list;
    }

    /** Hands a scanned tag to the running form list, as Android does for a singleTop activity. */
    static void scan(FormSelectActivity list, Intent tag) {
        // First checks that the manifest sends this intent to the form list, then hands it to the
        // existing instance through onNewIntent instead of starting a second one, and idles the
        // main looper so the work the activity posts runs.
        ResolveInfo target = list.getPackageManager().resolveActivity(tag, 0);
        assertEquals(FormSelectActivity.class.getName(), target.activityInfo.name);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(list, tag);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedTagOpensMatchingFormWithTagValues() throws Exception {
        FormSelectActivity list = syncedFormList();
        scan(list, scanned(METER_TAG));
        opensMeterReadingWithTagValue(list);
    }

    /**
     * The section is written with capitals and carries an extra field "other"; the tests expect
     * this payload to open Meter Reading, and only meter-id's value is checked afterwards.
     */
    static final String METER_TAG = "{\"s\":\"Meter-Reading\",\"c\":[{\"f\":\"meter-id\",\"v\":\"MTR-7\"},{\"f\":\"other\",\"v\":\"x\"}]}";

    /** The list offers the tag's one form; choosing it opens the form with the tag's value. */
    static void opensMeterReadingWithTagValue(FormSelectActivity list) {
        // The tag's choices appear in the dialog fragment tagged "formSelect", and only one form
        // may be listed for this payload.
        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("formSelect");
        ListView forms = dialog.getDialog().findViewById(R.id.formsListView);
        assertEquals(1, forms.getAdapter().getCount());
        View row = forms.getAdapter().getView(0, null, forms);
        assertEquals("Meter Reading", ((TextView) row).getText().toString());
        // Choosing the row must start FormActivity, which startNext picks up from the list's
        // started intents.
        forms.performItemClick(row, 0, 0);

        FormActivity form = startNext(list, FormActivity.class);
        assertEquals("Meter Reading", form.getTitle().toString());
        // The value is checked twice: first stored in a task in the database, then shown in some
        // EditText anywhere in the form's view tree.
        waitFor("the tag's value in the new task", () -> taskHolds("meter-id", "MTR-7"));
        waitFor("the tag's value on the page", () -> allViews(form.getWindow().getDecorView()).stream()
                .anyMatch(v -> v instanceof EditText && "MTR-7".equals(((EditText) v).getText().toString())));
    }

    @Test
    public void tagScannedSignedOutGoesThroughSignInToTheTagsForms() {
        FormSelectActivity list = syncedFormList();
        ApplicationController.get().OnSignOut(list, true);

        // Android starts the list with the tag; with nobody signed in it hands the tag to sign-in
        ActivityController<FormSelectActivity> cold = Robolectric.buildActivity(FormSelectActivity.class, scanned(METER_TAG)).create();
        // With nobody signed in, the cold-started list finishes at once and starts another
        // activity, which is replayed here into MainActivity.
        assertTrue(cold.get().isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(cold.get()).getNextStartedActivity()).setup().get();
        // Sign-in runs through the login activity; its result goes back to main, which must then
        // start the form list still carrying the tag.
        FirebaseLoginActivity login = enterCredentials(main, "alice@example.com", "alice-pass");
        waitFor("sign-in to finish", login::isFinishing);
        returnResult(login, main);

        opensMeterReadingWithTagValue(startNext(main, FormSelectActivity.class));
    }

    /** Whether some task in the database stand-in holds this value in this field. */
    static boolean taskHolds(String field, String value) {
        Object tasks;
        try {
            java.lang.reflect.Field root = FirebaseDatabase.class.getDeclaredField("mRoot");
            root.setAccessible(true);
            // Reads the private mRoot field of FirebaseDatabase, a tree of nested maps, and walks
            // organisations, the organisation key and tasks; every level is cast without a check,
            // so a missing level throws NullPointerException instead of returning false.
            tasks = ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) root.get(FirebaseDatabase.getInstance())).get("organisations")).get("org-acme")).get("tasks");
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a test failure rather than a false answer.
            throw new AssertionError(e);
        }
        for (Object task : ((Map<?, ?>) tasks).values()) {
            // A task without a fields map, or without this field, is treated as not holding the
            // value; a field counts only when its map's "value" entry equals value.
            Object f = ((Map<?, ?>) task).get("fields") instanceof Map ? ((Map<?, ?>) ((Map<?, ?>) task).get("fields")).get(field) : null;
            if (f instanceof Map && value.equals(((Map<?, ?>) f).get("value"))) return true;
        }
        return false;
    }

    @Test
    public void unmatchedOrForeignTagSaysNoMatchingForm() {
        FormSelectActivity list = syncedFormList();
        // An unknown section and a payload that is not JSON both end in the same toast, with no
        // form dialog opened.
        scan(list, scanned("{\"s\":\"no-such-section\",\"c\":[]}"));
        assertEquals("Sorry, can't find a matching form!", ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion reads a toast raised by the next scan, not the one already
        // shown.
        ShadowToast.reset();
        scan(list, scanned("not the app's payload"));
        assertEquals("Sorry, can't find a matching form!", ShadowToast.getTextOfLatestToast());
        assertNull(list.getSupportFragmentManager().findFragmentByTag("formSelect"));

        // a tag scanned while the list is not running starts it with the tag
        ShadowToast.reset();
        // Started fresh with the tag, the list must give the no-match toast for this payload,
        // which names meter-reading but carries no "c" array, and must open no dialog.
        FormSelectActivity started = Robolectric.buildActivity(FormSelectActivity.class, scanned("{\"s\":\"meter-reading\"}")).setup().get();
        assertEquals("Sorry, can't find a matching form!", ShadowToast.getTextOfLatestToast());
        assertNull(started.getSupportFragmentManager().findFragmentByTag("formSelect"));
    }
}
