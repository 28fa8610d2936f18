/*
 * Checks the form model without the form screen. A template is fetched over the network after
 * sign-in, serialised, parsed back and compared as text. One of its repeating sections is cloned
 * and checked for independence, and its task info is built. The other tests feed hand-written JSON
 * to the form-index and section parsers, turn a list of JSON objects into bytes and back, and
 * check that tracked observers of input changes get nothing once unsubscribed. Only the first test
 * needs a signed-in user.
 */
package com.evnerel.nuftechforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;

import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.managers.NetworkController;
import com.evnerel.nuftechforms.model.ChangePayload;
import com.evnerel.nuftechforms.model.InputChangeManager;
import com.evnerel.nuftechforms.model.forms.Cloner;
import com.evnerel.nuftechforms.model.forms.JsonSerialiser;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormIndex;
import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.util.FormUtils;
import com.evnerel.nuftechforms.util.ImageUtils;
import com.evnerel.nuftechforms.util.JsonUtils;
import com.google.api.client.json.GenericJson;
import com.google.firebase.auth.FirebaseAuth;

import io.reactivex.observers.TestObserver;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class FormModelTest extends AppTestCase {

    @Test
    public void formFromTheServerSurvivesARoundTripAndItsRepeaterClones() throws Exception {
        // Sign-in finishes asynchronously, so the test polls for a current user before any network
        // call that needs one.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("alice@example.com", "alice-pass");
        waitFor("the user", () -> FirebaseAuth.getInstance().getCurrentUser() != null);
        NetworkController network = ApplicationController.get().getNetworkController();
        AtomicReference<IForm> fetched = new AtomicReference<>();
        // flatMap makes the form request start only after the profile call emits. An error is only
        // printed, so a failed fetch shows up as the next wait never being met.
        network.GetProfile().flatMap(user -> network.GetForm("101")).subscribe(fetched::set, Throwable::printStackTrace);
        waitFor("form 101", () -> fetched.get() != null);

        IForm form = fetched.get();
        assertEquals("Site Inspection", form.getName());
        assertEquals(5, form.getPages().size());
        assertEquals(3, form.getDatasets().size());

        // The form is rebuilt from the written text rather than from the object, so the JSON
        // string alone must be enough to restore it. Serialising the rebuilt form again must give
        // identical text.
        JSONObject written = JsonSerialiser.SerialiseForm(form);
        IForm read = JsonSerialiser.ParseForm(new JSONObject(written.toString()));
        assertEquals(written.toString(), JsonSerialiser.SerialiseForm(read).toString());

        // Walks every section of every page; if several sections had the slug "readings", the last
        // one found would be kept.
        ISection repeater = null;
        for (IPage page : form.getPages()) {
            for (ISection section : page.getSections()) {
                if (section.getSlug().equals("readings")) repeater = section;
            }
        }
        // The copy must be a distinct object with identical serialised content. Setting a value on
        // its first field must leave the original's first field unchanged, so the clone shares no
        // field object with it.
        ISection copy = Cloner.clone(repeater);
        assertNotSame(repeater, copy);
        assertEquals(JsonSerialiser.SerialiseSection(repeater).toString(), JsonSerialiser.SerialiseSection(copy).toString());
        copy.getFields().get(0).setValue("changed");
        assertTrue(!"changed".equals(repeater.getFields().get(0).getValue()));

        // The user recorded on the "updated" event is used as the key into the "users" map, so the
        // user who last updated the form must be marked as having read it.
        JSONObject info = FormUtils.toJSON(form);
        assertEquals("101", info.getJSONObject("template").getString("id"));
        String converter = info.getJSONObject("events").getJSONObject("updated").getString("user");
        assertTrue(info.getJSONObject("users").getJSONObject(converter).getBoolean("read"));
    }

    @Test
    public void formIndexRefusesANullIdAndDatesANullUpdate() throws Exception {
        // An id given as the text "null" must be rejected with IllegalArgumentException rather
        // than parsed into an index.
        try {
            JsonSerialiser.ParseFormIndex(new JSONObject("{\"id\":\"null\",\"name\":\"n\",\"status\":\"PUBLISHED\",\"updated\":\"null\"}"));
            fail("a \"null\" id must be refused");
        } catch (IllegalArgumentException expected) {
        }
        // Taken before parsing, so a "null" update time passes only if it becomes a time at or
        // after this moment, i.e. the time of parsing.
        long before = System.currentTimeMillis();
        IFormIndex index = JsonSerialiser.ParseFormIndex(new JSONObject("{\"id\":\"7\",\"name\":\"n\",\"status\":\"DRAFT\",\"updated\":\"null\"}"));
        assertTrue(index.getUpdated().getMillis() >= before);
        // A real ISO timestamp must be kept to the millisecond rather than replaced by the current
        // time.
        index = JsonSerialiser.ParseFormIndex(new JSONObject("{\"id\":\"7\",\"name\":\"n\",\"status\":\"DRAFT\",\"updated\":\"2024-03-01T09:00:00.000Z\"}"));
        assertEquals(new DateTime("2024-03-01T09:00:00.000Z").getMillis(), index.getUpdated().getMillis());
    }

    @Test
    public void sectionTakesItsPhotoPathsFromTheStoredAssets() throws Exception {
        // The field starts without a value, and an empty assets map must leave it as the empty
        // string.
        ISection section = JsonSerialiser.ParseSection(new JSONObject("{\"name\":\"Photos\",\"slug\":\"photos\",\"fields\":[{\"name\":\"Photo\",\"slug\":\"photo\"}]}"));
        FormUtils.populateSection(section, new JSONObject("{\"fields\":{\"photo\":{\"assets\":{}}}}"));
        assertEquals("", section.getFields().get(0).getValue());

        // With two assets, the field value must carry both remote paths so that
        // ImageUtils.getImagePaths returns them in the order the assets appear.
        FormUtils.populateSection(section, new JSONObject("{\"fields\":{\"photo\":{\"assets\":{"
                + "\"a1\":{\"remotePath\":\"tasks/a.jpg\"},\"a2\":{\"remotePath\":\"tasks/b.png\"}}}}}"));
        assertEquals(List.of("tasks/a.jpg", "tasks/b.png"), ImageUtils.getImagePaths(section.getFields().get(0).getValue()));
    }

    @Test
    public void textViewWithoutATagIsNoInput() {
        // A bare TextView carries no tag, so looking it up by the input tag must find nothing.
        assertNull(FormUtils.findInputTextView(new TextView(RuntimeEnvironment.getApplication()), FormUtils.INPUT_VIEW_TAG));
    }

    @Test
    public void listOfJsonComesBackFromItsBytes() throws Exception {
        GenericJson first = new GenericJson();
        first.put("name", "a");
        GenericJson second = new GenericJson();
        second.put("name", "b");
        // The trip through bytes must keep both objects and their order; an empty list must come
        // back empty rather than fail.
        List<GenericJson> read = JsonUtils.convertToListFromBytes(GenericJson.class, JsonUtils.convertToBytes(List.of(first, second)));
        assertEquals(List.of("a", "b"), List.of(read.get(0).get("name"), read.get(1).get("name")));
        assertTrue(JsonUtils.convertToListFromBytes(GenericJson.class, JsonUtils.convertToBytes(new ArrayList<GenericJson>())).isEmpty());
    }

    @Test
    public void trackedObserversGetNoChangesOnceUnsubscribed() {
        InputChangeManager changes = new InputChangeManager();
        TestObserver<ChangePayload> observer = new TestObserver<>();
        // The observer is registered through subscribeTracked so that
        // unsubscribeAllTrackedObservers applies to it.
        changes.subscribeTracked(observer);
        changes.notifyValueChanged("before");
        changes.unsubscribeAllTrackedObservers();
        changes.notifyValueChanged("after");
        // Exactly one value ("before") and a completion: unsubscribing completes the observer, and
        // the later change never reaches it.
        observer.assertValueCount(1).assertComplete();
    }
}
