package com.evnerel.nuftechforms.activities;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.enums.PublishedStatus;
import com.evnerel.nuftechforms.fragments.formelement.FormElementListFragment;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.managers.DataSetManager;
import com.evnerel.nuftechforms.managers.RepeaterManager;
import com.evnerel.nuftechforms.managers.flow.FlowManager;
import com.evnerel.nuftechforms.managers.nfc.PushDataResolver;
import com.evnerel.nuftechforms.managers.output.OutputManager;
import com.evnerel.nuftechforms.model.CollectionItem;
import com.evnerel.nuftechforms.model.FirebaseTask;
import com.evnerel.nuftechforms.model.FlowVisibility;
import com.evnerel.nuftechforms.model.ITaskUpdateListener;
import com.evnerel.nuftechforms.model.TaskDatastore;
import com.evnerel.nuftechforms.model.Template;
import com.evnerel.nuftechforms.model.assets.Asset;
import com.evnerel.nuftechforms.model.forms.Cloner;
import com.evnerel.nuftechforms.model.forms.Parameter;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.model.forms.interfaces.IObservableVisibility;
import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.model.network.FieldChangeEventArgs;
import com.evnerel.nuftechforms.model.network.FieldFinaliseEventArgs;
import com.evnerel.nuftechforms.model.network.FieldValueChangeEventArgs;
import com.evnerel.nuftechforms.model.nfc.NfcData;
import com.evnerel.nuftechforms.util.AndroidImageManager;
import com.evnerel.nuftechforms.util.FormMathUtils;
import com.evnerel.nuftechforms.util.FormUtils;
import com.evnerel.nuftechforms.util.FormValueCopyUtils;
import com.evnerel.nuftechforms.util.IntentCodes;
import com.evnerel.nuftechforms.util.LogHelper;
import com.evnerel.nuftechforms.util.ModelUtils;
import com.evnerel.nuftechforms.util.ParamUtils;
import com.evnerel.nuftechforms.util.RepeaterHelper;
import com.evnerel.nuftechforms.util.ScanUtils;
import com.evnerel.nuftechforms.util.SlugRoute;
import com.evnerel.nuftechforms.util.UiUtils;
import com.evnerel.nuftechforms.util.listeners.OutputCompleteListener;
import com.evnerel.nuftechforms.view.InputValidationSettings;
import com.evnerel.nuftechforms.view.InputValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Fills in one task of a form template: one tab per page, each edit saved to the task as it is
 * made, and submission from the confirmation page. Started with "formId" and, for a task already
 * begun, "taskId".
 */
public class FormActivity extends BaseActivity implements ITaskUpdateListener, OutputCompleteListener {
    private static String TAG = FormActivity.class.getSimpleName();

    private IForm form;
    private String taskId;
    private boolean isNewTask;
    private TaskDatastore taskDatastore;
    private FlowManager flowManager;
    /**
     * Keyed by RepeaterHelper.createKey, the repeater section's slug, which is also its collection
     * id.
     */
    private Map<String, RepeaterManager> repeaterManagers = new HashMap<>();
    private boolean showErrorsInFields = false;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String formId = getIntent().getStringExtra(FormSelectActivity.FORM_ID);
        taskId = getIntent().getStringExtra(FormSelectActivity.TASK_ID);
        // A screen made again, as on rotation, goes on with the task it started.
        if (savedInstanceState != null) {
            taskId = savedInstanceState.getString(FormSelectActivity.TASK_ID, taskId);
        }

        // Each screen works on its own copy, so the stored template keeps its values.
        Template template = ApplicationController.get().getTemplatesDatastore().getTemplate(formId);
        if (template != null) {
            form = Cloner.clone(template.form);
        }
        if (form == null) {
            UiUtils.MakeToast(this, "This form is not available yet");
            finish();
            return;
        }

        // Everything below must be in place before the first view is built.
        DataSetManager.setDatasets(form.getDatasets());

        flowManager = new FlowManager(this);
        for (IPage page : form.getPages()) {
            for (ISection section : page.getSections()) {
                flowManager.registerElement(section);
                if (RepeaterHelper.isRepeaterTemplate(section)) {
                    // The template's fields are registered per item, when an item is opened.
                    repeaterManagers.put(RepeaterHelper.createKey(section), new RepeaterManager(this, flowManager, form, section));
                } else {
                    for (IField field : section.getFields()) {
                        flowManager.registerElement(field);
                    }
                }
            }
        }

