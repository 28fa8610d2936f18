/*
 * Manages a repeating group of form items, stored as JSON objects in a sorted map keyed by item
 * key and shown as rows in a list view. Each row or edit form is built by cloning the template
 * section, tagging it and its fields with list and item ids, and filling it from the stored JSON.
 * Editing starts at editNewItem or a row click, which builds the live inputSection, registers its
 * fields with the flow manager, opens a dialog and replays field values through the flow manager.
 * The dialog's confirm and discard buttons end editing through reset, which clears the current
 * key, inputSection and dialogFragment together. updateList replaces the whole collection from
 * outside and then refreshes the rows, the validation warning and the add-button visibility.
 */
package com.evnerel.nuftechforms.managers;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.activities.FormActivity;
import com.evnerel.nuftechforms.fragments.formelement.FormElementListFragment;
import com.evnerel.nuftechforms.managers.flow.FlowManager;
import com.evnerel.nuftechforms.model.CollectionItem;
import com.evnerel.nuftechforms.model.forms.Cloner;
import com.evnerel.nuftechforms.model.forms.Parameter;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.model.forms.interfaces.IParameter;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.model.network.FieldChangeEventArgs;
import com.evnerel.nuftechforms.model.network.FieldValueChangeEventArgs;
import com.evnerel.nuftechforms.util.AndroidLogHelper;
import com.evnerel.nuftechforms.util.FormUtils;
import com.evnerel.nuftechforms.util.ListUtil;
import com.evnerel.nuftechforms.util.LogHelper;
import com.evnerel.nuftechforms.util.ParamUtils;
import com.evnerel.nuftechforms.util.SyncedTime;
import com.evnerel.nuftechforms.view.InputValidationSettings;
import com.evnerel.nuftechforms.view.InputValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class RepeaterManager {
	/**
	 * Tag passed to the support fragment manager whenever the item dialog is shown.
	 */
	public static final String INPUT_DIALOG_TAG = "inputDialog";
	private final String TAG = this.getClass().getName();

	/**
	 * Taken from the template slug; it prefixes generated item keys and is written as the list id
	 * into every item section and field.
	 */
	private final String mListId;
	private String mItemName = "Item";
	private String mItemPluralName = "items";
	/**
	 * Zero or below means no limit, because updateList only hides the add button when this is
	 * above zero.
	 */
	private int mItemLimit = 0;

	private ListViewManager mListViewManager = new ListViewManager();

	private ISection mTemplate;

	/**
	 * A TreeMap, so rows follow the keys' string order, and a row position maps back to a key by
	 * iterating keys in that same order.
	 */
	private SortedMap<String, JSONObject> mCollection = new TreeMap<String, JSONObject>();

	private FormActivity mActivity;
	private FlowManager mFlowManager;
	private IForm mForm;

	/**
	 * Set by editItem and cleared by reset, together with inputSection and dialogFragment.
	 */
	private String mCurrentItemKey;
	private ISection inputSection;
	private FormElementListFragment dialogFragment;

	private InputValidator inputValidator;

	private boolean showErrors;
	private String warningMessage;
	private View addItemButton;
	private View repeaterView;

	/**
	 * Set by editNewItem so that the next updateList recalculates form maths exactly once.
	 */
	private boolean recalculateFormMathsOnNextListUpdate;

	private TextView validationLabel;

	/**
	 * True while a dialog has been created but not yet shown; onResume retries the show.
	 */
	private boolean dialogPending;

	public RepeaterManager(FormActivity activity, FlowManager flowManager,
			IForm form, ISection template) {
		mActivity = activity;
		mFlowManager = flowManager;
		mForm = form;
		mTemplate = template;
		mListId = template.getSlug();
		// The template is tagged before its params are read, so every clone made from it carries
		// the repeaterId param.
		addRepeaterTemplateParams(template, mListId);

		setItemName(ParamUtils.GetValue(mTemplate.getParams(), "itemName"));
		setItemPluralName(ParamUtils
				.GetValue(mTemplate.getParams(), "itemNamePlural"));
		setItemLimit(ParamUtils
				.GetValue(mTemplate.getParams(), "repeaterLimit"));
		inputValidator = new InputValidator(
				new InputValidationSettings(template));
	}

	public String getListId() {
		return mListId;
	}

	private String getItemName() {
		return mItemName;
	}

	private String getItemPluralName() {
		return mItemPluralName;
	}

	/**
	 * A blank value keeps the default "Item"; the plural setter below works the same way with
	 * "items".
	 */
	private void setItemName(String itemName) {
		if (StringUtils.isNotBlank(itemName)) {
			mItemName = itemName;
		}
	}

	private void setItemPluralName(String itemNamePlural) {
		if (StringUtils.isNotBlank(itemNamePlural)) {
			mItemPluralName = itemNamePlural;
		}
	}

	/**
	 * Blank or unparsable text leaves the limit at 0, meaning unlimited; for example "5" gives 5,
	 * while "five" keeps 0.
	 */
	private void setItemLimit(String repeaterLimit) {
		if (StringUtils.isNotBlank(repeaterLimit)) {
			try {
				mItemLimit = Integer.parseInt(repeaterLimit);
			} catch (NumberFormatException e) {
			}
		}
	}

	public IFormElement getTemplate() {
		return mTemplate;
	}

	public FormElementListFragment getDialogFragment() {
		return dialogFragment;
	}

	/**
	 * Exceptions are logged and swallowed; validateRepeater runs last so the warning reflects the
	 * collection at setup time. Call setValidationErrorLabel first, because refreshWarningView
	 * writes to that label whenever repeaterView is set.
	 */
	public void setupViews(ListView listView, View emptyView,
			View addItemButton, View repeaterView) {
		try {
			if (addItemButton != null) {
				addItemButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editNewItem();
					}
				});
				this.addItemButton = addItemButton;
			}
			this.repeaterView = repeaterView;
			setupListView(mActivity, listView, emptyView);
			validateRepeater();
		} catch (Exception e) {
			LogHelper.info("Error setting up repeater: " + e.getMessage());
		}
	}

	public void updateList(List<CollectionItem> items) {
		TreeMap<String, JSONObject> updatedCollection = new TreeMap<String, JSONObject>();
		for (CollectionItem item : items) {
			updatedCollection.put(item.getKey(), item.getData());
		}
		// If the item being edited disappeared from a shrinking collection, its dialog is closed.
		// For example, with three items while editing B, an update holding only A and C calls
		// reset. A new item that is not stored yet is left open when the size does not drop.
		if (mCurrentItemKey != null && mCollection.keySet().size() > updatedCollection.keySet().size() && !updatedCollection.containsKey(mCurrentItemKey)) {
			reset();
		}
		// reset above still rendered the old collection, so the list is refreshed again here after
		// the swap.
		mCollection = updatedCollection;
		refreshListView();
		validateRepeater();
		if (recalculateFormMathsOnNextListUpdate) {
			mActivity.recalculateFormMaths();
			recalculateFormMathsOnNextListUpdate = false;
		}
		// With a limit of 3, three items hide the add button and two items show it again.
		if (mItemLimit > 0 && addItemButton != null) {
			addItemButton.setVisibility(mItemLimit <= updatedCollection.keySet()
					.size() ? View.GONE : View.VISIBLE);
		}
	}

	public void updateView() {
		if (dialogFragment != null) {
			dialogFragment.updateView();
		}
		refreshListView();
	}

	public void updateView(FieldChangeEventArgs e) {
		if (dialogFragment != null) {
			dialogFragment.updateView(e);
		}
	}

	private void setWarningText(String warningText) {
		warningMessage = warningText;
		refreshWarningView();
	}

	/**
	 * Affects only the fields inside the open dialog; setRepeaterViewToShowErrors controls the
	 * warning on the repeater block itself.
	 */
	public void setViewsToShowErrors(boolean showErrors) {
		if (dialogFragment != null) {
			dialogFragment.setViewsToShowErrors(showErrors);
		}
	}

	public void setRepeaterViewToShowErrors(boolean showErrors) {
		this.showErrors = showErrors;
		refreshWarningView();
	}

	public void setValidationErrorLabel(TextView textView) {
		validationLabel = textView;
	}

	private void refreshWarningView() {
		if (repeaterView != null) {
			// The label and the red background appear only when errors are switched on and a
			// warning message exists; otherwise both are cleared to a transparent background.
			if (showErrors && !TextUtils.isEmpty(warningMessage)) {
				validationLabel.setText(warningMessage);
				validationLabel.setVisibility(View.VISIBLE);
				repeaterView.setBackgroundColor(mActivity.getResources()
						.getColor(R.color.red_validation_highlight));
			} else {
				validationLabel.setText(null);
				validationLabel.setVisibility(View.GONE);
				repeaterView.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}
		}
	}

	/**
	 * Shows a dialog whose earlier show failed with IllegalStateException.
	 */
	public void onResume() {
		showPendingDialog();
	}

	private ISection cloneTemplate() {
		return Cloner.clone(mTemplate);
	}

	/**
	 * Builds a fresh clone on every call, so changes made in the dialog go to inputSection and
	 * never into mCollection.
	 */
	private ISection getPopulatedSectionFromItemData(final String itemKey) {
		JSONObject itemData = mCollection.get(itemKey);
		ISection repeaterItem = cloneTemplate();
		addRepeaterItemParams(repeaterItem, mListId, itemKey);

		FormUtils.populateSection(repeaterItem, itemData);
		return repeaterItem;
	}

	/**
	 * Keys are the list id, an underscore and the synced clock's current milliseconds.
	 */
	private String getNewItemKey() {
		return mListId + "_" + SyncedTime.get().now().getTime();
	}

	public String editNewItem() {
		final String itemKey = getNewItemKey();
		editItem(itemKey);
		// Runs after editItem, so inputSection already holds the new item's fields for the
		// activity to save.
		saveInputState();
		recalculateFormMathsOnNextListUpdate = true;
		return itemKey;
	}

	/**
	 * The index is a row position and is resolved in the same key order that refreshListView uses
	 * to build the rows.
	 */
	private void editItem(final int index) {
		final String itemKey = new ArrayList<String>(mCollection.keySet())
				.get(index);
		editItem(itemKey);
	}

	private void editItem(final String itemKey) {
		View focus = mActivity.getCurrentFocus();
		if (focus != null) {
			focus.clearFocus();
		}
		// inputSection must be assigned before registerFlowElements and showDialog, since both
		// read it.
		mCurrentItemKey = itemKey;
		inputSection = getPopulatedSectionFromItemData(itemKey);
		registerFlowElements(itemKey);
		showDialog();
		// Sends each field's current value to the flow manager as a change event, so flow rules
		// act on the loaded values.
		forceVisibilityRefresh(itemKey);
	}

	private void registerFlowElements(String itemKey) {
		for (IField field : inputSection.getFields()) {
			mFlowManager.registerElement(mListId, itemKey, field);
		}
	}

	private void forceVisibilityRefresh(final String itemKey) {
		for (IField field : inputSection.getFields()) {
			mFlowManager.OnFieldUpdate(new FieldValueChangeEventArgs(
					field, field.getValue()));
		}
	}

	// Stores the current values of the item being edited
	public void saveInputState() {
		// Does nothing when no item is being edited.
		if (inputSection == null) {
			return;
		}
		for (IField input : inputSection.getFields()) {
			mActivity.saveDefaultFieldState(input);
		}

	}

	private void showDialog() {
		// Only one dialog exists at a time; any earlier one is dismissed first.
		if (dialogFragment != null) {
			dialogFragment.dismiss();
			dialogFragment = null;
		}
		inputSection.setName(getItemName());
		try {
			dialogFragment = FormElementListFragment.newInstance(mForm,
					inputSection);
			View.OnClickListener confirmClicked = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Editing ends only when every field passes; otherwise the errors are shown
					// and the dialog stays open.
					if (validateViews()) {
						reset();
					}
				}
			};
			View.OnClickListener discardClicked = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DiscardItem();
				}
			};
			// Not cancelable, so only the confirm and discard listeners close it.
			dialogFragment.setCancelable(false);
			dialogFragment.setClickListeners(confirmClicked, discardClicked);
			// If the show below throws IllegalStateException, the flag is never cleared, so
			// onResume tries again.
			dialogPending = true;
			try {
				showPendingDialog();
			} catch (IllegalStateException e) {
				AndroidLogHelper
						.d("repeater",
								"dialog.show failed, waiting until Activity Resume");
			}
		} catch (Exception e) {
			AndroidLogHelper.d("repeater", "couldn't create form page fragment");
			e.printStackTrace();
		}

	}

	private void showPendingDialog() {
		if (dialogPending) {
			dialogFragment.show(mActivity.getSupportFragmentManager(),
					INPUT_DIALOG_TAG);
		}
		dialogPending = false;
	}

	/**
	 * A blank key means nothing is being edited and nothing is deleted. Otherwise the item is
	 * removed through the activity and from the local map before the maths are recalculated.
	 */
	private void DiscardItem() {
		if (StringUtils.isBlank(mCurrentItemKey)) {
			return;
		}
		mActivity.deleteCollectionItem(mListId, mCurrentItemKey);
		mCollection.remove(mCurrentItemKey);
		reset();
		mActivity.recalculateFormMaths();
	}

	private void reset() {
		inputSection = null;
		mCurrentItemKey = null;
		refreshListView();
		// Expects a dialog to be open; both callers reach this only while a dialog is showing.
		dialogFragment.dismiss();
		dialogFragment = null;
	}

	private boolean validateRepeater() {
		// Checks the repeater as a whole and stores the validator's message as the warning text,
		// or null when it passes.
		boolean valid = inputValidator.validate(this);
		if (!valid) {
			setWarningText(inputValidator.getErrorMessage());
		} else {
			setWarningText(null);
		}
		return valid;
	}

	private boolean validateViews() {
		boolean valid = true;
		// The loop never breaks early, so validateInput runs on every field before errors are
		// switched on.
		for (IField field : inputSection.getFields()) {
			if (!FormActivity.validateInput(field)) {
				valid = false;
			}
		}
		setViewsToShowErrors(true);
		return valid;
	}

	private void setupListView(Activity activity, ListView listView,
			View emptyView) {
		if (emptyView != null) {
			// With the default plural this reads "No items to show".
			if (emptyView instanceof TextView) {
				((TextView) emptyView).setText("No "
						+ this.getItemPluralName() + " to show");
			}
		}
		if (listView == null) {
			AndroidLogHelper.d("repeater", "No Listview found");
			return;
		}
		AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				RepeaterManager.this.onListItemClick(position);
			}
		};
		mListViewManager.setup(activity, listView, emptyView,
				ListUtil.getListAdapterParams("section"), onListItemClick);
		refreshListView();
	}

	private void onListItemClick(int position) {
		editItem(position);
	}

	/**
	 * Each element is a newly populated clone, in the key order of the map.
	 */
	private List<IFormElement> getItemsAsFormElementList() {
		List<IFormElement> items = new ArrayList<IFormElement>();
		for (String key : mCollection.keySet()) {
			ISection repeaterItem = getPopulatedSectionFromItemData(key);
			items.add(repeaterItem);
		}
		return items;
	}

	public int getItemsCount() {
		return mCollection.size();
	}

	public boolean validateItems() {
        // Returns false at the first invalid field of any stored item; the item open for editing
        // is matched by its repeaterItemId param and skipped.
        for (String key : mCollection.keySet()) {
            ISection itemWithData = getPopulatedSectionFromItemData(key);
            if (itemWithData != null) {
                // The item currently being edited is validated separately
                if (inputSection != null &&
                		ParamUtils.GetValue(inputSection, "repeaterItemId").equals(
                        		ParamUtils.GetValue(itemWithData, "repeaterItemId"))) {
                    continue;
                }
                for(IField elem : itemWithData.getFields()){
                    if (!FormActivity.validateInput(elem)){
                        return false;
                    }
                }
            }
        }

        return true;
    }

	private void refreshListView() {
		// Rebuilds every row from scratch on each call; failures, such as a list that has not been
		// set up yet, are only logged.
		try {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (IFormElement formElement : getItemsAsFormElementList()) {
				list.add(ListUtil.createListViewItem(formElement));
			}
			mListViewManager.setList(list);
			mListViewManager.refresh();
		} catch (Exception e) {
			LogHelper.info(TAG, "Listview not ready for refresh", e);
		}
	}

	/**
	 * Tags the section with repeaterId, a type of "repeatItem" and repeaterItemId, and tags each
	 * field with collectionId and collectionItemId, naming the list and item it belongs to.
	 */
	private static void addRepeaterItemParams(final ISection repeaterItem,
			final String repeaterId, final String itemKey) {
		IParameter param = new Parameter();
		param.setName("repeaterId");
		param.setValue(repeaterId);
		ParamUtils.UpdateParam(repeaterItem, param);
		param = new Parameter();
		param.setName("type");
		param.setValue("repeatItem");
		ParamUtils.UpdateParam(repeaterItem, param);
		param = new Parameter();
		param.setName("repeaterItemId");
		param.setValue(itemKey);
		ParamUtils.UpdateParam(repeaterItem, param);
		for (IField field : repeaterItem.getFields()) {
			param = new Parameter();
			param.setName("collectionId");
			param.setValue(repeaterId);
			ParamUtils.UpdateParam(field, param);
			param = new Parameter();
			param.setName("collectionItemId");
			param.setValue(itemKey);
			ParamUtils.UpdateParam(field, param);
		}
	}

	private static void addRepeaterTemplateParams(IFormElement repeater,
			final String repeaterId) {
		IParameter param = new Parameter();
		param.setName("repeaterId");
		param.setValue(repeaterId);
		ParamUtils.UpdateParam(repeater, param);
	}

	public IField getField(final String itemKey, final String slug) {
		// When the key matches the open item, the live dialog fields are used, so unsaved edits
		// are returned. Otherwise a fresh section is built from the stored data. Returns null when
		// no field has the slug.
		ISection section = inputSection != null && itemKey.equals(mCurrentItemKey) ? inputSection
				: getPopulatedSectionFromItemData(itemKey);
		List<? extends IField> fields = section.getFields();
		for (IField field : fields) {
			if (field.getSlug().equals(slug)) {
				return field;
			}
		}
		return null;
	}

	public IField getCurrentInputField(final String slug) {
		if (inputSection == null) {
			return null;
		}
		List<? extends IField> fields = inputSection.getFields();
		for (IField field : fields) {
			if (field.getSlug().equals(slug)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Returns null rather than an empty list when no item is being edited.
	 */
	public List<? extends IField> getCurrentInputFields() {
		if (inputSection == null) {
			return null;
		}
		return inputSection.getFields();

	}

	public List<? extends IField> getFieldsInRepeater(String itemKey) {
		ISection section = getPopulatedSectionFromItemData(itemKey);
		return section.getFields();
	}

	/**
	 * Collects the fields of the stored items except the one being edited, then adds the live
	 * edited fields last. A new item that is not stored yet is therefore still included.
	 */
	public List<IField> getAllFields() {
		List<IField> fields = new ArrayList<IField>();
		for (String key : mCollection.keySet()) {
			ISection repeaterItem = getPopulatedSectionFromItemData(key);
			if (inputSection != null
					&& ParamUtils.GetValue(inputSection,
							"repeaterItemId").equals(
							ParamUtils.GetValue(repeaterItem,
									"repeaterItemId"))) {
				continue;
			}
			fields.addAll(repeaterItem.getFields());
		}
		if (inputSection != null) {
			fields.addAll(inputSection.getFields());
		}
		return fields;
	}
}
