/*
 * Drives the photo, gallery, annotation and signature inputs of the Site Inspection form end to
 * end under Robolectric with native graphics, then checks what each action stores under the task's
 * field assets in the tree held by FirebaseDatabase's private mRoot field. open signs in, opens a
 * row and records the form and taskId; input, photoControl, assets and the other helpers depend on
 * these, so every test calls open before using them. Camera and gallery are answered by
 * registering an app that handles the intent and feeding results back through the shadow
 * activities. Storage can be redirected through the stubs.storage.dir system property, which is
 * cleared after every test.
 */
package com.evnerel.nuftechforms;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evnerel.nuftechforms.activities.FormActivity;
import com.evnerel.nuftechforms.activities.FormSelectActivity;
import com.evnerel.nuftechforms.activities.ImageEditActivity;
import com.evnerel.nuftechforms.activities.SettingsActivity;
import com.evnerel.nuftechforms.activities.UploadQueueActivity;
import com.evnerel.nuftechforms.fragments.formelement.FormInputFragment;
import com.evnerel.nuftechforms.imageeditor.PropertiesBSFragment;
import com.evnerel.nuftechforms.imageeditor.TextEditorDialogFragment;
import com.evnerel.nuftechforms.view.inputs.UiPhoto;
import com.evnerel.nuftechforms.view.inputs.UiScribble;
import com.evnerel.nuftechforms.view.inputs.UiSignature;
import com.esafirm.imagepicker.features.StubPickerActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Issue 7: the picture jobs of a form (Site Inspection: site-photos, max 3; inspector-signature). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends AppTestCase {

    /**
     * Kept across calls to open, so a test that has already signed in, as the save-to-Pictures
     * test does, reuses the same list.
     */
    private FormSelectActivity list;
    /**
     * The form started by open; every page and control lookup runs against it.
     */
    private FormActivity form;
    /**
     * Set by open once the task exists; assets builds its database paths from it.
     */
    private String taskId;

    @Before
    public void startProviders() throws Exception {
        // Android creates the manifest's providers at start, Robolectric only on first use;
        // Picasso takes its context from its provider.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // FileProvider keeps its roots across tests, whose files folders differ
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * Clears the storage redirect so a test that pointed storage at a temporary folder does not
     * affect the next test.
     */
    @After
    public void defaultStorage() {
        System.clearProperty("stubs.storage.dir");
    }

    /**
     * Gives each test fresh files that are deleted afterwards; the upload and Pictures tests point
     * storage into it.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /** Signs in, waits for the sync to list the row on the tab, opens it and notes its task. */
    private void open(int tab, String rowText) {
        if (list == null) list = signInToFormList();
        TabLayout tabs = list.findViewById(R.id.formselect_tablayout);
        View[] row = new View[1];
        // Retries until the row's text is found and its loading indicator is no longer visible, so
        // the click opens a template that has finished downloading.
        waitFor(rowText + " on tab " + tab, () -> {
            // a list filled before the pager made its pages stays empty until a tab is selected
            tabs.getTabAt(tab == 0 ? 1 : 0).select();
            tabs.getTabAt(tab).select();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The tag ViewPager's fragment adapter gives each page: "android:switcher:" followed
            // by the pager id and the position.
            Fragment page = list.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.formselect_pager + ":" + tab);
            for (View v : allViews(page.getView())) {
                if (v instanceof TextView && rowText.contentEquals(((TextView) v).getText())) {
                    row[0] = v;
                    while (!(row[0].getParent() instanceof RecyclerView)) row[0] = (View) row[0].getParent();
                    View loading = row[0].findViewById(R.id.listitem_template_isLoading);
                    return loading == null || loading.getVisibility() != View.VISIBLE;
                }
            }
            return false;
        });
        row[0].performClick();
        form = startNext(list, FormActivity.class);
        while (shadowOf(list).getNextStartedActivityForResult() != null) continue;
        // The task may be created after the form starts, so this waits for taskId to find it.
        waitFor("the task", () -> (taskId = taskId()) != null);
    }

    /** The opened task, or the new one: the only task the stand-in data did not start with. */
    private String taskId() {
        // An opened task's id comes from the intent; otherwise the first key in the tasks map not
        // starting with "t-" is taken as the new task, and the preset tasks' keys all start with
        // "t-". It returns null when neither exists.
        String found = form.getIntent().getStringExtra(FormSelectActivity.TASK_ID);
        for (Object key : ((Map<?, ?>) db("organisations/org-acme/tasks")).keySet()) {
            if (found == null && !key.toString().startsWith("t-")) found = key.toString();
        }
        return found;
    }

    /**
     * Walks a slash-separated path through the nested maps under mRoot; any missing level or
     * non-map node yields null instead of throwing. For example, "organisations/x/tasks" returns
     * the tasks map, or null if x is absent.
     */
    static Object db(String path) {
        try {
            java.lang.reflect.Field root = FirebaseDatabase.class.getDeclaredField("mRoot");
            root.setAccessible(true);
            Object node = root.get(FirebaseDatabase.getInstance());
            for (String name : path.split("/")) node = node instanceof Map ? ((Map<?, ?>) node).get(name) : null;
            return node;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> assets(String field) {
        // A field with no assets yet returns an empty map, so size checks can wait from zero
        // upwards.
        Object assets = db("organisations/org-acme/tasks/" + taskId + "/fields/" + field + "/assets");
        return assets == null ? Collections.emptyMap() : (Map<String, Map<String, Object>>) assets;
    }

    private Map<String, Object> onlyAsset(String field) {
        // Asserts there is exactly one asset, then returns it; each call reads the database again,
        // so the value is current.
        assertEquals(1, assets(field).size());
        return assets(field).values().iterator().next();
    }

    /** The first view of the type on the page, with the page scrolled to its end. */
    private <T extends View> T input(int page, Class<T> type) {
        ((ViewPager) form.findViewById(R.id.form_pager)).setCurrentItem(page);
        Object[] found = new Object[1];
        waitFor(type.getSimpleName() + " on page " + page, () -> {
            Fragment f = form.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.form_pager + ":" + page);
            if (f == null || f.getView() == null) return false;
            for (View v : allViews(f.getView())) {
                if (v instanceof RecyclerView) ((RecyclerView) v).scrollToPosition(((RecyclerView) v).getAdapter().getItemCount() - 1);
                if (type.isInstance(v) && found[0] == null) found[0] = v;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** A control of the photo field's overlay. */
    private View photoControl(int id) {
        // The photo field is on page 3; its buttons and counter sit in the surrounding
        // form-element row rather than inside UiPhoto, so the lookup climbs to that row.
        View row = input(3, UiPhoto.class);
        while (row.getId() != R.id.listItem_formElement) row = (View) row.getParent();
        return row.findViewById(id);
    }

    private String photoCount() {
        // Text of the form "current/total", e.g. "1/2" after stepping back from the second of two
        // images.
        return ((TextView) photoControl(R.id.photoControl_imagesCount)).getText().toString();
    }

    static void grant(String... permissions) {
        // Grants to the application's shadow so the form's permission checks pass without a
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Lets an app answer the intent, as the camera or gallery app would. */
    static void installAppFor(Intent intent) {
        // A made-up package and activity are registered so that intent queries for camera capture
        // or gallery find a handler.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.pictures";
        info.activityInfo.name = "com.example.pictures.PictureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A single solid colour, so later pixel checks can compare any point against it within a
        // tolerance.
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        return bitmap;
    }

    /** Clicks the camera button and answers the camera intent with a JPEG of the given size. */
    private void takePhoto(int width, int height) throws Exception {
        photoControl(R.id.photoControl_takeImageButton).performClick();
        // The camera intent must carry an EXTRA_OUTPUT URI from the app's file provider; the test
        // writes the JPEG there as a camera app would, then reports RESULT_OK with no data, since
        // the photo is already at that URI.
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.evnerel.nuftechforms.provider.files", output.getAuthority());
        try (OutputStream out = form.getContentResolver().openOutputStream(output)) {
            picture(width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** A gallery image with a capture date. */
    private Uri galleryImage(String name) throws Exception {
        File file = new File(form.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            picture(400, 300).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The original capture time is written in EXIF's colon-separated format; the info dialog
        // later shows it with dashes in the date part.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:03:05 10:15:00");
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    private static final Intent GALLERY = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");

    /** Clicks the gallery button and answers the system picker, behind the picker's screen, with the images. */
    private void pick(Uri... images) {
        photoControl(R.id.photoControl_selectImageButton).performClick();
        // The gallery button starts the image-picker library's screen, which in turn starts the
        // system content request; the test builds the picker from the form's intent, answers the
        // picker's request and then hands the picker's result back to the form.
        StubPickerActivity picker = Robolectric.buildActivity(StubPickerActivity.class, shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        // One image comes back as the result's data URI; for several, data is cleared and ClipData
        // holds every URI in order.
        Intent result = new Intent().setData(images[0]);
        if (images.length > 1) {
            // several come back as clip data
            ClipData clip = new ClipData("images", new String[] {"image/jpeg"}, new ClipData.Item(images[0]));
            for (int i = 1; i < images.length; i++) clip.addItem(new ClipData.Item(images[i]));
            result.setData(null).setClipData(clip);
        }
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, result);
        returnResult(picker, form);
    }

    /** Waits for the photo field to show its photo: the saved file, cropped square by Picasso. */
    private void waitForShownPhoto() {
        UiPhoto field = input(3, UiPhoto.class);
        waitFor("the photo shown", () -> {
            // Idles 250 ms on each try to give Picasso time to deliver the bitmap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return field.getDrawable() instanceof BitmapDrawable;
        });
        Bitmap shown = ((BitmapDrawable) field.getDrawable()).getBitmap();
        // The shown image is 600 by 600 whatever the source size, and its centre must be within 10
        // per channel of the source colour, since JPEG compression shifts values slightly.
        assertEquals(600, shown.getWidth());
        assertEquals(600, shown.getHeight());
        int pixel = shown.getPixel(300, 300);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 40) < 10 && Math.abs(Color.green(pixel) - 120) < 10 && Math.abs(Color.blue(pixel) - 200) < 10);
    }

    private View signButton() {
        // The signature field is on page 4, and its sign button is in the surrounding form-element
        // row.
        View row = input(4, UiSignature.class);
        while (row.getId() != R.id.listItem_formElement) row = (View) row.getParent();
        return row.findViewById(R.id.control_overlay_signature_sign_button);
    }

    private FormInputFragment signingPad() {
        Object[] pad = new Object[1];
        // The pad is the fragment with this tag, and it counts as ready once laid out with a
        // nonzero height, since stroke positions its touches from the view's size.
        waitFor("the signing pad", () -> (pad[0] = form.getSupportFragmentManager().findFragmentByTag("543894532")) != null
                && ((FormInputFragment) pad[0]).getView() != null && ((FormInputFragment) pad[0]).getView().getHeight() > 0);
        return (FormInputFragment) pad[0];
    }

    private static <T extends DialogFragment> T dialogFragment(AppCompatActivity activity, Class<T> type) {
        Object[] found = new Object[1];
        // Keeps the last fragment of the type whose view exists, so a fragment that is still being
        // created is not returned.
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** A finger drawn across the middle of the view. */
    static void stroke(View view) {
        // Touches go along the vertical middle: down at 10% of the width, moves at 20% to 90%, up
        // at 90%, with event times one millisecond apart.
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * 0.1f, y, 0));
        for (int i = 2; i <= 9; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, view.getWidth() * i / 10f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, view.getWidth() * 0.9f, y, 0));
        waitFor("the stroke", () -> true);
    }

    @Test
    public void takePhotoAddsResizedPhotoAsTaskAsset() throws Exception {
        grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        installAppFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        open(0, "Site Inspection");

        // A 1600 by 1200 camera picture is expected to be stored at 800 by 600, with its aspect
        // ratio kept.
        takePhoto(1600, 1200);

        waitFor("the photo in the task", () -> assets("site-photos").size() == 1);
        Map<String, Object> asset = onlyAsset("site-photos");
        Bitmap saved = BitmapFactory.decodeFile((String) asset.get("localPath"));
        assertEquals(800, saved.getWidth());
        assertEquals(600, saved.getHeight());
        assertEquals("1/1", photoCount());
        waitForShownPhoto();
    }

    @Test
    public void pickedImagesAreAddedUpToTheFieldsLimit() throws Exception {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        installAppFor(GALLERY);
        open(0, "Site Inspection");

        // four picked, on a field that takes three
        pick(galleryImage("a.jpg"), galleryImage("b.jpg"), galleryImage("c.jpg"), galleryImage("d.jpg"));

        // Four were picked but only three are stored; the 400-pixel gallery images are also stored
        // 800 pixels wide.
        waitFor("the picked images in the task", () -> assets("site-photos").size() == 3);
        Set<Object> files = new HashSet<>();
        for (Map<String, Object> asset : assets("site-photos").values()) {
            files.add(asset.get("localPath"));
            assertEquals(800, BitmapFactory.decodeFile((String) asset.get("localPath")).getWidth());
        }
        // Three distinct local paths show that each picked image got its own file.
        assertEquals(3, files.size());
        assertEquals("3/3", photoCount());
        // the field is full, so neither camera nor gallery is offered
        assertEquals(View.GONE, photoControl(R.id.imageCaptureControls).getVisibility());
        waitForShownPhoto();
        // Checked again after the photo is shown, so a fourth image added late would fail the
        // test.
        assertEquals(3, assets("site-photos").size());
    }

    @Test
    public void browseDeleteWithUndoAndImageInfo() throws Exception {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        installAppFor(GALLERY);
        open(0, "Site Inspection");
        pick(galleryImage("a.jpg"), galleryImage("b.jpg"));
        waitFor("two images", () -> assets("site-photos").size() == 2);

        // After picking two images, the field shows the last one.
        assertEquals("2/2", photoCount());
        photoControl(R.id.photoControl_prevImageButton).performClick();
        assertEquals("1/2", photoCount());
        photoControl(R.id.photoControl_nextImageButton).performClick();
        assertEquals("2/2", photoCount());

        photoControl(R.id.photoControl_imageInfo).performClick();
        // The info dialog must show the EXIF original time written by galleryImage.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("2024-03-05 10:15:00"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Discarding removes the asset from the task at once and offers undo in a snackbar; taking
        // the undo stores the image again.
        photoControl(R.id.photoControl_discardImageButton).performClick();
        waitFor("the image deleted", () -> assets("site-photos").size() == 1);
        assertEquals("1/1", photoCount());
        View[] undo = new View[1];
        waitFor("the undo offer", () -> (undo[0] = form.getWindow().getDecorView().findViewById(R.id.snackbar_action)) != null);
        undo[0].performClick();
        waitFor("the image back", () -> assets("site-photos").size() == 2);

        // an image removed elsewhere while the form is away is gone when it comes back
        new Instrumentation().callActivityOnPause(form);
        String removed = assets("site-photos").keySet().iterator().next();
        FirebaseDatabase.getInstance().getReference("organisations/org-acme/tasks/" + taskId + "/fields/site-photos/assets/" + removed).removeValue();
        new Instrumentation().callActivityOnResume(form);
        waitFor("the removed image gone from the field", () -> "1/1".equals(photoCount()));
    }

    @Test
    public void annotatedImageReplacesTheOriginal() throws Exception {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        installAppFor(GALLERY);
        open(0, "Site Inspection");
        pick(galleryImage("a.jpg"));
        waitFor("the image", () -> assets("site-photos").size() == 1);

        photoControl(R.id.photoControl_annotateImageButton).performClick();
        ImageEditActivity editor = startNext(form, ImageEditActivity.class);
        ViewGroup canvas = editor.findViewById(R.id.photoEditorView);
        editor.findViewById(R.id.btnBrush).performClick();
        // The brush opens a properties sheet; colour child 2, full opacity and a large size make
        // the stroke cover the pixel sampled at the end.
        View brush = dialogFragment(editor, PropertiesBSFragment.class).getView();
        ((ViewGroup) brush.findViewById(R.id.properties_colours)).getChildAt(2).performClick(); // red
        ((SeekBar) brush.findViewById(R.id.properties_opacity)).setProgress(100);
        ((SeekBar) brush.findViewById(R.id.properties_brush_size)).setProgress(40);
        dialogFragment(editor, PropertiesBSFragment.class).dismiss();
        // The stroke spans 10% to 90% of the canvas width along its middle.
        stroke(canvas);
        editor.findViewById(R.id.btnText).performClick();
        View text = dialogFragment(editor, TextEditorDialogFragment.class).getView();
        ((EditText) text.findViewById(R.id.text_editor_input)).setText("Pump 3");
        text.findViewById(R.id.text_editor_done).performClick();
        // The text adds a child view to the canvas; undo must remove exactly one view and redo
        // must bring it back.
        int withText = canvas.getChildCount();
        editor.findViewById(R.id.btnUndo).performClick();
        assertEquals(withText - 1, canvas.getChildCount());
        editor.findViewById(R.id.btnRedo).performClick();
        assertEquals(withText, canvas.getChildCount());
        editor.findViewById(R.id.btnEraser).performClick();

        editor.findViewById(R.id.btnBack).performClick();
        // Leaving the editor asks whether to save; the positive button saves and finishes it.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the editor to save", editor::isFinishing);
        returnResult(editor, form);

        // The edited file, whose name ends in "_edited.jpg", replaces the original, so there is
        // still only one asset.
        waitFor("the edited image in the field", () -> assets("site-photos").size() == 1
                && onlyAsset("site-photos").get("localPath").toString().endsWith("_edited.jpg"));
        Bitmap edited = BitmapFactory.decodeFile(onlyAsset("site-photos").get("localPath").toString());
        // A quarter of the width lies inside the stroke's span, so the pixel there must be
        // strongly red.
        int drawn = edited.getPixel(edited.getWidth() / 4, edited.getHeight() / 2);
        assertTrue(Integer.toHexString(drawn), Color.red(drawn) > 200 && Color.blue(drawn) < 100);
    }

    @Test
    public void signatureIsSavedAsFieldAssetAndRemoveClearsIt() {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        open(0, "Site Inspection");

        signButton().performClick();
        FormInputFragment pad = signingPad();
        // The signing pad's dialog window must span the full width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, pad.getDialog().getWindow().getAttributes().width);
        UiScribble scribble = null;
        for (View v : allViews(pad.getView())) if (v instanceof UiScribble) scribble = (UiScribble) v;
        stroke(scribble);
        pad.getView().findViewById(R.id.fragment_rugged_dialog_affirm_button).performClick();

        waitFor("the signature in the task", () -> assets("inspector-signature").size() == 1);
        Map<String, Object> asset = onlyAsset("inspector-signature");
        assertEquals("SIGNATURE", asset.get("assetType"));
        Bitmap signature = BitmapFactory.decodeFile(asset.get("localPath").toString());
        // A corner pixel stays light (red above 230) while the centre, on the stroke, is dark (red
        // below 60).
        assertTrue(Color.red(signature.getPixel(2, 2)) > 230);
        assertTrue(Color.red(signature.getPixel(signature.getWidth() / 2, signature.getHeight() / 2)) < 60);

        signButton().performClick();
        // Opening the pad again and choosing remove must delete the signature asset.
        signingPad().getView().findViewById(R.id.fragment_rugged_dialog_remove_button).performClick();
        waitFor("the signature removed", () -> assets("inspector-signature").isEmpty());
    }

    @Test
    public void uploadWritesRemotePathAndPendingTaskBecomesSubmitted() throws Exception {
        // storage cannot be written at first, so the photo waits
        System.setProperty("stubs.storage.dir", storage.newFile("unwritable").getPath());
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        installAppFor(GALLERY);
        open(2, "Harbour Pumping Station");
        pick(galleryImage("a.jpg"));
        waitFor("the photo in the task", () -> assets("site-photos").size() == 1);
        ((ViewPager) form.findViewById(R.id.form_pager)).setCurrentItem(4);
        waitFor("the confirm button", () -> form.findViewById(R.id.control_overlay_confirmation_button) != null);
        // The confirmation button is on page 4 of this form.
        form.findViewById(R.id.control_overlay_confirmation_button).performClick();
        waitFor("the form to close", form::isFinishing);
        // back on the list, the submission goes ahead once its undo offer has passed
        new Instrumentation().callActivityOnNewIntent(list, shadowOf(form).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // With the upload blocked, the task stays PENDING.
        assertEquals("PENDING", db("organisations/org-acme/tasks/" + taskId + "/info/status"));
        shadowOf(list).clickMenuItem(R.id.action_upload_progress);
        UploadQueueActivity queue = startNext(list, UploadQueueActivity.class);
        waitFor("the queue's percentage", () -> {
            for (View v : allViews(queue.getWindow().getDecorView())) {
                // The queue shows the blocked upload at 0%.
                if (v.getId() == R.id.listitem_task_identSub && "UPLOADING: 0%".contentEquals(((TextView) v).getText())) return true;
            }
            return false;
        });

        File folder = storage.newFolder("storage");
        // Pointing storage at a real folder and refreshing lets the upload finish, after which the
        // task becomes SUBMITTED.
        System.setProperty("stubs.storage.dir", folder.getPath());
        queue.finish();
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        waitFor("the task submitted", () -> "SUBMITTED".equals(db("organisations/org-acme/tasks/" + taskId + "/info/status")));
        Uri remote = Uri.parse(onlyAsset("site-photos").get("remotePath").toString());
        File local = new File(onlyAsset("site-photos").get("localPath").toString());
        // The remote path is the storage folder plus the task's images path and the local file's
        // name, and the uploaded copy has the same byte length as the local file.
        assertEquals(new File(folder, "organisations/org-acme/tasks/" + taskId + "/images/" + local.getName()).getPath(), remote.getPath());
        assertEquals(local.length(), new File(remote.getPath()).length());
    }

    @Test
    public void savedPhotoGoesToDevicePicturesWhenSettingIsOn() throws Exception {
        grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        installAppFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // a device's Pictures folder lies in its external storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both the external root and the public directory point into the temporary folder, so the
        // Pictures folder resolves inside it.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        list = signInToFormList();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        // Turning on the save-photos setting before opening the form makes saved photos go to the
        // public Pictures folder.
        startNext(list, SettingsActivity.class).findViewById(R.id.settings_save_photos_switch).performClick();
        open(0, "Site Inspection");

        takePhoto(1600, 1200);

        waitFor("the photo in the task", () -> assets("site-photos").size() == 1);
        File saved = new File(onlyAsset("site-photos").get("localPath").toString());
        // The photo is stored in Pictures and is still resized to 800 pixels wide.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        assertEquals(800, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    @Test
    public void refusedCameraPermissionShowsMessageAndAddsNothing() {
        // Nothing is granted, so the camera button has to ask for permission first.
        installAppFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        open(0, "Site Inspection");

        photoControl(R.id.photoControl_takeImageButton).performClick();
        String[] asked = shadowOf(form).getLastRequestedPermission().requestedPermissions;
        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Every requested permission is refused, and the result is passed to the form's handler
        // with the request code it used.
        form.onRequestPermissionsResult(shadowOf(form).getLastRequestedPermission().requestCode, asked, refused);
        waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(form.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // The permission request is the only started intent: after the refusal no camera intent
        // follows, and no asset is added.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(form).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        assertEquals(0, assets("site-photos").size());
    }
}