        isNewTask = StringUtils.isBlank(taskId);
        if (isNewTask) {
            taskId = UUID.randomUUID().toString();
            setNewTaskMetadata();
        }
        form.getMetadata().setFilename(taskId);

        // Collections are added before the first Resume, which is the only one that starts them.
        taskDatastore = new TaskDatastore(taskId, this);
        for (String collectionId : repeaterManagers.keySet()) {
            taskDatastore.addItemList(collectionId);
        }

        setContentView(R.layout.activity_form);
        setTitle(form.getName());

        mViewPager = findViewById(R.id.form_pager);
        mViewPager.setAdapter(new FormPagesAdapter(getSupportFragmentManager()));
        TabLayout tabs = findViewById(R.id.form_tablayout);
        tabs.setupWithViewPager(mViewPager);
    }

    /**
     * The started event, which FormUtils.toJSON needs, is kept in the form's params.
     */
    private void setNewTaskMetadata() {
        form.getMetadata().setStatus(PublishedStatus.INPROGRESS.toString());
        try {
            JSONObject event = FormUtils.createEvent();
            ParamUtils.AddParam(form, new Parameter("eventAtStarted", String.valueOf(event.getLong("at"))));
            ParamUtils.AddParam(form, new Parameter("eventUserStarted", event.optString("user")));
            ParamUtils.AddParam(form, new Parameter("eventUserEmailStarted", event.optString("userEmail")));
            ParamUtils.AddParam(form, new Parameter("eventDeviceIdStarted", event.optString("device")));
            ParamUtils.AddParam(form, new Parameter("eventDeviceModelStarted", event.optString("deviceModel")));
            ParamUtils.AddParam(form, new Parameter("eventAppVersionStarted", event.optString("appVersion")));
            ParamUtils.AddParam(form, new Parameter("eventOsVersionStarted", event.optString("osVersion")));
        } catch (Exception e) {
            LogHelper.severe(TAG, "Couldn't create the started event", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        taskDatastore.Resume();

        // The task's info can only be written while the datastore is resumed.
        if (isNewTask) {
            try {
                taskDatastore.updateMetadata(FormUtils.toJSON(form).toString());
                isNewTask = false;
                applyNfcData();
            } catch (Exception e) {
                LogHelper.severe(TAG, "Couldn't write the new task", e);
            }
        }

        for (RepeaterManager repeaterManager : repeaterManagers.values()) {
            repeaterManager.onResume();
        }
    }

    /**
     * A new task started after a tag was scanned takes the tag's values for its section, once.
     */
    private void applyNfcData() {
        NfcData nfcData = PushDataResolver.getPendingData();
        if (nfcData == null) {
            return;
        }
        for (SlugRoute route : ModelUtils.getSlugRoutes(nfcData.getSectionSlug(), form)) {
            for (IField field : route.getSection().getFields()) {
                String value = nfcData.getFields().get(field.getSlug());
                if (value != null) {
                    saveFieldState(new FieldValueChangeEventArgs(field, value), true);
                }
            }
        }
        nfcData.setFields(new HashMap<>());
    }

    @Override
    protected void onPause() {
        super.onPause();
        taskDatastore.Pause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Until its info is written, a new task is started afresh.
        outState.putString(FormSelectActivity.TASK_ID, isNewTask ? null : taskId);
    }

    /**
     * One page of the form per tab.
     */
    public class FormPagesAdapter extends FragmentPagerAdapter {

        public FormPagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return FormElementListFragment.newInstance(form, form.getPages().get(position));
        }

        @Override
        public int getCount() {
            return form.getPages().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return form.getPages().get(position).getName();
        }
    }

    /**
     * Pages not created yet are skipped; they are built from the model when shown.
     */
    private List<FormElementListFragment> getPageFragments() {
        List<FormElementListFragment> fragments = new ArrayList<>();
        for (int i = 0; i < form.getPages().size(); i++) {
            // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>".
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.form_pager + ":" + i);
            if (fragment instanceof FormElementListFragment) {
                fragments.add((FormElementListFragment) fragment);
            }
        }
        return fragments;
    }

    private void updateView() {
        for (FormElementListFragment fragment : getPageFragments()) {
            fragment.updateView();
        }
        for (RepeaterManager repeaterManager : repeaterManagers.values()) {
            repeaterManager.updateView();
        }
    }

    private void updateView(FieldChangeEventArgs args) {
        for (FormElementListFragment fragment : getPageFragments()) {
            fragment.updateView(args);
        }
        RepeaterManager repeaterManager = repeaterManagers.get(args.getCollectionId());
        if (repeaterManager != null) {
            repeaterManager.updateView(args);
        }
    }

    /**
     * A blank collection id means a field of the form itself; otherwise the field of that
     * repeater's item.
     */
    private IField findField(String collectionId, String itemId, String fieldId) {
        if (StringUtils.isBlank(collectionId)) {
            return ModelUtils.findField(form, fieldId);
        }
        RepeaterManager repeaterManager = repeaterManagers.get(collectionId);
        return repeaterManager == null ? null : repeaterManager.getField(itemId, fieldId);
    }

    public static boolean validateInput(IField field) {
        return new InputValidator(new InputValidationSettings(field)).validate(field.getValue());
    }

    /**
     * Called while elements are registered, before any view exists, as well as later.
     */
    public void onFieldVisibilityUpdate(String collectionId, String itemId, String fieldId, FlowVisibility visibility) {
        IFormElement element = StringUtils.isBlank(collectionId)
                ? ModelUtils.findElement(form, fieldId)
                : findField(collectionId, itemId, fieldId);
        if (element instanceof IObservableVisibility) {
            ((IObservableVisibility) element).setVisible(visibility == FlowVisibility.VISIBLE);
        }
        updateView();
    }

    public List<Asset> getAssets(IFormElement element) {
        return taskDatastore.getAssets(ParamUtils.GetValue(element, "collectionId"), ParamUtils.GetValue(element, "collectionItemId"), element.getSlug());
    }

    /**
     * Value inputs call this from a background thread, so the work is done on the UI thread.
     */
    public void saveFieldState(FieldChangeEventArgs args) {
        runOnUiThread(() -> updateField(args));
    }

    /**
     * For values set by the app itself, such as formulas and copies: the inputs are updated too.
     */
    public void saveFieldState(FieldValueChangeEventArgs args, boolean updateView) {
        runOnUiThread(() -> {
            updateField(args);
            if (updateView) {
                updateView(args);
            }
        });
    }

    /**
     * Saves a new repeater item's field as it is; a field with useValueFrom takes its source's
     * value.
     */
    public void saveDefaultFieldState(IField field) {
        taskDatastore.updateField(new FieldValueChangeEventArgs(field, field.getValue()));
        if (ParamUtils.HasKey(field, "useValueFrom")) {
            FormValueCopyUtils.copyFormFieldValueIntoTargetField(this, form, ParamUtils.GetValue(field, "useValueFrom"), field);
        }
    }

    /**
     * Writes the change to the task. A new value also goes into the model, then drives the flow,
     * the formulas that use it and the fields that copy it.
     */
    private void updateField(FieldChangeEventArgs args) {
        taskDatastore.updateField(args);
        if (!(args instanceof FieldValueChangeEventArgs)) {
            return;
        }
        FieldValueChangeEventArgs valueArgs = (FieldValueChangeEventArgs) args;
        IField field = findField(args.getCollectionId(), args.getItemId(), args.getFieldId());
        if (field == null) {
            return;
        }
        field.setValue(valueArgs.getValue());
        flowManager.OnFieldUpdate(valueArgs);

        if (StringUtils.isBlank(args.getCollectionId())) {
            FormMathUtils.calculateFormMaths(this, form, repeaterManagers.values(), field);
            FormValueCopyUtils.setFormValueCopies(this, form, repeaterManagers.values(), field);
        } else {
            RepeaterManager repeaterManager = repeaterManagers.get(args.getCollectionId());
            FormMathUtils.calculateRepeaterMaths(this, form, repeaterManager, args.getItemId(), field);
            // Form formulas may add up the repeater's items.
            FormMathUtils.calculateFormMaths(this, form, repeaterManagers.values(), field);
            FormValueCopyUtils.setRepeaterValueCopies(this, form, repeaterManager, args.getItemId(), field);
        }
    }

    public void recalculateFormMaths() {
        FormMathUtils.calculateFormMaths(this, form, repeaterManagers.values());
    }

    public void deleteCollectionItem(String collectionId, String itemId) {
        taskDatastore.deleteCollectionItem(collectionId, itemId);
        flowManager.unregisterCollectionItem(collectionId, itemId);
    }

    public IForm getForm() {
        return form;
    }

    public RepeaterManager getRepeaterManager(ISection section) {
        return repeaterManagers.get(RepeaterHelper.createKey(section));
    }

    /**
     * True once a confirmation has failed, so inputs made later show their errors too.
     */
    public boolean getShowErrorsInFields() {
        return showErrorsInFields;
    }

    /**
     * Submits the task when every visible field and repeater is valid; otherwise shows the
     * errors.
     */
    public void onConfirmation() {
        if (!validateForm()) {
            showErrorsInFields = true;
            for (FormElementListFragment fragment : getPageFragments()) {
                fragment.setViewsToShowErrors(true);
            }
            for (RepeaterManager repeaterManager : repeaterManagers.values()) {
                repeaterManager.setRepeaterViewToShowErrors(true);
                repeaterManager.setViewsToShowErrors(true);
            }
            showSnackbar("Please complete the highlighted fields");
            return;
        }

        // Hidden fields and sections are stored as such and every one is locked.
        for (FieldFinaliseEventArgs finalisation : flowManager.getFieldFinalisations()) {
            if (finalisation.getIsSection()) {
                taskDatastore.updateSection(finalisation);
            } else {
                taskDatastore.updateField(finalisation);
            }
        }
        new FirebaseTask(taskId).setStatus(PublishedStatus.PRESUBMIT);
        new OutputManager(this).doOutput(form);
    }

    /**
     * Photo, image and signature fields keep their value as assets, so a mandatory one needs at
     * least one asset.
     */
    private boolean validateForm() {
        boolean valid = true;
        for (IPage page : form.getPages()) {
            for (ISection section : page.getSections()) {
                if (!section.getVisible()) {
                    continue;
                }
                if (RepeaterHelper.isRepeaterTemplate(section)) {
                    if (!new InputValidator(new InputValidationSettings(section)).validate(getRepeaterManager(section))) {
                        valid = false;
                    }
                    continue;
                }
                for (IField field : section.getFields()) {
                    if (!field.getVisible()) {
                        continue;
                    }
                    if (FormUtils.isAssetCollectionField(field)) {
                        if (new InputValidationSettings(field).getIsMandatory() && getAssets(field).isEmpty()) {
                            valid = false;
                        }
                    } else if (!validateInput(field)) {
                        valid = false;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Back to the form list, which offers to undo the submission.
     */
    @Override
    public void OnOutputComplete() {
        Intent intent = new Intent(this, FormSelectActivity.class);
        intent.putExtra("SubmittedTaskId", taskId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == IntentCodes.IMAGE_CAPTURE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                AndroidImageManager.get().onPhotoTaken();
            }
            return;
        }

        if (requestCode == IntentCodes.IMAGE_CHOOSE_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                AndroidImageManager.get().onImagesChosen(getChosenImages(data), this);
            }
            return;
        }

        if (requestCode == IntentCodes.IMAGE_EDIT_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                AndroidImageManager.get().onEditComplete(data);
            }
            return;
        }

        // Gives null for any request code but the scanner's.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null && scanResult.getContents() != null) {
            ScanUtils.HandleBarcodeResult(scanResult.getContents());
        }
    }

    /**
     * The picker returns several images as clip data, a single one as the data Uri.
     */
    private ArrayList<Uri> getChosenImages(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    @Override
    public void onMetadataUpdate(JSONObject data) {
    }

    @Override
    public void onCollectionUpdate(String collectionId, List<CollectionItem> items) {
        RepeaterManager repeaterManager = repeaterManagers.get(collectionId);
        if (repeaterManager != null) {
            repeaterManager.updateList(items);
        }
    }

    /**
     * A value stored in the task, by this screen or elsewhere, goes into the model and its input.
     */
    @Override
    public void onFieldUpdate(FieldChangeEventArgs changeData) {
        if (changeData instanceof FieldValueChangeEventArgs) {
            FieldValueChangeEventArgs valueArgs = (FieldValueChangeEventArgs) changeData;
            IField field = findField(changeData.getCollectionId(), changeData.getItemId(), changeData.getFieldId());
            if (field != null) {
                field.setValue(valueArgs.getValue());
                flowManager.OnFieldUpdate(valueArgs);
            }
        }
        updateView(changeData);
    }

    @Override
    public void onAssetCollectionUpdate(String collectionId, String itemId, String fieldId, List<Asset> collection) {
        updateView();
    }
}
