/*
 * Pushes field values into other fields of an open form. A field opts in through a "useValueFrom"
 * param naming a source slug, or is passed in directly as a target. Every write goes through
 * setFieldValue, so the activity's saveFieldState handles it. Page walks skip repeater template
 * and item sections, and repeater fields are reached only through RepeaterManager.
 */
package com.evnerel.nuftechforms.util;

import com.evnerel.nuftechforms.activities.FormActivity;
import com.evnerel.nuftechforms.managers.RepeaterManager;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.model.network.FieldValueChangeEventArgs;

import java.util.Collection;
import java.util.Iterator;

public class FormValueCopyUtils {
    /**
     * Iterates through all non-repeater fields of the form and if it finds a field with the matching slug, sets the
     * target field to the same value.
     */
    public static void copyFormFieldValueIntoTargetField(FormActivity activity, IForm form, String sourceFieldSlug, IField targetField) {
        for (IPage page : form.getPages()){
            for (ISection section : page.getSections()){
                if (!FormUtils.isRepeaterTemplate(section) && !FormUtils.isRepeaterItem(section)) {
                    for (IField field : section.getFields()){
                        // Slugs match case-insensitively, and each matching field in a
                        // non-repeater section is considered in page order.
                        if (field.getSlug().equalsIgnoreCase(sourceFieldSlug)){
                            String fieldValue = field.getValue();
                            // The write is skipped when the target already holds the value, so an
                            // unchanged copy triggers no save; targetField.getValue() must not be
                            // null here.
                            if(!targetField.getValue().equals(fieldValue))
                                setFieldValue(activity, targetField, field.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the field's value into each field of the repeater item with that key whose
     * "useValueFrom" param equals the field's slug.
     */
    public static void setRepeaterValueCopies(FormActivity activity, IForm form, RepeaterManager manager, String itemKey, IField field) {
        for (IField repeaterField : manager.getFieldsInRepeater(itemKey)) {
            // Only fields of the one repeater item named by itemKey are checked, unlike
            // setFormValueCopies, which covers every manager.
            if (ParamUtils.HasKey(repeaterField, "useValueFrom") &&
                    ParamUtils.HasValue(repeaterField, "useValueFrom", field.getSlug())) {
                setFieldValue(activity, repeaterField, field.getValue());
            }
        }
    }

    /**
     * Copies the field's value to every non-repeater field and every repeater field whose
     * "useValueFrom" equals its slug. There is no equality check here, so each match is saved even
     * when unchanged.
     */
    public static void setFormValueCopies(FormActivity activity, IForm form, Collection<RepeaterManager> repeaterManagers, IField field) {
        // First search in the form
        for (IPage page : form.getPages()){
            for (ISection section : page.getSections()) {
                if (!FormUtils.isRepeaterTemplate(section) && !FormUtils.isRepeaterItem(section)) {
                    for (IField formField : section.getFields()) {
                        if (ParamUtils.HasValue(formField, "useValueFrom", field.getSlug()))
                            setFieldValue(activity, formField, field.getValue());
                    }
                }
            }
        }
        // Now search all the RepeaterManagers
        Iterator<RepeaterManager> iterator = repeaterManagers.iterator();
        while(iterator.hasNext()) {
            RepeaterManager repeaterManager = iterator.next();
            // getAllFields is used rather than one item's fields, so every item of every repeater
            // receives the copy.
            for (IField repeaterField : repeaterManager.getAllFields()) {
                if (ParamUtils.HasValue(repeaterField, "useValueFrom", field.getSlug()))
                    setFieldValue(activity, repeaterField, field.getValue());
            }
        }
    }

    private static void setFieldValue(FormActivity activity, IField field, String value) {
        FieldValueChangeEventArgs args = new FieldValueChangeEventArgs(field, value);
        // Every copy path in this class ends here, always with true as the second argument.
        activity.saveFieldState(args, true);
    }
}
